/*
 * Runs a StaticExecutor and blocks the caller until it ends or a timeout passes. It refuses to run
 * on the main looper thread when that check is enabled. An exit code of 127 from the executor
 * becomes an IOException.
 */
package eu.lorvebex.sdm.tools.staticshell;

import android.os.Looper;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.shell.ShellException;

import java.io.IOException;

public final class StaticShell {
  public final StaticExecutor executor;
  private final long timeoutMillis;

  public StaticShell(ShellConfig config) {
    super();
    executor = new StaticExecutor(config);
    timeoutMillis = config.timeout;
  }

  public final void execute() throws IOException {
    try {
      if (SdmContext.isMainThreadCheckEnabled() && Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
        Logger.error("SDM:StaticShell", "Application attempted to execute a blocking StaticShell from the MainThread");
        throw new ShellException("Application attempted to execute a blocking StaticShell from the MainThread");
      }
      try {
        executor.start();
        // A timeout of 0 waits without limit. Otherwise, after for example 5000 ms, the process is
        // destroyed, which does nothing if the executor has already finished.
        if (timeoutMillis == 0) {
          executor.join();
        } else {
          Logger.debug("SDM:StaticShell", "timeout is " + timeoutMillis);
          executor.join(timeoutMillis);
          executor.destroyProcess();
        }
      } catch (java.lang.InterruptedException e) {
        // On interruption, the process and the executor thread are stopped, and the caller's
        // interrupt flag is set again.
        executor.destroyProcess();
        executor.interrupt();
        Thread.currentThread().interrupt();
      } finally {
        // 127 is set by the executor when the shell pipe broke
        if (executor.exitCode == 127) throw new IOException();
      }
    } catch (Throwable t) {
      // Lets ShellException escape without a throws clause.
      throw sneakyThrow(t);
    }
  }

  public final boolean isRunning() {
    if (executor == null || !executor.running) return false;
    return true;
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
