package eu.lorvebex.sdm.tools;

/**
 * A job for SDMService's pool.
 */
public interface TaskRunnable extends Runnable {
}
