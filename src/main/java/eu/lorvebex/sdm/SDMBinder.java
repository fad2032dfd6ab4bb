/*
 * Binder handed to bound clients so they can reach the running SDMService.
 */
package eu.lorvebex.sdm;

import android.os.Binder;

public final class SDMBinder extends Binder {
	public final SDMService service;

	public SDMBinder(SDMService service) {
		super();
		this.service = service;
	}
}
