/*
 * Defines rate lookups: listeners register, check starts a request, and each answer arrives as a
 * RateInfo or as onError.
 */
package unique.packagename.features.checkrate;

import android.content.Context;

/**
 * Asks the web server for the rate of a number or prefix; every registered listener gets the
 * answer on the main thread.
 */
public interface ICheckRateHandler {

	void registerListener(ICheckRateListener listener);

	void unregisterListener(ICheckRateListener listener);

	/**
	 * The answer's mPrefix echoes the number asked, so "int4420..." comes back as "int4420...".
	 */
	void check(Context context, String user, String password, String number);

	/**
	 * Exactly one of these is called per check.
	 */
	interface ICheckRateListener {
		void onCheckRate(RateInfo rateInfo);

		void onError();
	}

	/**
	 * Fields start empty, so unset values read as "" and not null.
	 */
	class RateInfo {
		public String mPrefix = "";
		public String mDestination = "";
		public String mRate = "";
		public String mSmsRate = "";
		public String mDuration = "";
	}
}
