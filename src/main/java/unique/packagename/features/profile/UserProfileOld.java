package unique.packagename.features.profile;

/**
 * Values of the profile as the web server knows it.
 */
public class UserProfileOld {

	/** "sp" value of a profile whose phone number is hidden; "1" shares it. */
	public static final int PHONE_HIDE = 0;
}
