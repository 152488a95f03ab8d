package unique.packagename.util;

/**
 * File helpers of the media screens.
 */
public class FileUtils {

	/**
	 * The image loader takes URIs: a plain file path becomes a file:// URI, anything with a scheme
	 * stays as it is.
	 */
	public static String fixImagePath(String path) {
		if (path == null || path.contains("://")) {
			return path;
		}
		return "file://" + path;
	}
}
