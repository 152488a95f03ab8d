/*
 * Runs HTTP actions synchronously against a ProviderServer started for each test, with alice's
 * credentials saved in settings. pointAt must be called whenever the server URL changes. Each test
 * builds an action and passes it through run. It then checks the response status and parses the
 * results: a profile round trip, a wrong password, an unreachable server, and the invitation text.
 */
package unique.packagename.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.ProfileEndpoints;
import replacement.ProviderServer;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfileHttpAction;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.features.profile.UserProfileUploadHttpAction;
import unique.packagename.features.tellfriend.GetInvitationTextAction;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestAsyncTaskTest {

	private ProviderServer server;
	private Context context;

	@Before
	public void setUp() throws Exception {
		server = new ProviderServer().start();
		ProfileEndpoints.register(server);
		server.addUser("alice", "secret");
		context = VippieApplication.getContext();
		// Settings must point at this server before any action runs, since the actions read the
		// server URLs from settings.
		pointAt(server.getBaseUrl());
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_user_name", "alice");
		editor.setSetting("settings_key_password", "secret");
		editor.commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Sets both the web and the API URL to the same base. The servers provider is reset after the
	 * commit, so the new URLs are in settings when it is next used.
	 */
	private void pointAt(String url) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", url);
		editor.setSetting("api_server_url", url);
		editor.commit();
		VippieApplication.getWAServersProvider().reset();
	}

	private HttpActionResponse run(IHttpAction action) {
		// runInSyncMode returns the response directly, so the tests need no waiting or callbacks.
		return new HttpRequestAsyncTask(context).runInSyncMode(action);
	}

	@Test
	public void uploadedProfileIsReadBack() throws Exception {
		UserProfileProvider.getMyProfile().edit().setFirstName("Alice").setLastName("").setEmail("alice@example.org")
				.setCity("Oxford").setCountryIso("GB").setTimeZone(1).setSharePhone(true)
				.setBirthDay(new GregorianCalendar(2000, 4, 4).getTime()).commit();
		assertEquals(HttpActionResponse.Status.OK, run(new UserProfileUploadHttpAction(context)).getStatus());

		HttpActionResponse response = run(new UserProfileHttpAction("alice", "secret"));
		assertEquals(HttpActionResponse.Status.OK, response.getStatus());
		JSONObject profile = new JSONObject(response.getResults()[0]);
		assertEquals("Alice", profile.getString("fn"));
		assertEquals("", profile.getString("ln"));
		assertEquals("alice@example.org", profile.getString("em"));
		assertEquals("Oxford", profile.getString("ci"));
		assertEquals("GB", profile.getString("co"));
		// The time zone 1 and the boolean sharePhone true both come back as the string "1". The
		// empty last name comes back as "".
		assertEquals("1", profile.getString("tz"));
		assertEquals("2000-05-04", profile.getString("bd"));
		assertEquals("1", profile.getString("sp"));
	}

	@Test
	public void wrongPasswordGivesAuthFail() {
		HttpActionResponse response = run(new UserProfileHttpAction("alice", "wrong"));
		assertEquals(HttpActionResponse.Status.AUTH_FAIL, response.getStatus());
		assertNotNull(response.getObj());
	}

	@Test
	public void unreachableServerGivesFail() throws Exception {
		String base = server.getBaseUrl();
		server.stop();
		// The URL is pointed at the stopped server's old address so the request reaches a port
		// with nothing listening.
		pointAt(base);
		HttpActionResponse response = run(new UserProfileHttpAction("alice", "secret"));
		assertEquals(HttpActionResponse.Status.FAIL, response.getStatus());
		assertNotNull(response.getObj());
		// A new server is started so that tearDown stops a running server rather than the one
		// stopped above.
		server = new ProviderServer().start();
	}

	@Test
	public void invitationTextNamesTheUserAndUnknownLoginFails() throws Exception {
		server.users.get("alice").data.put("profile.fn", "Alice");
		HttpActionResponse response = run(new GetInvitationTextAction(6));
		assertEquals(HttpActionResponse.Status.OK, response.getStatus());
		// The invitation is expected to carry both the profile first name "Alice" and the login
		// "alice". The first assertion prints the text when it fails.
		assertTrue(response.getResults()[0], response.getResults()[0].contains("Alice"));
		assertTrue(response.getResults()[0].contains("alice"));

		// Once the login is unknown to the server, the same action is expected to fail.
		server.users.remove("alice");
		assertEquals(HttpActionResponse.Status.FAIL, run(new GetInvitationTextAction(6)).getStatus());
	}
}
