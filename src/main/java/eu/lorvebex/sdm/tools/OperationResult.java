package eu.lorvebex.sdm.tools;

/**
 * How many of the objects an operation was given it did.
 */
public final class OperationResult {
	public int total = 0;
	public int successful = 0;
}
