/*
 * Carries a finished shell batch back to the thread blocked in HybridDeleter.deleteBlocking. It
 * records the outcome in the shared DeleteResult, then decrements the owner's pending count under
 * callbackLock and wakes waiters once the count reaches zero.
 */
package eu.lorvebex.sdm.tools.fileops;

import eu.lorvebex.sdm.tools.Logger;

final class DeleterCallback implements ExitCallback {
    final HybridDeleter owner;
    final DeleteResult result;

    DeleterCallback(HybridDeleter owner, final DeleteResult result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public void onFinished(int exitcode, long freed) {
        Logger.verbose("SDM:HybridDeleter", "Exitcode: " + exitcode + " freeed:" + freed);
        // Freed bytes are kept only on exit code 0, so a failed batch reports 0 bytes but still
        // passes its exit code on.
        if (exitcode == 0)
            result.bytes = freed;
        result.exitCode = exitcode;
        synchronized (owner.callbackLock) {
            owner.pendingCallbacks--;
            Logger.verbose("SDM:HybridDeleter", "Callbacks is now " + owner.pendingCallbacks);
            if (owner.pendingCallbacks == 0) {
                owner.callbackLock.notifyAll();
                Logger.verbose("SDM:HybridDeleter", "Notified runTask waiters");
            }
        }
    }
}
