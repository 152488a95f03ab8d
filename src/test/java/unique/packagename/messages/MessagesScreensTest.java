package unique.packagename.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowDialog;

import replacement.EventsEndpoints;
import replacement.ProviderServer;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.service.EventsService;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.features.starredmessages.StarredMessagesActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.messages.share.ShareMessagesActivity;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class MessagesScreensTest {

	private static final String NUMBER = "48111222333";

	private static Cursor events(String selection, String... args) {
		return VippieApplication.getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI,
				EventsContract.DataColumns.PROJECTION, selection, args, "timestamp");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list once the loader has brought rows rows, laid out so that its rows exist. */
	private static ListView shownList(Activity activity, int id, int rows) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(id);
		for (int i = 0; i < 100 && list.getAdapter().getCount() != rows; i++) {
			Thread.sleep(50);
			idle();
		}
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static MessagesFragmentActivity conversation(Intent intent) {
		return Robolectric.buildActivity(MessagesFragmentActivity.class, intent).setup().get();
	}

	private static void write(Activity screen, String text) {
		((EditText) screen.findViewById(R.id.messages_edit)).setText(text);
		screen.findViewById(R.id.messages_send).performClick();
	}

	@Test
	public void textToNumberIsStoredAsOutgoingAndShown() throws Exception {
		MessagesFragmentActivity screen = conversation(
				MessagesFragmentActivity.newInstance(VippieApplication.getContext(), new SipUri(NUMBER), null));
		write(screen, "hello");

		Cursor c = events("number=?", NUMBER);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(EventsContract.TYPE_MESSAGE, c.getInt(6));
		assertEquals(EventsContract.DIRECTION_OUTGOING, c.getInt(12));
		assertEquals("hello", c.getString(27));
		ListView list = shownList(screen, R.id.messages_list, 1);
		assertEquals("hello", ((TextView) list.getChildAt(0).findViewById(R.id.message_body)).getText().toString());
		assertEquals("", ((EditText) screen.findViewById(R.id.messages_edit)).getText().toString());
	}

	@Test
	public void emptyMessageIsNotSent() {
		MessagesFragmentActivity screen = conversation(
				MessagesFragmentActivity.newInstance(VippieApplication.getContext(), new SipUri(NUMBER), null));
		write(screen, "  \n ");
		assertEquals(0, events(null).getCount());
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

		Cursor c = events("number=?", NUMBER);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("look at this", c.getString(27));
		assertEquals(MessagesFragmentActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void groupChatIsCreatedWithItsMembersAndTakesMessages() throws Exception {
		GroupChatCreateActivity screen = Robolectric.buildActivity(GroupChatCreateActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.group_chat_name)).setText("Team");
		for (String member : new String[] { "48111", "48222" }) {
			((EditText) screen.findViewById(R.id.group_chat_member)).setText(member);
			screen.findViewById(R.id.group_chat_add).performClick();
		}
		screen.findViewById(R.id.group_chat_create).performClick();

		Cursor c = events("type=4");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		String groupChatId = c.getString(3);
		assertEquals(EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype(), c.getInt(7));
		assertEquals("48111, 48222", c.getString(27));

		Intent next = shadowOf(screen).getNextStartedActivity();
		MessagesFragmentActivity group = conversation(next);
		assertEquals("Team", group.getName());
		write(group, "hi all");
		c = events("number=? AND type=4 AND subtype=?", groupChatId, Integer.toString(EventsContract.SUBTYPE_TEXT));
		assertEquals(1, c.getCount());
		assertEquals(2, shownList(group, R.id.messages_list, 2).getAdapter().getCount());
	}

	@Test
	public void starredMessageIsFoundInStarredMessages() throws Exception {
		MessagesFragmentActivity screen = conversation(
				MessagesFragmentActivity.newInstance(VippieApplication.getContext(), new SipUri(NUMBER), null));
		write(screen, "keep this");
		write(screen, "not this");
		ListView list = shownList(screen, R.id.messages_list, 2);
		assertTrue(list.showContextMenuForChild(list.getChildAt(0)));
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.messages_star), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);

		StarredMessagesActivity starred = Robolectric.buildActivity(StarredMessagesActivity.class).setup().get();
		ListView starredList = shownList(starred, R.id.starred_list, 1);
		assertEquals(1, starredList.getAdapter().getCount());
		assertEquals("keep this",
				((TextView) starredList.getChildAt(0).findViewById(R.id.message_body)).getText().toString());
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
				throw new AssertionError(e);
			}
		}
	}

	private static void processEvents(ProviderServer server) throws Exception {
		Robolectric.buildService(EventsService.class).create().startCommand(0, 1);
		for (int i = 0; i < 100 && events("dirty>0").getCount() > 0; i++) {
			Thread.sleep(50);
		}
	}

	@Test
	@Config(shadows = RecordingShadow.class)
	public void pictureAndVoiceMessageAreUploadedAndSent() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.err;
		ProviderServer server = new ProviderServer().start();
		try {
			EventsEndpoints.register(server);
			server.addUser("alice", "secret");
			SettingsEditor editor = VippieApplication.getSettings().getEditor();
			editor.setSetting("web_server_url", server.getBaseUrl());
			editor.setSetting("settings_key_user_name", "alice");
			editor.setSetting("settings_key_password", "secret");
			editor.commit();
			VippieApplication.getWAServersProvider().reset();

			MessagesFragmentActivity screen = conversation(
					MessagesFragmentActivity.newInstance(VippieApplication.getContext(), new SipUri(NUMBER), null));
			File picture = File.createTempFile("picture", ".jpg");
			Files.write(picture.toPath(), new byte[] { 9, 8, 7 });
			screen.findViewById(R.id.messages_picture).performClick();
			Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
			assertEquals(MediaPickerActivity.class.getName(), pick.getComponent().getClassName());
			shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

			screen.findViewById(R.id.messages_record).performClick();
			screen.findViewById(R.id.messages_record).performClick();

			processEvents(server);
			Cursor c = events("number=?", NUMBER);
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals(EventsContract.SUBTYPE_IMAGE, c.getInt(7));
			System.err.println("DEBUG state=" + c.getInt(13) + " error=" + c.getString(22) + " dirty=" + c.getInt(16) + " d3=" + c.getString(29));
			assertArrayEquals(new byte[] { 9, 8, 7 }, server.attachments.get(c.getString(28)).data);
			c.moveToNext();
			assertEquals(EventsContract.SUBTYPE_VOICE, c.getInt(7));
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, server.attachments.get(c.getString(28)).data);
			assertEquals(2, shownList(screen, R.id.messages_list, 2).getAdapter().getCount());
		} finally {
			server.stop();
		}
	}
}
