/*
 * Robolectric tests of Main, the launcher screen. Each test opens Main with some intent and checks
 * which screens it starts, against SipTestSupport's server with the app endpoints registered.
 * Accounts are made through the app's Authenticator, and signedIn also marks the events sync as
 * finished. open drives Main's splash until it finishes and collects the started intents in start
 * order.
 */
package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import replacement.AppEndpoints;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.registration.WelcomeActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.sip.SipTestSupport;
import unique.packagename.tabs.TabsFragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private SipTestSupport mSip;

	@Before
	public void setUp() throws Exception {
		mSip = new SipTestSupport("secret");
		AppEndpoints.register(mSip.server);
	}

	@After
	public void tearDown() throws Exception {
		mSip.tearDown();
	}

	/** A signed-in user whose first syncs are done. */
	private void signedIn() {
		Account account = Authenticator.registerAppAccount(mApp, "alice", "secret", "secret");
		AccountManager.get(mApp).setUserData(account, "com.rinboo.sip.EVENTS_SYNC_FINISHED", "true");
	}

	/** Opens Main with the intent and returns the screens it starts once its splash is over, in order. */
	private List<Intent> open(Intent intent) throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		// The loading text shows that Main is on its splash before anything is started.
		assertNotNull(main.findViewById(R.id.text_loading));
		// Runs up to 50 rounds of 100 ms, about 5 s in all, each running the main-looper tasks due
		// within the next second, until Main finishes.
		for (int i = 0; i < 50 && !main.isFinishing(); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		// A Main that is still open at this point fails the test.
		assertTrue(main.isFinishing());
		List<Intent> started = new ArrayList<Intent>();
		// getNextStartedActivity hands out intents newest first, so inserting each at index 0
		// restores the start order.
		for (Intent next; (next = shadowOf(mApp).getNextStartedActivity()) != null;) {
			started.add(0, next);
		}
		return started;
	}

	private static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void withoutAccountTheSplashLeadsToRegistration() throws Exception {
		// Without an account, Main starts no screen itself, and the registration screen comes from
		// the account request.
		assertTrue(open(launcher()).isEmpty());
		// the system hands Main's add-account request to the app's authenticator and opens its screen
		Intent registration = new Authenticator(mApp).addAccount(null, mApp.getString(R.string.account_type), null,
				null, null).getParcelable(AccountManager.KEY_INTENT);
		assertEquals(WelcomeActivity.class.getName(), screen(registration));
		// Building the activity checks that the registration screen starts without errors.
		Robolectric.buildActivity(WelcomeActivity.class, registration).setup();
	}

	@Test
	public void signedInUserGetsTheMainScreen() throws Exception {
		signedIn();
		List<Intent> started = open(launcher());
		assertEquals(TabsFragmentActivity.class.getName(), screen(started.get(0)));
	}

	@Test
	public void aTapBeforeTheTokenLookupOpensTheMainScreenOnce() throws Exception {
		// Registers the account only, without the sync mark that signedIn adds.
		Authenticator.registerAppAccount(mApp, "alice", "secret", "secret");
		// Calls create() only, so the tap arrives before the rest of the lifecycle runs.
		Main main = Robolectric.buildActivity(Main.class, launcher()).create().get();
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Gives about 1 s of real time and 10 s of looper time for the token lookup and the effect
		// of the tap.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertEquals(TabsFragmentActivity.class.getName(), screen(shadowOf(mApp).getNextStartedActivity()));
		// A second start would mean both the tap and the lookup opened the main screen.
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void deepLinksOpenTheirScreens() throws Exception {
		signedIn();
		// The settings link starts the main screen first and the settings screen on top of it.
		List<Intent> settings = open(new Intent(Intent.ACTION_VIEW, Uri.parse("rinboo://settings")));
		assertEquals(TabsFragmentActivity.class.getName(), screen(settings.get(0)));
		assertEquals(SettingsActivity.class.getName(), screen(settings.get(1)));
		// The call link starts CallActivity as the first screen, and the settings check has
		// already emptied the queue.
		List<Intent> call = open(new Intent(Intent.ACTION_VIEW, Uri.parse("rinboo://call?number=4420123&type=paid")));
		assertEquals(CallActivity.getClassInstance().getName(), screen(call.get(0)));
	}

	@Test
	public void sharedTextGoesToTheShareFlow() throws Exception {
		signedIn();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
		Intent tabs = open(share).get(0);
		// Main forwards the share to the main screen and keeps the ACTION_SEND action.
		assertEquals(Intent.ACTION_SEND, tabs.getAction());
		TabsFragmentActivity screen = Robolectric.buildActivity(TabsFragmentActivity.class, tabs).setup().get();
		// The main screen, set up with that intent, starts the share screen with the shared text.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShareMessagesActivity.class.getName(), screen(next));
		assertEquals("look at this", next.getStringExtra(Intent.EXTRA_TEXT));
	}
}
