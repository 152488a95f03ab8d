/*
 * Turns a millisecond count into h:mm:ss, or m:ss under an hour, and drops the leftover
 * milliseconds.
 */
package unique.packagename.util;

/**
 * Formats playback times of audio attachments and greetings.
 */
public class AudioPlayerUtils {

	/**
	 * 65000 gives "1:05", 3725000 gives "1:02:05".
	 */
	public static String milliSecondsToTimer(long milliseconds) {
		// Integer division truncates, so 65999 ms is 65 s and still gives "1:05".
		long totalSeconds = milliseconds / 1000;
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600) / 60;
		long seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
