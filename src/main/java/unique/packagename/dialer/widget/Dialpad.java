/*
 * Turns key taps into the number kept in mDigits, then shows it in the number field and reports it
 * to the listener. Each key can play a DTMF tone and vibrate. Long presses on 0 and 1 give "+" and
 * voicemail unless setOnlyDigits is on. A separate lookup maps a number to an app user through the
 * contacts DAO and caches the last answer until clearLastUser.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import unique.packagename.R;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.widget.DialpadNumber;

/**
 * The keypad with its number field, used by the dialer and, as a DTMF pad, by the call screen.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	public interface DialpadListener {
		void isVippieNumber(boolean isVippie);

		void onHideDialpad();

		/** The id of the pressed action key, e.g. R.id.dialpad_btn_dialer_call. */
		void onKeyPressed(int viewId);

		void onRateResult(ICheckRateHandler.RateInfo rateInfo);

		/** lastKeyPressed is 0 when a key has just added its character, 1 after a deletion. */
		void onNumberChanged(String number, int lastKeyPressed);

		void onVoiceMail();
	}

	/**
	 * KEYS, KEY_CHARS and TONES are parallel: key i types KEY_CHARS.charAt(i) and plays TONES[i].
	 */
	private static final int[] KEYS = {R.id.dialpad_btn_0, R.id.dialpad_btn_1, R.id.dialpad_btn_2,
			R.id.dialpad_btn_3, R.id.dialpad_btn_4, R.id.dialpad_btn_5, R.id.dialpad_btn_6,
			R.id.dialpad_btn_7, R.id.dialpad_btn_8, R.id.dialpad_btn_9, R.id.dialpad_btn_star,
			R.id.dialpad_btn_pound};
	private static final String KEY_CHARS = "0123456789*#";
	private static final int[] TONES = {ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1,
			ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
			ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
			ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S,
			ToneGenerator.TONE_DTMF_P};

	private final DialpadNumber mNumberView;
	/**
	 * The raw number as typed; the number field only shows it, and getNumber reads the field back.
	 */
	private final StringBuilder mDigits = new StringBuilder();
	private DialpadListener mListener;
	private boolean mOnlyDigits;
	private boolean mVibration;
	private ToneGenerator mToneGenerator;
	/**
	 * Cache of getSipForNumber: the answer and the number it was for.
	 */
	private String mLastUser;
	private String mLastUserNumber;

	public static final String SIP_NOT_FOUND = "sip_not_found";
	public static final String NON_VIPPIE_USER = "non_vippie_user";

	public Dialpad(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.dialpad, this, true);
		mNumberView = (DialpadNumber) findViewById(R.id.dialpad_number);
		for (int id : KEYS) {
			findViewById(id).setOnClickListener(this);
			findViewById(id).setOnLongClickListener(this);
		}
		findViewById(R.id.dialpad_btn_delete).setOnClickListener(this);
		findViewById(R.id.dialpad_btn_dialer_call).setOnClickListener(this);
		findViewById(R.id.dialpad_btn_hide).setOnClickListener(this);
	}

	public void setListener(DialpadListener listener) {
		mListener = listener;
	}

	/**
	 * Only the keys' own characters: no "+" or voicemail on long press, and the number is kept as
	 * typed, so the last character is always the last key.
	 */
	public void setOnlyDigits(boolean onlyDigits) {
		mOnlyDigits = onlyDigits;
	}

	/** The pad of the call screen: a hide key instead of call and delete. */
	public void setUpCallingDialpad() {
		findViewById(R.id.dialpad_btn_dialer_call).setVisibility(View.GONE);
		findViewById(R.id.dialpad_btn_delete).setVisibility(View.GONE);
		findViewById(R.id.dialpad_btn_hide).setVisibility(View.VISIBLE);
	}

	public void setVibration(boolean vibration) {
		mVibration = vibration;
	}

	public void setSounds(boolean sounds) {
		if (sounds && mToneGenerator == null) {
			// Volume 80 on the DTMF stream; turning sounds off releases the generator.
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
		} else if (!sounds && mToneGenerator != null) {
			mToneGenerator.release();
			mToneGenerator = null;
		}
	}

	/** Puts the number in the field, e.g. the last dialled one or one passed to the dialer. */
	public void setNumber(String number) {
		// Replaces the whole number; null gives an empty one. The listener hears the change as a
		// key press (0).
		mDigits.setLength(0);
		mDigits.append(number == null ? "" : number);
		showNumber(0);
	}

	/**
	 * The number in the field (where the user may also have edited it) without the spaces it is
	 * shown with: digits, "*", "#" and a leading "+".
	 */
	public String getNumber() {
		return PhoneNumberVippie.normalize(mNumberView.getText().toString());
	}

	/** The number as the keys typed it or setNumber put it. */
	public String getNonFormattedNumber() {
		return mDigits.toString();
	}

	/**
	 * The app user a number belongs to, from the phone book's buddies: SIP_NOT_FOUND for no
	 * number, NON_VIPPIE_USER when it is nobody's. The last answer is kept until clearLastUser().
	 */
	public String getSipForNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return SIP_NOT_FOUND;
		}
		// The DAO is asked only for a new number: calling twice with "123" does one lookup.
		if (mLastUser == null || !number.equals(mLastUserNumber)) {
			Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(number, true);
			// Only the contact's first app-user phone counts; no contact or no such phone gives
			// NON_VIPPIE_USER.
			Phone phone = contact == null ? null : contact.getFirstBuddyPhone();
			mLastUserNumber = number;
			mLastUser = phone == null ? NON_VIPPIE_USER : phone.getUser();
		}
		return mLastUser;
	}

	/** The lookup of getSipForNumber answers at once, so no search is ever left running. */
	public boolean isSearchingInProgress() {
		return false;
	}

	public void clearLastUser() {
		mLastUser = null;
		mLastUserNumber = null;
	}

	/** Releases every key and stops its tone; cancel also disables the keys until called with false. */
	public void cancelAllButtons(boolean cancel) {
		// The tone stops only when sounds are on.
		if (mToneGenerator != null) {
			mToneGenerator.stopTone();
		}
		for (int id : KEYS) {
			findViewById(id).setPressed(false);
			findViewById(id).setEnabled(!cancel);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dialpad_btn_hide) {
			if (mListener != null) mListener.onHideDialpad();
		} else if (id == R.id.dialpad_btn_delete) {
			// Deleting from an empty number does nothing and tells no one.
			if (mDigits.length() > 0) {
				mDigits.setLength(mDigits.length() - 1);
				showNumber(1);
			}
		} else if (id == R.id.dialpad_btn_dialer_call) {
			if (mListener != null) mListener.onKeyPressed(id);
		} else {
			int key = indexOf(id);
			// Feedback plays before the character is added and the field updated.
			feedback(key);
			mDigits.append(KEY_CHARS.charAt(key));
			showNumber(0);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		int key = indexOf(v.getId());
		// Returning false lets the tap go on as a normal click, so a long press on "2" still types
		// "2".
		if (mOnlyDigits || (key != 0 && key != 1)) {
			return false;
		}
		// Returning true uses up the press, so a long "0" adds only "+" and a long "1" types
		// nothing.
		if (key == 1) {
			if (mListener != null) mListener.onVoiceMail();
		} else {
			mDigits.append('+');
			showNumber(0);
		}
		return true;
	}

	private void showNumber(int lastKeyPressed) {
		// The field and the listener get the same string.
		mNumberView.setText(mDigits.toString());
		if (mListener != null) {
			mListener.onNumberChanged(mDigits.toString(), lastKeyPressed);
		}
	}

	private void feedback(int key) {
		if (mToneGenerator != null) {
			// A 150 ms tone.
			mToneGenerator.startTone(TONES[key], 150);
		}
		if (mVibration) {
			((Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
		}
	}

	/**
	 * Gives -1 for a view that is not one of the twelve keys.
	 */
	private static int indexOf(int id) {
		for (int i = 0; i < KEYS.length; i++) {
			if (KEYS[i] == id) return i;
		}
		return -1;
	}
}
