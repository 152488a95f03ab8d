package unique.packagename.dialog;

import android.support.v4.app.DialogFragment;

/**
 * Dialog for changing the user's profile photo; its host learns of a change through
 * OnMyProfilePhotoChanged.
 */
public class PhotoChangeDialogFragment extends DialogFragment {

	public interface OnMyProfilePhotoChanged {
		void photoChanged();
	}
}
