/*
 * Backs the file explorer: it lists one directory at a time into the worker's items and runs
 * delete, copy or move, chmod, rename and size queries through shells that call busybox.
 * buildItems tries the current directory, then the directory of the current history entry, then
 * the root, and after a success reads total and free space for that filesystem. Listings are
 * cached in a DirectoryHistory under their absolute path with a time stamp, and deletes keep both
 * that cache and items in step. Each long task keeps its shell, reader or deleter in a field while
 * it runs so cancelTasks can stop whichever one is active.
 */
package eu.lorvebex.sdm.explorer;

import android.os.Environment;

import eu.lorvebex.sdm.AbstractListWorker;
import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.DirectoryHistory;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.OperationResult;
import eu.lorvebex.sdm.tools.cache.OwnerCache;
import eu.lorvebex.sdm.tools.shell.ShellEscaper;
import eu.lorvebex.sdm.tools.shell.core.Shell;
import eu.lorvebex.sdm.tools.shell.core.ShellBuilder;
import eu.lorvebex.sdm.tools.fileops.AccessLevel;
import eu.lorvebex.sdm.tools.fileops.DeleterManager;
import eu.lorvebex.sdm.tools.fileops.FileComparators;
import eu.lorvebex.sdm.tools.fileops.FileOpsHelper;
import eu.lorvebex.sdm.tools.fileops.FileSearch;
import eu.lorvebex.sdm.tools.fileops.HybridDeleter;
import eu.lorvebex.sdm.tools.fileops.HybridFile;
import eu.lorvebex.sdm.tools.filesystem.FileSystem;
import eu.lorvebex.sdm.tools.filesystem.RdrMapping;
import eu.lorvebex.sdm.tools.filesystem.StorageAccessHelper;
import eu.lorvebex.sdm.tools.ownerresearch.OwnerInfo;
import eu.lorvebex.sdm.tools.ownerresearch.OwnerResearch;
import eu.lorvebex.sdm.tools.staticshell.StaticShell;
import eu.lorvebex.sdm.tools.staticshell.StaticShellBuilder;

