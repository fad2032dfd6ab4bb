/*
 * Fluent builder that fills one ShellConfig and wraps it in a StaticShell on build.
 */
package eu.lorvebex.sdm.tools.staticshell;

import eu.lorvebex.sdm.tools.shell.StreamListener;

import java.util.List;

public final class StaticShellBuilder {
  /**
   * build passes this object as is, and the executor keeps its command list and environment map.
   * So addCommand or putEnvironment after build still change what that shell sends if it has not
   * run yet.
   */
  public ShellConfig config;

  public StaticShellBuilder() {
    super();
    config = new ShellConfig();
  }

  public final StaticShellBuilder setRoot(boolean root) {
    config.root = root;
    return this;
  }

  /**
   * Only used when a root process is destroyed, where it is passed to ProcessKiller.
   */
  public final StaticShellBuilder setForce(boolean force) {
    config.force = force;
    return this;
  }

  public final StaticShellBuilder setOutputHandler(StreamListener outputHandler) {
    config.outputHandler = outputHandler;
    return this;
  }

  public final StaticShellBuilder setErrorHandler(StreamListener errorHandler) {
    config.errorHandler = errorHandler;
    return this;
  }

  public final StaticShellBuilder setErrorLines(List errorLines) {
    config.errorLines = errorLines;
    return this;
  }

  public final StaticShellBuilder setOutputLines(List outputLines) {
    config.outputLines = outputLines;
    return this;
  }

  public final StaticShellBuilder addCommand(String command) {
    config.commands.add(command);
    return this;
  }

  public final StaticShellBuilder clearCommands() {
    config.commands.clear();
    return this;
  }

  public final StaticShellBuilder putEnvironment(String name, String value) {
    config.environment.put(name, value);
    return this;
  }

  /**
   * A value of 0 makes StaticShell wait without limit.
   */
  public final StaticShellBuilder setTimeout(long timeoutMillis) {
    config.timeout = timeoutMillis;
    return this;
  }

  /**
   * Milliseconds to wait before the shell starts.
   */
  public final StaticShellBuilder setDelay(long delayMillis) {
    config.delay = delayMillis;
    return this;
  }

  public final StaticShell build() {
    return new StaticShell(this.config);
  }
}
