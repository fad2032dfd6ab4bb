package eu.lorvebex.sdm.tools.cpu;

/**
 * The processor family the device runs on.
 */
public enum CpuArch {
	ARM,
	X86,
	MIPS
}
