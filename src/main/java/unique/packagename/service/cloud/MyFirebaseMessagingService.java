/*
 * Receives Firebase data pushes and turns each into app actions according to the value under
 * "key". Every push first starts the events and notification services, then "ic" registers the app
 * and opens the call screen for an incoming call, "mc" goes to the missed-call handler, and any
 * other value, including a missing key, starts an event sync. For an incoming call, the caller's
 * login and display name from the payload are combined with the SIP server from settings into a
 * SipUri. The fields of that SipUri are copied into the call activity's intent extras.
 */
package unique.packagename.service.cloud;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalvatra.sip.SipUri;

import java.util.Map;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.service.EventsService;
import unique.packagename.events.sync.EventsSyncService;
import unique.packagename.notification.NotificationService;
import unique.packagename.util.SipNumberConverter;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "CloudMessagingService";

    private static final String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY = "ct";
    private static final String PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY = "ci";

    private static final String PUSH_NOTIFICATION_EXTRA_VOICEMAIL_TYPE_KEY = "type";
    private static final String PUSH_NOTIFICATION_EXTRA_GC_TYPE = "m";
    private static final String PUSH_NOTIFICATION_EXTRA_GC_ID = "gid";
    private static final String PUSH_NOTIFICATION_EXTRA_MESSAGE_KEY = "message";
    private static final String PUSH_NOTIFICATION_EXTRA_PLATFORM_KEY = "os";
    private static final String PUSH_NOTIFICATION_EXTRA_MESSAGE_ID_KEY = "id";
    private static final String PUSH_NOTIFICATION_TYPE_KEY = "key";


    private static final String PUSH_NOTIFICATION_CALLER_LOGIN_KEY = "cl";
    private static final String PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY = "cdn";
    private static final String PUSH_NOTIFICATION_CALLER_KEY = "caller";

    @Override
    public void onMessageReceived(RemoteMessage remoteMsg) {
        // Only the payload's key/value data map is passed on; the rest of the RemoteMessage is not
        // read.
        this.handlePushMessage(remoteMsg.getData());
    }

    private void handlePushMessage(Map<String, String> map) {
        this.printMapToLogs(map);
        this.handlePushEvent(map);
    }

    private void printMapToLogs(Map<String, String> map) {
        StringBuilder mapStringBuilder = new StringBuilder();

        for (Map.Entry<String, String> entry : map.entrySet()) {
            mapStringBuilder.append(entry.getKey()).append(":").append(entry.getValue()).append("|");
        }
        StringBuilder stringBuilder = new StringBuilder("print incoming push |").append(mapStringBuilder.toString());
    }

    public void handlePushEvent(Map<String, String> map) {
        // Both services are started for every push, whatever its type, before the push type is
        // checked.
        Intent intent = new Intent(getApplicationContext(), EventsService.class);
        startService(intent);

        Intent iNotificactionService = new Intent(getApplicationContext(), NotificationService.class);
        startService(iNotificactionService);

        String pushType = map.get(PUSH_NOTIFICATION_TYPE_KEY);
        if (CallInfoPushNotification.isIncomingCallInfo(pushType)) {
            // The app is registered before the call activity is launched.
            VippieApplication.registerFromPushNotification();
            handleIncomingCallPushMessage(map);
        } else if (CallInfoPushNotification.isMissedCallInfo(pushType)) {
            handleMissedCallPushMessage();
        } else {
            // Reached for any push type other than "ic" or "mc", and also when the "key" entry is
            // absent, since map.get then yields null.
            startService(new Intent(getApplicationContext(), EventsSyncService.class));
        }
    }

    private void handleIncomingCallPushMessage(Map<String, String> parameters) {

        final String callerReplaceId = parameters.get(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_REPLACE_KEY);
        SipUri sipUri = prepareSipUriFromPushIntent(parameters);
        boolean video = CallInfoPushNotification.isVideoCallType(parameters.get(PUSH_NOTIFICATION_EXTRA_INCOMING_CALLER_CALL_TYPE_KEY));
        Intent callIntent = new Intent(getApplicationContext(), CallActivity.getClassInstance());

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
        // context rather than an Activity. CLEAR_TOP reuses an existing call activity in the task
        // and removes the activities above it.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

        Boolean isExternal = sipUri.isExternal();
        String displayName = sipUri.getDisplayName();
        String normalizedNumber = sipUri.getNormalizedNumber();
        String user = sipUri.getUser();
        callIntent.putExtra("EXTRA_CALL_HOST", sipUri.getHost());
        callIntent.putExtra("EXTRA_CALL_EXTERNAL", isExternal);
        callIntent.putExtra("EXTRA_CALL_DISPLAYNAME", displayName);
        callIntent.putExtra("EXTRA_CALL_NORMALIZEDNUMBER", normalizedNumber);
        callIntent.putExtra("EXTRA_CALL_USER", user);
        callIntent.putExtra(CallActivity.EXTRA_CALL_TYPE, CallActivity.TYPE_PUSH);
        // The "ci" payload value is forwarded unchanged, and may be null if the push lacks it.
        callIntent.putExtra("calling.push.header", callerReplaceId);
        callIntent.putExtra("EXTRA_CALL_VIDEO", video);
        startActivity(callIntent);
    }


    private SipUri prepareSipUriFromPushIntent(Map<String, String> parameters) {
        String address = parameters.get(PUSH_NOTIFICATION_CALLER_LOGIN_KEY);
        String callerDispName = parameters.get(PUSH_NOTIFICATION_CALLER_DISP_NAME_KEY);

        // External numbers get a leading plus when it is missing. For example, a display name
        // "123" becomes "+123", while "+123" is kept as is.
        if (SipNumberConverter.isExternal(callerDispName) && !callerDispName.startsWith("+"))
            callerDispName = "+" + callerDispName;

        // The host comes from the local settings, not from the push payload.
        String host = VippieApplication.getSettings().getSipServer();
        SipUri sipUri = new SipUri(address, host, callerDispName, "");
        String infoStr = String.format("call push info address:%s callerDispName:%s uri:%s", address, callerDispName, sipUri);
        return sipUri;
    }

    private void handleMissedCallPushMessage() {

    }

    /**
     * Static helpers that classify the push "key" value and the call type. Each helper compares
     * its constant tag against the argument, so a null argument yields false instead of throwing.
     */
    static class CallInfoPushNotification {
        private final static String MISSED_CALL_TAG = "mc";
        private final static String INCOMING_CALL_TAG = "ic";
        private final static String TAG_SPLITTER = "~~";
        private final static String NOTIFICATION_TAGS = MISSED_CALL_TAG + TAG_SPLITTER + INCOMING_CALL_TAG;
        private final static int ID = 10;
        private final static String CALL_TYPE_VIDEO_TAG = "v";

        /**
         * Returns true only for "ic". For example, "mc", null or an unknown tag all return false.
         */
        private static boolean isIncomingCallInfo(String pushType) {
            if (INCOMING_CALL_TAG.equals(pushType)) {
                return true;
            } else if (MISSED_CALL_TAG.equals(pushType)) {
                return false;
            } else {
                return false;
            }
        }

        /**
         * Returns true only for "mc", so a single push type never matches both this check and the
         * incoming-call check.
         */
        private static boolean isMissedCallInfo(String pushType) {
            if (MISSED_CALL_TAG.equals(pushType)) {
                return true;
            } else if (INCOMING_CALL_TAG.equals(pushType)) {
                return false;
            } else {
                return false;
            }
        }

        private CallInfoPushNotification() {
        }

        /**
         * "v" marks a video call. Any other value, or a missing "ct" entry, is treated as a voice
         * call.
         */
        public static boolean isVideoCallType(String callType) {
            return CALL_TYPE_VIDEO_TAG.equals(callType);
        }
    }

}
