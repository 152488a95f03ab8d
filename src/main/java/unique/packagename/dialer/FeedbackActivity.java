/*
 * Collects free-text feedback and hands it to the device's mail app addressed to the support
 * address, optionally first asking for and registering the user's email with the server. Tapping
 * send checks the locally stored email: if it is empty, a dialog asks for one, a background thread
 * registers it with the server, and the mail step is then posted back to the UI thread. All toasts
 * and the mail step run through mHandler, so background threads never touch views directly.
 * doFeedback is a separate path that posts the message and device details straight to the feedback
 * web service on its own thread.
 */
package unique.packagename.dialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.MyProfileManager;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.http.FastPostHttp;
import unique.packagename.util.StringUtils;
import unique.packagename.util.UserEmailFetcher;

public class FeedbackActivity extends VippieActionBarActivity {

   
    /**
     * Set to the activity itself in onCreate so the dialog and toast runnables have a context
     * without an outer-class reference.
     */
    private Context mContext;
    private EditText mFeedback;
    private TextView mCaractersLeft;
    private LinearLayout mSendButton;
    /**
     * Hint image behind the text box, shown only while the box is empty.
     */
    private ImageView mBg;
    
    /* WS Stuff */
    private static final String WS_FEEDBACK_LINK = "/feedback.ashx";

