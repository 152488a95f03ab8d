/*
 * Shows a dialog in one of three states. The caller posts message codes to its Handler, and show()
 * switches which progress bar and buttons are visible. The dialog opens on the first state
 * message. Any button dismisses it and calls the matching IBuddyDialog method.
 */
package unique.packagename.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import unique.packagename.R;

/**
 * Offers the ways to reach a dialled number: free call and video when it belongs to an app user,
 * a paid call or an SMS invitation otherwise. Driven through getHandler(): message 0 shows the
 * search, 1 an app user found, 2 (obj: the rate text) a number outside the app.
 */
public class BuddyDialog extends Dialog implements View.OnClickListener {

	public interface IBuddyDialog {
		void makePaidCall();

		void makeFreeVideoCall();

		void makeFreeCall();

		void inviteBySMS();
	}

	/**
	 * All four buttons are wired to onClick in the constructor.
	 */
	private static final int[] BUTTONS = { R.id.buddy_dialog_free_call, R.id.buddy_dialog_free_video,
			R.id.buddy_dialog_paid_call, R.id.buddy_dialog_invite };

	private final IBuddyDialog mListener;
	private final TextView mText;

	/**
	 * Bound to the looper of the thread that creates the dialog, so messages posted from other
	 * threads update the views there.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				show(R.string.dialer_buddy_searching, false, false);
				break;
			case 1:
				show(R.string.dialer_buddy_found, true, false);
				break;
			case 2:
				// 0 keeps the old text, which the rate from msg.obj then replaces.
				show(0, false, true);
				mText.setText((String) msg.obj);
				break;
			}
		}
	};

	public BuddyDialog(Activity activity, IBuddyDialog listener) {
		super(activity);
		mListener = listener;
		setContentView(R.layout.buddy_dialog);
		mText = (TextView) findViewById(R.id.buddy_dialog_text);
		for (int id : BUTTONS) {
			findViewById(id).setOnClickListener(this);
		}
	}

	public Handler getHandler() {
		return mHandler;
	}

	private void show(int textId, boolean buddy, boolean other) {
		if (textId != 0) {
			mText.setText(textId);
		}
		// The progress bar shows only while searching, that is, when neither result flag is set.
		findViewById(R.id.buddy_dialog_progress).setVisibility(buddy || other ? View.GONE : View.VISIBLE);
		findViewById(R.id.buddy_dialog_free_call).setVisibility(buddy ? View.VISIBLE : View.GONE);
		findViewById(R.id.buddy_dialog_free_video).setVisibility(buddy ? View.VISIBLE : View.GONE);
		findViewById(R.id.buddy_dialog_paid_call).setVisibility(buddy || other ? View.VISIBLE : View.GONE);
		findViewById(R.id.buddy_dialog_invite).setVisibility(other ? View.VISIBLE : View.GONE);
		// The first state message opens the dialog, and later ones only switch the buttons.
		if (!isShowing()) {
			show();
		}
	}

	@Override
	public void onClick(View v) {
		// The dialog closes before any action runs. The last branch catches the invite button, the
		// only one left.
		dismiss();
		int id = v.getId();
		if (id == R.id.buddy_dialog_free_call) {
			mListener.makeFreeCall();
		} else if (id == R.id.buddy_dialog_free_video) {
			mListener.makeFreeVideoCall();
		} else if (id == R.id.buddy_dialog_paid_call) {
			mListener.makePaidCall();
		} else {
			mListener.inviteBySMS();
		}
	}
}
