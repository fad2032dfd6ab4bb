/*
 * Gathers results for one readFiles call: each batch is appended to that call's list, then the
 * owner's pending-callback count is lowered under callbackLock. Reaching zero wakes the thread
 * waiting in readFiles, which then returns the list.
 */
package eu.lorvebex.sdm.tools.fileops;

import eu.lorvebex.sdm.tools.Logger;

import java.util.List;

final class StreamerResultCollector implements ResultListener {
    final HybridFileStreamer owner;
    final List results;

    StreamerResultCollector(HybridFileStreamer hybridFileStreamer, List list) {
        this.owner = hybridFileStreamer;
        this.results = list;
    }

    @Override
    public final void onResult(List list) {
        // Appended before the count drops, so the woken reader sees this batch.
        this.results.addAll(list);
        Logger.debug("SDM:Hybrid:ReaderStreamer", "onStreamerTaskFinished()");
        synchronized (this.owner.callbackLock) {
            this.owner.pendingCallbacks = this.owner.pendingCallbacks - 1;
            Logger.debug("SDM:Hybrid:ReaderStreamer", "Callbacks is now " + this.owner.pendingCallbacks);
            if (this.owner.pendingCallbacks == 0) {
                this.owner.callbackLock.notifyAll();
                Logger.debug("SDM:Hybrid:ReaderStreamer", "Notified runTask waiters");
            }
        }
    }
}
