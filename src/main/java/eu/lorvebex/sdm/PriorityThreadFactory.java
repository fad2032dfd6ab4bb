/*
 * Creates the executor's threads and can move them between two Android thread priorities. Each new
 * thread runs its runnable wrapped in a PriorityRunnable that holds this factory. applyPriority
 * walks the threads map to apply the current mode. SDMService switches to high priority when a
 * client binds and back when the last one unbinds.
 */
package eu.lorvebex.sdm;

import android.os.Process;

import eu.lorvebex.sdm.tools.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ThreadFactory;

public final class PriorityThreadFactory implements ThreadFactory {

	/**
	 * Starts false, so the first applyPriority(true) always changes the mode.
	 */
	boolean priorityHigh;
	/**
	 * Keys are threads and values are the Android thread ids passed to Process.
	 */
	final Map threads;

	public PriorityThreadFactory() {
		priorityHigh = false;
		threads = new HashMap();
	}

	public final void applyPriority(boolean priorityHigh) {
		// Calls that do not change the mode return at once, so repeated bind events cost nothing.
		if (this.priorityHigh != priorityHigh) {
			this.priorityHigh = priorityHigh;
			Entry<Thread, Integer> threadEntry = null;

			for (Iterator<Entry<Thread, Integer>> iterator = threads.entrySet().iterator(); iterator.hasNext(); ) {
				threadEntry = iterator.next();

				try {
					Logger.debug("SDM:ThreadFactory", "Changing priority for thread:" + threadEntry.getKey().getName());
					Logger.debug("SDM:ThreadFactory", "Priority is (" + Process.getThreadPriority(threadEntry.getValue()) + ") setting new priority...");
					// High mode uses 1 and normal mode uses 3. Android gives lower values more
					// scheduling weight.
					Process.setThreadPriority(threadEntry.getValue(), priorityHigh ? 1 : 3);
					Logger.debug("SDM:ThreadFactory", "Priority is now (" + Process.getThreadPriority(threadEntry.getValue()) + ")");
				} catch (Exception e) {
					Logger.warn("SDM:ThreadFactory", "Failed to set priority to (" + (priorityHigh ? 1 : 3) + ")");
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public final Thread newThread(Runnable runnable) {
		Thread thread = new Thread(new PriorityRunnable(this, runnable));
		thread.setName("SDM:Thread:" + threads.size());
		return thread;
	}
}
