package eu.lorvebex.sdm.tools.shell.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings for a Shell. Each build() copies them, so later changes only reach shells built later.
 */
public class ShellBuilder {
	boolean root;
	boolean persistent;
	boolean safeMode;
	boolean debug;
	final Map<String, String> environment = new LinkedHashMap<>();

	/**
	 * su when true, else sh.
	 */
	public ShellBuilder setRoot(boolean root) {
		this.root = root;
		return this;
	}

	/**
	 * Exported in the shell before any command runs.
	 */
	public ShellBuilder addEnvironment(String name, String value) {
		environment.put(name, value);
		return this;
	}

	/**
	 * A persistent shell stays open while idle. Otherwise it exits once its queue is empty and
	 * starts again for the next batch.
	 */
	public ShellBuilder setPersistent(boolean persistent) {
		this.persistent = persistent;
		return this;
	}

	/**
	 * In safe mode commands are echoed instead of run.
	 */
	public ShellBuilder setSafeMode(boolean safeMode) {
		this.safeMode = safeMode;
		return this;
	}

	/**
	 * Logs every command and output line.
	 */
	public ShellBuilder setDebug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public Shell build() {
		return new Shell(this);
	}
}
