/*
 * Exercises attachment upload and download against a local ProviderServer with events endpoints.
 * signIn rewrites the URL and credentials and then resets the servers provider, so one test can
 * act first as alice the sender and then as bob the receiver. The first test uploads a random
 * voice file and queues an incoming voice event that refers to the returned id. It then starts
 * EventsService and polls isPending until the event's transaction ends, and compares the
 * downloaded file byte for byte. The second test uses a raw socket that sends a truncated
 * response, and checks that a short download is neither reported as 200 nor left on disk.
 */
package unique.packagename.attachement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import replacement.EventsEndpoints;
import replacement.ProviderServer;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.service.EventsService;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class AttachmentTransferTest {

	private ProviderServer server;

	@Before
	public void setUp() throws Exception {
		server = new ProviderServer().start();
		EventsEndpoints.register(server);
		server.addUser("alice", "secret");
		server.addUser("bob", "pass");
		signIn("alice", "secret");
	}

	private void signIn(String login, String password) {
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.setSetting("settings_key_user_name", login);
		editor.setSetting("settings_key_password", password);
		editor.commit();
		VippieApplication.getWAServersProvider().reset();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Reads the event row back by _id through the content resolver and asks EventData whether its
	 * transaction is still pending. The cursor is closed before returning, because the method is
	 * called repeatedly while polling.
	 */
	private boolean isPending(long id) {
		Cursor cursor = VippieApplication.getContext().getContentResolver().query(
				EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "_id=" + id, null, null);
		cursor.moveToFirst();
		boolean pending = new EventData(cursor).isPendingTransaction();
		cursor.close();
		return pending;
	}

	@Test
	public void voiceMessageUploadedBySenderIsDownloadedWholeForItsReceiver() throws Exception {
		byte[] content = new byte[700 * 1024];
		// The fixed seed 7 makes the 700 KiB content the same on every run.
		new Random(7).nextBytes(content);
		File file = File.createTempFile("voice", ".amr");
		Files.write(file.toPath(), content);

		AttachmentUploader.Result sent = AttachmentUploader.uploadToServerSync(file.getPath(), "bob", "audio/amr",
				null, null);
		// On success the returned status code is the attachment id, which is later stored in
		// data2. Requiring more than three characters rules out a bare three-digit status, and the
		// message shows the value if the check fails.
		assertTrue(sent.statusCode, sent.statusCode.length() > 3);
		assertEquals(content.length, sent.size);

		signIn("bob", "pass");
		AudioAttachmentEventData voice = new AudioAttachmentEventData();
		voice.setType(EventsContract.TYPE_MESSAGE, EventsContract.SUBTYPE_VOICE);
		voice.setNumber("alice");
		voice.setDirection(EventsContract.DIRECTION_INCOMING);
		voice.setData("data2", sent.statusCode);
		voice.setDownloadFullContent(true);
		voice.saveForProcessing(VippieApplication.getContext());
		// The service processes the event saved for processing above. The loop then waits up to
		// 100 x 50 ms, 5 s, for the event to leave the pending state.
		Robolectric.buildService(EventsService.class).create().startCommand(0, 1);
		for (int i = 0; i < 100 && isPending(voice.getId()); i++) {
			Thread.sleep(50);
		}
		assertFalse(isPending(voice.getId()));
		assertArrayEquals(content, Files.readAllBytes(new File(voice.resolveOrigPath()).toPath()));
	}

	@Test
	public void downloadCutOffMidwayIsNotReportedAsSuccess() throws Exception {
		// the connection drops after the headers and 10 of the 1000 bytes they announce
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (Socket socket = listener.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Reads request lines up to the blank line that ends the headers, so the reply
				// goes out only after the whole request has arrived.
				while (!request.readLine().isEmpty()) {
				}
				// Content-Length promises 1000 bytes but only 10 follow. The socket then closes
				// when the try block ends, cutting the body short.
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
			} catch (Exception e) {
			}
		}).start();
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", "http://127.0.0.1:" + listener.getLocalPort() + "/");
		editor.commit();
		VippieApplication.getWAServersProvider().reset();
		// Appending .got gives a path that does not exist yet, so the final exists check proves
		// the failed download left no file.
		File target = new File(File.createTempFile("voice", ".amr").getPath() + ".got");

		AttachmentDownloader.Result got = new AttachmentDownloader(VippieApplication.getContext(),
				AttachmentDownloader.Type.ORIG, target.getPath(), "id-1", null).runInSyncMode();
		listener.close();
		// The cast unboxes statusCode so that the primitive overload of assertNotEquals compares
		// numbers.
		assertNotEquals(200, (int) got.statusCode);
		assertFalse(target.exists());
	}
}
