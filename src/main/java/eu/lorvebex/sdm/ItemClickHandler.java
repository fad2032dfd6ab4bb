package eu.lorvebex.sdm;

/**
 * Gets the service binder once SDMServiceActivity has it.
 */
public interface ItemClickHandler {
	void onBinderReady(SDMBinder binder);
}
