package eu.lorvebex.sdm.appcontrol;

/**
 * Receives an action a row of the app list asks for.
 */
public interface AppActionListener
{
	void onAction(AppControlObject object);
}