    @Override
    public String getName() {
        return getString(R.string.help_feedback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init the controls
        setContentView(R.layout.help_feedback);

        mContext = this;

        mFeedback = (EditText) findViewById(R.id.feedback_text);
        mCaractersLeft = (TextView) findViewById(R.id.feedback_caracters_left);
        mSendButton = (LinearLayout) findViewById(R.id.feedback_send);
        mBg = (ImageView) findViewById(R.id.feedback_bg);

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFeedback();
            }
        });

        // Hide the background hint while the user has typed something
        mFeedback.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Typing "a" makes the length 1 and hides the hint; deleting back to "" shows it
                // again.
                if (s.length() > 0) {
                    mBg.setVisibility(View.INVISIBLE);

                } else {
                    mBg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Only an exact empty string triggers the email prompt; any other stored value, including
     * null, skips straight to sendFeedback.
     */
    private void handleFeedback() {

        MyProfileManager mgr = new MyProfileManager();
        String email = mgr.getEmailFromSettings(this);

        if ("".equals(email)) {

            showSendFeedbackAlert();
        } else {
            sendFeedback();
        }
    }

    private void showSendFeedbackAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.feedback_email_alert_title);
        alert.setMessage(R.string.feedback_email_alert_text);

        // The input arrives pre-filled with an address guessed for the device, so the user usually
        // only has to confirm it.
        final EditText input = getEditTextWithEmail(mContext);

        alert.setView(input);

        alert.setPositiveButton(
                R.string.feedback_email_alert_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Entered email
                        String email = input.getText().toString();
                        handleFeedbackSend(email);
                       
                    }
                });

        // Cancelling drops the whole send: no email is registered, no mail app opens and the
        // activity stays open.
        alert.setNegativeButton(R.string.feedback_email_alert_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                    }
                });
        alert.show();
    }

    /**
     * Runs the server call off the UI thread because sendEmailToWA blocks on network I/O.
     */
    private void handleFeedbackSend(final String email) {

        Thread ts = new Thread() {
            @Override
            public void run() {

                boolean emailSet = sendEmailToWA(email);

                // A failed registration only shows a toast; the feedback is still passed to the
                // mail app below.
                if (!emailSet) {
                    showEmailSetErrorMsg();
                }
                // The feedback text, the mail app and finish belong to the UI thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendFeedback();
                    }
                });
            }
        };
        
        ts.start();

    }

    /**
     * Static so other screens can build the same email prompt field with their own context.
     */
    public static EditText getEditTextWithEmail(Context context) {

        String email = UserEmailFetcher.getEmail(context);

        final EditText input = new EditText(context);
        input.setText(email);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        return input;
    }

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper and
     * every runnable posted to it runs on the UI thread.
     */
    Handler mHandler = new Handler();

    /**
     * Safe to call from any thread because the toast is posted to mHandler rather than shown
     * directly.
     */
    protected void showOkMsg() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, getString(R.string.feedback_sent_ok),
                        Toast.LENGTH_LONG).show();

            }
        });
    }

    protected void showEmailSetErrorMsg() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext,
                        getString(R.string.feedback_email_sent_error),
                        Toast.LENGTH_LONG).show();

            }
        });
    }

    protected void showFeedbackErrorMsg() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext,
                        getString(R.string.feedback_sent_error),
                        Toast.LENGTH_LONG).show();

            }
        });
    }

    // Returns true when the server accepted the email and it was saved locally
    protected boolean sendEmailToWA(String email) {
      
        MyProfileManager mgr = new MyProfileManager();
        String response;

        boolean emailSet = false;
        try {
            // String.valueOf turns the returned status into text so it can be compared with "200";
            // any other status leaves emailSet false.
            response = String.valueOf(mgr.setEmail(email));

            if ("200".equals(response)) {
                // Success
                 mgr.saveEmailIntoSettings(this, email);
                 emailSet = true;
            }
            

        } catch (Exception e) {
            // Any exception, including a network failure, is logged and reported to the caller as
            // false rather than propagated.
            Log.e("FeedbackActivity: setting the email failed", e);
        }
        return emailSet;
    }

    private void sendFeedback() {
        String feedBackMessage = mFeedback.getText().toString();

        // A null or empty message opens no mail app, but the activity still finishes.
        if (!StringUtils.isNullOrEmpty(feedBackMessage)) {
            doMailFeedback(feedBackMessage);
        }

        finish();
    }

    /**
     * Builds a mailto URI and hands it to TellFriendUtils; for the message "Hi there" the URI ends
     * in subject=Feedback&body=Hi%20there, because Uri.encode escapes the space.
     */
    private void doMailFeedback(String feedBackMessage) {
        MyProfileManager mgr = new MyProfileManager();
        mgr.getEmailFromSettings(this);

        StringBuilder uriString = new StringBuilder();
        uriString.append("mailto:").append(getString(R.string.support_email)).append("?");
        uriString.append("subject=").append(Uri.encode("Feedback")).append("&");
        uriString.append("body=").append(Uri.encode(feedBackMessage));

        TellFriendUtils.sendEmail(this, uriString.toString());
    }
    
    /**
     * Posts the message with the account credentials and device details as form fields; a "200"
     * reply shows the success toast, any other reply the error toast.
     */
    public void doFeedback(final String message) {
       
        Thread t = new Thread() {
            public void run() {
                Settings settings = VippieApplication.getSettings();

                

                String response;

                // Build the query
                List<NameValuePair> args = new ArrayList<NameValuePair>(2);

         

                args.add(new BasicNameValuePair("l", settings.getUserName()));
                args.add(new BasicNameValuePair("p", settings.getPassword()));
                args.add(new BasicNameValuePair("os", "and"));
                args.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
                args.add(new BasicNameValuePair("d", Build.DEVICE));
                args.add(new BasicNameValuePair("vvn", VippieApplication
                        .getAppVersion()));
                args.add(new BasicNameValuePair("msg", message));

                FastPostHttp http = new FastPostHttp();

                try {
                    response = http.request(
                            args,
                            VippieApplication.getWAServersProvider().createUri(
                                    WS_FEEDBACK_LINK));

                    if ("200".equals(response)) {
                        showOkMsg();
                    } else {
                        showFeedbackErrorMsg();
                    }

                    // The response is logged after the toast is queued, whatever its value.
                    Log.d("FeedbackActivity: " + "feedback send response"
                            + response);

                } catch (Exception e) {
                    // An exception is only logged here; the user sees no toast in that case.
                    Log.e("Error setting voicemail attachmend send email ", e);
                }

            }
        };
        t.start();

    }

}
