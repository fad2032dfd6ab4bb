package eu.lorvebex.sdm.scheduler;

/**
 * A worker that takes tasks handed over by a start intent.
 */
public interface Schedulable {
	void submit(ActionTask task);
}
