/*
 * Links the service to SDMServiceActivity. On connect it stores the binder and hands it to each
 * queued request, oldest first. On disconnect it clears the binder, so later requests wait in the
 * queue again until the service reconnects.
 */
package eu.lorvebex.sdm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import eu.lorvebex.sdm.tools.Logger;

final class SDMServiceConnection implements ServiceConnection {
    final SDMServiceActivity activity;


    SDMServiceConnection(SDMServiceActivity activity) {
        this.activity = activity;
    }


    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Logger.info("SDM:SDMServiceActivity", "SDMService is UNbound");
        // The system calls this when the service's process dies, not on a normal unbind.
        activity.binder = null;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        Logger.info("SDM:SDMServiceActivity", "SDMService is bound");
        activity.binder = (SDMBinder) serviceBinder;
        ItemClickHandler itemClickHandler;

        while (!activity.pendingCallbacks.isEmpty()) {
            // remove(0) delivers the requests in the order they were queued.
            itemClickHandler = (ItemClickHandler) activity.pendingCallbacks.remove(0);
            Logger.debug("SDM:SDMServiceActivity", "Delivering SDMBinder(" + itemClickHandler.toString() + ")");
            itemClickHandler.onBinderReady(activity.binder);
        }
    }
}
