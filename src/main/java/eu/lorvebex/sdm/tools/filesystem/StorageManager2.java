/*
 * Finds the device's mounted filesystems by running non-root shell commands and parsing their text
 * output, then sorts each volume into primary, secondary, USB or private storage. The constructor
 * calls detectFilesystems, which works in a fixed order. It parses mount output into FileSystem
 * objects, adds sizes from df and labels from by-name block links, then gathers candidate
 * secondary and USB paths and reads the emulated-storage variables into rdr. It then classifies,
 * marks private volumes, drops duplicates, attaches document URIs and refills fileSystems. The dir
 * getters build their lists from fileSystems on the first call and keep them, and
 * detectFilesystems does not reset them.
 */
package eu.lorvebex.sdm.tools.filesystem;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import eu.lorvebex.sdm.tools.AndroidVersion;
import eu.lorvebex.sdm.tools.fileops.FileComparators;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.staticshell.StaticShell;
import eu.lorvebex.sdm.tools.staticshell.StaticShellBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("ALL")
public final class StorageManager2 {
	/**
	 * Matches one df -P data row: "/dev/fuse 1000 400 600 40% /mnt/sdcard" gives total 1000 (group
	 * 2), used 400 (group 3) and mount point /mnt/sdcard (group 4). The header row has no percent
	 * number, so it never matches.
	 */
	private static final Pattern dfPattern = Pattern.compile("^([\\W\\w]+)\\W+([0-9]+)\\s+([0-9]+)\\s+(?:[0-9]+)\\s+(?:[0-9]+%)\\s+([\\W\\w]+)$");
	/**
	 * Matches stat %N output for a symlink: "'/dev/block/platform/x/by-name/system' ->
	 * '/dev/block/mmcblk0p9'" gives the link path as group 1 and the target as group 2.
	 */
	private static final Pattern deviceNamePattern = Pattern.compile("^(?:')([\\W\\w]+)(?:'\\s->\\s')([\\W\\w]+)(?:')$");
	private static final Pattern mountPattern;
	/**
	 * Detection results. detectFilesystems clears and refills this same instance, so it holds the
	 * previous results until a run completes.
	 */
	public final ArrayList fileSystems;
	/**
	 * Null until a run sees both emulated-storage variables non-empty; a later run that finds them
	 * empty or unset does not reset it.
	 */
	public RdrMapping rdr;
	private final Context context;
	private final String busyboxPath;
	/**
	 * Lazy caches for the getters below; null means not yet built.
	 */
	private List privateDirs;
	private List publicDirs;
	private List allPublicDirs;

	static {
		// Matches a mount output line: "/dev/block/sda1 on /mnt/usb type vfat (rw,nosuid)" gives
		// device, mount point, type and the option list inside the parentheses as groups 1 to 4.
		mountPattern = Pattern.compile("^([\\W\\w]+)(?:\\son\\s)([\\W\\w]+)(?:\\stype\\s)([\\W\\w]+)(?:\\s)(?:[(])([\\W\\w]+)(?:[)])(?:\\s?)$");
	}

	public StorageManager2(Context context, String busyboxPath) {
		this.fileSystems = new ArrayList();
		this.privateDirs = null;
		this.publicDirs = null;
		this.allPublicDirs = null;
		this.context = context;
		this.busyboxPath = busyboxPath;
		// Detection runs synchronously here, so the constructor runs several shell commands before
		// it returns.
		this.detectFilesystems();
	}

