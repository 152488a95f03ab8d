/*
 * Drives the operator-code activation screen end to end against a local ProviderServer with
 * registration endpoints. setUp gives the server one user and one known operator code mapped to a
 * reseller name. It then points the app settings at that server with the same credentials. The
 * test submits a wrong code, then the right one, and waits for the screen to hand over. Success
 * means the synchronization options screen starts, the account is marked activated, the reseller
 * name is stored on the server-side user and no toast was shown.
 */
package unique.packagename.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.ProviderServer;
import replacement.RegistrationEndpoints;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.registration.contactsSynchronization.SynchronizationOptionsActivity;
import unique.packagename.settings.SettingsEditor;

/** Operator-code activation: a wrong code is refused without a word, the operator's code activates. */
@RunWith(RobolectricTestRunner.class)
public class ActivationViaOperatorCodeTest {

	private ProviderServer server;

	@Before
	public void setUp() throws Exception {
		server = new ProviderServer().start();
		RegistrationEndpoints.register(server);
		server.addUser("anna", "secret");
		RegistrationEndpoints.of(server).operatorCodes.put("OP-7788", "Acme Mobile");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.setSetting("settings_key_user_name", "anna");
		editor.setSetting("settings_key_password", "secret");
		editor.commit();
		// The reset comes after the commit, so whatever the servers provider holds is rebuilt from
		// the web_server_url just written.
		VippieApplication.getWAServersProvider().reset();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void operatorCodeActivatesTheAccount() throws Exception {
		Activity activity = Robolectric.buildActivity(ActivationViaOperatorCodeActivity.class).setup().get();
		TextView code = (TextView) activity.findViewById(R.id.activation_code);
		// Codes are submitted through the keyboard's done action, not a button. The wrong code
		// goes first, so the screen must still accept the second submit after a refusal.
		code.setText("OP-0000");
		code.onEditorAction(EditorInfo.IME_ACTION_DONE);
		code.setText("OP-7788");
		code.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Polls up to 200 times at 25 ms, about 5 s, for a started activity. Each round idles the
		// main looper so results posted back from the network request get delivered. peek leaves
		// the intent in place for getNextStartedActivity below.
		for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SynchronizationOptionsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(VippieApplication.getSettings().isActivated());
		assertEquals("Acme Mobile", server.users.get("anna").data.get("reseller"));
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
