/*
 * Shows one conversation and sends into it. onCreate reads the intent extras into the uri, type
 * and name, builds the search query from them, and starts the loader whose cursor feeds the
 * adapter and then clears the unread flags. Sending text, pictures and voice recordings all go
 * through newOutgoingEvent and saveForProcessing, which only store a row; the static helpers are
 * also used by the share and group chat screens. The star item of the row menu writes the star and
 * sync columns straight through the content resolver.
 */
package unique.packagename.messages;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.features.attachment.Recorder;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.util.StorageUtils;

/**
 * A conversation with one number or one group chat: its messages, voice messages and calls, and
 * the field to write and send. Opening it marks its incoming messages as read.
 */
public class MessagesFragmentActivity extends VippieActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Intent keys read back in onCreate; EXTRA_MESSAGE prefills the text field and EXTRA_NAME is
	 * used only for group chats.
	 */
	public static final String EXTRA_URI = "uri";
	public static final String EXTRA_CONTACT = "contact";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_NAME = "name";

	private static final int REQUEST_PICTURE = 1;
	private static final int REQUEST_PERMISSION = 2;
	/**
	 * The loader id and the request codes live in separate namespaces, so loader 1 and request 1
	 * do not clash.
	 */
	private static final int EVENTS_LOADER = 1;
	private static final int MENU_STAR = 1;

	/**
	 * mUri, mType and mName are set once in onCreate and passed to every send, so all outgoing
	 * events of this screen go to the same conversation.
	 */
	private SipUri mUri;
	private Contact mContact;
	private int mType;
	private String mName;
	private EventsSearchQuery mQuery;
	private EventsAdapter mAdapter;
	private EditText mEdit;
	private Button mRecordButton;
	private Recorder mRecorder;

	public static Intent newInstance(Context context, SipUri uri, Contact contact) {
		return newInstance(context, uri, contact, null);
	}

	/**
	 * Builds the uri from the phone, then uses the three-argument form, which passes no prefilled
	 * message.
	 */
	public static Intent newInstance(Context context, Phone phone, Contact contact) {
		return newInstance(context, phone.buildFormattedUri(), contact);
	}

	/** message: text put in the field, to be sent by the user. */
	public static Intent newInstance(Context context, SipUri uri, Contact contact, String message) {
		Intent intent = new Intent(context, MessagesFragmentActivity.class);
		intent.putExtra(EXTRA_URI, uri.buildFormattedUri());
		intent.putExtra(EXTRA_CONTACT, contact);
		intent.putExtra(EXTRA_MESSAGE, message);
		// Every conversation opened through newInstance is of the message type; group chats are
		// opened only through newGroupChatInstance.
		intent.putExtra(EXTRA_TYPE, EventsContract.TYPE_MESSAGE);
		return intent;
	}

	public static Intent newGroupChatInstance(Context context, String groupChatId, String name) {
		Intent intent = new Intent(context, MessagesFragmentActivity.class);
		// The group chat id is wrapped as the user part of a SipUri, which onCreate later reads
		// back with getUser() for the query.
		intent.putExtra(EXTRA_URI, new SipUri(groupChatId));
		intent.putExtra(EXTRA_TYPE, EventsContract.TYPE_GROUP_CHAT);
		intent.putExtra(EXTRA_NAME, name);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		mUri = intent.getParcelableExtra(EXTRA_URI);
		mContact = intent.getParcelableExtra(EXTRA_CONTACT);
		// Intents without a type are treated as a one-to-one conversation.
		mType = intent.getIntExtra(EXTRA_TYPE, EventsContract.TYPE_MESSAGE);
		mName = intent.getStringExtra(EXTRA_NAME);
		// Group chats and one-to-one conversations match the same number column but different type
		// values. IFNULL(deleted,0)=0 keeps rows whose deleted column is null as well as those set
		// to 0.
		if (mType == EventsContract.TYPE_GROUP_CHAT) {
			mQuery = new EventsSearchQuery("number=? AND type=4 AND IFNULL(deleted,0)=0", new String[] { mUri.getUser() });
		} else {
			mQuery = new EventsSearchQuery("number=? AND (type=1 OR type=3) AND IFNULL(deleted,0)=0",
					new String[] { mUri.getUser() });
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages_activity);

		// The adapter takes the query so it can pass it to each row's bindView; the loader below
		// uses the same selection.
		mAdapter = new EventsAdapter(this, new MessagesEntryTypeProvider());
		mAdapter.setSearchQuery(mQuery);
		ListView list = (ListView) findViewById(R.id.messages_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAdapter.onItemClick(view, position, MessagesFragmentActivity.this);
			}
		});
		registerForContextMenu(list);

		mEdit = (EditText) findViewById(R.id.messages_edit);
		// A null extra leaves the field empty.
		mEdit.setText(intent.getStringExtra(EXTRA_MESSAGE));
		findViewById(R.id.messages_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is cleared only when the text was stored; whitespace-only input stays
				// as typed.
				if (sendText(MessagesFragmentActivity.this, mUri, mType, mName, mEdit.getText().toString())) {
					mEdit.setText(null);
				}
			}
		});
		findViewById(R.id.messages_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the permission this only requests it; the picker opens on the next tap.
				if (hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					startActivityForResult(new Intent(MessagesFragmentActivity.this, MediaPickerActivity.class),
							REQUEST_PICTURE);
				}
			}
		});
		mRecordButton = (Button) findViewById(R.id.messages_record);
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRecording();
			}
		});
		// The listener relabels the record button on each state change, so the label follows the
		// recorder even when it stops on its own or on error.
		mRecorder = new Recorder(new Recorder.OnStateChangedListener() {
			@Override
			public void onStateChanged(int state) {
				mRecordButton.setText(state == Recorder.RECORDING_STATE ? R.string.messages_record_stop
						: R.string.messages_record);
			}

			@Override
			public void onError(int error) {
				Toast.makeText(MessagesFragmentActivity.this, R.string.messages_record_error, Toast.LENGTH_LONG).show();
			}
		});

		// onCreateLoader reads mQuery, so this must stay after the query is built.
		getSupportLoaderManager().initLoader(EVENTS_LOADER, null, this);
	}

	@Override
	public void onDestroy() {
		// Stops a running recording when the screen goes; the returned file is ignored, so a
		// recording in progress at that moment is never sent.
		mRecorder.stopRecording();
		super.onDestroy();
	}

	@Override
	public String getName() {
		if (mType == EventsContract.TYPE_GROUP_CHAT) {
			// Group chats show their name, or a generic title when none was given.
			return TextUtils.isEmpty(mName) ? getString(R.string.group_chat_title) : mName;
		}
		if (mContact != null && !TextUtils.isEmpty(mContact.getDisplayName())) {
			return mContact.getDisplayName();
		}
		// For a one-to-one conversation the order is contact name, then uri display name, then
		// normalized number.
		return TextUtils.isEmpty(mUri.getDisplayName()) ? mUri.getNormalizedNumber() : mUri.getDisplayName();
	}

	/** Asks for the permission when it is missing; the user then taps again. */
	private boolean hasPermission(String permission) {
		if (EasyPermissions.hasPermissions(this, permission)) {
			return true;
		}
		EasyPermissions.requestPermissions(this, getString(R.string.messages_permission), REQUEST_PERMISSION, permission);
		return false;
	}

	/**
	 * One button does both: when not recording it checks the permission and starts a new file;
	 * when recording it stops and sends.
	 */
	private void toggleRecording() {
		if (mRecorder.getState() != Recorder.RECORDING_STATE) {
			if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
				return;
			}
			// The file name carries the current time in milliseconds, so each recording gets its
			// own file.
			mRecorder.startRecording(new File(StorageUtils.getFolder("attachments/"), "voice_"
					+ System.currentTimeMillis() + ".m4a"));
			return;
		}
		File file = mRecorder.stopRecording();
		// A missing or zero-length file, such as from a recording stopped at once or failed, is
		// dropped without sending.
		if (file != null && file.length() > 0) {
			sendAttachment(this, mUri, mType, mName, EventsContract.SUBTYPE_VOICE, file.getPath(), "audio/mp4",
					mRecorder.getDuration());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick that returned a uri is sent; a cancelled picker does nothing.
		if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// The path of the returned uri is used directly as a file path, and the picture is
			// stored with a zero duration so no duration is written.
			sendAttachment(this, mUri, mType, mName, EventsContract.SUBTYPE_IMAGE, data.getData().getPath(),
					"image/jpeg", 0);
		}
	}

	/** A new outgoing event of the conversation with uri; name names a group chat. */
	public static EventData newOutgoingEvent(SipUri uri, int type, String name, int subtype) {
		// The factory picks the data class for the type and subtype; setType is still applied to
		// the new object.
		EventData data = EventFactoryProvider.getFactoryByType(type, subtype).newData();
		data.setType(type, subtype);
		data.setNumber(uri.getUser());
		// Group chat events carry the group's name, others the uri's display name.
		data.setDisplayName(type == EventsContract.TYPE_GROUP_CHAT ? name : uri.getDisplayName());
		// The pay flag is "1" for external uris and "0" otherwise.
		data.setData("pay", uri.isExternal() ? "1" : "0");
		data.setDirection(EventsContract.DIRECTION_OUTGOING);
		data.setTimestamp(System.currentTimeMillis());
		// A fresh random confId gives each outgoing event its own id.
		data.setConfId(UUID.randomUUID().toString());
		return data;
	}

	/** Stores the text for the events service to send; an empty text is not sent. */
	public static boolean sendText(Context context, SipUri uri, int type, String name, String text) {
		// Null, empty or whitespace-only text returns false and stores nothing; for example "  "
		// trims to length 0.
		if (text == null || text.trim().length() == 0) {
			return false;
		}
		EventData data = newOutgoingEvent(uri, type, name, EventsContract.SUBTYPE_TEXT);
		data.setData("data1", text);
		data.saveForProcessing(context);
		return true;
	}

	/** Stores a picture or recording for the events service to upload and send. */
	public static void sendAttachment(Context context, SipUri uri, int type, String name, int subtype, String path,
			String contentType, long durationMs) {
		// Attachments keep the path in data3, the content type in data6 and the file length as
		// text in size; a missing file gives a size of "0".
		EventData data = newOutgoingEvent(uri, type, name, subtype);
		data.setData("data3", path);
		data.setData("data6", contentType);
		data.setData("size", Long.toString(new File(path).length()));
		// Only positive durations are stored, so pictures and shared files, sent with 0, have no
		// data4.
		if (durationMs > 0) {
			data.setData("data4", Long.toString(durationMs));
		}
		data.saveForProcessing(context);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu item's label depends on the row's current star value, read from the cursor at
		// the long-pressed position.
		Cursor cursor = (Cursor) mAdapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		// column 19 holds the star
		menu.add(0, MENU_STAR, 0, cursor.getInt(19) > 0 ? R.string.messages_unstar : R.string.messages_star);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != MENU_STAR) {
			return super.onContextItemSelected(item);
		}
		Cursor cursor = (Cursor) mAdapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		// Column 0 is the row id; a current star of 0 means the tap stars it, any other value
		// unstars it.
		setStarred(this, cursor.getLong(0), cursor.getInt(19) == 0);
		return true;
	}

	/** Stars or unstars the event; the events sync uploads the change. */
	public static void setStarred(Context context, long eventId, boolean starred) {
		ContentValues values = new ContentValues();
		// Setting sync to 1 marks the row for upload along with the star change.
		values.put("star", starred ? 1 : 0);
		values.put("sync", 1);
		context.getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values, "_id=?",
				new String[] { Long.toString(eventId) });
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Ascending by timestamp, so the oldest event comes first in the list.
		return new CursorLoader(this, EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
				mQuery.getSelection(), mQuery.getSelectionArgs(), "timestamp");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Each new cursor first goes to the adapter, then marks the loaded events as read.
		mAdapter.changeCursor(cursor);
		markAsRead(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor keeps the adapter from using one the loader is about to close.
		mAdapter.changeCursor(null);
	}

	/** Clears the new flag (column 18) of the shown events that still have it. */
	private void markAsRead(Cursor cursor) {
		// The loop stops at the first row with column 18 above zero; if none has it no update
		// runs, so a reload after the update finds no new rows and does not loop.
		boolean hasNew = false;
		for (cursor.moveToPosition(-1); cursor.moveToNext() && !hasNew;) {
			hasNew = cursor.getInt(18) > 0;
		}
		if (hasNew) {
			ContentValues values = new ContentValues();
			values.put("new", 0);
			// The query's selection is wrapped in parentheses so that "AND new>0" applies to the
			// whole of it, including the OR between the types.
			getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, values,
					"(" + mQuery.getSelection() + ") AND new>0", mQuery.getSelectionArgs());
		}
	}
}
