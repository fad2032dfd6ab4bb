package eu.lorvebex.sdm.tools.cpu;

import android.os.Build;

public final class CpuInfo {
	private CpuInfo() {
	}

	/**
	 * From the device's preferred ABI, or the JVM's os.arch when none is given. Anything that is
	 * neither x86 nor MIPS counts as ARM.
	 */
	public static CpuArch getArch() {
		String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch", "");
		if (abi.startsWith("x86") || abi.equals("amd64")) {
			return CpuArch.X86;
		} else if (abi.startsWith("mips")) {
			return CpuArch.MIPS;
		}
		return CpuArch.ARM;
	}
}
