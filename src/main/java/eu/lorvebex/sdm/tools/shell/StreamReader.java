package eu.lorvebex.sdm.tools.shell;

import eu.lorvebex.sdm.tools.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Reads a stream line by line until it ends. Each line goes into the list and to the listener,
 * where those are given.
 */
public class StreamReader extends Thread {
	private final BufferedReader reader;
	private final List lines;
	private final StreamListener listener;

	public StreamReader(InputStream stream, String name, List lines, StreamListener listener) {
		super("SDM:StreamReader:" + name);
		setDaemon(true);
		this.reader = new BufferedReader(new InputStreamReader(stream));
		this.lines = lines;
		this.listener = listener;
	}

	@Override
	public void run() {
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (lines != null) lines.add(line);
				if (listener != null) listener.onLine(line);
			}
		} catch (IOException e) {
			Logger.debug("SDM:Shell:StreamReader", getName() + " ended: " + e);
		} finally {
			try {
				reader.close();
			} catch (IOException ignored) {
			}
		}
	}
}
