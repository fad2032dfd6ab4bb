package eu.lorvebex.sdm;

/**
 * Process-wide start-up state: whether the shell was found usable and set-up finished.
 */
public final class AppSettings {
	private static AppSettings instance;
	private boolean shellReady;
	private boolean setupDone;

	public static synchronized AppSettings getInstance() {
		if (instance == null) instance = new AppSettings();
		return instance;
	}

	public static void ensureLoaded() {
		getInstance();
	}

	public final void setShellReady(boolean shellReady) {
		this.shellReady = shellReady;
	}

	public final void setSetupDone(boolean setupDone) {
		this.setupDone = setupDone;
	}
}
