package eu.lorvebex.sdm.tools.shell.core;

import java.util.List;

/**
 * Told once per command batch: the exit code of its last command (-1 when the shell died or was
 * cancelled first, -2 when the batch timed out) and the lines it wrote to stdout and stderr.
 */
public interface ShellOutputListener {
	void onOutput(int exitCode, List<String> output, List<String> errors);
}
