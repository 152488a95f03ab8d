/*
 * Exposes build constants from VParameters and BuildConfig, plus one shared UTC formatter for
 * server times.
 */
package unique.packagename.util;

import java.util.TimeZone;

import unique.packagename.BuildConfig;
import unique.packagename.version.VParameters;

/**
 * Version dependent values of this build, taken from VParameters and BuildConfig.
 */
public class VersionManager {

	/** Prefixes that mark a number for the gateway; the empty on-net prefix marks nothing. */
	public static final String[] PREFIXES_TO_TRUNCATE = { VParameters.PREFIX_OFFNET };

	/**
	 * This is the same array object as VParameters', not a copy.
	 */
	public static final int[] INVITE_FRIENDS_OPTIONS = VParameters.INVITE_FRIENDS_OPTIONS;

	/** Times the web server sends, in UTC. */
	public static final SafeSimpleDateFormat SDF_UTC = new SafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	static {
		// Runs once at class load, before any caller can use SDF_UTC.
		SDF_UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static String getAppVersion() {
		return BuildConfig.VERSION_NAME;
	}
}
