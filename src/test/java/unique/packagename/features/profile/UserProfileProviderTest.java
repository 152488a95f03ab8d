/*
 * Tests UserProfileProvider's download and upload against a ProviderServer that has only the
 * profile endpoints and one signed-in user. Both calls report through the shared listener, which
 * writes a short string into outcome. awaitOutcome polls until that string is set, and each test
 * then checks it along with the stored profile or the server's data.
 */
package unique.packagename.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.ProfileEndpoints;
import replacement.ProviderServer;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class UserProfileProviderTest {

	private ProviderServer server;
	private Activity activity;
	/**
	 * JUnit creates a new instance for every test, so the slot starts null each time, and a null
	 * after waiting means no callback came.
	 */
	private final String[] outcome = new String[1];
	private final UserProfileProvider.OnProfileListener listener = new UserProfileProvider.OnProfileListener() {
		@Override
		public void onProfileDownloaded(IUserProfile userProfile) {
			// Joins first name and phone so one string comparison covers both fields of the
			// downloaded profile.
			outcome[0] = "downloaded " + userProfile.getFirstName() + " " + userProfile.getPhone();
		}

		@Override
		public void onProfileError() {
			outcome[0] = "error";
		}
	};

	@Before
	public void setUp() throws Exception {
		server = new ProviderServer().start();
		ProfileEndpoints.register(server);
		server.addUser("alice", "secret");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.setSetting("settings_key_user_name", "alice");
		editor.setSetting("settings_key_password", "secret");
		editor.commit();
		VippieApplication.getWAServersProvider().reset();
		activity = Robolectric.buildActivity(Activity.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Waits up to 200 rounds of 20 ms, about four seconds, idling the main looper each round;
	 * unlike waitFor it asserts nothing and leaves the check to the test.
	 */
	private void awaitOutcome() throws InterruptedException {
		for (int i = 0; i < 200 && outcome[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void firstFetchStoresTheServersProfile() throws Exception {
		ProviderServer.User alice = server.users.get("alice");
		alice.data.put("phone", "48500100200");
		alice.data.put("profile.fn", "Alice");
		alice.data.put("profile.bd", "1999-12-31");

		UserProfileProvider.fetchMyProfileIfNeeded(activity, listener, true);
		awaitOutcome();

		assertEquals("downloaded Alice 48500100200", outcome[0]);
		// The birthday is read back from the stored profile, which shows the download was saved
		// and not only passed to the callback.
		assertEquals("1999-12-31", UserProfileProvider.getMyProfile().getBirthdayString(activity));
	}

	@Test
	public void emailOfAnotherUserEndsTheUploadWithAnError() throws Exception {
		// A second user already owns this email, so the upload is refused.
		server.addUser("bob", "pw").data.put("profile.em", "shared@example.org");

		UserProfileProvider.getMyProfile().edit().setEmail("shared@example.org").commitAndUpload(activity, listener);
		awaitOutcome();

		// Besides the error callback, the pending-upload flag is read with a default of true, so
		// only an explicitly stored false passes.
		assertEquals("error", outcome[0]);
		// "409" is final: no upload stays pending
		assertFalse(UserProfileProvider.getPreferences().getBoolean(MyProfileEntry.PERFORM_UPLOAD.getKey(), true));
		// The server keeps no email for the signed-in user.
		assertTrue(server.users.get("alice").data.get("profile.em") == null);
	}
}
