package eu.lorvebex.sdm.tools;

/**
 * The runtime that runs apps' code.
 */
public enum VmType {
	DALVIK,
	ART
}
