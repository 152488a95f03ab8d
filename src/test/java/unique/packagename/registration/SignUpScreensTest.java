/*
 * Drives the sign-up screens end to end under Robolectric against a local replacement HTTP server,
 * whose endpoint state records the SMS codes, callbacks and users it has been asked for. Each test
 * starts an activity through the static intent factories, then types into fields, clicks, and
 * waits on the main looper while background requests finish. It then checks the next started
 * activity, the stored settings and account, and what the server recorded. The nested provider
 * stands in for the system SMS inbox, so the code screen can pick up an arriving message.
 */
package unique.packagename.registration;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.READ_SMS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvatra.settings.Settings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacement.ProviderServer;
import replacement.RegistrationEndpoints;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.settings.SettingsEditor;

/** The registration screens against the replacement server: each way in ends with the account and Main. */
@RunWith(RobolectricTestRunner.class)
public class SignUpScreensTest {

	/** The device's SMS store (the host has none): received messages in memory; a new one is announced. */
	public static class Inbox extends ContentProvider {
		/**
		 * In-memory database, one per provider instance, so each test that builds the provider
		 * starts with an empty inbox.
		 */
		private SQLiteDatabase mDb;

		public boolean onCreate() {
			// Passing null to create makes the database live only in memory.
			mDb = SQLiteDatabase.create(null);
			// The columns match the Telephony.Sms names the test fills in, so inserts and the
			// app's queries can use the platform constants.
			mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, person TEXT, date INTEGER, body TEXT,"
					+ " type INTEGER, read INTEGER, seen INTEGER, status INTEGER)");
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return mDb.query("sms", projection, selection, args, null, null, sortOrder);
		}

		public Uri insert(Uri uri, ContentValues values) {
			// The new row id is appended to the inbox URI the caller used.
			Uri row = ContentUris.withAppendedId(uri, mDb.insert("sms", null, values));
			// Notifying the row URI is what wakes content observers registered on the inbox, so a
			// listening screen sees the new message.
			getContext().getContentResolver().notifyChange(row, null);
			return row;
		}

		/**
		 * Type, delete and update are never needed here: no MIME type is reported and no rows are
		 * touched, so 0 is returned.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Fresh for every test: the application, the server started in setUp, and the registration
	 * endpoints' recorded state (SMS bodies, calls, never-got e-mails).
	 */
	private Application app;
	private ProviderServer server;
	private RegistrationEndpoints state;

