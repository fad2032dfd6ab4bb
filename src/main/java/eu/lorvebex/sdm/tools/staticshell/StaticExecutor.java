/*
 * Runs a batch of commands in a child sh or su process on its own thread. After an optional delay,
 * it writes environment assignments, each command and a final exit to the shell's stdin, while two
 * StreamReader threads collect stdout and stderr into the configured lists and listeners. The exit
 * code is 99 until set; it then holds the process's code, or 130 on interruption, or 127 on an I/O
 * error. running is true only while run executes, and destroyProcess relies on it.
 */
package eu.lorvebex.sdm.tools.staticshell;

import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.ProcessKiller;
import eu.lorvebex.sdm.tools.shell.StreamListener;
import eu.lorvebex.sdm.tools.shell.StreamReader;

import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StaticExecutor extends Thread {
  volatile boolean running;
  public int exitCode;
  private final Map environment;
  private final List commands;
  private final boolean force;
  private final StreamListener outputHandler;
  private final List outputLines;
  private final StreamListener errorHandler;
  private final List errorLines;
  private final long delayMillis;
  private final boolean root;
  private Process process;
  private OutputStreamWriter stdinWriter;

  public StaticExecutor(ShellConfig config) {
    super();
    running = false;
    exitCode = 99;
    commands = config.commands;
    force = config.force;
    root = config.root;
    delayMillis = config.delay;
    outputLines = config.outputLines;
    errorLines = config.errorLines;
    outputHandler = config.outputHandler;
    errorHandler = config.errorHandler;
    environment = config.environment;
  }

  public final void destroyProcess() {
    Logger.verbose("SDM:Shell:StaticExecutor", "Destroying Executor");
    // Does nothing before the process exists or after run ends. A root process is stopped through
    // ProcessKiller with the force setting, and any other through Process.destroy.
    if (process == null || !running) return;
    if (!root) process.destroy();
    else {
      ProcessKiller killer = new ProcessKiller(root);
      killer.force = force;
      killer.kill(process);
    }
  }

  @Override
  public final void run() {
    running = true;
    Logger.verbose("SDM:Shell:StaticExecutor", "SHELLDELAY:" + delayMillis);
    if (root) Logger.verbose("SDM:Shell:StaticExecutor", "trying to execute as root");
    try {
      if (delayMillis > 0) Thread.sleep(delayMillis);
      String shellCmd;
      if (root) shellCmd = "su";
      else shellCmd = "sh";
      process = Runtime.getRuntime().exec(shellCmd);
      stdinWriter = new OutputStreamWriter(process.getOutputStream());
      StreamReader errorReader = new StreamReader(process.getErrorStream(), "Error", errorLines, errorHandler);
      errorReader.start();
      StreamReader outputReader = new StreamReader(process.getInputStream(), "Output", outputLines, outputHandler);
      outputReader.start();
      for (Map.Entry entry : (Set<Map.Entry>) environment.entrySet()) {
        // These lines are written before any command and not flushed here; the first command's
        // flush, or the one after exit, sends them.
        stdinWriter.write(entry.getKey() + "=" + entry.getValue() + "\n");
      }
      for (Iterator iterator = commands.iterator(); iterator.hasNext(); ) {
        String command = (String) iterator.next();
        stdinWriter.write(command + "\n");
        stdinWriter.flush();
        Logger.verbose("SDM:Shell:StaticExecutor", command);
      }
      // The exit line makes the shell terminate after the last command, so waitFor returns.
      stdinWriter.write("exit\n");
      stdinWriter.flush();
      stdinWriter.close();
      stdinWriter = null;
      exitCode = process.waitFor();
      // Waiting for both readers ensures all output has been collected before run ends.
      errorReader.join();
      outputReader.join();
      Logger.verbose("SDM:Shell:StaticExecutor", "Exitcode: " + exitCode);
    } catch (java.lang.InterruptedException ex) {
      Logger.warn("SDM:Shell:StaticExecutor", "Interrupted!");
      exitCode = 130;
    } catch (java.io.IOException ex) {
      Logger.warn("SDM:Shell:StaticExecutor", "IOException, IOException, pipe broke?");
      exitCode = 127;
    } finally {
      if (process != null) {
        // Still set only when an exception came before the normal close.
        if (stdinWriter != null) {
          try {
            stdinWriter.flush();
            stdinWriter.close();
          } catch (java.io.IOException ex) {
            ex.printStackTrace();
          }
        }
        // The process is destroyed on every path, including after a normal exit.
        process.destroy();
      }
      running = false;
    }
  }
}