import info.app.resources.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExplorerWorker extends AbstractListWorker {
	/**
	 * Matches one data line of "df -P": the filesystem name, then the captured total and available
	 * columns. The used column between them, the percentage and the mount point are not captured.
	 */
	private static final Pattern DF_PATTERN = Pattern.compile("^([\\:/a-zA-Z0-9_.-]+)+\\W+([0-9]+)\\s+(?:[0-9]+)\\s+([0-9]+)\\s+(?:[0-9]+%)\\s+(?:[/a-zA-Z0-9_\\+.-]+)+$");
    /**
     * Filled by addToClipboard; its files and moveMode are the source of a later paste.
     */
    ExplorerClipboard clipboard = new ExplorerClipboard();
    /**
     * Starts at external storage; the constructor may replace it with the saved path, and
     * buildItems may move it to a fallback directory.
     */
    File currentDir = Environment.getExternalStorageDirectory();
    FileSystem currentFileSystem;
    /**
     * Byte counts set by updateSpace; 0 before the first update and -1 when neither df nor the
     * mount table gave a value.
     */
    long totalSpace = 0, freeSpace = 0;
	/**
	 * Maps absolute directory paths to HistoryEntry objects holding a listing and the time it was
	 * read.
	 */
	private final DirectoryHistory history = new DirectoryHistory();
	/**
	 * shellCommand, dirReader, deleter and sizeCommand are set only while their task runs and are
	 * reset to null afterwards, which cancelTasks relies on to find what to stop.
	 */
	private Shell shellCommand;
	private FileSearch dirReader;
	private DeleterManager deleter;
	private StaticShell sizeCommand;

    public ExplorerWorker(SdmContext core) {
        super(core);
        setIdentity(2, R.string.navigation_label_explorer);

		// An empty saved path, or the remember option turned off (it defaults to on), keeps the
		// external storage directory.
		String savedPath = preferences.getString("explorer.savedPath", "");
		if (savedPath.length() > 0 && preferences.getBoolean("explorer.rememberPath", true)) {
			currentDir = new File(savedPath);
		}
    }

	@Override
	public final void cancelTasks() {
		// Each check skips a task that was never started or already finished; the size command is
		// stopped by destroying its process rather than through a cancel call.
		if (dirReader != null && dirReader.running) {
			dirReader.cancel();
		}
		if (sizeCommand != null && sizeCommand.isRunning()) {
			sizeCommand.executor.destroyProcess();
		}
		if (shellCommand != null && shellCommand.isRunning()) {
			shellCommand.cancel();
		}
		if (deleter != null && deleter.isAnyBusy()) {
			deleter.cancel();
		}
		super.cancelTasks();
	}

	@Override
    protected final void buildItems() {
        setPrimaryMessage(R.string.working);
        setProgressMode(1);
        if (shouldStop()) return;
        boolean success = changeDirectory(currentDir);
        // Fallback order: the directory of the current history entry, then "/". Each step is
        // skipped once a stop was requested, so a cancelled read does not trigger a fallback.
        if (!shouldStop() && !success && !history.isEmpty()) {
            currentDir = ((HistoryEntry) history.current()).directory;
            success = changeDirectory(currentDir);
        }
        if (!shouldStop() && !success) {
            currentDir = new File("/");
            success = changeDirectory(currentDir);
        }
        // Space and the title are updated only after a successful listing; otherwise the title
        // shows the unknown message.
        if (!shouldStop() && success) {
            updateSpace(currentDir.getAbsolutePath());
            setPrimaryText(currentDir.getAbsolutePath());
        } else {
            setPrimaryMessage(R.string.unknown);
        }
    }

    private boolean changeDirectory(File directory) {
        Logger.debug("SDM:Explorer:Worker", "doCd(" + directory.getAbsolutePath() + ")");
        long t = System.currentTimeMillis();
        setPrimaryMessage(R.string.reading_dir);
        setSecondaryText(directory.getAbsolutePath());
        setProgressMode(1);

        // Listing the directory that is already the current history entry counts as a refresh: the
        // whole history is cleared so the cache lookup below misses and the disk is read again.
        if (history.current() != null) {
            HistoryEntry e = (HistoryEntry) history.current();
            if (e.directory.equals(directory)) {
                Logger.debug("SDM:Explorer:Worker", "This is a refresh. Clearing history!");
                history.clear();
            }
        }

        // Entries further back in the history stay valid longer
        int historyIndex = history.paths.indexOf(directory.getAbsolutePath());
        // For example, with 4 paths in the history and this one at index 0 the window is
        // (4-0-1)*3000+10000 = 19000 ms; at index 3 it is 10000 ms. A path not in the history
        // gives indexOf -1, so the window is size*3000+10000 ms.
        long historyTime = (history.paths.size() - historyIndex - 1) * 3000 + 10000;
        HistoryEntry cache = (HistoryEntry) history.get(directory.getAbsolutePath());
        clear();

        if (cache == null || System.currentTimeMillis() - cache.time >= historyTime) {
            Logger.debug("SDM:Explorer:Worker", "Historycache: unavailable/invalid");
            // Root is used only when the core has it and the app itself cannot read the directory.
            boolean needsRoot = core.hasRoot();
            if (directory.canRead()) {
                needsRoot = false;
            }

            List<HybridFile> files = new ArrayList<>();
            try {
                // dirReader is kept in the field during the read so cancelTasks can cancel it, and
                // is cleared in finally whether the read succeeds or throws.
                dirReader = new FileSearch(core);
                dirReader.addPath(directory.getAbsolutePath());
                files.addAll(dirReader.searchOneLevel(needsRoot));
            } catch (IOException e1) {
                e1.printStackTrace();
                return false;
            } finally {
                dirReader = null;
            }

            // A cancelled read returns false before any items are built or anything is stored in
            // the history.
            if (canceled) return false;

            setPrimaryMessage(R.string.progress_sorting);
            // "Windows" is the default; "Linux" keeps the order in which the directory was listed,
            // and any other value also leaves that order untouched.
            String sortMode = preferences.getString("explorer.sortmode", "Windows");

			if (sortMode.equals("Linux")) {
                // Keeps the order in which the directory was listed
            } else if (sortMode.equals("Windows")) {
                FileComparators.sortFiles(files);
            } else if (sortMode.equals("Alphabetical")) {
                Collections.sort(files, FileComparators.nameComparator);
            }

            OwnerCache ownerCache = null;
            OwnerResearch ownerResearch = null;
            // Owner research is on by default; when off, both objects stay null and the per-file
            // owner lookup below is skipped.
            if (preferences.getBoolean("explorer.researchOwners", true)) {
                setPrimaryMessage(R.string.progress_comparing);
                ownerResearch = new OwnerResearch(core);
                ownerCache = new OwnerCache(core);
            }

            setProgress(0, files.size());
            for (HybridFile file : files) {
                setSecondaryText(file.file.getName());
                // Cancellation is checked once per file, so at most the file already in progress
                // is finished.
                if (canceled) break;

                ExplorerObject info = new ExplorerObject(file);
                if (ownerResearch != null) {
                    OwnerInfo owner = ownerResearch.research(file.getFile());
                    owner.load(core.context);
                    info.owner = owner;

                    long timeStart = System.nanoTime();
                    info.ownerCached = ownerCache.isCached(owner);
                    Logger.verbose("SDM:Explorer:Worker", "NS cacheTime:" + (System.nanoTime() - timeStart));
                }

                info.accessType = FileOpsHelper.getAccessLevel(core, file.getFile());
                items.add(info);
                incrementProgress();
            }

            // A cancelled pass drops the partial items and stores nothing, so the history never
            // holds an incomplete listing.
            if (canceled) {
                items.clear();
                return false;
            }
            // The stored time starts this listing's validity window.
            history.put(directory.getAbsolutePath(),
                    new HistoryEntry(System.currentTimeMillis(), directory, items));
        } else {
            Logger.debug("SDM:Explorer:Worker", "Historycache: valid");
            items.addAll(cache.objects);
            // The hit is put back under its path with its original time, so reusing it does not
            // extend its window.
            history.put(cache.directory.getAbsolutePath(), cache);
        }


        Logger.verbose("SDM:Explorer:Worker", "Finished in " + (System.currentTimeMillis() - t));
        return true;
    }

    /**
     * Re-lists currentDir and resets the title; when currentDir is the current history entry,
     * changeDirectory clears the history so this reads from disk. The result is ignored and space
     * is not updated.
     */
    final void refresh() {
        Logger.debug("SDM:Explorer:Worker", "refresh()");
        changeDirectory(currentDir);
        setPrimaryText(currentDir.getAbsolutePath());
    }

    /**
     * Deletes each object in root mode, one at a time. A size of -1 from the deleter counts as a
     * failure; each success is also removed from items and from the cached listing of its parent
     * directory so a cache hit does not show it again. If the deleter throws, the loop stops,
     * freed space is not added to the statistics, and the counts so far are returned.
     */
    final OperationResult deleteObjects(List<ExplorerObject> files) {
        OperationResult result = new OperationResult();
        setProgress(0, files.size());
        result.total = files.size();
		try {
			long totalSize = 0;
			deleter = new DeleterManager(core);
			deleter.enableRootMode();

			for (ExplorerObject file : files) {
				if (canceled) break;
				setSecondaryText(file.file.getName());
				long deletedSize = deleter.delete(file, true).bytes;
				if (deletedSize != -1) {
					totalSize += deletedSize;
					result.successful++;
					items.remove(file);
					String parent = file.getFile().getParent();
					HistoryEntry entry = (HistoryEntry) history.entries.get(parent);
					if (entry != null) {
						entry.objects.remove(file);
					}
				}
				incrementProgress();
			}
			setSecondaryText(null);
			core.getStatistics().addFreedSpace(totalSize);
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (deleter != null) {
				deleter.shutdown();
				deleter = null;
			}
		}

		return result;
    }

    /**
     * setMoveMode also empties the clipboard, so the new files replace any earlier selection.
     */
    public final void addToClipboard(List<ExplorerObject> files, boolean isCut) {
        clipboard.setMoveMode(isCut);
        for (ExplorerObject file : files) {
            clipboard.addFile(file.getFile());
        }
    }

	/**
	 * Copies or moves each file into destination with one busybox command per file in a persistent
	 * shell, waiting for each to finish before the next; PasteHandler records the outcome in
	 * result. Cancellation is checked between files.
	 */
	final OperationResult pasteFiles(List<File> files, File destination, boolean move) {
		OperationResult result = new OperationResult();
		result.total = files.size();

		setProgressMode(1);
		setProgress(0, files.size());

		// Root is dropped only when every source is readable and the destination is writable and
		// searchable; otherwise it is used if the core has it.
		boolean needsRoot = core.hasRoot();
		boolean read = true;
		for (File p : files) {
			if (!p.canRead()) {
				read = false;
				break;
			}
		}

		if (read && destination.canWrite() && destination.canExecute()) {
			needsRoot = false;
		}
		ShellBuilder builder = new ShellBuilder();
		builder.setRoot(needsRoot);
		builder.addEnvironment("BUSYBOX", core.getBusyboxPath());
		builder.setPersistent(true);
		shellCommand = builder.build();

		RdrMapping rdr = null;
		try {
			shellCommand.open();

			String destinationPath = destination.getAbsolutePath();
			// Under root, paths go through the storage manager's rdr mapping when one exists; rdr
			// stays null without root, so source paths are then left as they are.
			if (needsRoot) {
				rdr = core.getStorageManager().rdr;
				if (rdr != null) {
					destinationPath = rdr.translate(destinationPath);
				}
			}

			String quotedDestination = ShellEscaper.escape(destinationPath);

			// The destination counts as read-only when its mount options contain "ro"; its remount
			// commands are then added for every file.
			boolean readOnly = false;
			FileSystem fileSystem = FileOpsHelper.findMountPoint(core, destinationPath);
			if (fileSystem != null) {
				if (fileSystem.options.contains("ro")) {
					readOnly = true;
				}
			}

			for (File file : files) {
				if (canceled) break;

				ArrayList<String> commands = new ArrayList<>();

				String sourcePath = file.getAbsolutePath();

				if (rdr != null) {
					sourcePath = rdr.translate(sourcePath);
				}

				if (move) {
					// The trailing "/" makes the destination name a target directory for mv or cp.
					commands.add("$BUSYBOX mv " + ShellEscaper.escape(sourcePath) + " " + quotedDestination + "/");
				} else {
					commands.add("$BUSYBOX cp -R " + ShellEscaper.escape(sourcePath) + " " + quotedDestination + "/");
				}

				// A read-only source mount also gets remount commands.
				FileSystem sourceFs = FileOpsHelper.findMountPoint(core, sourcePath);
				if (sourceFs != null) {
					if (sourceFs.options.contains("ro")) {
						ShellEscaper.addRemountCommands(commands, sourceFs);
					}
				}

				if (readOnly) {
					ShellEscaper.addRemountCommands(commands, fileSystem);
				}

				setSecondaryText(file.getAbsolutePath());
				String[] commandArray = commands.toArray(new String[commands.size()]);
				shellCommand.addCommand(commandArray, 0, new PasteHandler(this, result));
				// Waiting until the shell is idle keeps the files strictly in order and lets the
				// cancel check run between them.
				shellCommand.waitForIdle();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The shell is closed in finally, so it is released after an IOException too.
			shellCommand.close();
			shellCommand = null;
		}
		setSecondaryText(null);
		return result;
	}

	/**
	 * Runs one size command per selected object in a single shell, using root whenever the core
	 * has it, and sums the first group of every output line that matches TOTAL_PATTERN. For
	 * example, matching totals of 100 and 250 give 350. The result stays -1 when cancelled or when
	 * no line matches; lines whose number fails to parse are logged and skipped.
	 */
	final long calculateSize(List<ExplorerObject> selectedObjects) {
		long estimatedbytes = -1;
		List<String> output = new ArrayList<>();
		StaticShellBuilder builder = new StaticShellBuilder();
		builder.setRoot(core.hasRoot());
		builder.putEnvironment("BUSYBOX", core.getBusyboxPath());
		builder.setOutputLines(output);

		for (ExplorerObject file : selectedObjects) {
			builder.addCommand(HybridDeleter.buildSizeCommand(file.file.getAbsolutePath()));
		}

		// sizeCommand is set while the shell runs so cancelTasks can destroy its process.
		sizeCommand = builder.build();
		try {
			sizeCommand.execute();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			sizeCommand = null;
		}

		if (!canceled) {
			estimatedbytes = -1;
			for (String line : output) {
				Matcher matcher = HybridDeleter.TOTAL_PATTERN.matcher(line);
				if (matcher.matches()) {
					if (estimatedbytes == -1) {
						estimatedbytes = 0;
					}
					try {
						estimatedbytes = estimatedbytes + Long.parseLong(matcher.group(1));
					} catch (Exception e) {
						e.printStackTrace();
						Logger.warn("SDM:Explorer:Worker", "Failed to parse size:" + line);
					}
				}
			}
		}
		return estimatedbytes;
	}

	/**
	 * permissions is read like an ls mode string: index 0 is skipped and indices 1-9 form the
	 * user, group and other triplets, so it must have at least 10 characters or substring throws.
	 * For example, "drwxr-x---" becomes "u+r+w+x,g+r-w+x,o-r-w-x". Each file gets one chmod in a
	 * persistent shell, plus remount commands when its mount is read-only, and ChmodHandler
	 * records the outcome.
	 */
	final OperationResult chmodObjects(List<ExplorerObject> files, String permissions, boolean recursive) {
        OperationResult result = new OperationResult();

        StringBuilder chmodValue = new StringBuilder();
        char[] user = permissions.substring(1, 4).toCharArray();
        StringBuilder chmodUser = new StringBuilder();

        chmodUser.append('u');
        if (user[0] == 'r') chmodUser.append("+r");
        else chmodUser.append("-r");
        if (user[1] == 'w') chmodUser.append("+w");
        else chmodUser.append("-w");
        if (user[2] == 'x') chmodUser.append("+x");
        else chmodUser.append("-x");

        chmodValue.append(chmodUser.toString() + ",");

        char[] group = permissions.substring(4, 7).toCharArray();
        StringBuilder chmodGroup = new StringBuilder();
        chmodGroup.append('g');
        if (group[0] == 'r') chmodGroup.append("+r");
        else chmodGroup.append("-r");
        if (group[1] == 'w') chmodGroup.append("+w");
        else chmodGroup.append("-w");
        if (group[2] == 'x') chmodGroup.append("+x");
        else chmodGroup.append("-x");

        chmodValue.append(chmodGroup.toString() + ",");

        char[] other = permissions.substring(7, 10).toCharArray();
        StringBuilder chmodOther = new StringBuilder();
        chmodOther.append('o');
        if (other[0] == 'r') chmodOther.append("+r");
        else chmodOther.append("-r");
        if (other[1] == 'w') chmodOther.append("+w");
        else chmodOther.append("-w");
        if (other[2] == 'x') chmodOther.append("+x");
        else chmodOther.append("-x");
        chmodValue.append(chmodOther.toString());

        ShellBuilder builder = new ShellBuilder();
        builder.setRoot(core.hasRoot());
        builder.addEnvironment("BUSYBOX", core.getBusyboxPath());
        builder.setPersistent(true);
        shellCommand = builder.build();

        setProgress(0, files.size());
        result.total = files.size();

		try {
			shellCommand.open();
			for (ExplorerObject file : files) {
				if (canceled) break;

				setPrimaryText(core.context.getString(R.string.changing_permission, file.file.getName()));

				ArrayList<String> commands = new ArrayList<>();
				String command = "$BUSYBOX chmod " + (recursive ? "-R" : "") + " " + chmodValue.toString() + " " + ShellEscaper.escape(file.file.getAbsolutePath());

				commands.add(command);

				FileSystem fileSystem = FileOpsHelper.findMountPoint(core, file.file.getAbsolutePath());
				if (fileSystem != null) {
					if (fileSystem.options.contains("ro")) {
						ShellEscaper.addRemountCommands(commands, fileSystem);
					}
				}

				String[] commandArray = commands.toArray(new String[commands.size()]);
				shellCommand.addCommand(commandArray, 0, new ChmodHandler(this, result));
				// Waiting for idle runs the files one at a time so the cancel check applies
				// between them.
				shellCommand.waitForIdle();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (shellCommand != null) {
				shellCommand.close();
				shellCommand = null;
			}
		}

        return result;
    }

    /**
     * The shell first changes into the object's parent, so a relative newPath is resolved there.
     * If newPath already exists, the test exits with 1 and nothing is moved, and mv -n also
     * refuses to overwrite.
     */
    final boolean renameObject(ExplorerObject object, String newPath) {
        boolean success = false;
        AccessLevel accessMode = FileOpsHelper.getAccessLevel(core, object.getFile());
        // NORMAL and ROOT use a shell, with root only for ROOT; PROVIDER goes through a
        // DocumentFile and needs a mount point with a documents provider URI. Any other access
        // level leaves success false.
        if (accessMode == AccessLevel.NORMAL || accessMode == AccessLevel.ROOT) {
            try {
                StaticShellBuilder builder = new StaticShellBuilder();
                builder.setRoot(accessMode == AccessLevel.ROOT);
                builder.putEnvironment("BUSYBOX", core.getBusyboxPath());
                builder.addCommand("cd " + ShellEscaper.escape(object.file.getParent()));
                builder.addCommand("$BUSYBOX test -e " + ShellEscaper.escape(newPath) + " && exit 1 || $BUSYBOX mv -n " + ShellEscaper.escape(object.file.getName())
                        + " " + ShellEscaper.escape(newPath));

                FileSystem fileSystem = FileOpsHelper.findMountPoint(core, object.file.getAbsolutePath());
                if (fileSystem != null) {
                    if (fileSystem.options.contains("ro")) {
                        ShellEscaper.addRemountCommands(builder.config.commands, fileSystem);
                    }
                }

                StaticShell command = builder.build();
                command.execute();
                // Success means the shell exited with code 0, which the existence test turns into
                // 1 when the target exists.
                success = (command.executor.exitCode == 0);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warn("SDM:Explorer:Worker", "Error in default rename function " + e.toString());
            }
        } else if (accessMode == AccessLevel.PROVIDER) {
            FileSystem mountPoint = FileOpsHelper.findMountPoint(core, object.file.getAbsolutePath());
            if (mountPoint != null && mountPoint.documentsProviderUri != null) {
                try {
                    StorageAccessHelper dfHelper = new StorageAccessHelper(core.context);
                    success = dfHelper.getDocumentFile(object.getFile()).renameTo(newPath);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.warn("SDM:Explorer:Worker", "Error in DocumentFile based rename function " + e.toString());
                }
            }
        }

        // A successful rename re-lists currentDir so the new name appears.
        if (success) {
            refresh();
            Logger.debug("SDM:Explorer:Worker", "Rename successfull");
        } else {
            Logger.debug("SDM:Explorer:Worker", "Rename failed");
        }
        return success;
    }

	/**
	 * Sets totalSpace and freeSpace for the filesystem holding path. It parses df -P output and
	 * multiplies the block counts by 1024, so a total of 1000 becomes 1024000 bytes; if several
	 * lines match, the last one wins. When df gave nothing, the values come from the mount point's
	 * size and size minus usedSpace.
	 */
	private void updateSpace(String path) {
		totalSpace = -1;
		freeSpace = -1;

		if (path != null) {
			List<String> output = new ArrayList<>();
			StaticShellBuilder builder = new StaticShellBuilder();
			// Root is used only when the core has it and the app cannot read the path itself.
			builder.setRoot(core.hasRoot() && !new File(path).canRead());
			builder.setOutputLines(output);
			builder.putEnvironment("BUSYBOX", core.getBusyboxPath());
			builder.addCommand("$BUSYBOX df -P " + ShellEscaper.escape(path));

			StaticShell command = builder.build();
			try {
				command.execute();
			} catch (IOException e) {
				e.printStackTrace();
			}

			for (String line : output) {
				Matcher matcher = DF_PATTERN.matcher(line);
				if (matcher.matches()) {
					totalSpace = Long.parseLong(matcher.group(2)) * 1024;
					freeSpace = Long.parseLong(matcher.group(3)) * 1024;
				}
			}
		}

		// currentFileSystem is looked up here in every case, because the explorer keeps it and the
		// space fallback below needs it.
		currentFileSystem = FileOpsHelper.findMountPoint(core, path);
		if (currentFileSystem != null) {
			if (totalSpace == -1 || freeSpace == -1) {
				totalSpace = currentFileSystem.size;
				freeSpace = currentFileSystem.size - currentFileSystem.usedSpace;
			}
		}
	}
}
