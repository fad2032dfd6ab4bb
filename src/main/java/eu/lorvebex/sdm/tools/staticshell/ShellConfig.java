package eu.lorvebex.sdm.tools.staticshell;

import eu.lorvebex.sdm.tools.shell.StreamListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a StaticShellBuilder collects for its StaticShell and StaticExecutor.
 */
public final class ShellConfig {
  public boolean root;
  public boolean force;
  /**
   * Milliseconds the executor waits before it starts the shell.
   */
  public long delay;
  /**
   * 0 waits without limit.
   */
  public long timeout;
  public final List<String> commands = new ArrayList<>();
  public final Map<String, String> environment = new LinkedHashMap<>();
  public List outputLines;
  public List errorLines;
  public StreamListener outputHandler;
  public StreamListener errorHandler;
}
