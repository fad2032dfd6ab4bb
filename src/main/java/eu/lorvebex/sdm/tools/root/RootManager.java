package eu.lorvebex.sdm.tools.root;

import eu.lorvebex.sdm.SdmContext;

/**
 * Root and SELinux for commands that need them.
 */
public final class RootManager {
	private final SdmContext context;
	public final SELinux selinux = new SELinux();

	public RootManager(SdmContext context) {
		this.context = context;
	}

	public final boolean hasRoot() {
		return context.hasRoot();
	}
}
