package eu.lorvebex.sdm;

import android.content.Intent;
import android.os.Bundle;

import eu.lorvebex.sdm.tools.AndroidVersion;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.filesystem.FileSystem;
import eu.lorvebex.sdm.tools.filesystem.StorageType;

import java.util.ArrayList;

/**
 * First job on the single-thread pool, so anything queued later waits until it finishes and widens
 * the pool.
 */
final class BaseInitTask implements Runnable {

	final SDMService service;

	BaseInitTask(SDMService service) {
		this.service = service;
	}

	@Override
	public final void run() {
		Logger.info("SDM:Service", "Running base inits");
		service.getSDMContext().getRootInfo();
		service.getSDMContext().setupStorage();
		if (AndroidVersion.isLollipopOrLater()) {
			// Check if we have to ask for SAF
			try {
				final ArrayList<FileSystem> fileSystems = service.getSDMContext().getStorageManager().fileSystems;
				boolean needSAF = false;
				for (FileSystem fileSystem : fileSystems)
					if (fileSystem.securityType == StorageType.PUBLIC && !fileSystem.isWritable() && fileSystem.documentsProviderUri == null)
						needSAF = true;
				if (needSAF) {

					boolean dontShowAgain = service.getSDMContext().getPreferences().getBoolean("storage.mapper.dontshowagain", false);
					if (!dontShowAgain) {
						// Ok lets ask for SAF then
						final Bundle bundle = new Bundle();
						final Intent intent = new Intent(this.service, LollipopAskForStorageAccessActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						service.startActivity(intent, bundle);
						// Blocks this pool thread, and with it every queued task, until baseLock
						// is notified. An interrupt just ends the wait.
						synchronized (service.baseLock) {
							try {
								service.baseLock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reached whether or not SAF was asked for, and even when the check threw, returning the
		// pool to workerCount threads. Maximum size is raised before core size, because a core
		// size above the maximum makes ThreadPoolExecutor throw IllegalArgumentException.
		service.getExecutor().setMaximumPoolSize(service.workerCount);
		service.getExecutor().setCorePoolSize(service.workerCount);
	}
}
