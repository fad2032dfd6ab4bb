package eu.lorvebex.sdm.tools.root;

import java.io.File;

/**
 * Runs root commands in another SELinux context on devices that enforce SELinux.
 */
public final class SELinux {
	private static final File ENFORCE = new File("/sys/fs/selinux/enforce");
	private static final File RUNCON = new File("/system/bin/runcon");

	/**
	 * The command run by runcon in the given context; unchanged where there is no SELinux or no
	 * runcon.
	 */
	public final String runInContext(String seContext, String command) {
		if (!ENFORCE.exists() || !RUNCON.canExecute()) return command;
		return RUNCON.getPath() + " " + seContext + " " + command;
	}
}
