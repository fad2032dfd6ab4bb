package eu.lorvebex.sdm.tools.shell;

import eu.lorvebex.sdm.tools.filesystem.FileSystem;

import java.util.List;

public final class ShellEscaper {
	private ShellEscaper() {
	}

	/**
	 * Wraps the text in single quotes, so the shell takes it as one word, unexpanded. A single
	 * quote inside becomes '\'' (close, escaped quote, reopen): it's -> 'it'\''s'.
	 */
	public static String escape(String text) {
		return "'" + text.replace("'", "'\\''") + "'";
	}

	/**
	 * Remounts the file system read-write ahead of the commands and read-only again after them.
	 */
	public static void addRemountCommands(List<String> commands, FileSystem fileSystem) {
		String mountPoint = escape(fileSystem.mountPoint.getAbsolutePath());
		commands.add(0, "$BUSYBOX mount -o remount,rw " + mountPoint);
		commands.add("$BUSYBOX mount -o remount,ro " + mountPoint);
	}
}
