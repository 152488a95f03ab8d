/*
 * Holds back the handling of a share intent until the SIP stack is registered.
 * handleShareFromIntentIfProvided posts a message to the handler. The handler then either calls
 * the listener's onRegistered at once, or shows a progress dialog and subscribes to registration
 * results, and the first successful result posts the message again. clean ends the cycle by
 * dropping queued messages, unsubscribing and hiding the dialog. extractDataFromStartIntent
 * separately copies the shared stream or text, the type and the action into another intent.
 */
package unique.packagename.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.util.ArrayList;

import unique.packagename.VippieApplication;

public class ShareActionHelper {

    private static final int MSG_SHARE_ATTACHMENT = 9;
    private IShareActionHelper mListener;
    private Context mContext;
    /**
     * Created only in handleShareFromIntentIfProvided, which is the only way the first message
     * gets posted, so the handler never finds it null.
     */
    ProgressDialog progressDialog;

    public ShareActionHelper(Context context, IShareActionHelper listener) {
        this.mListener = listener;
        this.mContext = context;
    }

    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates the helper, and that thread must have one; messages and dialog calls all run on it.
     */
    private Handler handler = new Handler() {


        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHARE_ATTACHMENT: {
                    try {
                        Log.d("ShareActionHelper handle attachment");
                        // Registered: dismiss the dialog, notify the owner, then clean, which also
                        // drops any duplicate message still queued so onRegistered is not repeated
                        // for it.
                        boolean registered = VippieApplication.getSipManager().isRegistered();
                        if (registered) {
                            Log.d("ShareActionHelper: register and ready to go!");
                            progressDialog.dismiss();
                            mListener.onRegistered();
                            clean();
                        } else {
                            // Not registered yet: show the dialog and wait for a registration
                            // result.
                            progressDialog.show();
                            waitUntilRegistered();
                        }
                    } catch (Exception e) {
                        // Any failure, including one thrown by the listener callback, is logged
                        // and the helper is cleaned, so onRegistered does not run again for this
                        // attempt.
                        Log.w("ShareActionHelper Error while handling attachment: ", e);
                        clean();
                    }
                }
            }
        }
    };
    private ISipManager.SipManagerListener sipManagerListener = new ISipManager.SipManagerListener() {

        @Override
        public void onRegistrationStarted(ISipManager sipManager) {

        }

        @Override
        public void onRegistrationResult(ISipManager sipManager, int result, int previousRegState, String reason) {
            // Reacts only to a change into status 200 from another state; a repeated 200 or any
            // failure just logs, and the helper keeps waiting with the dialog shown.
            if (result == 200 && previousRegState != 200) {
                scheduleShareAttachmentAfterRegistration();
            } else {
                Log.d("ShareActionHelper: share failed");
            }
        }

        @Override
        public void onReady(ISipManager sipManager) {

        }

        @Override
        public void onOpen(ISipManager sipManager) {

        }

        @Override
        public void onClose(ISipManager sipManager) {

        }

        @Override
        public void onAccounts(ISipManager sipManager) {

        }
    };

    private void scheduleShareAttachmentAfterRegistration() {
        handler.sendEmptyMessage(MSG_SHARE_ATTACHMENT);
    }

    public interface IShareActionHelper {
        void onRegistered();
    }

    /** Releases the helper: its owner calls it when it finishes before registration succeeds. */
    public void clean() {
        // Removing pending messages first stops a queued MSG_SHARE_ATTACHMENT from showing the
        // dialog again after cleanup.
        handler.removeMessages(MSG_SHARE_ATTACHMENT);
        unregisterSipManagerListener();
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    public void handleShareFromIntentIfProvided(Intent intent) {
        // Any other intent is ignored and no dialog is created.
        if (isActionShareForIntent(intent)) {
            Log.d("ShareActionHelper: handleShareFromIntentIfProvided");
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle("Waiting for registration");
            scheduleShareAttachmentAfterRegistration();
        }
    }

    public static boolean isActionShareForIntent(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        // The check rests on the action alone: ACTION_SEND and ACTION_SEND_MULTIPLE count as
        // shares whatever the MIME type.
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return true;
        }
        return false;
    }

    private void waitUntilRegistered() {
        Log.d("ShareActionHelper waiting until register");
        // Subscribing before the re-check covers a registration that completes in between: if it
        // has already finished, the message is posted here; if it finishes later,
        // onRegistrationResult posts it.
        registerSipManagerListener();
        if (VippieApplication.getSipManager().isRegistered()) {
            scheduleShareAttachmentAfterRegistration();
        }
    }

    private void registerSipManagerListener() {
        VippieApplication.getSipManager().registerListener(sipManagerListener);
    }

    private void unregisterSipManagerListener() {
        VippieApplication.getSipManager().unregisterListener(sipManagerListener);
    }

    public static void extractDataFromStartIntent(Intent from, Intent to) {
        String action = from.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_SEND)) {
                // For a single share the stream URI is copied even when null, and only when it is
                // null is EXTRA_TEXT copied instead.
                Uri uri = from.getParcelableExtra(Intent.EXTRA_STREAM);
                to.putExtra(Intent.EXTRA_STREAM, uri);
                Log.d("ShareActionHelper: uri: "+uri);
                if (uri == null) {
                    String sharedString = from.getExtras().getString(Intent.EXTRA_TEXT);
                    to.putExtra(Intent.EXTRA_TEXT, sharedString);
                    Log.d("ShareActionHelper: string: "+sharedString);
                }
            } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                // Multiple shares copy only the list of stream URIs.
                ArrayList<Uri> uriList = from.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                to.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            }
        }
        // Type and action are copied in every case, including a null action, where nothing else is
        // copied.
        to.setType(from.getType());
        to.setAction(action);
    }

}
