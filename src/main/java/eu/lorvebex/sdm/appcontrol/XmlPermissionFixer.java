package eu.lorvebex.sdm.appcontrol;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.shell.ShellEscaper;
import eu.lorvebex.sdm.tools.staticshell.StaticShellBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes a system file readable with root for a while, then gives it back its old mode.
 */
final class XmlPermissionFixer
{
	final SdmContext context;
	final File file;
	private String mode;

	XmlPermissionFixer(SdmContext context, File file)
	{
		this.context = context;
		this.file = file;
	}

	/**
	 * Remembers the file's mode and makes it readable for all.
	 */
	final void grantAccess()
	{
		List<String> output = runRoot("$BUSYBOX stat -c %a " + ShellEscaper.escape(this.file.getAbsolutePath()), "$BUSYBOX chmod a+r " + ShellEscaper.escape(this.file.getAbsolutePath()));
		if (!output.isEmpty()) this.mode = output.get(0).trim();
	}

	/**
	 * Sets the mode remembered by grantAccess() again. Does nothing if access was never granted.
	 */
	final void restoreAccess()
	{
		if (this.mode != null) runRoot("$BUSYBOX chmod " + this.mode + " " + ShellEscaper.escape(this.file.getAbsolutePath()));
	}

	private List<String> runRoot(String... commands)
	{
		List<String> output = new ArrayList<String>();
		StaticShellBuilder builder = new StaticShellBuilder();
		builder.setRoot(true);
		builder.putEnvironment("BUSYBOX", this.context.getBusyboxPath());
		builder.setOutputLines(output);
		for (String command : commands) builder.addCommand(command);
		try
		{
			builder.build().execute();
		}
		catch (Exception e)
		{
			Logger.warn("SDM:AppControl:XmlPermissionFixer", "Failed: " + e);
		}
		return output;
	}
}
