/*
 * Holds what getPartialContact fills in for an app user; tumbPhotoUri stays null when no thumbnail
 * file exists.
 */
package unique.packagename.contacts.view;

/**
 * What a row shows of an app user beyond the phone book: the avatar the app keeps for the user
 * and whether it is a video.
 */
public class ContactPartialViewData {
	public String tumbPhotoUri;
	public boolean isVideo;
}
