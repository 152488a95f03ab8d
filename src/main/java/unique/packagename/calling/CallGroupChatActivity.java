/*
 * Before CallActivity reads the intent, replaces the caller's display name with the stored name of
 * the group chat whose id is the caller's user. Its chat button opens that group's conversation.
 */
package unique.packagename.calling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.messages.MessagesFragmentActivity;

/**
 * The call screen for a call from a group chat's conference (caller "88881..."): it shows the group
 * under its stored name, and its chat button opens the group's conversation.
 */
public class CallGroupChatActivity extends CallActivity {

	/** The caller adds the call's extras (uri's among them), as for CallActivity. */
	public static Intent newIncomingGroupChatCall(Context context, SipUri uri) {
		return new Intent(context, CallGroupChatActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// nameGroup runs before super.onCreate because CallActivity.onCreate reads the intent's
		// extras in handleIntent.
		nameGroup(getIntent());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Same order for later intents: the extras are changed before handleIntent sees them.
		nameGroup(intent);
		super.onNewIntent(intent);
	}

	/** The caller's display name becomes the name its group chat is stored under. */
	private void nameGroup(Intent intent) {
		String group = intent.getStringExtra(EXTRA_CALL_USER);
		if (group == null) {
			return;
		}
		ThreadData thread = ThreadData.find(getContentResolver(), group, EventsContract.TYPE_GROUP_CHAT);
		// With no stored thread, or an empty name, the display name sent with the call is kept.
		if (thread != null && !TextUtils.isEmpty(thread.getName())) {
			intent.putExtra(EXTRA_CALL_DISPLAYNAME, thread.getName());
		}
	}

	@Override
	public void onChatEnter(SipUri sipCallFrom, Contact contact) {
		// Opens the group conversation by the group id (the uri's user) and its display name.
		startActivity(MessagesFragmentActivity.newGroupChatInstance(this, sipCallFrom.getUser(),
				sipCallFrom.getDisplayName()));
	}
}
