package eu.lorvebex.sdm.tools;

/**
 * A pool job whose work is in execute().
 */
public abstract class BackgroundTask implements TaskRunnable {
	public abstract void execute();

	@Override
	public final void run() {
		execute();
	}
}
