package eu.lorvebex.sdm.tools.shell;

/**
 * Receives each line a StreamReader reads, as it is read.
 */
public interface StreamListener {
	void onLine(String line);
}
