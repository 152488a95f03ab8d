/*
 * Drives the messaging screens end to end: one-to-one and group conversations, new and shared
 * messages, starred messages, and picture and voice attachments. The events content provider is
 * the record the tests check. Writing a message stores a row at once. processEvents then lets
 * EventsService send it over the SIP test engine. The tests then read rows back with events or
 * count, and lay out lists with shownList so they can look at row views. Tests that send or
 * receive call signIn first. tearDown releases the SIP support only when signIn ran.
 */
package unique.packagename.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.pjsipwrapper.PJSIPWrapper;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import replacement.EventsEndpoints;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.calling.CallGroupChatActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.service.EventsService;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.settings.SettingsEditor;
import unique.packagename.sip.SipTestSupport;

@RunWith(RobolectricTestRunner.class)
public class MessagesScreensTest {

	private static final String NUMBER = "48111222333";

	private SipTestSupport sip;

	/** Signed in as alice with a registered SIP account, the attachment store on the replacement server. */
	private void signIn() throws Exception {
		// SipTestSupport holds the SIP engine and sip.server, the server that stores attachments.
		// Bob is added so tests can act as a second user.
		sip = new SipTestSupport("secret");
		EventsEndpoints.register(sip.server);
		sip.server.addUser("bob", "pass");
		VippieApplication.register();
		sip.settle();
	}

	@After
	public void tearDown() throws Exception {
		if (sip != null) {
			sip.tearDown();
		}
	}

	/** Lets the events service work off what is pending, then the engine answer. */
	private void processEvents() throws Exception {
		// The service is started once for what is pending. The loop then waits, for at most 100 ×
		// 50 ms, about 5 seconds, until no row has dirty>0. sip.settle then lets the engine's
		// answers come in.
		Robolectric.buildService(EventsService.class).create().startCommand(0, 1);
		for (int i = 0; i < 100 && count("dirty>0") > 0; i++) {
			Thread.sleep(50);
		}
		sip.settle();
	}

