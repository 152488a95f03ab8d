package unique.packagename.features;

import unique.packagename.features.checkrate.CheckRateHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;

/**
 * Holds the app's feature handlers, each made on first use.
 */
public class FeaturesManager {

	private static FeaturesManager sInstance;

	private ICheckRateHandler mCheckRateHandler;

	public static synchronized FeaturesManager getInstance() {
		if (sInstance == null) {
			sInstance = new FeaturesManager();
		}
		return sInstance;
	}

	public synchronized ICheckRateHandler getCheckRateHandler() {
		if (mCheckRateHandler == null) {
			mCheckRateHandler = new CheckRateHandler();
		}
		return mCheckRateHandler;
	}
}
