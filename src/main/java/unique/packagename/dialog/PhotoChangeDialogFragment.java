/*
 * Lets the user pick a gallery image or remove the photo. The choice is saved to the user's
 * profile with a new avatar timestamp, and the host activity is told if it implements
 * OnMyProfilePhotoChanged. mPicking keeps the fragment alive while the picker is open, and
 * onActivityResult then removes it.
 */
package unique.packagename.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.jalvatra.util.Log;

import java.io.InputStream;

import unique.packagename.R;
import unique.packagename.features.profile.UserProfileProvider;

/**
 * Dialog for changing the user's profile photo; its host learns of a change through
 * OnMyProfilePhotoChanged.
 */
public class PhotoChangeDialogFragment extends DialogFragment {

	private static final int PICK_PHOTO = 1;
	/** True while the picker is open: the fragment stays to get its result. */
	private boolean mPicking;

	public interface OnMyProfilePhotoChanged {
		void photoChanged();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CharSequence[] items = { getString(R.string.profile_photo_choose), getString(R.string.profile_photo_remove) };
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.profile_photo)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// Set before the picker starts, because tapping an item dismisses the
							// dialog, and onDismiss must not remove the fragment yet.
							mPicking = true;
							startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
						} else {
							changePhoto(null);
						}
					}
				}).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Skipping super closes only the dialog window and keeps the fragment attached to get the
		// picker's result.
		if (!mPicking) {
			super.onDismiss(dialog);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mPicking = false;
		if (requestCode == PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			// The stream is closed in every case. An image that cannot be decoded gives null and
			// changes nothing.
			try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData())) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap != null) {
					changePhoto(bitmap);
				}
			} catch (Exception e) {
				Log.e("Cannot read the photo " + data.getData(), e);
			}
		}
		// The fragment is removed whatever the result; this form does not throw if the host has
		// already saved its state.
		dismissAllowingStateLoss();
	}

	/** null removes the photo. */
	private void changePhoto(Bitmap bitmap) {
		// Removing the photo updates the avatar timestamp as well.
		UserProfileProvider.getMyProfile().edit().setAvatar(getActivity(), bitmap)
				.setAvatarTimestamp(System.currentTimeMillis()).commit();
		if (getActivity() instanceof OnMyProfilePhotoChanged) {
			((OnMyProfilePhotoChanged) getActivity()).photoChanged();
		}
	}
}