	/** The stored events that match, oldest first. */
	private static List<EventData> events(String selection, String... args) {
		// Rows are sorted by timestamp, so index 0 is the oldest. Each cursor row becomes one
		// EventData, and the cursor is closed before the list is returned.
		Cursor c = VippieApplication.getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
				EventsContract.DataColumns.PROJECTION, selection, args, "timestamp");
		List<EventData> events = new ArrayList<EventData>();
		while (c.moveToNext()) {
			events.add(new EventData(c));
		}
		c.close();
		return events;
	}

	private static int count(String selection, String... args) {
		return events(selection, args).size();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list once the loader has brought the rows, laid out so that its rows exist. */
	private static ListView shownList(Activity activity, int id, int rows) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(id);
		// Waits up to about 5 seconds for the loader to give the adapter the expected number of
		// rows. The list is returned anyway if the count never matches, and the caller's
		// assertions then fail.
		for (int i = 0; i < 100 && list.getAdapter().getCount() != rows; i++) {
			Thread.sleep(50);
			idle();
		}
		// Without measure and layout the ListView has no child views, and getChildAt would return
		// null. The 480 × 2000 box is tall enough for the few rows these tests use.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static String text(ListView list, int row, int id) {
		// getChildAt counts laid-out children from the first visible row, which matches the
		// adapter position because these lists are never scrolled.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	private static MessagesFragmentActivity conversation(Intent intent) {
		return Robolectric.buildActivity(MessagesFragmentActivity.class, intent).setup().get();
	}

	private static MessagesFragmentActivity conversationWithNumber() {
		return conversation(MessagesFragmentActivity.newInstance(VippieApplication.getContext(), new SipUri(NUMBER),
				null));
	}

	private static void write(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.messages_edit)).setText(text);
		screen.findViewById(R.id.messages_send).performClick();
	}

	@Test
	public void textToNumberIsSentAndShownDelivered() throws Exception {
		signIn();
		MessagesFragmentActivity screen = conversationWithNumber();
		write(screen, "hello");
		// The row is stored as soon as send is clicked, before any SIP traffic, and the edit field
		// is cleared.
		List<EventData> stored = events("number=?", NUMBER);
		assertEquals(1, stored.size());
		assertEquals(EventsContract.DIRECTION_OUTGOING, stored.get(0).getDirection());
		assertEquals("hello", stored.get(0).getData("data1"));
		assertEquals("", ((EditText) screen.findViewById(R.id.messages_edit)).getText().toString());

		processEvents();
		List<PJSIPWrapper.Request> sent = PJSIPWrapper.getSentRequests();
		// The last SIP request must be addressed to the number's SIP user. It only exists after
		// processEvents has run the service.
		assertTrue(sent.get(sent.size() - 1).to.startsWith("sip:" + NUMBER + "@"));
		ListView list = shownList(screen, R.id.messages_list, 1);
		assertEquals("hello", text(list, 0, R.id.message_body));
		assertEquals(screen.getString(R.string.message_state_sent), text(list, 0, R.id.message_status));
	}

	@Test
	public void incomingMessageShowsInItsThreadAndIsReadOnceOpened() throws Exception {
		signIn();
		EventData remote = new EventData();
		remote.setType(EventsContract.TYPE_MESSAGE, EventsContract.SUBTYPE_TEXT);
		remote.setConfId("from-far-end");
		remote.setData("data1", "hi alice");
		// The far-end message is built as an EventData and turned into the SIP body format, as
		// another client would send it.
		PJSIPWrapper.incomingPager("sip:" + NUMBER + "@sip.example.org", remote.getSipFormatedBody());
		sip.settle();
		// Arriving marks the row new. Opening the conversation below clears that flag, taking the
		// count to zero.
		assertEquals(1, count("number=? AND new>0", NUMBER));

		MessagesFragmentActivity screen = conversationWithNumber();
		ListView list = shownList(screen, R.id.messages_list, 1);
		assertEquals("hi alice", text(list, 0, R.id.message_body));
		assertEquals(0, count("number=? AND new>0", NUMBER));
	}

	@Test
	public void emptyMessageIsNotSent() {
		write(conversationWithNumber(), "  \n ");
		// A text of only spaces and a newline stores no row at all. This runs without signIn
		// because nothing is sent.
		assertEquals(0, count(null));
	}

	@Test
	public void newMessageOpensTheConversationWithTheTypedNumber() {
		MessageCreateActivity screen = Robolectric.buildActivity(MessageCreateActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.message_create_number)).setText("+48 111 222 333");
		screen.findViewById(R.id.message_create_ok).performClick();

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MessagesFragmentActivity.class.getName(), next.getComponent().getClassName());
		SipUri uri = next.getParcelableExtra(MessagesFragmentActivity.EXTRA_URI);
		assertEquals(NUMBER, uri.getUser());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sharedTextGoesIntoTheChosenConversation() {
		Intent share = new Intent(VippieApplication.getContext(), ShareMessagesActivity.class)
				.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
		ShareMessagesActivity screen = Robolectric.buildActivity(ShareMessagesActivity.class, share).setup().get();
		((EditText) screen.findViewById(R.id.message_create_number)).setText(NUMBER);
		screen.findViewById(R.id.message_create_ok).performClick();

		// The shared text is stored as a message for the typed number before the conversation
		// opens.
		assertEquals("look at this", events("number=?", NUMBER).get(0).getData("data1"));
		assertEquals(MessagesFragmentActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void groupChatIsCreatedWithTwoMembersTakesMessagesAndItsCallsOpenIt() throws Exception {
		signIn();
		GroupChatCreateActivity screen = Robolectric.buildActivity(GroupChatCreateActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.group_chat_name)).setText("Team");
		for (String member : new String[] { "48111", "48222" }) {
			((EditText) screen.findViewById(R.id.group_chat_member)).setText(member);
			screen.findViewById(R.id.group_chat_add).performClick();
		}
		screen.findViewById(R.id.group_chat_create).performClick();

		// The first row of type 4 is the creation notice. Its data1 joins the members with ", " in
		// the order they were added, and its number is the group's id, which later rows and SIP
		// requests use.
		EventData created = events("type=4").get(0);
		assertEquals(EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype(), created.getSubtype());
		assertEquals("48111, 48222", created.getData("data1"));
		String groupChatId = created.getNumber();

		MessagesFragmentActivity group = conversation(shadowOf(screen).getNextStartedActivity());
		assertEquals("Team", group.getName());
		write(group, "hi all");
		processEvents();
		// Two sent rows are expected under the group id: the creation notice and the "hi all"
		// message. Both also show in the list.
		assertEquals(2, count("number=? AND type=4 AND state=?", groupChatId,
				Integer.toString(EventsContract.STATE_SENT)));
		List<PJSIPWrapper.Request> sent = PJSIPWrapper.getSentRequests();
		assertTrue(sent.get(sent.size() - 1).to.startsWith("sip:" + groupChatId + "@"));
		assertEquals(2, shownList(group, R.id.messages_list, 2).getAdapter().getCount());

		// the group's conference calls: the call screen names the group, its chat button opens the group
		PJSIPWrapper.incomingCall("sip:" + groupChatId + "@sip.example.org", false);
		sip.settle();
		// The incoming group call starts CallGroupChatActivity from the application context, so
		// the intent is taken from the application's started activities, not from a screen.
		Activity call = Robolectric.buildActivity(CallGroupChatActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		// The call label may span several lines. Its first line must be the group name rather than
		// the group id.
		assertEquals("Team", ((TextView) call.findViewById(R.id.active_call_uri)).getText().toString().split("\n")[0]);
		call.findViewById(R.id.active_main_accept_call).performClick();
		sip.settle();
		call.findViewById(R.id.active_call_chat).performClick();
		MessagesFragmentActivity chat = conversation(shadowOf(call).getNextStartedActivity());
		assertEquals("Team", chat.getName());
		assertEquals(2, shownList(chat, R.id.messages_list, 2).getAdapter().getCount());
	}

	@Test
	public void starredMessageIsFoundInStarredMessages() throws Exception {
		MessagesFragmentActivity screen = conversationWithNumber();
		write(screen, "keep this");
		write(screen, "not this");
		ListView list = shownList(screen, R.id.messages_list, 2);
		// Row 0 holds "keep this". The long-press menu lists the star action first, and clicking
		// it stars only that message.
		assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.messages_star), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);

		StarredMessagesActivity starred = Robolectric.buildActivity(StarredMessagesActivity.class).setup().get();
		ListView starredList = shownList(starred, R.id.starred_list, 1);
		assertEquals(1, starredList.getAdapter().getCount());
		assertEquals("keep this", text(starredList, 0, R.id.message_body));
	}

	/** Records into the output file, as the microphone would. */
	@Implements(MediaRecorder.class)
	public static class RecordingShadow extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			super.stop();
			try {
				Files.write(new File(getOutputPath()).toPath(), new byte[] { 1, 2, 3, 4 });
			} catch (IOException e) {
				// A failed write is rethrown as an AssertionError so the test fails at that point
				// instead of going on without a file.
				throw new AssertionError(e);
			}
		}
	}

	@Test
	@Config(shadows = RecordingShadow.class)
	public void pictureAndVoiceMessageAreUploadedAndSent() throws Exception {
		signIn();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO);
		MessagesFragmentActivity screen = conversationWithNumber();
		File picture = File.createTempFile("picture", ".jpg");
		Files.write(picture.toPath(), new byte[] { 9, 8, 7 });
		screen.findViewById(R.id.messages_picture).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaPickerActivity.class.getName(), pick.getComponent().getClassName());
		// The result carries the picture's file URI, and the conversation stores it as an image
		// message.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		screen.findViewById(R.id.messages_record).performClick();
		// The first click starts recording and the second stops it. RecordingShadow.stop then
		// writes the audio bytes.
		screen.findViewById(R.id.messages_record).performClick();
		processEvents();

		List<EventData> sent = events("number=?", NUMBER);
		assertEquals(2, sent.size());
		assertEquals(EventsContract.SUBTYPE_IMAGE, sent.get(0).getSubtype());
		assertEquals(EventsContract.STATE_SENT, sent.get(0).getState());
		// data2 holds the attachment id the server stored the upload under. The bytes kept there
		// must match the file sent: 9, 8, 7 for the picture and 1, 2, 3, 4 for the voice message.
		assertArrayEquals(new byte[] { 9, 8, 7 }, sip.server.attachments.get(sent.get(0).getData("data2")).data);
		assertEquals(EventsContract.SUBTYPE_VOICE, sent.get(1).getSubtype());
		assertEquals(EventsContract.STATE_SENT, sent.get(1).getState());
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, sip.server.attachments.get(sent.get(1).getData("data2")).data);
		assertEquals(2, shownList(screen, R.id.messages_list, 2).getAdapter().getCount());
	}

	@Test
	public void receivedPictureIsDownloadedAndOpened() throws Exception {
		signIn();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		// The settings are switched to bob so the upload is made as bob, addressed to alice. The
		// credentials are then put back so the rest of the test runs as alice.
		editor.setSetting("settings_key_user_name", "bob");
		editor.setSetting("settings_key_password", "pass");
		editor.commit();
		File picture = File.createTempFile("picture", ".jpg");
		Files.write(picture.toPath(), new byte[] { 5, 6, 7 });
		// The id the upload returns in statusCode is what the incoming message names in data2, so
		// alice's client can fetch the same file.
		String id = AttachmentUploader.uploadToServerSync(picture.getPath(), "alice", "image/jpeg", null, null).statusCode;
		editor.setSetting("settings_key_user_name", "alice");
		editor.setSetting("settings_key_password", "secret");
		editor.commit();

		EventData remote = new EventData();
		remote.setType(EventsContract.TYPE_MESSAGE, EventsContract.SUBTYPE_IMAGE);
		remote.setConfId("picture-from-bob");
		remote.setData("data2", id);
		remote.setData("data6", "image/jpeg");
		PJSIPWrapper.incomingPager("sip:bob@sip.example.org", remote.getSipFormatedBody());
		sip.settle();
		processEvents();

		MessagesFragmentActivity screen = conversation(
				MessagesFragmentActivity.newInstance(VippieApplication.getContext(), new SipUri("bob"), null));
		ListView list = shownList(screen, R.id.messages_list, 1);
		// The first click fetches the picture. processEvents then completes the download, after
		// which resolveOrigPath points to a local file holding the uploaded bytes.
		list.performItemClick(list.getChildAt(0), 0, 0);
		processEvents();
		String path = events("number=?", "bob").get(0).resolveOrigPath();
		assertArrayEquals(new byte[] { 5, 6, 7 }, Files.readAllBytes(new File(path).toPath()));

		// The list is looked up and laid out again because the row's views can be rebuilt once the
		// download changes the stored event. The second click, with the file present, shows the
		// viewer dialog.
		list = shownList(screen, R.id.messages_list, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AlertDialog viewer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(viewer.isShowing());
	}
}
