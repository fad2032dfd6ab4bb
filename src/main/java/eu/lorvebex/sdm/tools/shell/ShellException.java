package eu.lorvebex.sdm.tools.shell;

/**
 * A shell that may not run, such as a blocking one asked for on the main thread.
 */
public class ShellException extends Exception {
	public ShellException(String message) {
		super(message);
	}
}
