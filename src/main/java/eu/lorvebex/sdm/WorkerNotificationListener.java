package eu.lorvebex.sdm;

/**
 * Hears a worker's state: its start and end, messages and progress.
 */
public interface WorkerNotificationListener {
	void onStatus(String status);

	void onProgress(int progressDone, int progressMax);

	void onMessage(String currentWork);

	void onProgressPercent(int progressPC);

	void onWorkStarted();

	void onWorkDone();
}
