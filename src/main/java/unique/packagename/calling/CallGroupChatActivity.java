package unique.packagename.calling;

import android.content.Context;
import android.content.Intent;

import com.jalvatra.sip.SipUri;

/**
 * The call screen for a call from a group chat's conference (caller "88881...").
 */
public class CallGroupChatActivity extends CallActivity {

	/** The caller adds the call's extras (uri's among them), as for CallActivity. */
	public static Intent newIncomingGroupChatCall(Context context, SipUri uri) {
		return new Intent(context, CallGroupChatActivity.class);
	}
}
