/*
 * Holds the fixed vibration patterns the notification settings offer.
 */
package unique.packagename.settings.preference;

/**
 * The vibration choices of the notification settings.
 */
public class VibrationPreference {

	public enum Type {
		/**
		 * TYPE_DEFAULT vibrates 300 ms, pauses 200 ms, vibrates 300 ms; TYPE_OFF's single 0 ms
		 * pause holds no vibration at all.
		 */
		TYPE_OFF(new long[] { 0 }), TYPE_DEFAULT(new long[] { 0, 300, 200, 300 }), TYPE_SHORT(new long[] { 0, 150 }),
		TYPE_LONG(new long[] { 0, 800 });

		private final long[] mVibrationTime;

		Type(long[] vibrationTime) {
			mVibrationTime = vibrationTime;
		}

		/** Pattern for Vibrator.vibrate: pause, vibration, pause, ... in ms. */
		public long[] getVibrationTime() {
			return mVibrationTime;
		}
	}
}
