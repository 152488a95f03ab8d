/*
 * Holds one user found by a search, read from a JSON object of the server's answer using the same
 * short names as the profile ("l", "fn", "em" and so on). Being Serializable lets it travel in an
 * Intent or a Bundle.
 */
package unique.packagename.features.search;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

import unique.packagename.util.StorageUtils;

/**
 * A user of the service that a search found, as the web server describes it.
 */
public class FoundUser implements Serializable {

	private final String mLogin;
	private final String mUserName;
	private final String mFirstName;
	private final String mLastName;
	private final String mPhoneNumber;
	private final String mEmail;
	private final String mCountry;

	/**
	 * Missing fields become "". The user name falls back to the login, so {"l":"u123"} gives the
	 * user name "u123".
	 */
	FoundUser(JSONObject json) {
		mLogin = json.optString("l");
		mUserName = json.optString("un", mLogin);
		mFirstName = json.optString("fn");
		mLastName = json.optString("ln");
		mPhoneNumber = json.optString("ph");
		mEmail = json.optString("em");
		mCountry = json.optString("co");
	}

	public String getLogin() {
		return mLogin;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getCountry() {
		return mCountry;
	}

	/** Whether the user's avatar thumbnail is kept in the temp folder. */
	public boolean isFileExist() {
		// Checks the file named after the login plus "_thumbnail.jpg" in the temp folder that
		// StorageUtils gives.
		return new File(StorageUtils.getFolder("temp/") + mLogin + "_thumbnail.jpg").exists();
	}
}
