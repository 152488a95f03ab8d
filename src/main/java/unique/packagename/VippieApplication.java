package unique.packagename;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import unique.packagename.settings.AndroidSettings;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.util.VersionManager;

/**
 * The application: holds the app-wide state the services, receivers and screens share.
 */
public class VippieApplication extends Application {

	private static VippieApplication sInstance;
	private static AndroidSettings sSettings;
	private static final WAServersProvider sWAServersProvider = new WAServersProvider();

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		releaseSettings();
		sWAServersProvider.reset();
	}

	public static Context getContext() {
		return sInstance;
	}

	public static AssetManager getAssetsManager() {
		return sInstance.getAssets();
	}

	public static synchronized AndroidSettings getSettings() {
		if (sSettings == null) {
			sSettings = new SettingsManagerImpl(sInstance);
		}
		return sSettings;
	}

	/** Drops the cached settings; the next getSettings() reads the store again. */
	public static synchronized void releaseSettings() {
		sSettings = null;
	}

	public static WAServersProvider getWAServersProvider() {
		return sWAServersProvider;
	}

	public static String getAppVersion() {
		return VersionManager.getAppVersion();
	}

	/** Removes the user's settings and data, as after a logout. */
	public static void clearData(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		releaseSettings();
		sWAServersProvider.reset();
	}
}
