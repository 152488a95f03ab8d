/*
 * Tests the main tabbed screen: its four pages, the side drawer and its menu, the version check
 * against the server, and the permission result. Each test gets a SipTestSupport server with the
 * app endpoints added and a device account for alice. The version tests set the server's mv, cv
 * and rn config values. They then alternate sleeping with settle, because the check and the
 * registration finish off the main looper.
 */
package unique.packagename.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import replacement.AppEndpoints;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.callslog.CallsLogCursorFragment;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.dialer.DialerFragment;
import unique.packagename.features.recharge.TopUpActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.messages.MsgThreadsFragment;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.sip.SipTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TabsFragmentActivityTest {

	private SipTestSupport mSip;

	@Before
	public void setUp() throws Exception {
		// The SIP support comes first, since it prepares the settings and the server that the app
		// endpoints are added to.
		mSip = new SipTestSupport("secret");
		AppEndpoints.register(mSip.server);
		// The device account matches the user the server holds.
		Authenticator.registerAppAccount(RuntimeEnvironment.getApplication(), "alice", "secret", "secret");
	}

	@After
	public void tearDown() throws Exception {
		mSip.tearDown();
	}

	private TabsFragmentActivity start(Intent intent) {
		// setup runs create, start, resume and visible, so views and the pager are ready on
		// return.
		return Robolectric.buildActivity(TabsFragmentActivity.class, intent).setup().get();
	}

	/** Draws the frames of the drawer's slide, as the screen would. */
	private static void slide(DrawerLayout drawer) {
		// 60 frames of 16 ms cover about a second. computeScroll steps the drawer's animation
		// because no real frames are drawn.
		for (int frame = 0; frame < 60; frame++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
	}

	@Test
	public void showsTheFourPagesAndOpensTheDrawer() throws Exception {
		TabsFragmentActivity tabs = start(TabsFragmentActivity.newInstance(RuntimeEnvironment.getApplication()));
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewpager);
		Class<?>[] pages = { ContactsListFragment.class, MsgThreadsFragment.class, CallsLogCursorFragment.class,
				DialerFragment.class };
		assertEquals(pages.length, pager.getAdapter().getCount());
		for (int i = 0; i < pages.length; i++) {
			assertEquals(pages[i], ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass());
		}
		// The pager opens on the dialpad page, not the first page.
		assertEquals(TabsFragmentActivity.Tabs.TAB_DIALPAD.getValue(), pager.getCurrentItem());
		assertEquals(4, tabs.getTabsContainer().getChildCount());

		DrawerLayout drawer = (DrawerLayout) tabs.findViewById(R.id.drawer_layout);
		tabs.setDrawerState(true);
		slide(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.START));
		// While the drawer is open, the action bar shows the more-menu title.
		assertEquals(tabs.getString(R.string.more_menu), tabs.getSupportActionBar().getTitle());
		ListView menu = (ListView) tabs.findViewById(R.id.more_menu_list);
		// Clicks only the top-up and settings entries, in menu order.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (tabs.getString(R.string.more_menu_top_up).equals(menu.getAdapter().getItem(i))
					|| tabs.getString(R.string.more_menu_settings).equals(menu.getAdapter().getItem(i))) {
				menu.performItemClick(null, i, i);
			}
		}
		// Started activities are read oldest first, so settings precedes top-up in the menu.
		assertEquals(SettingsActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		Intent topUp = shadowOf(tabs).getNextStartedActivity();
		assertEquals(TopUpPopUp.class.getName(), topUp.getComponent().getClassName());
		// The top-up popup opens in recharge mode, not the default used when the extra is missing.
		assertEquals(TopUpActivity.KEY_RECHARGE, topUp.getIntExtra(TopUpActivity.KEY_SHOW, TopUpActivity.KEY_DEFAULT));
		tabs.setDrawerState(true);
		slide(drawer);
		// With the drawer open, back closes the drawer instead of finishing the activity.
		tabs.onBackPressed();
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.START));
		assertFalse(tabs.isFinishing());
	}

	@Test
	public void upToDateHelloRegistersWithSip() throws Exception {
		// A minimum of 1.0 and a current version equal to the app's own mean no update is needed.
		mSip.server.config.put("mv", "1.0");
		mSip.server.config.put("cv", VippieApplication.getAppVersion());
		start(TabsFragmentActivity.newInstance(RuntimeEnvironment.getApplication()));
		// Polls up to 50 rounds of 100 ms, each followed by a settle, until registration
		// completes.
		for (int i = 0; i < 50 && !VippieApplication.getSipManager().isRegistered(); i++) {
			Thread.sleep(100);
			mSip.settle();
		}
		assertTrue(VippieApplication.getSipManager().isRegistered());
		// When the version is current, no dialog may appear at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void forcedUpdateShowsTheUpdateDialogAndDoesNotRegister() throws Exception {
		// A minimum far above the app's version makes the update obligatory.
		mSip.server.config.put("mv", "99.0");
		mSip.server.config.put("cv", "99.0");
		mSip.server.config.put("rn", "Better calls");
		TabsFragmentActivity tabs = start(TabsFragmentActivity.newInstance(RuntimeEnvironment.getApplication()));
		for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(100);
			mSip.settle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hello_title_obligatory),
				shadowOf(dialog).getTitle());
		// The message must end with the release notes sent as rn.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Better calls"));
		assertFalse(VippieApplication.getSipManager().isRegistered());
		// Declining an obligatory update closes the screen.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		mSip.settle();
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void minimalVersionWithMorePartsThanTheAppsForcesTheUpdate() throws Exception {
		// The app's own version with one more part appended counts as newer, so the minimum is not
		// met and the update is forced.
		mSip.server.config.put("mv", VippieApplication.getAppVersion() + ".1");
		mSip.server.config.put("cv", VippieApplication.getAppVersion() + ".1");
		start(TabsFragmentActivity.newInstance(RuntimeEnvironment.getApplication()));
		for (int i = 0; i < 50 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(100);
			mSip.settle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hello_title_obligatory),
				shadowOf(dialog).getTitle());
		assertFalse(VippieApplication.getSipManager().isRegistered());
	}

	@Test
	public void grantedContactsPermissionsRestartTheAppForTheFirstContactsSync() {
		TabsFragmentActivity tabs = start(TabsFragmentActivity.newInstance(RuntimeEnvironment.getApplication()));
		String[] perms = { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS };
		// With both contacts permissions granted, the activity finishes so the app restarts for
		// its first contacts sync.
		tabs.onRequestPermissionsResult(99, perms,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertTrue(tabs.isFinishing());
	}
}
