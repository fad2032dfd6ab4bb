/*
 * Holds the files picked by the last copy or cut; setMoveMode empties the list before setting the
 * flag, so each new selection replaces the previous one and moveMode tells a paste to move instead
 * of copy.
 */
package eu.lorvebex.sdm.explorer;

import eu.lorvebex.sdm.tools.Logger;

import java.io.File;
import java.util.ArrayList;

public final class ExplorerClipboard {
	boolean moveMode = false;
	ArrayList<File> files = new ArrayList<>();

	public final void addFile(File file) {
		Logger.info("SDM:Explorer:Clipboard", "added " + file.getAbsolutePath());
		files.add(file);
	}

	public final void setMoveMode(boolean value) {
		files.clear();
		moveMode = value;
	}
}
