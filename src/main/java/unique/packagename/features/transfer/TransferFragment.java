/*
 * Base of the top-up screens: a subclass names its layout and its request, and setLayout inflates
 * that layout for onCreateView.
 */
package unique.packagename.features.transfer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unique.packagename.VippieFragment;
import unique.packagename.http.IHttpAction;

/**
 * A step of the mobile top-up: its layout, and the request MobileTopUpActivity sends for it
 * (null for a step that sends none).
 */
public abstract class TransferFragment extends VippieFragment {

	protected View setLayout(LayoutInflater inflater, ViewGroup container) {
		// The view is not attached to container, because the fragment manager attaches the
		// returned view itself.
		return inflater.inflate(getLayoutID(), container, false);
	}

	protected abstract int getLayoutID();

	public abstract IHttpAction getAction();
}
