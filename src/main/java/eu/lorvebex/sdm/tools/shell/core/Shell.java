package eu.lorvebex.sdm.tools.shell.core;

import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.ProcessKiller;
import eu.lorvebex.sdm.tools.shell.ShellEscaper;
import eu.lorvebex.sdm.tools.shell.StreamReader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.SneakyThrows;

/**
 * One sh or su process whose worker thread runs queued command batches one at a time. Each batch
 * is followed by a marker echoed to stdout with $? and to stderr, so once both markers are read
 * the batch's exit code and lines go to its listener. Every listener is told exactly once.
 */
public class Shell {
	private static final String TAG = "SDM:Shell";
	/**
	 * A batch still running after this long gets -2, and the shell is killed.
	 */
	long timeout = 30 * 60 * 1000L;
	private final boolean root;
	private final boolean persistent;
	private final boolean safeMode;
	private final boolean debug;
	private final Map<String, String> environment;
	private final LinkedList<Batch> queue = new LinkedList<>();
	private Process process;
	private Thread worker;
	private Batch running;
	private boolean closed;
	private boolean cancelled;
	// The running batch's marker and what has been read for it; exitCode is null until the stdout
	// marker came.
	private String marker;
	private List<String> output;
	private List<String> errors;
	private Integer exitCode;
	private boolean errorsEnded;

	Shell(ShellBuilder builder) {
		root = builder.root;
		persistent = builder.persistent;
		safeMode = builder.safeMode;
		debug = builder.debug;
		environment = new LinkedHashMap<>(builder.environment);
	}

	/**
	 * Starts the process and its worker and exports the environment. Does nothing while the shell
	 * runs or after it was closed.
	 */
	@SneakyThrows
	public synchronized void open() {
		if (closed || worker != null) return;
		Process p = Runtime.getRuntime().exec(root ? "su" : "sh");
		process = p;
		StreamReader out = new StreamReader(p.getInputStream(), "Output", null, line -> onLine(p, line, false));
		StreamReader err = new StreamReader(p.getErrorStream(), "Error", null, line -> onLine(p, line, true));
		out.start();
		err.start();
		Writer stdin = new OutputStreamWriter(p.getOutputStream());
		for (Map.Entry<String, String> entry : environment.entrySet())
			stdin.write("export " + entry.getKey() + "=" + ShellEscaper.escape(entry.getValue()) + "\n");
		stdin.flush();
		worker = new Thread(() -> work(p, stdin, out, err), TAG);
		worker.setDaemon(true);
		worker.start();
	}

	/**
	 * Queues a batch, opening the shell if it is not running. On a closed shell the listener gets
	 * -1 at once. id only names the batch in the debug log.
	 */
	public void addCommand(String[] commands, int id, ShellOutputListener listener) {
		synchronized (this) {
			if (!closed) {
				if (worker == null) open();
				queue.add(new Batch(commands, id, listener));
				notifyAll();
				return;
			}
		}
		listener.onOutput(-1, new ArrayList<>(), new ArrayList<>());
	}

	/**
	 * Blocks until no batch is queued or running.
	 */
	public synchronized void waitForIdle() throws IOException {
		try {
			while (running != null || !queue.isEmpty()) wait();
		} catch (InterruptedException e) {
			throw new InterruptedIOException("Interrupted while waiting for the shell");
		}
	}

	/**
	 * The shell exits once the queued batches have run; no more are taken.
	 */
	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	/**
	 * Kills the shell at once. The running batch and the queued ones get -1.
	 */
	public void cancel() {
		List<Batch> dropped;
		Process p;
		synchronized (this) {
			closed = true;
			cancelled = true;
			dropped = new ArrayList<>(queue);
			if (running != null) dropped.add(0, running);
			queue.clear();
			p = process;
			notifyAll();
		}
		if (p != null) new ProcessKiller(root).kill(p);
		for (Batch batch : dropped) {
			if (claim(batch)) batch.listener.onOutput(-1, new ArrayList<>(), new ArrayList<>());
		}
	}

