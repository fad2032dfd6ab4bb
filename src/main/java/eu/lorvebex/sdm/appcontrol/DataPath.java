package eu.lorvebex.sdm.appcontrol;

import eu.lorvebex.sdm.tools.fileops.HybridFile;

/**
 * A folder or file that belongs to an app. A keeper holds data the user keeps after an uninstall.
 */
public final class DataPath
{
	public final HybridFile file;
	public final boolean isKeeper;

	public DataPath(HybridFile file, boolean isKeeper)
	{
		this.file = file;
		this.isKeeper = isKeeper;
	}
}
