package eu.lorvebex.sdm;

/**
 * Work that can be stopped. markCancelled, abort and close are further names callers use for
 * cancel; an implementation overrides whichever needs its own meaning.
 */
public interface Cancellable {
	void cancel();

	default void markCancelled() {
		cancel();
	}

	default void abort() {
		cancel();
	}

	default void close() {
		cancel();
	}
}
