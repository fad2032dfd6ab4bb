/*
 * Base activity that starts SDMService once and keeps it bound while the activity is visible,
 * binding in onStart and unbinding in onStop. Code that needs the service calls requestBinder. It
 * gets the binder at once if one is already held. Otherwise the request is queued until
 * SDMServiceConnection delivers the binder.
 */
package eu.lorvebex.sdm;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import eu.lorvebex.sdm.tools.Logger;

import java.util.ArrayList;
import java.util.List;

public class SDMServiceActivity extends Activity {
	Intent serviceIntent;
    SDMBinder binder;
	/**
	 * Requests waiting for the binder. SDMServiceConnection fills binder and drains this list.
	 */
	List pendingCallbacks;
	private final ServiceConnection connection = new SDMServiceConnection(this);

	public SDMServiceActivity() {
		super();
		pendingCallbacks = new ArrayList();
	}

	public final void requestBinder(ItemClickHandler itemClickHandler) {
		Logger.debug("SDM:SDMServiceActivity", "requestBinder(" + itemClickHandler.toString() + ")");
		if (binder != null) {
			itemClickHandler.onBinderReady(binder);
			return;
		}

        // A handler that is already waiting is not queued again, so it is called only once per
        // connection.
        if(!pendingCallbacks.contains(itemClickHandler))
		    pendingCallbacks.add(itemClickHandler);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		serviceIntent = new Intent(this, SDMService.class);
        // Starting as well as binding keeps the service running after the last unbind, until it
        // stops itself or the system stops it.
        startService(serviceIntent);
	}

	@Override
	protected void onStart() {
		Logger.debug("SDM:SDMServiceActivity", "Connecting to SDMService(" + toString() + ")");
		// BIND_AUTO_CREATE creates the service if it is not running yet.
		bindService(serviceIntent, connection, BIND_AUTO_CREATE);
		super.onStart();
	}

	@Override
	protected void onStop() {
		Logger.debug("SDM:SDMServiceActivity", "onStop");
        // onStart bound the service, so it is unbound even before onServiceConnected has run.
		Logger.debug("SDM:SDMServiceActivity", "Disconnecting from SDMService(" + toString() + ")");
		unbindService(connection);
        super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.debug("SDM:SDMServiceActivity", "onDestroy");
		// Not finishing means the system is destroying the activity to free resources, not the
		// user closing it.
		if (!isFinishing()) {
			Logger.debug("SDM:SDMServiceActivity", "System wants to free resources(" + toString() + ")");
		}
        super.onDestroy();

	}

}
