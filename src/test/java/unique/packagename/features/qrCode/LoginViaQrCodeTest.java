/*
 * Tests the QR log-in screen against a ProviderServer with the registration endpoints, whose
 * qrSessions map records which user each scanned session code is logged in as. Each helper first
 * writes the password to settings and builds a fresh activity. It then performs a scan or a
 * log-out and returns the text of the toast the screen shows. Tests check both that message and
 * the server-side map.
 */
package unique.packagename.features.qrCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.samples.vision.barcodereader.BarcodeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.ProviderServer;
import replacement.RegistrationEndpoints;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/** The web portal's QR log-in: the scanned session code goes to the QR server with the user's login. */
@RunWith(RobolectricTestRunner.class)
public class LoginViaQrCodeTest {

	private ProviderServer server;

	@Before
	public void setUp() throws Exception {
		server = new ProviderServer().start();
		RegistrationEndpoints.register(server);
		server.addUser("anna", "secret");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// The QR server URL is the server's base URL with api/Qr appended.
		editor.setSetting("qr_login_server_url", server.getBaseUrl() + "api/Qr");
		editor.setSetting("settings_key_user_name", "anna");
		editor.commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The password is written before the activity is built, so one test can use different
	 * passwords on fresh screens; toasts are reset so the next toast() call sees only this
	 * screen's message.
	 */
	private static Activity open(String password) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.get("settings_key_password").setValue(password);
		editor.commit();
		ShadowToast.reset();
		return Robolectric.buildActivity(LoginViaQrCodeActivity.class).setup().get();
	}

	private String scan(String password, String code) throws Exception {
		Activity activity = open(password);
		activity.findViewById(unique.packagename.R.id.web_scan_qr).performClick();
		// The scan button must start the capture activity for a result, and the code is then
		// delivered back as if the scanner had read it.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BarcodeHelper.ACTION_CAPTURE, capture.getAction());
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK,
				new Intent().putExtra(BarcodeHelper.EXTRA_BARCODE, code));
		return toast();
	}

	private String logOut(String password) throws Exception {
		open(password).findViewById(unique.packagename.R.id.web_log_out).performClick();
		return toast();
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, for any toast and returns the latest
	 * one's text.
	 */
	private static String toast() throws Exception {
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void scannedSessionIsLoggedInAsTheUser() throws Exception {
		assertEquals("You are logged in on the web portal.", scan("secret", "session-42"));
		assertEquals("anna", RegistrationEndpoints.of(server).qrSessions.get("session-42"));
	}

	@Test
	public void logOutEndsTheUsersSessionOnlyWithTheRightPassword() throws Exception {
		// Logs in first so there is a session to log out of.
		scan("secret", "session-44");
		assertEquals("The web portal log-out failed.", logOut("wrong"));
		// The wrong password fails the log-out and leaves the session owned by the user; only the
		// right password removes it.
		assertEquals("anna", RegistrationEndpoints.of(server).qrSessions.get("session-44"));
		assertEquals("You are logged out of the web portal.", logOut("secret"));
		assertNull(RegistrationEndpoints.of(server).qrSessions.get("session-44"));
	}

	@Test
	public void wrongPasswordLogsNoSessionIn() throws Exception {
		assertEquals("The web portal log-in failed.", scan("wrong", "session-43"));
		assertNull(RegistrationEndpoints.of(server).qrSessions.get("session-43"));
	}
}
