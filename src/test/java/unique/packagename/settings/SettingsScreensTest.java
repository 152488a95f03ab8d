/*
 * Tests the settings screens under Robolectric against a local replacement server with app, SIP
 * and settings endpoints, and a user "me" whose data map records what the screens send. setUp
 * points the app at that server and signs in as "me" with a registered account. Each test opens
 * SettingsActivity, either whole or straight on one preference fragment through
 * EXTRA_SHOW_FRAGMENT. It clicks preferences the way a tap does, then checks stored settings,
 * account user data or the server's record, polling the main looper while requests run.
 */
package unique.packagename.settings;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CONTACTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import replacement.AppEndpoints;
import replacement.ProviderServer;
import replacement.SettingsEndpoints;
import replacement.SipEndpoints;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.features.policies.PoliciesRepository;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.settings.preference.VibrationPreference;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	private Application app;
	private ProviderServer server;
	/**
	 * The server's record for the signed-in user; tests read and write its data and password
	 * directly.
	 */
	private ProviderServer.User me;
	private Account account;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new ProviderServer().start();
		AppEndpoints.register(server);
		SipEndpoints.register(server);
		SettingsEndpoints.register(server);
		me = server.addUser("me", "secret");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.setSetting("settings_key_user_name", "me");
		editor.setSetting("settings_key_password", "secret");
		editor.commit();
		VippieApplication.getWAServersProvider().reset();
		// The account is what the sync, logout and deactivate paths act on.
		account = Authenticator.registerAppAccount(app, "me", "secret", "secret");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void headersOpenTheirScreensAndSurviveARestore() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity activity = controller.get();
		ListAdapter headers = activity.getListAdapter();
		// 14 headers; the last (index 13) is the version entry, whose summary is the app version.
		assertEquals(14, headers.getCount());
		PreferenceActivity.Header version = (PreferenceActivity.Header) headers.getItem(13);
		assertEquals(R.id.settings_header_version, version.id);
		assertEquals(VippieApplication.getAppVersion(), version.summary);

		// The first eleven headers in list order. Strings are web pages opened in TopUpPopUp with
		// that URL. Fragment classes are shown in this activity, and other classes start their own
		// activity.
		Object[] expected = { StarredMessagesActivity.class, UserDidNumberActivity.class,
				SettingsNotificationsActivity.class, SettingsActivity.SystemPreferences.class,
				SettingsActivity.ContactsSynchronizationPreferences.class, SettingsActivity.VoiceMailPreferences.class,
				SettingsActivity.DialpadPreferences.class, SettingsActivity.ScreenVideoPreferences.class,
				SettingsActivity.SipPreferences.class, activity.getString(R.string.dialer_website),
				activity.getString(R.string.dialer_privacy) };
		for (int i = 0; i < expected.length; i++) {
			activity.getListView().performItemClick(null, i, i);
			if (expected[i] instanceof String) {
				Intent page = shadowOf(activity).getNextStartedActivity();
				assertEquals(TopUpPopUp.class.getName(), page.getComponent().getClassName());
				assertEquals(expected[i], page.getStringExtra("extra_url"));
			} else if (PreferenceFragment.class.isAssignableFrom((Class<?>) expected[i])) {
				assertEquals(expected[i], fragment(activity).getClass());
				// Back returns from the fragment to the header list, so the next position clicks
				// the right header.
				activity.onBackPressed();
			} else {
				assertEquals(((Class<?>) expected[i]).getName(),
						shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
			}
		}

		// After recreation, the header list is rebuilt in full.
		controller.recreate();
		assertEquals(14, controller.get().getListAdapter().getCount());
	}

	@Test
	public void switchesAreStoredInTheSettingsTheAppReads() {
		shadowOf(app).grantPermissions(READ_CONTACTS, WRITE_CONTACTS);
		PreferenceFragment system = open(SettingsActivity.SystemPreferences.class);
		assertTrue(((CheckBoxPreference) system.findPreference("settings_contacts_sync_enable")).isChecked());
		// Contact sync starts on; the first tap turns it off without opening any screen.
		click(system, "settings_contacts_sync_enable");
		assertFalse(VippieApplication.getSettings().isContactSyncEnable());
		assertNull(shadowOf(system.getActivity()).getNextStartedActivity());
		// Turning sync back on clears this finished-sync flag to "" and finishes the activity.
		AccountManager.get(app).setUserData(account, "com.rinboo.sip.CONTACTS_FINISHED_SYNC", "true");
		click(system, "settings_contacts_sync_enable");
		assertTrue(VippieApplication.getSettings().isContactSyncEnable());
		assertEquals("", AccountManager.get(app).getUserData(account, "com.rinboo.sip.CONTACTS_FINISHED_SYNC"));
		assertTrue(system.getActivity().isFinishing());

		// The upload switch is stored in the account's user data, not in the settings.
		click(open(SettingsActivity.ContactsSynchronizationPreferences.class), "settings_key_contact_sync_upload_enable");
		assertEquals("true", AccountManager.get(app).getUserData(account, "contacts_sync_upload_contact_enable"));

		PreferenceFragment dialpad = open(SettingsActivity.DialpadPreferences.class);
		// Each tap flips its switch: key tones go from on to off, and key vibrations from off to
		// on.
		click(dialpad, "settings_key_dialpad_key_tones_enable");
		click(dialpad, "settings_key_dialpad_key_vibrations_enable");
		assertFalse(VippieApplication.getSettings().isDialpadButtonsToneEnabled());
		assertTrue(VippieApplication.getSettings().isButtonsVibrationEnabled());

		PreferenceFragment video = open(SettingsActivity.ScreenVideoPreferences.class);
		ListPreference resolution = (ListPreference) video.findPreference("settings_key_video_resolution");
		// Calling the listener directly does not store the value; setValue does, and the summary
		// then shows it.
		assertTrue(resolution.getOnPreferenceChangeListener().onPreferenceChange(resolution, "1280x720"));
		resolution.setValue("1280x720");
		assertEquals("1280x720", resolution.getSummary());
		// The bitrate entry stays disabled until its enabling switch is checked.
		assertFalse(video.findPreference("settings_key_video_bitrate").isEnabled());
		click(video, "settings_key_video_bitrate_enabled");
		assertTrue(video.findPreference("settings_key_video_bitrate").isEnabled());
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		assertEquals("1280x720", editor.get("settings_key_video_resolution").getValue());
		assertTrue(editor.get("settings_key_video_bitrate_enabled").getValueBoolean());

		SettingsNotificationsActivity notifications = Robolectric.buildActivity(SettingsNotificationsActivity.class)
				.setup().get();
		((ListPreference) notifications.findPreference("0:settings_global:vibrate")).setValue("TYPE_OFF");
		assertEquals(VibrationPreference.Type.TYPE_OFF,
				new PoliciesRepository().fetch("settings_global", 0).getMessageVibrateType());
	}

	@Test
	public void voicemailIsEnabledWithAnEmailAndTakesAGreeting() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The player reports a 1000 ms clip only while the server holds a greeting; otherwise it
		// has no media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> me.data.containsKey("voicemail_greeting")
				? new ShadowMediaPlayer.MediaInfo(1000, 0) : null);
		// A one-element array lets the create listener hand the player out of the lambda.
		final MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
		// Each read waits 5 ms and reports the whole buffer as filled, so recording produces data
		// at a steady pace. An interrupt returns -1 and ends the read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return -1;
				}
				return size;
			}
		});
		SettingsActivity.VoiceMailPreferences voicemail = (SettingsActivity.VoiceMailPreferences) open(
				SettingsActivity.VoiceMailPreferences.class);
		// Opening the screen starts a fetch of the voicemail state; mVoicemailAsyncTask is null
		// once it has finished.
		waitFor(() -> voicemail.mVoicemailAsyncTask == null);
		assertFalse(((CheckBoxPreference) voicemail.findPreference("settings_key_voicemail_enable")).isChecked());

		click(voicemail, "settings_key_voicemail_enable");
		// Enabling voicemail sends mode "0" to the server.
		waitFor(() -> "0".equals(me.data.get("voicemail_mode")) && voicemail.mVoicemailAsyncTask == null);
		Preference email = voicemail.findPreference("settings_key_voicemail_email");
		email.getOnPreferenceChangeListener().onPreferenceChange(email, "me@example.com");
		waitFor(() -> "me@example.com".equals(me.data.get("voicemail_email")) && voicemail.mVoicemailAsyncTask == null);

		ListView list = (ListView) voicemail.getView().findViewById(android.R.id.list);
		// Child 2 of the list is the greeting row, with its mic, play and delete buttons.
		View row = list.getChildAt(2);
		View mic = row.findViewById(R.id.greeting_voicemail_mic);
		// Holding the mic for 200 ms records a greeting, which is uploaded on release; the play
		// button appears afterwards.
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(200);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 500, 0, 0));
		waitFor(() -> row.findViewById(R.id.greeting_voicemail_play).getVisibility() == View.VISIBLE);
		// The server keeps the greeting base64-encoded. It must be a RIFF file longer than the
		// 44-byte WAV header, so some audio was recorded.
		byte[] greeting = java.util.Base64.getDecoder().decode(me.data.get("voicemail_greeting"));
		assertEquals("RIFF", new String(greeting, 0, 4, "US-ASCII"));
		assertTrue(greeting.length > 44);

		row.findViewById(R.id.greeting_voicemail_play).performClick();
		assertTrue(player[0].isPlaying());

		// Deleting removes the server's greeting and shows the mic again, with no extra toast.
		int toasts = ShadowToast.shownToastCount();
		row.findViewById(R.id.greeting_voicemail_delete).performClick();
		waitFor(() -> row.findViewById(R.id.greeting_voicemail_mic).getVisibility() == View.VISIBLE);
		assertFalse(me.data.containsKey("voicemail_greeting"));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void holdingTheMicWithoutStorageOnlyAsksForACard() throws Exception {
		// With storage unmounted, holding the mic for two seconds records nothing and shows only
		// the insert-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		me.data.put("voicemail_mode", "0");
		SettingsActivity.VoiceMailPreferences voicemail = (SettingsActivity.VoiceMailPreferences) open(
				SettingsActivity.VoiceMailPreferences.class);
		waitFor(() -> voicemail.mVoicemailAsyncTask == null);
		ListView list = (ListView) voicemail.getView().findViewById(android.R.id.list);
		View mic = list.getChildAt(2).findViewById(R.id.greeting_voicemail_mic);
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals(app.getString(R.string.insert_sd_card), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void turningVoicemailOffBeforeTheGreetingRowIsDrawnDeletesTheGreeting() throws Exception {
		me.data.put("voicemail_mode", "0");
		// The server starts with voicemail on and a greeting stored.
		me.data.put("voicemail_greeting", "UklGRg==");
		Intent intent = new Intent(app, SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.VoiceMailPreferences.class.getName());
		SettingsActivity.VoiceMailPreferences voicemail = (SettingsActivity.VoiceMailPreferences) fragment(
				Robolectric.buildActivity(SettingsActivity.class, intent).create().start().get());
		waitFor(() -> voicemail.mVoicemailAsyncTask == null);
		assertTrue(((CheckBoxPreference) voicemail.findPreference("settings_key_voicemail_enable")).isChecked());
		click(voicemail, "settings_key_voicemail_enable");
		// Switching off must send mode "-1" and remove the stored greeting.
		waitFor(() -> "-1".equals(me.data.get("voicemail_mode")) && !me.data.containsKey("voicemail_greeting"));
	}

	@Test
	public void logoutDropsThePushTokenAndTheAccount() throws Exception {
		me.data.put("push_token", "token");
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Header 11 is logout, and it asks for confirmation first.
		activity.getListView().performItemClick(null, 11, 11);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> Authenticator.getAccount(app) == null);
		assertFalse(me.data.containsKey("push_token"));
		assertEquals("", VippieApplication.getSettings().getUserName());
		assertTrue(activity.isFinishing());
		// After logout, the app starts its own launch activity again.
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
				restart.getComponent());
	}

	@Test
	public void deactivateRemovesTheUserOnlyWhenTheServerAgrees() throws Exception {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// A password the server no longer accepts makes deactivation fail: an error toast is shown
		// and the account is kept.
		me.password = "changed";
		deactivate(activity);
		waitFor(() -> activity.getString(R.string.error_deactivating).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(Authenticator.getAccount(app));

		me.password = "secret";
		deactivate(activity);
		waitFor(() -> Authenticator.getAccount(app) == null);
		// With the right password, the server deletes the user, the local password is cleared, and
		// no activity is started.
		assertFalse(server.users.containsKey("me"));
		assertEquals("", VippieApplication.getSettings().getPassword());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private static void deactivate(SettingsActivity activity) {
		// Header 12 is deactivate; its confirmation dialog is answered with the positive button.
		activity.getListView().performItemClick(null, 12, 12);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private PreferenceFragment open(Class<?> fragment) {
		// EXTRA_SHOW_FRAGMENT makes the activity show that fragment directly instead of the header
		// list.
		Intent intent = new Intent(app, SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		return fragment(Robolectric.buildActivity(SettingsActivity.class, intent).setup().get());
	}

	private static PreferenceFragment fragment(SettingsActivity activity) {
		// Pending transactions are run first, so the shown fragment is already attached when it is
		// looked up.
		activity.getFragmentManager().executePendingTransactions();
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	/** Clicks the preference in the fragment's list, as a tap does. */
	private static void click(PreferenceFragment fragment, String key) {
		// The preference is matched by identity against the adapter's items. A key that has no
		// visible row fails the test instead of being skipped.
		Preference preference = fragment.findPreference(key);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError(key + " not shown");
	}

	/**
	 * Up to 400 rounds of 25 ms, about ten seconds, draining the main looper each round. The final
	 * assertTrue turns a timeout into a test failure.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
