package eu.lorvebex.sdm;

import android.os.Process;

/**
 * Runs a pool thread's work after recording the thread's id with its factory, so applyPriority
 * reaches it, and giving it the factory's current priority.
 */
final class PriorityRunnable implements Runnable {
	final PriorityThreadFactory factory;
	final Runnable runnable;

	PriorityRunnable(PriorityThreadFactory factory, Runnable runnable) {
		this.factory = factory;
		this.runnable = runnable;
	}

	@Override
	public final void run() {
		synchronized (factory.threads) {
			factory.threads.put(Thread.currentThread(), Process.myTid());
		}
		Process.setThreadPriority(factory.priorityHigh ? 1 : 3);
		runnable.run();
	}
}
