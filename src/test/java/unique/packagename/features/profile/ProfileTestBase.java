/*
 * Gives profile tests a started ProviderServer with the profile endpoints and a signed-in user. It
 * also points every relevant settings URL at that server, and stops the server after each test.
 * Subclasses seed and read the server through tables and the user's data map, and use waitFor so
 * background requests and their main-thread callbacks can finish.
 */
package unique.packagename.features.profile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

import replacement.ProfileEndpoints;
import replacement.ProfileScreensEndpoints;
import replacement.ProviderServer;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * The signed-in user "alice" of the replacement server, with the profile and tell-a-friend endpoints.
 */
public abstract class ProfileTestBase {

	protected ProviderServer server;
	protected ProfileScreensEndpoints tables;
	protected ProviderServer.User alice;

	@Before
	public void startServer() throws Exception {
		server = new ProviderServer().start();
		ProfileEndpoints.register(server);
		ProfileScreensEndpoints.register(server);
		tables = ProfileScreensEndpoints.of(server);
		alice = server.addUser("alice", "secret");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.setSetting("api_server_url", server.getBaseUrl());
		editor.setSetting("places_api_url", server.getBaseUrl());
		editor.setSetting("settings_key_user_name", "alice");
		editor.setSetting("settings_key_password", "secret");
		editor.commit();
		// Reset only after the commit, so it starts again from the settings just written.
		VippieApplication.getWAServersProvider().reset();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Polls up to 200 times at 25 ms, about five seconds, idling the main looper each round so
	 * callbacks posted from other threads run; the final assertion fails the test if the condition
	 * never held.
	 */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Throws ClassCastException if the view with that id is not a TextView.
	 */
	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
