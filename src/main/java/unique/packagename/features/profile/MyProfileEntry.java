/*
 * Maps each profile value and flag of the logged-in user to the string key that
 * UserProfileProvider's preferences store it under. getKey gives that string to SharedPreferences
 * reads and writes, so renaming a key strands values that were already stored.
 */
package unique.packagename.features.profile;

/**
 * The user's own profile values and flags, by their key in the profile store (see
 * UserProfileProvider). Keys of values that change on screen also name their broadcast.
 */
public enum MyProfileEntry {
	FIRST_NAME("profile_first_name"),
	LAST_NAME("profile_last_name"),
	EMAIL("profile_email"),
	PHONE("profile_phone"),
	COUNTRY_ISO("profile_country_iso"),
	PREFIX("profile_prefix"),
	CITY("profile_city"),
	TIME_ZONE("profile_time_zone"),
	AVATAR_TIMESTAMP("profile_avatar_timestamp"),
	PROFILE_VIDEO_TIMESTAMP("profile_video_timestamp"),
	VIDEO_FILE_ID("profile_video_file_id"),
	PRESENCE_STATUS("profile_presence_status"),
	PRESENCE_TEXT("profile_presence_text"),
	LOGIN("profile_login"),
	BIRTHDAY("profile_birthday"),
	USERNAME("profile_username"),
	SEX("profile_sex"),
	SHARE_PHONE("profile_share_phone"),
	/**
	 * These three are flags rather than profile values. fetchMyProfileIfNeeded reads
	 * ANY_FETCH_FROM_SERVER_DONE to skip a download, and PERFORM_UPLOAD to re-run an upload first.
	 * isEnableEmailUpload reads DISABLE_EMAIL_UPLOAD inverted, so an absent key means uploading is
	 * on.
	 */
	ANY_FETCH_FROM_SERVER_DONE("profile_any_fetch_from_server_done"),
	PERFORM_UPLOAD("profile_perform_upload"),
	DISABLE_EMAIL_UPLOAD("profile_disable_email_upload");

	private final String mKey;

	MyProfileEntry(String key) {
		mKey = key;
	}

	public String getKey() {
		return mKey;
	}
}