	/**
	 * Points the app's web server setting at the local server, and resets the server provider so
	 * it rebuilds its URLs from that setting. READ_PHONE_STATE is granted by default; tests that
	 * need it missing deny it again.
	 */
	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ProviderServer().start();
		RegistrationEndpoints.register(server);
		state = RegistrationEndpoints.of(server);
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.commit();
		VippieApplication.getWAServersProvider().reset();
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
	}

	@After
	public void tearDown() {
		// Stops the server so the next test's setUp can start a new one.
		server.stop();
	}

	/**
	 * Polls up to 200 times at 25 ms, about five seconds of real time. Each round drains the main
	 * looper first, so callbacks posted by background requests run before the condition is
	 * checked. Throws AssertionError on timeout.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * setup() runs create, start and resume; the extra idle runs anything those steps posted.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Idling after the click lets handlers and dialogs posted by the click take effect before the
	 * next assertion.
	 */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The spinner position is looked up by ISO code "pl", so the form uses country code 48; for
	 * example, "600 123 456" is then sent as 48600123456.
	 */
	private static void choosePoland(Activity activity) {
		Spinner spinner = (Spinner) activity.findViewById(R.id.country_spinner);
		spinner.setSelection(((CountryAdapter) spinner.getAdapter()).findCountryPosByIso("pl"));
	}

	/** The screen the activity opened next (waits for it). */
	private static Intent next(final Activity activity) throws Exception {
		// peek does not consume the intent, so waiting leaves it for getNextStartedActivity to
		// return and remove.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Waits for the caller's condition, then returns the text of the most recent toast.
	 */
	private static String lastToast(Callable<Boolean> until) throws Exception {
		waitFor(until);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * form holds name/value pairs in turn, so its length must be even; only the values are
	 * URL-encoded. For example, ("cc", "48", "n", "600123456") gives the body "cc=48&n=600123456".
	 * Any status other than 200 fails the test.
	 */
	private static void post(String url, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		assertEquals(200, connection.getResponseCode());
	}

	/**
	 * Sign-in means three things: Main was opened, the settings hold the login and the server's
	 * password for that user, and an app account exists under that login.
	 */
	private void assertSignedIn(Intent next, String login) {
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		Settings settings = VippieApplication.getSettings();
		assertEquals(login, settings.getUserName());
		assertEquals(server.users.get(login).password, settings.getPassword());
		assertEquals(login, Authenticator.getAccount(app).name);
	}

	/**
	 * Walks from the welcome screen, through agreeing and the begin screen, to the phone-number
	 * form.
	 */
	@Test
	public void welcomeLeadsThroughBeginToPhoneSignUp() throws Exception {
		Activity welcome = start(WelcomeActivity.class, new Intent());
		click(welcome, R.id.agree_btn);
		Intent begin = next(welcome);
		assertEquals(BeginActivity.class.getName(), begin.getComponent().getClassName());
		Activity beginActivity = start(BeginActivity.class, begin);
		click(beginActivity, R.id.phone_number);
		Intent signUp = next(beginActivity);
		assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
		assertNotNull(start(SignUpActivity.class, signUp).findViewById(R.id.phone_number));
	}

	@Test
	public void signUpByNumberWithTheSmsCode() throws Exception {
		// Registers the inbox under authority "sms", which is the authority of
		// Telephony.Sms.Inbox.CONTENT_URI, so the insert below lands in it.
		Robolectric.buildContentProvider(Inbox.class).create("sms");
		shadowOf(app).grantPermissions(READ_SMS);
		final Activity activity = start(SignUpActivity.class, SignUpActivity.newInstanceSignUpByPhoneNumber(app));
		choosePoland(activity);
		type(activity, R.id.phone_number, "600 123 456");
		click(activity, R.id.button_continue);
		// timer_text exists only on the code screen, so its appearance means the server accepted
		// the number and sent a code.
		waitFor(() -> activity.findViewById(R.id.timer_text) != null);
		assertEquals("+48600123456", ((TextView) activity.findViewById(R.id.number)).getText().toString());
		// the SMS the server sent arrives while the code screen is open, and fills in its code
		Thread.sleep(2);
		ContentValues sms = new ContentValues();
		// The sender is the app's name, and the body is exactly the text the server recorded for
		// 48600123456 (stored without the "+").
		sms.put(Telephony.Sms.ADDRESS, app.getString(R.string.app_name));
		sms.put(Telephony.Sms.DATE, System.currentTimeMillis());
		sms.put(Telephony.Sms.BODY, state.sms.get("48600123456"));
		sms.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
		app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, sms);
		// Runs the observer callbacks and the tasks they post for half a second of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(ActivationCodeFromSms.getActivationCode(state.sms.get("48600123456")),
				((EditText) activity.findViewById(R.id.code)).getText().toString());
		assertSignedIn(next(activity), "48600123456");
		assertEquals("48", VippieApplication.getSettings().getCoutryCode());
		assertEquals("48600123456", server.users.get("48600123456").data.get("phone"));
	}

	/**
	 * An empty number is refused on the form itself: the field gets the length error and no SMS is
	 * requested.
	 */
	@Test
	public void emptyNumberAndWrongCodeAreRefused() throws Exception {
		final Activity activity = start(SignUpActivity.class, SignUpActivity.newInstanceSignUpByPhoneNumber(app));
		choosePoland(activity);
		click(activity, R.id.button_continue);
		assertEquals(app.getString(R.string.registration_wrong_number_length),
				String.valueOf(((EditText) activity.findViewById(R.id.phone_number)).getError()));
		assertTrue(state.sms.isEmpty());

		type(activity, R.id.phone_number, "600123456");
		click(activity, R.id.button_continue);
		// After a valid number, the code screen opens and the server holds a real code for
		// 48600123456.
		waitFor(() -> activity.findViewById(R.id.timer_text) != null);
		String code = ActivationCodeFromSms.getActivationCode(state.sms.get("48600123456"));
		// Picks a code that cannot match the real one: "1111" when the real code is "0000",
		// otherwise "0000". Typing alone triggers the check; no button is pressed.
		type(activity, R.id.code, "0000".equals(code) ? "1111" : "0000");
		assertEquals(app.getString(R.string.registration_wrong_authorisation_code),
				lastToast(() -> ShadowToast.getLatestToast() != null));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A refused code must not create a user on the server.
		assertTrue(server.users.isEmpty());
	}

	@Test
	public void enterAVerificationCodeDirectly() throws Exception {
		// Asks the server for an SMS code directly, with no screen involved, so the enter-code
		// form has a code to check.
		post(server.getBaseUrl() + "register.ashx", "cc", "48", "n", "600123456", "mode", "-1");
		// The enter-code form takes the number and code together, and signs in as soon as both are
		// filled in.
		Activity activity = start(SignUpActivity.class, SignUpActivity.newInstanceEnterVerificationCode(app));
		choosePoland(activity);
		type(activity, R.id.phone_number, "600123456");
		type(activity, R.id.code, ActivationCodeFromSms.getActivationCode(state.sms.get("48600123456")));
		assertSignedIn(next(activity), "48600123456");
	}

	@Test
	public void signUpWithUserNameRefusingAnInvalidEmail() throws Exception {
		Activity activity = start(SignUpActivity.class, SignUpActivity.newInstanceSignUpByEmailOrUsername(app));
		// Switches the form from logging in to registering with a user name, password and e-mail.
		click(activity, R.id.login_by_email);
		type(activity, R.id.username, "anna.nowak");
		type(activity, R.id.password, "secret1");
		type(activity, R.id.confirm_password, "secret1");
		// "anna@mail" has no dotted domain, so it is refused locally and nothing reaches the
		// server.
		type(activity, R.id.email, "anna@mail");
		click(activity, R.id.button_continue);
		assertEquals(app.getString(R.string.registration_invalid_email), ShadowToast.getTextOfLatestToast());
		assertTrue(server.users.isEmpty());

		type(activity, R.id.email, "anna@mail.example.com");
		click(activity, R.id.button_continue);
		assertSignedIn(next(activity), "anna.nowak");
		// The server stores the e-mail under the "profile.em" key of the new user.
		assertEquals("anna@mail.example.com", server.users.get("anna.nowak").data.get("profile.em"));
		assertEquals("anna.nowak", VippieApplication.getSettings().getDisplayName());
	}

	@Test
	public void logInWithUserNameRefusingAWrongPassword() throws Exception {
		server.addUser("bob", "secret1");
		final Activity activity = start(SignUpActivity.class, SignUpActivity.newInstanceSignUpByEmailOrUsername(app));
		// The user-name field lowercases input, so "Bob" is sent as "bob", which matches the user
		// added above.
		type(activity, R.id.username, "Bob");
		type(activity, R.id.password, "wrong1");
		click(activity, R.id.button_continue);
		assertEquals(app.getString(R.string.registration_wrong_user_pass),
				lastToast(() -> ShadowToast.getLatestToast() != null));
		// A wrong password shows the toast and opens no further screen.
		assertNull(shadowOf(activity).getNextStartedActivity());

		type(activity, R.id.password, "secret1");
		click(activity, R.id.button_continue);
		assertSignedIn(next(activity), "bob");
	}

	@Test
	public void chosenRegionIsStoredBeforeLogIn() throws Exception {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// The region server URL here ends in "sg/", so login requests built after choosing a
		// region should go under it.
		editor.setSetting("region_server_url", server.getBaseUrl() + "sg/");
		editor.commit();
		Activity activity = start(ChooseLocationActivity.class, new Intent());
		((Spinner) activity.findViewById(R.id.registration_region_spiner)).setSelection(4);
		click(activity, R.id.agree_location);
		assertEquals("SG", VippieApplication.getSettings().getRegionIso());
		// After the choice, the server provider builds URLs from the region URL, not from
		// web_server_url.
		assertEquals(server.getBaseUrl() + "sg/login.ashx", VippieApplication.getWAServersProvider().createUri("/login.ashx"));
		Intent login = next(activity);
		assertEquals(SignUpActivity.class.getName(), login.getComponent().getClassName());
		// The login form is reached through SignUpActivity with EXTRA_START_FRAGMENT set to 1.
		assertEquals(1, login.getIntExtra("EXTRA_START_FRAGMENT", -1));
	}

	@Test
	public void neverGotTheCodeAsksForACallThenTakesAnEmail() throws Exception {
		final Activity activity = start(SignUpActivity.class, SignUpActivity.newInstanceSignUpByPhoneNumber(app));
		choosePoland(activity);
		type(activity, R.id.phone_number, "600123456");
		click(activity, R.id.button_continue);
		waitFor(() -> activity.findViewById(R.id.timer_text) != null);
		// Advances the looper clock by two minutes, so the code countdown ends and the call-me
		// button appears.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.request_a_call).getVisibility());

		click(activity, R.id.request_a_call);
		// The first request asks for confirmation; confirming makes the server record a callback
		// for the number.
		positive();
		assertEquals(app.getString(R.string.registration_callback_started),
				lastToast(() -> ShadowToast.getLatestToast() != null));
		assertNotNull(state.calls.get("48600123456"));

		// A second request shows a dialog with an e-mail field, and confirming it sends that
		// e-mail.
		click(activity, R.id.request_a_call);
		positive();
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.registration_dialog_nocode_email) != null);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.registration_dialog_nocode_email))
				.setText("anna@mail.example.com");
		positive();
		assertEquals(app.getString(R.string.registration_we_will_get),
				lastToast(() -> ShadowToast.shownToastCount() == 2));
		assertEquals("anna@mail.example.com", state.neverGot.get("48600123456"));
	}

	@Test
	public void phoneFormSendsTheCodeWithoutThePhoneStatePermission() throws Exception {
		// Without READ_PHONE_STATE, the form must still send the number and get an SMS code.
		shadowOf(app).denyPermissions(READ_PHONE_STATE);
		final Activity activity = start(SignUpActivity.class, SignUpActivity.newInstanceSignUpByPhoneNumber(app));
		choosePoland(activity);
		type(activity, R.id.phone_number, "600123456");
		click(activity, R.id.button_continue);
		waitFor(() -> activity.findViewById(R.id.timer_text) != null);
		assertNotNull(state.sms.get("48600123456"));
	}

	/**
	 * Request code 5 with empty arrays is an interrupted permission request and must be survived.
	 * A later grant must leave the form showing, with its user-name field.
	 */
	@Test
	public void permissionResultInterruptedOrGrantedReopensTheForm() {
		shadowOf(app).denyPermissions(READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
		SignUpActivity activity = start(SignUpActivity.class, SignUpActivity.newInstanceSignUpByEmailOrUsername(app));
		activity.onRequestPermissionsResult(5, new String[0], new int[0]);
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(true);
		activity.onRequestPermissionsResult(5, new String[] { READ_PHONE_STATE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.findViewById(R.id.username));
	}

	/**
	 * Both the log-in and register forms lowercase letters as they are typed; the CJK character
	 * has no case and is kept as it is.
	 */
	@Test
	public void userNameFieldsLowerLettersAndKeepThoseWithoutCase() {
		Activity activity = start(SignUpActivity.class, SignUpActivity.newInstanceSignUpByEmailOrUsername(app));
		type(activity, R.id.username, "Bob李");
		assertEquals("bob李", ((EditText) activity.findViewById(R.id.username)).getText().toString());
		click(activity, R.id.login_by_email);
		type(activity, R.id.username, "Anna李");
		assertEquals("anna李", ((EditText) activity.findViewById(R.id.username)).getText().toString());
	}

	/**
	 * Presses the positive button of the latest support-library AlertDialog, then drains the
	 * looper so its handler runs.
	 */
	private static void positive() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