	public synchronized boolean isRunning() {
		return process != null && process.isAlive();
	}

	private void work(Process p, Writer stdin, Thread out, Thread err) {
		while (true) {
			Batch batch;
			synchronized (this) {
				while (queue.isEmpty() && !closed && persistent) {
					try {
						wait();
					} catch (InterruptedException e) {
						closed = true;
					}
				}
				if (queue.isEmpty()) {
					// Closed, or idle and not persistent: a later addCommand opens a new process.
					worker = null;
					process = null;
					break;
				}
				batch = queue.removeFirst();
				running = batch;
				marker = "SDM-END-" + UUID.randomUUID();
				output = new ArrayList<>();
				errors = new ArrayList<>();
				exitCode = null;
				errorsEnded = false;
			}
			int code = run(batch, p, stdin, out, err);
			List<String> lines;
			List<String> errorLines;
			synchronized (this) {
				lines = output;
				errorLines = errors;
				marker = null;
			}
			if (claim(batch)) batch.listener.onOutput(code, lines, errorLines);
			synchronized (this) {
				running = null;
				notifyAll();
			}
		}
		try {
			stdin.write("exit\n");
			stdin.close();
			p.waitFor();
		} catch (IOException | InterruptedException e) {
			Logger.debug(TAG, "Shell already gone: " + e);
		}
		p.destroy();
	}

	/**
	 * Writes the batch and its markers, then waits for both markers: -1 when the shell died or
	 * was cancelled first, -2 after the timeout.
	 */
	private int run(Batch batch, Process p, Writer stdin, Thread out, Thread err) {
		String end;
		synchronized (this) {
			end = marker;
		}
		try {
			for (String command : batch.commands) {
				if (debug) Logger.debug(TAG, batch.id + ": " + command);
				// Safe mode only prints what would run.
				stdin.write((safeMode ? "echo " + ShellEscaper.escape(command) : command) + "\n");
			}
			stdin.write("echo " + end + " $?\necho " + end + " >&2\n");
			stdin.flush();
		} catch (IOException e) {
			Logger.warn(TAG, "Shell died: " + e);
			return -1;
		}
		long deadline = System.currentTimeMillis() + timeout;
		synchronized (this) {
			while (exitCode == null || !errorsEnded) {
				if (cancelled || !p.isAlive() && !out.isAlive() && !err.isAlive()) return -1;
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) break;
				try {
					wait(Math.min(left, 100));
				} catch (InterruptedException e) {
					return -1;
				}
			}
			if (exitCode != null && errorsEnded) return exitCode;
		}
		Logger.warn(TAG, "Batch " + batch.id + " timed out, killing the shell");
		new ProcessKiller(root).kill(p);
		return -2;
	}

	/**
	 * Collects a line of the running batch; the marker line ends its stream.
	 */
	private synchronized void onLine(Process p, String line, boolean error) {
		if (debug) Logger.debug(TAG, (error ? "stderr: " : "stdout: ") + line);
		if (p != process || marker == null) return;
		int at = line.indexOf(marker);
		List<String> lines = error ? errors : output;
		// Output without a final newline runs into the marker.
		if (at != 0) lines.add(at < 0 ? line : line.substring(0, at));
		if (at < 0) return;
		if (error) errorsEnded = true;
		else exitCode = Integer.valueOf(line.substring(at + marker.length()).trim());
		notifyAll();
	}

	/**
	 * True only for the first caller, so a batch's listener is told once.
	 */
	private synchronized boolean claim(Batch batch) {
		if (batch.answered) return false;
		batch.answered = true;
		return true;
	}

	private static final class Batch {
		final String[] commands;
		final int id;
		final ShellOutputListener listener;
		boolean answered;

		Batch(String[] commands, int id, ShellOutputListener listener) {
			this.commands = commands;
			this.id = id;
			this.listener = listener;
		}
	}
}
