/*
 * Runs the events sync service against a local provider server that holds one user's events, then
 * checks the result in the app's events and threads tables and on the server. setUp points the
 * settings at the server and adds a matching account in the account manager. sync starts the
 * service and waits on flags that the adapter keeps in that account's user data. The tests cover a
 * full download, upload and idle round, a deleted local-only row next to an unsynced one, and a
 * failed download.
 */
package unique.packagename.events.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.List;

import org.json.JSONObject;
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
import unique.packagename.events.ThreadsContract;
import unique.packagename.http.HttpRequestTask;
import unique.packagename.settings.SettingsEditor;

@RunWith(RobolectricTestRunner.class)
public class EventsSyncAdapterTest {

	private ProviderServer server;
	private ProviderServer.User user;
	private ContentResolver resolver;
	private Account account;

	@Before
	public void setUp() throws Exception {
		server = new ProviderServer().start();
		EventsEndpoints.register(server);
		user = server.addUser("alice", "secret");
		SettingsEditor editor = VippieApplication.getSettings().getEditor();
		editor.setSetting("web_server_url", server.getBaseUrl());
		editor.setSetting("settings_key_user_name", "alice");
		editor.setSetting("settings_key_password", "secret");
		editor.commit();
		VippieApplication.getWAServersProvider().reset();
		resolver = VippieApplication.getContext().getContentResolver();
		// The account name and password match the server user, and the adapter's flags are read
		// from this account.
		account = new Account("alice", "com.rinboo.sip");
		AccountManager.get(VippieApplication.getContext()).addAccountExplicitly(account, "secret", null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Runs a sync through the service; true when it failed. */
	private boolean sync() throws InterruptedException {
		AccountManager manager = AccountManager.get(VippieApplication.getContext());
		// Clearing the started flag first means a false left by an earlier sync cannot end the
		// wait at once.
		manager.setUserData(account, EventsSyncAdapter.EVENTS_SYNC_STARTED, null);
		Robolectric.buildService(EventsSyncService.class).create().startCommand(0, 1);
		// Waits up to 200 × 50 ms (about ten seconds) for the started flag to read false; a sync
		// that never ends falls through to reading whatever failed flag is set.
		for (int i = 0; i < 200 && !"false".equals(manager.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_STARTED)); i++) {
			Thread.sleep(50);
		}
		return "true".equals(manager.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FAILED));
	}

	/**
	 * Every event gets the same timestamp and display name, and only outgoing ones, with direction
	 * 0, start as not new. The returned object carries the source_id the server assigned.
	 */
	private JSONObject serverEvent(String number, int type, int subtype, int direction, String data1)
			throws Exception {
		return EventsEndpoints.addEvent(server, "alice", new JSONObject().put("number", number).put("type", type)
				.put("subtype", subtype).put("direction", direction).put("timestamp", 1700000000000L)
				.put("display_name", "Bob").put("new", direction == 0 ? 0 : 1).put("data1", data1));
	}

	/**
	 * Joins every events and threads row, ordered by _id, into one string so that two states can
	 * be compared exactly.
	 */
	private String dump() {
		StringBuilder all = new StringBuilder();
		for (android.net.Uri uri : new android.net.Uri[] { EventsContract.DataColumns.CONTENT_URI,
				ThreadsContract.DataColumns.CONTENT_URI }) {
			Cursor cursor = resolver.query(uri, null, null, null, "_id");
			while (cursor.moveToNext()) {
				all.append(DatabaseUtils.dumpCurrentRowToString(cursor));
			}
			cursor.close();
		}
		return all.toString();
	}

	private int sourceId(JSONObject event) throws Exception {
		return event.getInt("source_id");
	}

