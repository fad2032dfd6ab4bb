/*
 * Deletes HybridFile lists through one long-lived busybox shell and reports the bytes freed.
 * deleteBlocking registers a pending callback; enqueue opens the shell on first use and submits,
 * for each file, a size command followed by rm, rmdir or echo; the caller then waits on
 * callbackLock. The shell's output goes to SizeParseCallback, which reads the SDMTotal line and
 * calls DeleterCallback, and that callback fills the DeleteResult and wakes the waiter when the
 * pending count reaches zero. shellLock guards the shell and its open and closing flags, since
 * cancel and close may run from another thread.
 */
package eu.lorvebex.sdm.tools.fileops;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.shell.ShellEscaper;
import eu.lorvebex.sdm.tools.shell.core.Shell;
import eu.lorvebex.sdm.tools.shell.core.ShellBuilder;
import eu.lorvebex.sdm.tools.filesystem.FileSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public final class HybridDeleter implements FileDeleter {
    /**
     * Matches the line that buildSizeCommand prints, such as "            2048 SDMTotal", where
     * group 1 holds the byte count.
     */
    public final static Pattern TOTAL_PATTERN = Pattern.compile("^\\s*([0-9]+)\\s+(?:SDMTotal)$");
    final private ConcurrentLinkedQueue<DeleteTask> pending = new ConcurrentLinkedQueue<>();

    /**
     * Waited on by deleteBlocking and notified by DeleterCallback and cancel.
     */
    final Object callbackLock = new Object();
    /**
     * Number of deletions whose callback has not yet fired; changed only while callbackLock is
     * held.
     */
    volatile int pendingCallbacks = 0;

    final private Object shellLock = new Object();
    /**
     * shellOpen means the shell accepts commands; shellClosing marks a cancel in progress, so a
     * second cancel returns early, and it is reset when enqueue reopens the shell.
     */
    private volatile boolean shellOpen = false;
    private volatile boolean shellClosing = false;
    private Shell shell;
    private final ShellBuilder shellBuilder;
    private SdmContext context;

    /**
     * When false, echo replaces rm and rmdir. Exposed as setRealDelete/isRealDelete.
     */
    private boolean realDelete = true;
    /**
     * When true, enqueue looks up each target's mount and adds remount commands for mounts whose
     * options contain "ro".
     */
    boolean checkMountPoints = false;
    private boolean restartOnDeath = false;
    private boolean dryRun = false;

    public HybridDeleter(SdmContext context, boolean useSu) {
        this.context = context;
        this.shellBuilder = new ShellBuilder();
        this.shellBuilder.setRoot(useSu);
        this.shellBuilder.addEnvironment("BUSYBOX", this.context.getBusyboxPath());
    }

    @Override
    public boolean isSafeMode() {
        return dryRun;
    }

    @Override
    public void setSafeMode(boolean safeMode) {
        // Safe mode is also set on the shell builder, so it applies to shells built after this
        // call.
        this.dryRun = safeMode;
        this.shellBuilder.setSafeMode(safeMode);
    }

    @Override
    public void setRealDelete(boolean realDelete) {
        this.realDelete = realDelete;
    }

    @Override
    public boolean isRealDelete() {
        return realDelete;
    }

    @Override
    public boolean isBusy() {
        // Stays true between deletions, because the shell is kept open until close or cancel.
        return shellOpen;
    }

    @Override
    public void close() {
        // Does nothing if the shell was never opened or is already closed; the next enqueue builds
        // a new one because shell is left null.
        synchronized (shellLock) {
            if (!shellOpen)
                return;

            shellOpen = false;
            shell.close();
            shell = null;
        }
    }

    @Override
    public void cancel() {
        // Drops queued tasks and cancels the shell, then zeroes the pending count and notifies, so
        // a thread blocked in deleteBlocking returns at once with whatever its DeleteResult holds,
        // which is exit code 99 if nothing reported.
        synchronized (shellLock) {
            if (!shellOpen)
                return;

            if (shellClosing)
                return;

            shellClosing = true;
            shellOpen = false;
            pending.clear();
            shell.cancel();
            shell = null;
        }
        synchronized (callbackLock) {
            pendingCallbacks = 0;
            callbackLock.notifyAll();
        }
    }

    @Override
    public final ByteCounter delete(List<HybridFile> targets, boolean isRecursiveDelete) {
        return deleteBlocking(targets, isRecursiveDelete);
    }

    /**
     * Synchronized, so deletions from several threads run one at a time. The count is raised
     * before enqueue so that a callback arriving before wait() is entered still balances it, and
     * the loop then skips waiting.
     */
    @SneakyThrows
    private synchronized DeleteResult deleteBlocking(List<HybridFile> targets, boolean isRecursiveDelete) {
        DeleteResult result = new DeleteResult();
        DeleterCallback callback = new DeleterCallback(this, result);
        synchronized (callbackLock) {
            pendingCallbacks++;
        }
        enqueue(targets, isRecursiveDelete, callback);
        synchronized (callbackLock) {
            // A loop rather than a single wait, so a wakeup while the count is still positive goes
            // back to waiting.
            while (pendingCallbacks > 0) {
                Logger.verbose("SDM:HybridDeleter", "Waiting for callbacks to finish");
                callbackLock.wait();
            }
            Logger.verbose("SDM:HybridDeleter", "callbacks finished");
        }
        if (restartOnDeath && !shellClosing && (result.exitCode == -2 || result.exitCode == -1)) {
            Logger.warn("SDM:HybridDeleter", "Shell DIED/TIMEOUT getting new one! Exitcode:" + result.exitCode);
            shell.cancel();
            shell = shellBuilder.build();
            shell.open();
        }
        return result;
    }

    /**
     * Runs under the instance lock, so the task it adds is normally the one it polls straight
     * away.
     */
    private synchronized void enqueue(List<HybridFile> targets, boolean isRecursiveDelete, ExitCallback callback) {
        // Queue ourself
        pending.add(new DeleteTask(targets, isRecursiveDelete, callback));
        // Open shell
        synchronized (shellLock) {
            // A shell left over from an earlier run is reused; a new one is built only when shell
            // is null, as close or cancel leave it.
            if (!shellOpen) {
                Logger.verbose("SDM:HybridDeleter", "Opening shell");
                shellOpen = true;
                shellClosing = false;
                // Open new shell if needed
                if (shell == null) {
                    shell = shellBuilder.build();
                    shell.open();
                }
            }
        }
        // Try to get the next one to run
        DeleteTask task = pending.poll();
        // A null poll is possible only if cancel cleared the queue in between; the task is then
        // skipped and the waiter has already been released by cancel.
        if (task != null) {
            for (HybridFile f : task.files)
                Logger.debug("SDM:HybridDeleter", "Deleting:" + f.file.getAbsolutePath());

            List<String> commands = new ArrayList<>();

            Set<FileSystem> mountpoints = new HashSet<>();
            // Each file adds two commands in order, its size measurement and then its removal, so
            // the size is taken before the file is gone; N files give 2N commands before any
            // remount commands.
            for (HybridFile f : task.files) {
                commands.add(buildSizeCommand(f.file.getAbsolutePath()));
                // directories are removed with rm -r or rmdir
                if (f.isDirectory()) {
                    if (realDelete) {
                        if (task.recursive)
                            commands.add("$BUSYBOX rm -r " + ShellEscaper.escape(f.file.getAbsolutePath()));
                        else
                            commands.add("$BUSYBOX rmdir " + ShellEscaper.escape(f.file.getAbsolutePath()));
                    } else
                        commands.add("$BUSYBOX echo -r " + ShellEscaper.escape(f.file.getAbsolutePath()));
                } else {
                    // Simple case
                    if (realDelete)
                        commands.add("$BUSYBOX rm " + ShellEscaper.escape(f.file.getAbsolutePath()));
                    else
                        commands.add("$BUSYBOX echo " + ShellEscaper.escape(f.file.getAbsolutePath()));
                }
                // Mounts are collected in a set, so each read-only mount gets remount commands
                // once however many targets it holds; the remount commands are added after the
                // loop.
                if (checkMountPoints) {
                    FileSystem fs = FileOpsHelper.findMountPoint(context, f.file.getAbsolutePath());
                    if (fs != null)
                        mountpoints.add(fs);
                }
            }

            // Check if any of these files are on ro partitions, if so... remount them
            if (checkMountPoints)
                for (FileSystem m : mountpoints)
                    if (m.options.contains("ro"))
                        ShellEscaper.addRemountCommands(commands, m);

            // One callback per task; it receives the exit code and output of the whole batch of
            // commands.
            SizeParseCallback sizeCallback = new SizeParseCallback(this, task);

            // Copy our commands to an array and run them
            String[] cmds = new String[commands.size()];
            commands.toArray(cmds);
            // Be sure that another thread didn't close us before we get a chance to queue our stuff
            synchronized (shellLock) {
                // If the shell was closed in the meantime, nothing is queued and the count is
                // zeroed, so deleteBlocking returns with nothing counted.
                if (shellOpen)
                    shell.addCommand(cmds, 0, sizeCallback);
                else
                    synchronized (callbackLock) {
                        pendingCallbacks = 0;
                    }
            }
        }
    }

    /**
     * ls -lnRA lists the path recursively with numeric ids, and awk sums column 5, the byte size;
     * lines without a fifth field, such as directory headers, add 0. For files of 1000 and 1048
     * bytes it prints "            2048 SDMTotal", padded to 16 characters.
     */
    public static String buildSizeCommand(String absolutePath) {
        return "$BUSYBOX ls -lnRA " + ShellEscaper.escape(absolutePath) + " | $BUSYBOX awk '{total += $5} END {printf \"%16.0f SDMTotal\\n\", total}'";
    }
}
