/*
 * Base for dialer screens that ties the fragment to the application's SIP manager and forwards its
 * callbacks to protected hooks, which do nothing until a subclass overrides them. onCreate fetches
 * the manager and registers the listener, and onDestroy unregisters it, so the hooks are wired
 * only for that span. onViewCreated reads the hosting activity's intent to set number-request
 * mode, and both makeDialpadCall overloads check that flag before placing a SIP call. Emergency
 * numbers skip SIP and go to the native dialer.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.registration.PhoneNumberUtil;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.PhoneNumberVippie;

public abstract class BaseDialerFragment extends VippieFragment {

	public static final String ACTION_NO_SPLASH = "ACTION_NO_SPLASH";

	/**
	 * The only action handleIntent checks; it turns on number-request mode.
	 */
	public static final String ACTION_GET_NUMBER = "ACTION_GET_NUMBER";

	public final static String ACTION_RESTORE = "ACTION_RESTORE";

	public final static String EXTRA_USER = "EXTRA_USER";

	public final static String EXTRA_PASS = "EXTRA_PASS";

	public static final String EXTRA_NUMBER = "NUMBER";

	private ISipManager mSipManager;

	/**
	 * True after an intent with ACTION_GET_NUMBER; while it is set, makeDialpadCall places no SIP
	 * call.
	 */
	private boolean mRequestNumber;

	/**
	 * Forwards open, close and registration events to the overridable hooks; onReady and
	 * onAccounts are ignored.
	 */
	private ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {

		@Override
		public void onReady(ISipManager sipManager) {
		}

		@Override
		public void onOpen(ISipManager sipManager) {
			onSipManagerOpen();
		}

		@Override
		public void onClose(ISipManager sipManager) {
			onSipManagerClose();
		}

		@Override
		public void onRegistrationStarted(ISipManager sipManager) {
			BaseDialerFragment.this.onRegistrationStarted();
		}

		@Override
		public void onRegistrationResult(ISipManager sipManager, int code,
				int previousCode, String reason) {
			BaseDialerFragment.this.onRegistrationResult(code, previousCode, reason);
		}

		@Override
		public void onAccounts(ISipManager sipManager) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialer, container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSipManager = VippieApplication.getSipManager();
		mSipManager.registerListener(mSipManagerListener);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The intent is handled before super.onViewCreated, so mRequestNumber is set before the
		// base class's view setup runs.
		handleIntent(getActivity().getIntent());
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSipManager.unregisterListener(mSipManagerListener);
	}

	/**
	 * An intent without an action leaves the mode unchanged; any other action resets it to false,
	 * so a later intent can leave number-request mode.
	 */
	protected void handleIntent(Intent intent) {
		if (intent.getAction() != null) {
			mRequestNumber = false;
			if (intent.getAction().equals(ACTION_GET_NUMBER)) {
				Log.i("Dialer.onNewIntent: GetNumberMode = true");
				mRequestNumber = true;
			}
		}
	}

	protected void onSipManagerOpen() {
	}

	protected void onSipManagerClose() {
	}

	protected void onMwiClose() {
	}

	protected void onRegistrationStarted() {
	}

	protected void onRegistrationResult(int code, int previousCode,
			String reason) {
	}

	protected void onNewVoiceMessages(int newMessagesCount,
			int newUrgentMessagesCount) {
	}

	public void nop(View view) {
	}

	protected final ISipManager getSipManager() {
		return mSipManager;
	}

	protected final boolean isRegistered() {
		return mSipManager.isRegistered();
	}

	protected final boolean isTryingToRegister() {
		return mSipManager.isRegistering();
	}

	/**
	 * The emergency check comes before the mode check, so an emergency number reaches the native
	 * dialer even in number-request mode. Otherwise the number and accessNumber go into a SipUri
	 * marked external, and its formatted URI is passed to CallActivity.
	 */
	protected final void makeDialpadCall(String number, String accessNumber) {
		if (EmergencyNumbers.isEmergencyNumner(number)) {
			VippieApplication.nativeCall(getActivity(), number);
			return;
		}
		Log.d("Call thru state: "
				+ SettingsManagerImpl.getInstance().isCallThruEnabled());

		if (!mRequestNumber) {
			String phoneNumber = number;
			if (PhoneNumberUtil.isPhoneNumber(phoneNumber)) {
				phoneNumber = String.valueOf(phoneNumber);
			}

			SipUri sipUri = new SipUri(phoneNumber, "", accessNumber, "");
			sipUri.setExternal(true);
			CallActivity.makeOutgoingSipToGsmCall(getActivity(),
					sipUri.buildFormattedUri(), null);
		}
	}

	/**
	 * Normalizes the number with countryCode before calling: the normalized digits, with every '+'
	 * removed, become the first SipUri argument, while the possibly rewritten number becomes the
	 * third.
	 */
	protected final void makeDialpadCall(String number, String accessNumber,
			String countryCode) {
		if (EmergencyNumbers.isEmergencyNumner(number)) {
			VippieApplication.nativeCall(getActivity(), number);
			return;
		}
		Log.d("Call thru state: "
				+ SettingsManagerImpl.getInstance().isCallThruEnabled());

		if (!mRequestNumber) {
			String phoneNumber = number;
			if (PhoneNumberUtil.isPhoneNumber(phoneNumber)) {
				phoneNumber = String.valueOf(phoneNumber);
			}

			// The '+' is stripped so the comparison below tests only whether normalization changed
			// the digits.
			String tmpNumber = phoneNumber.replace("+", "");

			// The number is rewritten as '+' plus its normalized form only when normalization
			// changes it and it does not begin with "000".
			if (!tmpNumber.equals(PhoneNumberVippie.normalizeNumber(phoneNumber,
					countryCode)) && !phoneNumber.startsWith("000")) {
				phoneNumber = '+'
						+ PhoneNumberVippie.normalizeNumber(phoneNumber,
								countryCode);
			}

			String callDestination = PhoneNumberVippie.normalizeNumber(
					phoneNumber, countryCode);
			callDestination = callDestination.replace("+", "");

			SipUri sipUri = new SipUri(callDestination, "", phoneNumber, "");
			sipUri.setExternal(true);
			CallActivity.makeOutgoingSipToGsmCall(getActivity(),
					sipUri.buildFormattedUri(), null);
		}
	}

	protected final void sendMessage(Contact contact) {
	}

	/**
	 * Parses the number into a SipUri and passes it, with the value 2, to the application's
	 * handleNumber.
	 */
	protected final void sendMessage(String number) {
		SipUri sipUri = SipUri.parse(number);
		VippieApplication.handleNumber(getActivity(), sipUri, 2);

	}
}