	@Test
	public void syncStoresServerEventsUploadsLocalChangesAndThenHasNothingToDo() throws Exception {
		JSONObject missed = serverEvent("48600100200", 1, 0, 2, "0");
		JSONObject message = serverEvent("48600100200", 3, 1, 1, "hello");
		JSONObject outgoing = serverEvent("48600300400", 1, 0, 0, "65");

		assertFalse(sync());

		// Only the two type 1 events are calls, and ordering by source_id puts the missed call
		// first.
		Cursor calls = resolver.query(EventsContract.Call.CONTENT_URI, EventsContract.DataColumns.PROJECTION, null,
				null, "source_id");
		assertEquals(2, calls.getCount());
		calls.moveToFirst();
		assertEquals(sourceId(missed), calls.getInt(1));
		assertEquals(2, calls.getInt(12));
		calls.moveToNext();
		assertEquals(0, calls.getInt(12));
		// Column 27 holds each event's data1: 65 for the outgoing call here, and hello for the
		// message below.
		assertEquals("65", calls.getString(27));
		calls.close();
		Cursor messages = resolver.query(EventsContract.Message.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
				null, null, null);
		assertEquals(1, messages.getCount());
		messages.moveToFirst();
		assertEquals("hello", messages.getString(27));
		messages.close();
		// Storing the message also created its thread, keyed by number and type 3.
		Cursor threads = resolver.query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION,
				"th_number=? AND th_type=3", new String[] { "48600100200" }, null);
		assertEquals(1, threads.getCount());
		threads.close();
		// the new incoming message was marked read on the server
		assertEquals(2, EventsEndpoints.events(user).get(1).getInt("state"));
		assertEquals(0, EventsEndpoints.events(user).get(1).getInt("new"));

		// local changes: star the missed call, delete the outgoing one
		ContentValues star = new ContentValues();
		star.put("star", 1);
		// The star change is flagged with sync set to 1, while the delete is flagged through
		// deleted alone.
		star.put("sync", 1);
		resolver.update(EventsContract.DataColumns.CONTENT_URI, star, "source_id=?",
				new String[] { Integer.toString(sourceId(missed)) });
		ContentValues delete = new ContentValues();
		delete.put("deleted", 1);
		resolver.update(EventsContract.DataColumns.CONTENT_URI, delete, "source_id=?",
				new String[] { Integer.toString(sourceId(outgoing)) });

		assertFalse(sync());

		// Server events keep their insertion order: index 0 is the missed call and index 2 the
		// outgoing call.
		List<JSONObject> held = EventsEndpoints.events(user);
		assertEquals(1, held.get(0).getInt("star"));
		assertEquals(1, held.get(2).getInt("deleted"));
		Cursor left = resolver.query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
				null, null, "source_id");
		// The deleted outgoing call is gone locally, which leaves the missed call and the message.
		assertEquals(2, left.getCount());
		left.moveToFirst();
		assertEquals(1, left.getInt(19));
		assertEquals(0, left.getInt(15));
		left.close();

		// A third sync with nothing changed must leave both tables identical.
		String before = dump();
		assertFalse(sync());
		assertEquals(before, dump());
		// Downloading again from the stored last-sync date gets 304 Not Modified, so the server
		// has nothing newer than that date.
		EventsDownloadHttpAction again = new EventsDownloadHttpAction(VippieApplication.getContext(), false);
		again.setLastModDate(AccountManager.get(VippieApplication.getContext()).getUserData(account,
				EventsSyncAdapter.SYNC_LAST_DATE));
		assertEquals(304, HttpRequestTask.execute(VippieApplication.getContext(), again).getStatusCode());
	}

	@Test
	public void localDeleteOfAnEventTheServerNeverHadKeepsTheOtherUnsyncedEvents() throws Exception {
		// Two local rows that never reached the server share source_id -1 and differ only in
		// conf_id and deleted, while the server holds one message from another number.
		ContentValues unsynced = new ContentValues();
		unsynced.put("source_id", -1);
		unsynced.put("number", "48600100200");
		unsynced.put("type", 3);
		unsynced.put("conf_id", "c1");
		resolver.insert(EventsContract.DataColumns.CONTENT_URI, unsynced);
		unsynced.put("conf_id", "c2");
		unsynced.put("deleted", 1);
		resolver.insert(EventsContract.DataColumns.CONTENT_URI, unsynced);
		serverEvent("48600300400", 3, 1, 0, "hi");

		assertFalse(sync());

		Cursor kept = resolver.query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
				"conf_id='c1'", null, null);
		// The row that was not flagged deleted must survive the sync.
		assertEquals(1, kept.getCount());
		kept.close();
	}

	@Test
	public void failedDownloadCountsAnErrorAndKeepsTheLastDate() throws Exception {
		serverEvent("48600100200", 3, 1, 1, "hello");
		// Stopping the server makes the download fail.
		server.stop();

		assertTrue(sync());
		assertEquals(null, AccountManager.get(VippieApplication.getContext()).getUserData(account,
				EventsSyncAdapter.SYNC_LAST_DATE));
		// A new server is started so that tearDown has a running one to stop.
		server = new ProviderServer().start();
	}
}
