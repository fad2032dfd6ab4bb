/*
 * Removes or resets apps in three ways. startUninstall hands the job to the system uninstall
 * dialog. uninstall runs pm uninstall through a shell, with root when available, and then deletes
 * the app's paths itself. clearApp wipes user data with pm clear. The deleting paths build a
 * DeleterManager inside try and shut it down in finally, so deletion errors are printed and never
 * thrown to the caller. Before Lollipop, uninstall also drops the package entry from packages.xml
 * by rewriting the file through a shell.
 */
package eu.lorvebex.sdm.appcontrol;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.AndroidVersion;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.ProcessKiller;
import eu.lorvebex.sdm.tools.fileops.DeleterManager;
import eu.lorvebex.sdm.tools.root.RootManager;
import eu.lorvebex.sdm.tools.shell.ShellEscaper;
import eu.lorvebex.sdm.tools.staticshell.StaticShell;
import eu.lorvebex.sdm.tools.staticshell.StaticShellBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Uninstaller
{
	/**
	 * Supplies the root state, preferences, app repository, paths and the Android Context
	 * (context.context) used by every method.
	 */
	SdmContext context;

	public Uninstaller(SdmContext sdmContext)
	{
		this.context = sdmContext;
	}

	/**
	 * Library path prefix for the pm clear command in clearApp.
	 */
	private final String libraryPathEnv = "LD_LIBRARY_PATH=/vendor/lib:/system/lib";

	/**
	 * Opens the system uninstall dialog and does not wait for the user's choice. Leftover paths
	 * are deleted only when the app is no longer installed by then, and the method returns true
	 * even when a deletion throws.
	 */
	@SuppressLint("InlinedApi")
	final boolean startUninstall(AppControlObject obj, boolean keepdata)
	{
		// Standard uninstall
		Uri packageUri = Uri.parse("package:" + obj.packageName);
		Intent intent;

		// ACTION_UNINSTALL_PACKAGE exists from API 14; older releases fall back to ACTION_DELETE
		// with the same package URI.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
		}
		else
		{
			intent = new Intent(Intent.ACTION_DELETE, packageUri);
		}

		// Android requires this flag when the starting Context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.context.startActivity(intent);

		// The dialog may still be cancelled: an app that is still installed keeps its data.
		if (context.getAppRepo().isInstalled(obj.packageName)) return true;
		// Declared outside try so finally can shut it down; it stays null if construction fails.
		DeleterManager deleter = null;
		try
		{
			deleter = new DeleterManager(context);
			// Defaults to false, so keeper directories survive unless the user turned this
			// preference on.
			boolean removeKeepers = this.context.getPreferences().getBoolean("appcontrol.uninstaller.removekeepers", false);

			// Base paths go even when keepdata is set; private paths are never touched on this
			// route.
			for (DataPath d : obj.basePaths) deleter.delete(d.file, true);

			if (!keepdata)
			{
				for (DataPath d : obj.publicPaths)
				{
					if (d.isKeeper && !removeKeepers) continue; // If it is a keeper directory and we want to keep it don't remove it
					if (d.file == null) continue; // If the directory doesn't exist just continue with the other directories
					deleter.delete(d.file, true);
				}
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (deleter != null) deleter.shutdown();
		}
		return true;
	}

	/**
	 * Runs pm uninstall, adding -k to keep data and cache when keepdata is set, then cleans up by
	 * hand whatever the outcome. A failed pm call is only logged. Returns false only when the
	 * packages.xml edit throws before Lollipop; otherwise true.
	 */
	final boolean uninstall(AppControlObject obj, boolean keepdata)
	{
		StaticShellBuilder builder = new StaticShellBuilder();

		final RootManager rootManager = this.context.getRootManager();
		builder.setRoot(rootManager.hasRoot());

		builder.putEnvironment("BUSYBOX", this.context.getBusyboxPath());
		builder.setDelay(30000L);

		builder.setForce(SdmContext.getForceMode());

		if (keepdata)
		{
			if (AndroidVersion.isLollipopOrLater())
			{
				// From Lollipop on, the command runs in the system_app SELinux context; older
				// releases get the library path prefix instead.
				builder.addCommand(rootManager.selinux.runInContext("u:r:system_app:s0", PM + " uninstall -k " + ShellEscaper.escape(obj.packageName)));
			}
			else
			{
				builder.addCommand(ENV_VAR + " " + PM + " uninstall -k " + ShellEscaper.escape(obj.packageName));
			}
		}
		else
		{
			if (AndroidVersion.isLollipopOrLater())
			{
				builder.addCommand(rootManager.selinux.runInContext("u:r:system_app:s0", PM + " uninstall " + ShellEscaper.escape(obj.packageName)));
			}
			else
			{
				builder.addCommand(ENV_VAR + " " + PM + " uninstall " + ShellEscaper.escape(obj.packageName));
			}
		}

		List<String> lines = new ArrayList<String>();
		builder.setOutputLines(lines);

		StaticShell shell = builder.build();
		// Starts true and flips on any output line holding FAILED, ERROR or Failure, e.g. "Failure
		// [DELETE_FAILED_INTERNAL_ERROR]", or when the shell throws.
		boolean success = true;

		try
		{
			shell.execute();
			for (String s : lines)
			{
				if (s.contains("FAILED") || s.contains("ERROR") || s.contains("Failure"))
				{
					success = false;
					break;
				}
			}
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			success = false;
		}

		// A failed call only logs a warning; the manual cleanup below runs in both cases.
		if (!success)
		{
			Logger.warn("SDM:AppControl:Uninstaller", "Uninstall call was unsuccessful, probably a system app? Let's do it manually.");
		}

		// Now lets do some cleaning up manually
		DeleterManager deleter = null;
		try
		{
			deleter = new DeleterManager(this.context);
			deleter.setForceMode(SdmContext.getForceMode());
			deleter.enableRootMode();
			boolean removeKeepers = this.context.getPreferences().getBoolean("appcontrol.uninstaller.removekeepers", false);

			// System app?
			if (obj.isSystemApp)
			{
				if (AndroidVersion.isLollipopOrLater())
				{
					if (obj.apkDirectory != null)
					{
						deleter.delete(obj.apkDirectory, true);
					}
				}
				else
				{
					if (obj.apkFile != null)
					{
						deleter.delete(obj.apkFile, false);
					}
				}
			}
			// Delete Base Data
			for (DataPath d : obj.basePaths)
			{
				deleter.delete(d.file, true);

			}
			// Keepdata skips private and public paths, but base paths and a system app's APK are
			// already deleted above.
			if (!keepdata)
			{
				for (DataPath d : obj.privatePaths)
				{
					if (d.isKeeper && !removeKeepers) continue; // If it is a keeper directory and we want to keep it don't remove it
					if (d.file == null) continue; // If the directory doesn't exist just continue with the other directories
					deleter.delete(d.file, true);
				}
				for (DataPath d : obj.publicPaths)
				{
					if (d.isKeeper && !removeKeepers) continue; // If it is a keeper directory and we want to keep it don't remove it
					if (d.file == null) continue; // If the directory doesn't exist just continue with the other directories
					deleter.delete(d.file, true);
				}
			}

		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (deleter != null) deleter.shutdown();
		}

		// Only pre-Lollipop releases get the packages.xml edit; a thrown error turns the whole
		// result false, while a false return from the edit does not.
		if (!AndroidVersion.isLollipopOrLater())
		{
			try
			{
				removeFromPackagesXml(obj.packageName);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Logger.error("SDM:AppControl:Uninstaller", "Failed to remove " + obj.packageName + " from packages.xml");
				return false;
			}
		}

		return true;
	}

	private static final String PM = "pm";
	/**
	 * Library path prefix for pm uninstall before Lollipop.
	 */
	private static final String ENV_VAR = "LD_LIBRARY_PATH=/vendor/lib:/system/lib";

	/**
	 * Uses /dbdata/system/packages.xml if it exists, else packages.xml under the data path's
	 * system folder. It finds the first direct child <package> whose name attribute equals
	 * packageName, removes it, writes the document to a temp file and swaps it in with a shell mv.
	 * Returns true only when that shell exits with 0; a missing file, a missing entry or a null
	 * child gives false.
	 */
	private boolean removeFromPackagesXml(String packageName) throws Exception
	{
		File packagexmlFile;
		if (new File("/dbdata/system/packages.xml").exists())
		{
			packagexmlFile = new File("/dbdata/system/packages.xml");
		}
		else
		{
			packagexmlFile = new File(context.getDataPath() + "/system/packages.xml");
		}

		XmlPermissionFixer xmlPermFixer = new XmlPermissionFixer(context, packagexmlFile);
		if (packagexmlFile.exists())
		{
			if (!packagexmlFile.canRead())
			{
				// Access is granted only when the file is unreadable, and restored after the
				// search, before anything is written.
				xmlPermFixer.grantAccess();
			}
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			Document doc;
			Element masterRoot;
			docBuilder = docFactory.newDocumentBuilder();
			doc = docBuilder.parse(packagexmlFile);
			masterRoot = doc.getDocumentElement();

			Element toRemove = null;
			NodeList masterList = masterRoot.getChildNodes();
			for (int i = 0; i < masterList.getLength(); i++)
			{
				if (masterList.item(i) != null)
				{
					if (masterList.item(i).getNodeName().equals("package"))
					{
						Element elemPkg = (Element) masterList.item(i);
						String nameAttr = elemPkg.getAttribute("name");
						if (nameAttr.equals(packageName))
						{
							Logger.debug("SDM:AppControl:Uninstaller", "Found pkg: " + packageName);
							toRemove = elemPkg;
							break;
						}
					}
				}
				else
				{
					// A null child item ends the search at once with false.
					return false;
				}
			}
			xmlPermFixer.restoreAccess();
			if (toRemove != null)
			{
				masterRoot.removeChild(toRemove);
				// The new XML goes to the app's temp directory first; the shell then moves it over
				// the original, using root when available.
				String tempPath = this.context.getTempDirectory().getAbsolutePath() + "/packages.xml.temp";
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				DOMSource source = new DOMSource(doc);
				StreamResult result = new StreamResult(new File(tempPath));
				transformer.transform(source, result);

				StaticShellBuilder shellbuilder = new StaticShellBuilder();
				shellbuilder.setRoot(this.context.hasRoot());
				shellbuilder.setForce(SdmContext.getSystemForceMode());
				shellbuilder.putEnvironment("BUSYBOX", this.context.getBusyboxPath());
				shellbuilder.addCommand("$BUSYBOX mv " + ShellEscaper.escape(tempPath) + " " + ShellEscaper.escape(packagexmlFile.getAbsolutePath()));
				// The temp copy was created by this process, so after the move the file's mode and
				// owner are set again.
				shellbuilder.addCommand("$BUSYBOX chmod 664 " + ShellEscaper.escape(packagexmlFile.getAbsolutePath()));
				shellbuilder.addCommand("$BUSYBOX chown 1000.1000 " + ShellEscaper.escape(packagexmlFile.getAbsolutePath()));

				StaticShell shell = shellbuilder.build();
				shell.execute();
				if (shell.executor.exitCode == 0)
				{
					Logger.info("SDM:AppControl:Uninstaller", "Exchange succesfull");
					return true;
				}
				else
				{
					Logger.error("SDM:AppControl:Uninstaller", "Error during packages.xml exchange");
					return false;
				}
			}
			else
			{
				Logger.error("SDM:AppControl:Uninstaller", "package to remove from xml was not found");
				return false;
			}
		}
		return false;
	}

	/**
	 * Works only while the app is still installed. It stops the app, runs pm clear, and counts
	 * success when any stdout or stderr line contains Success or success. On success it also
	 * deletes the leftover private paths other than the app's own data directory, and all public
	 * paths. Deletion errors are printed but do not change the result.
	 */
	public final boolean clearApp(AppControlObject obj)
	{
		boolean success = false;
		if (this.context.getAppRepo().isInstalled(obj.packageName)) // Still installed????
		{
			ProcessKiller.killApp(obj.packageName, this.context.context);
			List<String> outputLines = new ArrayList<String>();
			List<String> errorLines = new ArrayList<String>();

			StaticShellBuilder builder = new StaticShellBuilder();

			builder.setRoot(this.context.hasRoot());
			builder.setOutputLines(outputLines);
			builder.setErrorLines(errorLines);
			builder.setDelay(30000L);

			builder.addCommand(libraryPathEnv + " " + PM + " clear " + ShellEscaper.escape(obj.packageName)); // Clear userdata

			StaticShell shell = builder.build();
			try
			{
				shell.execute();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			List<String> lines = new ArrayList<String>();
			// Both streams are merged, so a success line on stderr counts too.
			lines.addAll(outputLines);
			lines.addAll(errorLines);

			for (String s : lines)
			{
				if (s.contains("Success") || s.contains("success")) success = true;
			}
			if (success)
			{
				// Now lets do some cleaning up manually
				DeleterManager deleter = null;
				try
				{
					deleter = new DeleterManager(this.context);
					// Throws NameNotFoundException if the package vanished after the check above;
					// then nothing is deleted, but the result stays true.
					PackageInfo packageinfo = this.context.getAppRepo().getPackageInfo(obj.packageName, 0);
					for (DataPath d : obj.privatePaths)
					{
						if (d.file == null) continue; // If the directory doesn't exist just continue with the other directories
						// The path equal to the package's dataDir is skipped, so the
						// still-installed app keeps its data directory itself.
						if (!d.file.file.getAbsolutePath().equals(packageinfo.applicationInfo.dataDir))
						{
							deleter.delete(d.file, true);
						}
					}
					for (DataPath d : obj.publicPaths)
					{
						if (d.file == null) continue; // If the directory doesn't exist just continue with the other directories
						deleter.delete(d.file, true);
					}

				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (deleter != null) deleter.shutdown();
				}
			}
		}
		else
		{
			Logger.error("SDM:AppControl:Uninstaller", "Trying to clear app that is no longer installed");
		}
		if (success)
		{
			Logger.info("SDM:AppControl:Uninstaller", "Successfully cleared " + obj.label);
		}
		else
		{
			Logger.info("SDM:AppControl:Uninstaller", "Failed to clear " + obj.label);
		}
		return success;
	}
}
