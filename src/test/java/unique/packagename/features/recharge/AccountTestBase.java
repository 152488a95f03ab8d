/*
 * Gives account tests a started ProviderServer with the account endpoints and a signed-in user
 * holding a 12.50 balance. Settings point the web and top-up URLs at that server, and the server
 * is stopped after each test. bindBilling lets a test hand the app a billing service object it
 * controls. waitFor and text poll and read views the same way as in the profile tests.
 */
package unique.packagename.features.recharge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import replacement.AccountEndpoints;
import replacement.ProviderServer;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsEditor;

/**
 * The signed-in user "alice" with 12.50 USD on the server's billing part.
 */
public abstract class AccountTestBase {

	protected ProviderServer server;
	protected AccountEndpoints state;
	protected ProviderServer.User alice;

	@Before
	public void startServer() throws Exception {
		server = new ProviderServer().start();
		AccountEndpoints.register(server);
		state = AccountEndpoints.of(server);
		alice = server.addUser("alice", "secret");
		// Balances are stored as decimal strings in the user's data map, and tests compare later
		// balances against this 12.50 after each charge or credit.
		alice.data.put("balance", "12.50");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.setSetting("top_up_url", server.getBaseUrl() + "topup/");
		editor.setSetting("settings_key_user_name", "alice");
		editor.setSetting("settings_key_password", "secret");
		editor.commit();
		// Reset only after the commit, so it starts from the URLs just written.
		VippieApplication.getWAServersProvider().reset();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Play's billing service, as bound by the app, is this stand-in. */
	protected static IInAppBillingService.Unpaid bindBilling() {
		IInAppBillingService.Unpaid billing = new IInAppBillingService.Unpaid();
		// Any bindService call with an intent matching this action and package connects to the
		// returned object, so this must be registered before the activity that binds is built.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		return billing;
	}

	/**
	 * Polls up to 200 times at 25 ms, idling the main looper each round, and fails the test if the
	 * condition still does not hold.
	 */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
