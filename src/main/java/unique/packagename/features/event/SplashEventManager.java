/*
 * Gives the start screen a splash layout id, fixed to the plain splash.
 */
package unique.packagename.features.event;

import unique.packagename.R;

/**
 * Chooses the splash the start screen shows.
 */
public class SplashEventManager {

	/** The splash layout for today; the plain splash, as no dated splash event is set up. */
	public static int getSplashLayoutSafe() {
		return R.layout.splash;
	}
}