	// Checks whether the file lies inside the given directory; an IOException leaves the result at true
	private static boolean isInside(File file, File directory) {
		boolean inside = true;
		try {
			directory = directory.getCanonicalFile();
			if (directory.exists() && directory.isDirectory()) {
				file = file.getCanonicalFile();
				// Walks up from the canonical file one parent at a time; a directory counts as
				// inside itself, so isInside(/mnt/sdcard, /mnt/sdcard) is true.
				while (file != null) {
					if (file.equals(directory)) {
						return inside;
					}
					file = file.getParentFile();
				}
				return false;
			}
			// A directory that is missing, or that is a plain file, contains nothing.
			inside = false;
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		return inside;
	}

	/**
	 * Sets location and security type in passes over the list, and each pass only touches entries
	 * still UNKNOWN, so an earlier pass wins. The order is an exact match with the external
	 * storage directory, then the secondary list, then the USB list, then the primary list under
	 * the condition below, and last the covered marks.
	 */
	private static void classifyFilesystems(List fileSystemList, List primaryPaths, List secondaryPaths, List usbPaths) {
		Iterator iterator = fileSystemList.iterator();
		while (iterator.hasNext()) {
			FileSystem fileSystem = (FileSystem) iterator.next();
			// Only the mount point equal to Environment.getExternalStorageDirectory, e.g.
			// /storage/emulated/0, becomes PRIMARY here; primaryPaths is not consulted.
			if (fileSystem.location == VolumeType.UNKNOWN && Environment.getExternalStorageDirectory().getAbsolutePath().equals(fileSystem.mountPoint.getAbsolutePath())) {
				fileSystem.location = VolumeType.PRIMARY;
				fileSystem.securityType = StorageType.PUBLIC;
			}
		}
		iterator = fileSystemList.iterator();
		while (iterator.hasNext()) {
			FileSystem fileSystem = (FileSystem) iterator.next();
			// List.contains uses File.equals, which compares path names without resolving links,
			// so a symlinked alias of a listed path does not match.
			if (fileSystem.location == VolumeType.UNKNOWN && secondaryPaths.contains(fileSystem.mountPoint)) {
				fileSystem.location = VolumeType.SECONDARY;
				fileSystem.securityType = StorageType.PUBLIC;
			}
		}
		iterator = fileSystemList.iterator();
		while (iterator.hasNext()) {
			FileSystem fileSystem = (FileSystem) iterator.next();
			if (fileSystem.location == VolumeType.UNKNOWN && usbPaths.contains(fileSystem.mountPoint)) {
				fileSystem.location = VolumeType.USB;
				fileSystem.securityType = StorageType.PUBLIC;
			}
		}
		Iterator primaryIterator = fileSystemList.iterator();
		boolean primaryOnSecondaryPath = false;
		while (primaryIterator.hasNext()) {
			FileSystem fileSystem = (FileSystem) primaryIterator.next();
			// Example: if the external storage directory is /mnt/extSdCard, the PRIMARY volume
			// sits on a listed secondary path and the flag turns on.
			if (fileSystem.location == VolumeType.PRIMARY && secondaryPaths.contains(fileSystem.mountPoint)) {
				primaryOnSecondaryPath = true;
			}
		}
		// If the primary storage sits on a typical secondary path, the typical primary paths hold the secondary storage
		if (primaryOnSecondaryPath) {
			iterator = fileSystemList.iterator();
			while (iterator.hasNext()) {
				FileSystem fileSystem = (FileSystem) iterator.next();
				// Continuing that example, an UNKNOWN volume at /mnt/sdcard is then taken as
				// SECONDARY.
				if (fileSystem.location == VolumeType.UNKNOWN && primaryPaths.contains(fileSystem.mountPoint)) {
					fileSystem.location = VolumeType.SECONDARY;
					fileSystem.securityType = StorageType.PUBLIC;
				}
			}
		}
		// Filesystems inside a public primary or secondary storage are marked as covered
		iterator = fileSystemList.iterator();
		while (iterator.hasNext()) {
			FileSystem fileSystem = (FileSystem) iterator.next();
			Iterator innerIterator = fileSystemList.iterator();
			while (innerIterator.hasNext()) {
				FileSystem other = (FileSystem) innerIterator.next();
				// Example: /mnt/sdcard/usbStorage is covered when /mnt/sdcard is a public primary
				// volume. The equals check keeps a volume from covering itself, and the nested
				// loops make about n squared isInside calls.
				if (!fileSystem.equals(other) && isInside(other.mountPoint, fileSystem.mountPoint) && (fileSystem.location == VolumeType.PRIMARY || fileSystem.location == VolumeType.SECONDARY) && fileSystem.securityType == StorageType.PUBLIC) {
					other.covered = true;
				}
			}
		}
	}

	public final void detectFilesystems() {
		Logger.info("SDM:StorageManager", "Detecting filesystems...");
		// Everything is built in this local list; fileSystems is only touched at the end.
		ArrayList foundFilesystems = new ArrayList();
		loadFilesystems(foundFilesystems);
		fillInSizes(foundFilesystems);
		fillInDeviceNames(foundFilesystems);
		ArrayList primaryPaths = new ArrayList();
		primaryPaths.add(new File("/storage/emulated/0"));
		primaryPaths.add(new File("/mnt/sdcard"));
		ArrayList secondaryPaths = new ArrayList();
		secondaryPaths.add(new File("/mnt/sdcard-ext"));
		secondaryPaths.add(new File("/mnt/emmc"));
		secondaryPaths.add(new File("/mnt/extSdCard"));
		secondaryPaths.add(new File("/emmc"));
		secondaryPaths.add(new File("/mnt/sdcard2"));
		secondaryPaths.add(new File("/mnt/external"));
		secondaryPaths.add(new File("/mnt/external1"));
		secondaryPaths.add(new File("/Removable/MicroSD"));
		secondaryPaths.add(new File("/mnt/external_sd"));
		// These entries sit under the current primary external storage, e.g.
		// /storage/emulated/0/external_sd.
		secondaryPaths.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/_ExternalSD"));
		secondaryPaths.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sd"));
		secondaryPaths.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sdcard2"));
		secondaryPaths.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/external_sd"));
		secondaryPaths.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ext_sd"));
		secondaryPaths.add(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/removable_sdcard"));
		secondaryPaths.add(new File("/storage/sdcard1"));
		secondaryPaths.add(new File("/storage/extSdCard"));
		secondaryPaths.add(new File("/mnt/ext_card"));
		secondaryPaths.add(new File("/storage/removable/sdcard1"));
		secondaryPaths.add(new File("/storage/removable/sdcard2"));
		secondaryPaths.add(new File("/storage/external_SD"));
		ArrayList usbPaths = new ArrayList();
		usbPaths.add(new File("/mnt/usb_storage"));
		usbPaths.add(new File("/storage/removable/usbdisk"));
		usbPaths.add(new File("/mnt/sdcard/usbStorage"));
		// Appends paths found in exported shell variables to both lists before classification
		// reads them.
		lookIntoShell(secondaryPaths, usbPaths);
		StaticShellBuilder builder = new StaticShellBuilder();
		ArrayList envOutput = new ArrayList();
		builder.setRoot(false);
		builder.setOutputLines(envOutput);
		// The first output line is the source and the second the target. An unset variable yields
		// an empty or missing line, and either case leaves rdr as it was.
		builder.addCommand("echo $EMULATED_STORAGE_SOURCE");
		builder.addCommand("echo $EMULATED_STORAGE_TARGET");
		StaticShell shell = builder.build();
		try {
			shell.execute();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		if (shell.executor.exitCode == 0) {
			if (envOutput.size() > 1 && !((String) envOutput.get(0)).isEmpty() && !((String) envOutput.get(1)).isEmpty()) {
				// Source becomes newPrefix and target becomes oldPrefix, so translate rewrites
				// paths under the target to the source.
				rdr = new RdrMapping((String) envOutput.get(0), (String) envOutput.get(1));
				Logger.debug("SDM:StorageManager", "RDR object created (" + envOutput.get(0) + "|" + envOutput.get(1) + ")");
			} else {
				Logger.debug("SDM:StorageManager", "RDR unavailable or not necessary");
			}
		}
		// markPrivateFilesystems runs after classification, so its PRIVATE setting for the data
		// directory overrides any earlier PUBLIC. Duplicates are removed only after every copy has
		// been classified.
		classifyFilesystems(foundFilesystems, primaryPaths, secondaryPaths, usbPaths);
		markPrivateFilesystems(foundFilesystems);
		removeDuplicates(foundFilesystems);
		// A volume gets a document URI only when the helper returns one and reports permission. An
		// exception stops the loop and leaves later volumes without a URI, but detection goes on.
		if (AndroidVersion.isKitKatOrNewer()) {
			try {
				StorageAccessHelper storageAccessHelper = new StorageAccessHelper(context);
				Iterator iterator = foundFilesystems.iterator();
				while (iterator.hasNext()) {
					FileSystem fileSystem = (FileSystem) iterator.next();
					Uri uri = storageAccessHelper.getDocumentUri(fileSystem.mountPoint);
					if (uri != null && storageAccessHelper.hasPermission(fileSystem.mountPoint)) {
						fileSystem.documentsProviderUri = uri;
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		// Refilled in place, so callers already holding this list see the new results.
		fileSystems.clear();
		fileSystems.addAll(foundFilesystems);
		for (Object fileSystem : fileSystems) {
			Logger.info("SDM:StorageManager", fileSystem.toString());
		}
		Logger.info("SDM:StorageManager", "Found " + fileSystems.size() + " filesystems");
	}

	/**
	 * Scans export -p output for six known variable names: the first four add to the secondary
	 * list, the last two to the USB list. "export SECONDARY_STORAGE=/storage/sdcard1" splits on
	 * "=" into exactly two parts and adds /storage/sdcard1. An empty value, or one containing
	 * another "=", gives a different part count and is skipped.
	 */
	private static void lookIntoShell(List secondaryPaths, List usbPaths) {
		Logger.debug("SDM:StorageManager", "lookIntoShell");
		StaticShellBuilder builder = new StaticShellBuilder();
		ArrayList outputLines = new ArrayList();
		builder.setRoot(false);
		builder.setOutputLines(outputLines);
		builder.addCommand("export -p");
		StaticShell shell = builder.build();
		try {
			shell.execute();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}

		// If the command fails, nothing is added and only the built-in paths remain.
		if (shell.executor.exitCode == 0) {
			for (Iterator iterator = outputLines.iterator(); iterator.hasNext(); ) {
				String line = (String) iterator.next();
				if (line.contains("export EXTERNAL_STORAGE2=")) {
					String[] parts = line.split("=");
					if (parts.length == 2) {
						Logger.info("SDM:StorageManager", "Detected Samsung type EXTERNAL_STORAGE2 variable:" + parts[1]);
						secondaryPaths.add(new File(parts[1]));
					}
					// A line that matches one name is not checked against the later names.
					continue;
				}
				if (line.contains("export EXTERNAL_ALT_STORAGE=")) {
					Logger.debug("SDM:StorageManager", line);
					String[] parts = line.split("=");
					if (parts.length == 2) {
						Logger.info("SDM:StorageManager", "Detected Motorola type EXTERNAL_ALT_STORAGE variable:" + parts[1]);
						secondaryPaths.add(new File(parts[1]));
					}
					continue;
				}
				if (line.contains("export SECOND_VOLUME_STORAGE=")) {
					Logger.debug("SDM:StorageManager", line);
					String[] parts = line.split("=");
					if (parts.length == 2) {
						Logger.info("SDM:StorageManager", "Detected Acer type SECOND_VOLUME_STORAGE variable:" + parts[1]);
						secondaryPaths.add(new File(parts[1]));
					}
					continue;
				}
				if (line.contains("export SECONDARY_STORAGE=")) {
					Logger.debug("SDM:StorageManager", line);
					String[] parts = line.split("=");
					if (parts.length == 2) {
						Logger.info("SDM:StorageManager", "Detected Acer type SECONDARY_STORAGE variable:" + parts[1]);
						secondaryPaths.add(new File(parts[1]));
					}
					continue;
				}
				if (line.contains("export USBHOST_STORAGE=")) {
					Logger.debug("SDM:StorageManager", line);
					String[] parts = line.split("=");
					if (parts.length == 2) {
						Logger.info("SDM:StorageManager", "Detected Samsung type USBHOST_STORAGE variable:" + parts[1]);
						usbPaths.add(new File(parts[1]));
					}
					continue;
				}
				if (line.contains("export THIRD_VOLUME_STORAGE=")) {
					Logger.debug("SDM:StorageManager", line);
					String[] parts = line.split("=");
					if (parts.length == 2) {
						Logger.info("SDM:StorageManager", "Detected Acer type THIRD_VOLUME_STORAGE variable:" + parts[1]);
						usbPaths.add(new File(parts[1]));
					}
				}
			}
		}
	}

	/**
	 * Marks an entry as a duplicate when an entry at or before it, different by FileSystem.equals,
	 * has the same absolute mount path, size and used space. Because inner starts at outer, the
	 * first of each group is kept: three matching /mnt/sdcard entries lose the second and third.
	 * Removal waits until the scan ends, so indexes stay valid while comparing.
	 */
	private static void removeDuplicates(List list) {
		ArrayList duplicates = new ArrayList();
		int outer = 0;
		while (outer < list.size()) {
			int inner = outer;
			while (inner < list.size()) {
				if (!((FileSystem) list.get(inner)).equals(list.get(outer)) && ((FileSystem) list.get(inner)).mountPoint.getAbsolutePath().equals(((FileSystem) list.get(outer)).mountPoint.getAbsolutePath()) && ((FileSystem) list.get(inner)).size == ((FileSystem) list.get(outer)).size && ((FileSystem) list.get(inner)).usedSpace == ((FileSystem) list.get(outer)).usedSpace && !duplicates.contains(list.get(inner))) {
					Logger.info("SDM:StorageManager", "Didnt pass duplicate check;" + ((FileSystem) list.get(inner)).mountPoint.getAbsolutePath());
					duplicates.add(list.get(inner));
				}
				inner++;
			}
			outer++;
		}
		for (Iterator iterator = duplicates.iterator(); iterator.hasNext();) {
			FileSystem filesystem = (FileSystem) iterator.next();
			list.remove(filesystem);
			Logger.warn("SDM:StorageManager", "Removing duplicate filesystem: " + filesystem.toString());
		}

	}

	/**
	 * Sets PRIVATE on the volume mounted exactly at Environment.getDataDirectory and leaves its
	 * location as classified.
	 */
	private static void markPrivateFilesystems(ArrayList fileSystemList) {
		FileSystem filesystem;
		for (Iterator iterator = fileSystemList.iterator(); iterator.hasNext(); ) {
			filesystem = (FileSystem) iterator.next();
			if (filesystem.mountPoint.getAbsolutePath().equals(Environment.getDataDirectory().getAbsolutePath())) {
				filesystem.securityType = StorageType.PRIVATE;
			}
		}

	}

	/**
	 * Parses mount output from the binary at busyboxPath into FileSystem objects appended to list.
	 * The path goes in through the BUSYBOX environment variable, so the command text stays fixed.
	 * A nonzero exit adds nothing, and lines the pattern rejects are skipped.
	 */
	private void loadFilesystems(List list) {
		Logger.debug("SDM:StorageManager", "loadFilesystems");
		ArrayList outputLines = new ArrayList();
		StaticShellBuilder builder = new StaticShellBuilder();
		builder.setRoot(false);
		builder.setOutputLines(outputLines);
		builder.putEnvironment("BUSYBOX", busyboxPath);
		builder.addCommand("$BUSYBOX mount");
		StaticShell shell = builder.build();


		try {
			shell.execute();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}

		if (shell.executor.exitCode == 0) {
			Matcher matcher;
			for (Iterator iterator = outputLines.iterator(); iterator.hasNext(); ) {
				String s = (String) iterator.next();
				matcher = mountPattern.matcher(s);
				if (matcher.matches()) {
					FileSystem filesystem = new FileSystem();
					filesystem.blockDevice = matcher.group(1);
					filesystem.mountPoint = new File(matcher.group(2));
					s = matcher.group(3);
					FilesystemType filesystemtype;
					// Type names are matched exactly and case-sensitively; any other name, e.g.
					// "ntfs", becomes UNKNOWN.
					if (s.equals("ext4")) {
						filesystemtype = FilesystemType.EXT4;
					} else if (s.equals("ext3")) {
						filesystemtype = FilesystemType.EXT3;
					} else if (s.equals("ext2")) {
						filesystemtype = FilesystemType.EXT2;
					} else if (s.equals("fat32")) {
						filesystemtype = FilesystemType.FAT32;
					} else if (s.equals("fat16")) {
						filesystemtype = FilesystemType.FAT16;
					} else if (s.equals("tmpfs")) {
						filesystemtype = FilesystemType.TMPFS;
					} else if (s.equals("fuse")) {
						filesystemtype = FilesystemType.FUSE;
					} else if (s.equals("rootfs")) {
						filesystemtype = FilesystemType.ROOTFS;
					} else if (s.equals("proc")) {
						filesystemtype = FilesystemType.PROC;
					} else if (s.equals("sysfs")) {
						filesystemtype = FilesystemType.SYSFS;
					} else if (s.equals("cgroup")) {
						filesystemtype = FilesystemType.CGROUP;
					} else if (s.equals("rootfs")) {
						filesystemtype = FilesystemType.ROOTFS;
					} else if (s.equals("yaffs2")) {
						filesystemtype = FilesystemType.YAFFS2;
					} else if (s.equals("vfat")) {
						filesystemtype = FilesystemType.VFAT;
					} else if (s.equals("hwvefs")) {
						filesystemtype = FilesystemType.HWVEFS;
					} else if (s.equals("rfs")) {
						filesystemtype = FilesystemType.RFS;
					} else if (s.equals("debugfs")) {
						filesystemtype = FilesystemType.DEBUGFS;
					} else if (s.equals("j4fs")) {
						filesystemtype = FilesystemType.J4FS;
					} else if (s.equals("devpts")) {
						filesystemtype = FilesystemType.DEVPTS;
					} else if (s.equals("sdcardfs")) {
						filesystemtype = FilesystemType.SDCARDFS;
					} else {
						filesystemtype = FilesystemType.UNKNOWN;
					}
					filesystem.fileSystemType = filesystemtype;
					// The options inside the parentheses are split on commas, so "rw,nosuid" gives
					// rw and nosuid.
					filesystem.addOptions(matcher.group(4).split(","));
					list.add(filesystem);
				}
			}

		}

	}

	/**
	 * Adds total and used bytes from df -P, parsing whatever lines were captured without checking
	 * the exit code. Each matching row updates only the first filesystem with the same absolute
	 * mount path. Filesystems without a row keep the size values they already had.
	 */
	private void fillInSizes(List list) {
		Logger.debug("SDM:StorageManager", "fillInSizes");
		ArrayList outputLines = new ArrayList();
		StaticShellBuilder builder = new StaticShellBuilder();
		builder.setRoot(false);
		builder.setOutputLines(outputLines);
		builder.putEnvironment("BUSYBOX", busyboxPath);
		builder.addCommand("$BUSYBOX df -P");
		StaticShell shell = builder.build();
		try {
			shell.execute();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		for (Iterator iterator = outputLines.iterator(); iterator.hasNext(); ) {
			Matcher matcher = dfPattern.matcher((String) iterator.next());
			if (matcher.matches()) {
				Iterator fileSystemIterator = list.iterator();
				while (fileSystemIterator.hasNext()) {
					FileSystem filesystem = (FileSystem) fileSystemIterator.next();
					if (filesystem.mountPoint.getAbsolutePath().equals((new File(matcher.group(4))).getAbsolutePath())) {
						// The block counts are multiplied by 1024, so a total of 1000 becomes
						// 1024000 bytes and a used count of 400 becomes 409600.
						filesystem.size = Long.parseLong(matcher.group(2)) * 1024L;
						filesystem.usedSpace = Long.parseLong(matcher.group(3)) * 1024L;
						break;
					}
				}
			}
		}
	}

	/**
	 * Finds by-name symlinks under /dev/block/platform, matching the path case-insensitively, and
	 * prints each with stat as "'link' -> 'target'". A filesystem whose blockDevice equals a link
	 * path then gets the link's file name as its label and the target's file name as its
	 * blockDevice.
	 */
	private void fillInDeviceNames(List list) {
		Logger.debug("SDM:StorageManager", "fillInDeviceNames");
		ArrayList outputLines = new ArrayList();
		StaticShellBuilder builder = new StaticShellBuilder();
		builder.setRoot(false);
		builder.setOutputLines(outputLines);
		builder.putEnvironment("BUSYBOX", busyboxPath);
		builder.addCommand("$BUSYBOX find /dev/block/platform/ -ipath \"*by-name/*\" -exec stat -c %N {} \\;");
		StaticShell shell = builder.build();
		try {
			shell.execute();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}

		if (shell.executor.exitCode == 0) {
			Matcher matcher;
			for (Iterator iterator = outputLines.iterator(); iterator.hasNext(); ) {
				String s = (String) iterator.next();
				matcher = deviceNamePattern.matcher(s);
				if (matcher.matches()) {
					String linkPath = matcher.group(1);
					String deviceName = (new File(matcher.group(2))).getName();
					Iterator fileSystemIterator = list.iterator();
					while (fileSystemIterator.hasNext()) {
						FileSystem filesystem = (FileSystem) fileSystemIterator.next();
						// Example: a volume mounted from .../by-name/userdata, linking to
						// /dev/block/mmcblk0p20, gets the label "userdata" and the blockDevice
						// "mmcblk0p20".
						if (filesystem.blockDevice.equals(linkPath)) {
							filesystem.label = (new File(linkPath)).getName();
							filesystem.blockDevice = deviceName;
						}
					}
				}
			}

		}

	}

	/**
	 * Built from fileSystems on the first call and returned as the same instance afterwards; it
	 * holds the mount points of PRIVATE volumes in fileSystems order.
	 */
	public final List getPrivateDirs() {
		if (privateDirs == null) {
			privateDirs = new ArrayList();
			Iterator iterator = fileSystems.iterator();
			while (iterator.hasNext()) {
				FileSystem filesystem = (FileSystem) iterator.next();
				if (filesystem.securityType == StorageType.PRIVATE) {
					privateDirs.add(filesystem.mountPoint);
				}
			}
		}
		return privateDirs;
	}

	/**
	 * Like getPrivateDirs, but for PUBLIC volumes not marked covered, so a mount nested inside a
	 * public primary or secondary volume is left out.
	 */
	public final List getPublicDirs() {
		if (publicDirs == null) {
			publicDirs = new ArrayList();
			Iterator iterator = fileSystems.iterator();
			while (iterator.hasNext()) {
				FileSystem filesystem = (FileSystem) iterator.next();
				if (filesystem.securityType == StorageType.PUBLIC) {
					if (!filesystem.covered) {
						publicDirs.add(filesystem.mountPoint);
					}
				}
			}
		}
		return publicDirs;
	}

	/**
	 * The public mount points that no other public volume covers, as getPublicDirs gives them.
	 */
	public final List<File> getSdcards() {
		return getPublicDirs();
	}

	/**
	 * Includes covered PUBLIC volumes too, and is sorted once with FileComparators.BY_PATH when
	 * first built.
	 */
	public final List getAllPublicDirs() {
		if (allPublicDirs == null) {
			allPublicDirs = new ArrayList();
			Iterator iterator = fileSystems.iterator();
			while (iterator.hasNext()) {
				FileSystem filesystem = (FileSystem) iterator.next();
				if (filesystem.securityType == StorageType.PUBLIC) {
					allPublicDirs.add(filesystem.mountPoint);
				}
			}
			Collections.sort(allPublicDirs, FileComparators.BY_PATH);
		}
		return allPublicDirs;
	}
}
