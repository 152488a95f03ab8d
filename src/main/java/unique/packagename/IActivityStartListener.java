/*
 * Single-method callback interface, with no arguments, invoked on screen creation.
 */
package unique.packagename;

/**
 * Told each time one of the app's screens is created.
 */
public interface IActivityStartListener {

	void onActivityStarted();
}
