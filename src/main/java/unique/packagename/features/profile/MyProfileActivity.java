/*
 * On every resume, shows the stored profile at once and then asks UserProfileProvider for a server
 * copy, redrawing the screen when one arrives. The avatar is decoded from the file that
 * AvatarManager names, with a placeholder drawn when that file doesn't exist. This happens on
 * resume and again when the photo dialog reports a change through photoChanged. Taps open the
 * photo dialog or DetailsActivity, and returning from DetailsActivity resumes and refreshes the
 * screen.
 */
package unique.packagename.features.profile;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.dialog.PhotoChangeDialogFragment;
import unique.packagename.features.avatar.AvatarManager;

/**
 * The user's profile screen: photo (tap to change), name and e-mail as the web server has them,
 * and the way to edit them (DetailsActivity).
 */
public class MyProfileActivity extends VippieActionBarActivity implements PhotoChangeDialogFragment.OnMyProfilePhotoChanged {

	/** The e-mail of the profile last committed for upload; cleared when the main screen starts. */
	public static String email;

	/**
	 * Set in onCreate; photoChanged uses it, so it must not run before onCreate.
	 */
	private ImageView mAvatar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_profile);
		mAvatar = (ImageView) findViewById(R.id.profile_avatar);
		mAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new PhotoChangeDialogFragment().show(getSupportFragmentManager(), "photo");
			}
		});
		findViewById(R.id.profile_details).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyProfileActivity.this, DetailsActivity.class));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawing on resume picks up changes saved in DetailsActivity before any fetch returns.
		photoChanged();
		showProfile(UserProfileProvider.getMyProfile());
		// A fetch error keeps the stored values on screen.
		UserProfileProvider.fetchMyProfileIfNeeded(this, new UserProfileProvider.OnProfileListener() {
			@Override
			public void onProfileDownloaded(IUserProfile userProfile) {
				showProfile(userProfile);
			}

			@Override
			public void onProfileError() {
			}
		}, true);
	}

	private void showProfile(IUserProfile profile) {
		// For example, first name "" and last name "Smith" give "Smith" after the trim; with both
		// empty the result is "", so the account user name shows instead.
		String name = (profile.getFirstName() + " " + profile.getLastName()).trim();
		((TextView) findViewById(R.id.profile_name)).setText(
				TextUtils.isEmpty(name) ? VippieApplication.getSettings().getUserName() : name);
		((TextView) findViewById(R.id.profile_email)).setText(profile.getEmail());
	}

	@Override
	public void photoChanged() {
		File avatar = AvatarManager.getInstance().getMyAvatarFile();
		if (avatar.exists()) {
			mAvatar.setImageBitmap(BitmapFactory.decodeFile(avatar.getPath()));
		} else {
			mAvatar.setImageResource(R.drawable.avatar_placeholder);
		}
	}

	@Override
	public String getName() {
		return getString(R.string.more_menu_profile);
	}
}
