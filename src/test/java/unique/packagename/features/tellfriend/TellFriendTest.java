/*
 * Drives the tell-a-friend screen through its sharing channels: SMS, email, Facebook, Twitter, and
 * naming who invited the user. Each test clicks a button on the activity built in openScreen. It
 * then either reads the next started intent through nextStarted, or answers a confirmation dialog
 * through answerYes. Server state, the user alice, waitFor and text come from ProfileTestBase.
 * INVITATION is the text every channel is expected to carry.
 */
package unique.packagename.features.tellfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.jalvatra.sip.SipUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.ProfileTestBase;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class TellFriendTest extends ProfileTestBase {

	private static final String INVITATION = "alice invites you to free calls and messages: add alice as a contact.";
	private TellFriendActivity tell;

	@Before
	public void openScreen() {
		tell = Robolectric.buildActivity(TellFriendActivity.class).setup().get();
	}

	/**
	 * The peek only tests for a started intent without consuming it; getNextStartedActivity then
	 * removes it, so a later call sees the following one.
	 */
	private Intent nextStarted() throws InterruptedException {
		waitFor(() -> shadowOf(tell).peekNextStartedActivity() != null);
		return shadowOf(tell).getNextStartedActivity();
	}

	/** Waits for the question dialog and answers yes. */
	private void answerYes(int question) throws InterruptedException {
		// The dialog message is the question string formatted with the app name. The wait matches
		// that exact message, so a dialog shown earlier that is still the latest one is not
		// answered by mistake.
		String text = tell.getString(question, tell.getString(R.string.app_name));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the positive button posted, so the next dialog or
		// started activity exists when the helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void smsAndEmailCarryTheServersInvitation() throws Exception {
		tell.findViewById(R.id.tell_sms).performClick();
		Intent picker = nextStarted();
		// The picker result carries the chosen contact as a SipUri under "uri". The screen answers
		// by starting the SMS intent, so it can be read right away without waiting.
		shadowOf(tell).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("uri", new SipUri("48500100200")));
		Intent sms = shadowOf(tell).getNextStartedActivity();
		assertEquals("smsto:48500100200", sms.getDataString());
		assertEquals(INVITATION, sms.getStringExtra("sms_body"));

		tell.findViewById(R.id.tell_mail).performClick();
		// The started intent wraps the mail intent in EXTRA_INTENT. The body sits at the end of
		// the mailto data, URI-encoded.
		Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getDataString().endsWith("&body=" + Uri.encode(INVITATION)));
	}

	@Test
	public void smsWithoutANumberStillAddressesAnSmsApp() {
		new TellFriendUtils(tell).tellBySms(null, INVITATION);
		Intent sms = shadowOf(tell).getNextStartedActivity();
		// With a null number the SMS intent is still sent to "smsto:" with an empty recipient, so
		// an SMS app opens with the body filled in.
		assertEquals("smsto:", sms.getDataString());
		assertEquals(INVITATION, sms.getStringExtra("sms_body"));
	}

	@Test
	public void facebookAsksToSignInAndTwitterGetsTheInvitation() throws Exception {
		// a session stored earlier, expired a day ago
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("settings_key_facebook_token", "old-token");
		// 86400000 ms is 24 hours, so the stored expiry lies one day in the past.
		editor.setSetting("settings_key_facebook_expires", String.valueOf(System.currentTimeMillis() - 86400000L));
		editor.commit();

		tell.findViewById(R.id.tell_facebook).performClick();
		answerYes(R.string.facebook_post_on_wall_question);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Facebook", String.valueOf(shadowOf(prompt).getTitle()));
		assertTrue(prompt.isShowing());

		tell.findViewById(R.id.tell_twitter).performClick();
		answerYes(R.string.twitter_post_on_wall_question);
		Intent tweet = nextStarted();
		assertEquals(Tweet.class.getName(), tweet.getComponent().getClassName());
		assertEquals(INVITATION, tweet.getStringExtra("EXTRA_MESSAGE"));
	}

	@Test
	public void pickedContactIsStoredAsWhoInvitedYou() throws Exception {
		server.addUser("bob", "pw").data.put("phone", "48500100200");
		server.config.put("resource.tf", "Get 1 USD for each friend who joins");
		openScreen();
		waitFor(() -> text(tell, R.id.tell_url_get_dolars).equals("Get 1 USD for each friend who joins"));

		tell.findViewById(R.id.tell_who_invites).performClick();
		Intent picker = nextStarted();
		// The picked number has a leading plus, while the stored recommender and the shown text
		// expect "48500100200" without it.
		shadowOf(tell).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("uri", new SipUri("+48500100200")));

		waitFor(() -> text(tell, R.id.tell_who_invites_text).equals(tell.getString(R.string.tell_you_were_invited) + " 48500100200"));
		assertEquals("48500100200", alice.data.get("recommender"));
		// Once an inviter is set, the row stops taking clicks, so it can't be changed again.
		assertFalse(tell.findViewById(R.id.tell_who_invites).isClickable());
	}
}
