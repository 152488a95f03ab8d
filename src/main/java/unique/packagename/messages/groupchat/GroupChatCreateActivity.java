/*
 * Collects a group chat name and a list of member numbers, then creates the group and opens it.
 * Members come from the typed field, normalized, or from the contact picker, and pass through
 * addMember, which skips empty and repeated values before telling the list adapter. create
 * requires at least one member, defaults the name to the joined members, stores the NEW_GROUP
 * event through createGroupChat and replaces this screen with the new conversation.
 */
package unique.packagename.messages.groupchat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvatra.sip.SipUri;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactsDAO;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.features.transfer.ContactPickerActivity;
import unique.packagename.messages.MessagesFragmentActivity;

/**
 * New group chat: a name and its members (typed numbers or picked contacts). Creating it sends
 * the members the new group and opens its conversation.
 */
public class GroupChatCreateActivity extends VippieActionBarActivity {

	/** Group chats are users of this prefix; their conference calls come from it too. */
	public static final String GROUP_CHAT_PREFIX = "88881";

	/**
	 * Request code for the contact picker, checked in onActivityResult.
	 */
	private static final int REQUEST_MEMBER = 1;

	/**
	 * The adapter shows this list directly, so every change to it must be followed by
	 * notifyDataSetChanged.
	 */
	private final ArrayList<String> mMembers = new ArrayList<String>();
	private ArrayAdapter<String> mMembersAdapter;
	private EditText mName;
	private EditText mMember;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_chat_create);
		mName = (EditText) findViewById(R.id.group_chat_name);
		mMember = (EditText) findViewById(R.id.group_chat_member);
		mMembersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mMembers);
		((ListView) findViewById(R.id.group_chat_members)).setAdapter(mMembersAdapter);

		findViewById(R.id.group_chat_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Typed numbers are normalized before the duplicate check, so the same number
				// typed two ways is added once.
				addMember(ContactsDAO.normalizeNumber(mMember.getText().toString()));
				mMember.setText(null);
			}
		});
		findViewById(R.id.group_chat_contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(GroupChatCreateActivity.this, ContactPickerActivity.class),
						REQUEST_MEMBER);
			}
		});
		findViewById(R.id.group_chat_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create();
			}
		});
	}

	private void addMember(String user) {
		// Empty values and members already in the list are ignored.
		if (!TextUtils.isEmpty(user) && !mMembers.contains(user)) {
			mMembers.add(user);
			mMembersAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_MEMBER && resultCode == RESULT_OK && data != null) {
			SipUri uri = data.getParcelableExtra(ContactPickerActivity.EXTRA_URI);
			// A picker result without a uri adds nothing.
			if (uri != null) {
				addMember(uri.getUser());
			}
		}
	}

	private void create() {
		// With no members nothing is created and the screen stays open.
		if (mMembers.isEmpty()) {
			Toast.makeText(this, R.string.group_chat_no_members, Toast.LENGTH_LONG).show();
			return;
		}
		String name = mName.getText().toString().trim();
		if (name.length() == 0) {
			// An empty name becomes the member list, for example "111" and "222" give "111, 222".
			name = TextUtils.join(", ", mMembers);
		}
		String groupChatId = createGroupChat(this, name, mMembers);
		startActivity(MessagesFragmentActivity.newGroupChatInstance(this, groupChatId, name));
		// Finishing here means going back from the new conversation does not return to this form.
		finish();
	}

	/**
	 * Stores the group's NEW_GROUP event (data1 the members) for the events service to send to the
	 * group; returns the group chat id.
	 */
	public static String createGroupChat(Context context, String name, List<String> members) {
		// The id is the prefix followed by the current time in milliseconds, so two groups created
		// in the same millisecond would get the same id.
		String groupChatId = GROUP_CHAT_PREFIX + System.currentTimeMillis();
		EventData data = MessagesFragmentActivity.newOutgoingEvent(new SipUri(groupChatId),
				EventsContract.TYPE_GROUP_CHAT, name, EventsContract.GroupChatNotification.SubType.NEW_GROUP.getSubtype());
		// Members are stored as one comma-and-space separated string in data1, the same form used
		// for the default name.
		data.setData("data1", TextUtils.join(", ", members));
		data.saveForProcessing(context);
		return groupChatId;
	}

	@Override
	public String getName() {
		return getString(R.string.group_chat_create_title);
	}
}
