package unique.packagename.calling;

import android.content.Context;
import android.content.Intent;

import com.jalvatra.sip.SipUri;

/**
 * The call screen for a call from a group chat's conference (caller "88881...").
 */
public class CallGroupChatActivity extends CallActivity {

	public static final String EXTRA_GROUP_CHAT_ID = "EXTRA_GROUP_CHAT_ID";

	/** The caller adds the call's extras, as for CallActivity. */
	public static Intent newIncomingGroupChatCall(Context context, SipUri uri) {
		Intent intent = new Intent(context, CallGroupChatActivity.class);
		intent.putExtra(EXTRA_GROUP_CHAT_ID, uri.getGroupChatId());
		return intent;
	}
}
