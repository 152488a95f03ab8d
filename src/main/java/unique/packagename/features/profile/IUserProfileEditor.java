/*
 * Each setter returns an editor, so changes can be chained; DetailsActivity, for example, chains
 * four setters and ends with commitAndUpload and a listener.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Date;

/**
 * Changes the user's own profile; several changes are written together by a commit.
 */
public interface IUserProfileEditor {

	IUserProfileEditor setFirstName(String firstName);

	IUserProfileEditor setLastName(String lastName);

	IUserProfileEditor setEmail(String email);

	IUserProfileEditor setPhone(String phone);

	IUserProfileEditor setCountryIso(String countryISO);

	IUserProfileEditor setPrefixNr(String prefix);

	IUserProfileEditor setCity(String cityName);

	IUserProfileEditor setTimeZone(int timezone);

	IUserProfileEditor setAvatar(Context context, Bitmap bitmap);

	IUserProfileEditor setAvatarTimestamp(long avatarTimestamp);

	/**
	 * Two overloads take the same avatar timestamp, either as a number or as text.
	 */
	IUserProfileEditor setAvatarTimestamp(String avatarTimestamp);

	IUserProfileEditor setProfileVideoTimestamp(long profileVideoTimestamp);

	IUserProfileEditor setVideoFileID(String videoFileID);

	IUserProfileEditor setPresenceStatus(int presenceStatus);

	IUserProfileEditor setPresenceText(String presenceText);

	IUserProfileEditor setLogin(String login);

	IUserProfileEditor setBirthDay(Date birthDay);

	IUserProfileEditor setUserName(String userName);

	IUserProfileEditor setSex(String sex);

	IUserProfileEditor setSharePhone(boolean state);

	IUserProfileEditor anyFetchFromServerDone(boolean state);

	void commit();

	void commitAndUpload(Context context);

	/**
	 * The listener learns the upload's outcome: onProfileDownloaded on success and onProfileError
	 * otherwise, as DetailsActivity uses it.
	 */
	void commitAndUpload(Context context, UserProfileProvider.OnProfileListener listener);

	void commitAndNotify(Context context);
}
