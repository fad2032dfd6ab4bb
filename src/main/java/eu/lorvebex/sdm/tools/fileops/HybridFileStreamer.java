/*
 * Lists files through find commands run in one lazily opened shell, blocking the caller until the
 * results arrive. readFiles raises a pending-callback count, and runTask queues one find per path
 * with a ShellOutputHandler. That handler's parsed entries reach a StreamerResultCollector, which
 * fills the caller's list and lowers the count. stateLock guards the shell and its flags;
 * callbackLock guards the count. cancel stops and closes the shell and zeroes the count, so a
 * blocked read returns with what it has.
 */
package eu.lorvebex.sdm.tools.fileops;

import eu.lorvebex.sdm.Cancellable;
import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.shell.core.Shell;
import eu.lorvebex.sdm.tools.shell.core.ShellBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class HybridFileStreamer implements Cancellable {
    /**
     * Guards shell, shellOpen and closing, so opening, queuing and closing never interleave.
     */
    private final Object stateLock = new Object();
    private final ConcurrentLinkedQueue pendingTasks = new ConcurrentLinkedQueue();
    public volatile Boolean shellOpen = false;
    private volatile boolean closing = false;
    private Shell shell;
    private final ShellBuilder shellBuilder;
    private SdmContext context;
    /**
     * Shared with StreamerResultCollector: pendingCallbacks is read and changed only under this
     * lock, and waiters in readFiles are woken through it.
     */
    final Object callbackLock = new Object();
    volatile int pendingCallbacks = 0;

    /**
     * Only configures the builder; the shell itself is built and opened on the first read, with
     * BUSYBOX set from the context's busybox path.
     */
    public HybridFileStreamer(SdmContext context, boolean root) {
        this.context = context;
        this.shellBuilder = new ShellBuilder();
        this.shellBuilder.setRoot(root);
        this.shellBuilder.setDebug(SdmContext.isDebugMode());
        this.shellBuilder.addEnvironment("BUSYBOX", this.context.getBusyboxPath());
    }

    /**
     * Does nothing when no shell is open, so repeated calls are harmless; the next read builds a
     * new shell because shell is set back to null.
     */
    public final void closeShell() {
        synchronized (this.stateLock) {
            if (!this.shellOpen) {
                return;
            }
            this.shellOpen = false;
            this.shell.close();
            this.shell = null;
        }
    }

    @Override
    public final void cancel() {
        synchronized (this.stateLock) {
            // closing makes only the first cancel per open shell do the teardown; runTask resets
            // it when it opens a new shell.
            if (!this.shellOpen || this.closing) {
                return;
            }
            this.closing = true;
        }
        this.pendingTasks.clear();
        this.shell.cancel();
        this.closeShell();
        // Zeroing rather than decrementing releases a read blocked in readFiles even if its
        // handler never reports.
        synchronized (this.callbackLock) {
            this.pendingCallbacks = 0;
            this.callbackLock.notifyAll();
        }
    }

    public final synchronized List readFile(File file, int depth) {
        ArrayList<File> arrayList = new ArrayList<File>();
        arrayList.add(file);
        return this.readFiles(arrayList, depth);
    }

    public final synchronized List readFiles(List list, int depth) {
        try {
            ArrayList arrayList = new ArrayList();
            StreamerResultCollector resultListener = new StreamerResultCollector(this, arrayList);
            // Raised before the task runs, so the wait below lasts until the collector's decrement
            // brings it back to zero.
            synchronized (this.callbackLock) {
                this.pendingCallbacks = this.pendingCallbacks + 1;
            }
            this.runTask(list, depth, resultListener);
            synchronized (this.callbackLock) {
                while (this.pendingCallbacks > 0) {
                    Logger.debug("SDM:Hybrid:ReaderStreamer", "Waiting for callbacks to finish");
                    this.callbackLock.wait();
                }
                Logger.debug("SDM:Hybrid:ReaderStreamer", "callbacks finished");
                return arrayList;
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    private synchronized void runTask(List list, int depth, ResultListener resultListener) {
        this.pendingTasks.add(new StreamerTask(list, depth, resultListener));
        synchronized (this.stateLock) {
            // Only the call that flips shellOpen opens the shell; closing is reset so a later
            // cancel is honoured again. The shell is built under the lock, so a cancel that sees
            // the flag also finds the shell.
            if (!this.shellOpen) {
                this.shellOpen = true;
                this.closing = false;
                Logger.debug("SDM:Hybrid:ReaderStreamer", "Opening shell");
                if (this.shell == null) {
                    this.shell = this.shellBuilder.build();
                    this.shell.open();
                }
            }
        }
        StreamerTask streamerTask = (StreamerTask) this.pendingTasks.poll();
        if (SdmContext.isDebugMode()) {
            for (File file : (List<File>) streamerTask.paths) {
                Logger.debug("SDM:Hybrid:ReaderStreamer", file.getAbsolutePath());
            }
        }
        // One find command per path, each limited to the task's depth, all passed to the shell in
        // a single addCommand call with one output handler.
        ArrayList commands = new ArrayList();
        for (File file : (List<File>) streamerTask.paths) {
            commands.add(FileSearch.buildFindCommand(file, null, streamerTask.depth, streamerTask.followLinks));
        }
        ShellOutputHandler outputHandler = new ShellOutputHandler(this, streamerTask);
        String[] commandArray = (String[]) commands.toArray(new String[commands.size()]);
        // The handler parses the output and reports to the task's listener, which releases the
        // waiting read. On a shell closed in the meantime nothing is queued and the count is
        // zeroed, so the read returns.
        synchronized (this.stateLock) {
            if (this.shellOpen) this.shell.addCommand(commandArray, 0, outputHandler);
            else synchronized (this.callbackLock) {
                this.pendingCallbacks = 0;
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
