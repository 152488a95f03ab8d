/*
 * Shows the verification-code step for a RegistrationNumber passed in through the fragment
 * arguments. A two-minute countdown runs while the fragment is started, and the request-call link
 * is revealed when it ends or when the host asks for it. A code is sent to SignUpActivity.sendCode
 * once the pin field is full or the keyboard's send action is used. The field can also be filled
 * automatically in two ways. On resume, if the host reports an SMS was sent, the code is read from
 * the inbox. On API 19+ with READ_SMS granted, an SMSObserver watches the SMS provider and passes
 * new matching messages to ActivationSmsHandler. The handler extracts the digits and fills the
 * field. The observer is registered in onResume and removed in onPause.
 */
package unique.packagename.registration.signup.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.jalvatra.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unique.packagename.R;
import unique.packagename.activation.ActivationCodeFromSms;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.registration.signup.data.RegistrationNumber;

public class SignUpCodeFragment extends Fragment {

    private static final String KEY_REGISTRATION_NUMBER = "KEY_REGISTRATION_NUMBER";

    private RegistrationNumber registrationNumber;
    private TextView counterText;
    private CountDownTimer timer;
    /**
     * Remaining countdown in seconds, starting at 120. It survives onStop and onStart, so a
     * restarted timer continues from where it stopped.
     */
    private long timeLeft = TimeUnit.MINUTES.toSeconds(2);
    private PinEntryEditText codeEditText;
    private TextView requestCallText;
    private SMSObserver smsObserver;

    /**
     * Use this factory: onViewCreated reads the RegistrationNumber from these arguments and would
     * get none otherwise.
     */
    public static SignUpCodeFragment newInstance(final RegistrationNumber registrationNumber) {
        final Bundle args = new Bundle();
        args.putParcelable(KEY_REGISTRATION_NUMBER, registrationNumber);
        final SignUpCodeFragment fragment = new SignUpCodeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up_code_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        registrationNumber = getArguments().getParcelable(KEY_REGISTRATION_NUMBER);
        setupListeners(view);
        setupDescription(view);
        codeEditText = (PinEntryEditText) view.findViewById(R.id.code);
        codeEditText.focus();
        codeEditText.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
            @Override
            public void onPinEntered(CharSequence str) {
                // Only a complete pin, of EnterVerificationCodeFragment.VERIFICATION_CODE_LENGTH
                // characters, triggers sending; partial input waits.
                if (str.length() == EnterVerificationCodeFragment.VERIFICATION_CODE_LENGTH) {
                    sendCode(registrationNumber);
                }
            }
        });
        codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId,
                                          final KeyEvent event) {
                boolean handled = false;
                // The send action submits whatever is typed, without the length check applied to
                // pin completion.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendCode(registrationNumber);
                    handled = true;
                }
                return handled;
            }
        });
        requestCallText = (TextView) view.findViewById(R.id.request_a_call);
        counterText = (TextView) view.findViewById(R.id.timer_text);

        // About 100 ms after the view is set up, dispatches a synthetic down and up touch at the
        // view's origin, so the pin field gets the same handling as a real tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                codeEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                codeEditText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 100);
    }

    /**
     * Shows the prepared number prefixed with "+" so the user can see where the code was sent.
     */
    private void setupDescription(View view) {
        ((TextView) view.findViewById(R.id.number)).setText("+" + registrationNumber.preparedNumber);
    }

    private void setupListeners(final View view) {
        final TextView requestCallButton = (TextView) view.findViewById(R.id.request_a_call);
        // Underlines the request-call link. Tapping it asks the host to place a call for the same
        // RegistrationNumber.
        requestCallButton.setPaintFlags(requestCallButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        requestCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getActivity() instanceof SignUpActivity) {
                    ((SignUpActivity) getActivity()).neverGetCodeCall(registrationNumber);
                }
            }
        });
        final TextView resendCode = (TextView) view.findViewById(R.id.resend_a_code);
        // The "resend" link is styled the same way but opens a help page rather than sending
        // again.
        resendCode.setPaintFlags(requestCallButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        resendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openHelpWebView();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the countdown already ran out, or the host forced the call option, the link is shown
        // at once and no new timer is started.
        if (timeLeft <= 0) {
            counterText.setText("");
            requestCallText.setVisibility(View.VISIBLE);
        } else {
            setTimer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // just after sending the sms, probably code is already in the INBOX.
        if (getActivity() instanceof SignUpActivity
                && ((SignUpActivity) getActivity()).wasSmsSent(registrationNumber.rawNumber)) {
            readActivationCodeFromInbox();
        }

        // Registration happens on every resume and is paired with the removal in onPause, so at
        // most one observer is active while the fragment is visible.
        registerActivationCodeReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        unRegisterActivationCodeReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping only cancels ticking; timeLeft keeps the last value so onStart can resume from
        // it.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void setTimer() {
        // Cancels any running timer first, so two timers never write to the same counter text.
        if (timer != null) {
            timer.cancel();
        }
        // A zero value restarts the full two minutes rather than creating a timer with no
        // duration.
        if (timeLeft == 0) {
            timeLeft = TimeUnit.MINUTES.toSeconds(2);
        }
        timer = new CountDownTimer(timeLeft * 1000, 1000) {

            @Override
            public void onTick(final long millisUntilFinished) {
                // Truncates to whole seconds. For example, 61500 ms left gives 61, shown as "1:01"
                // by the minutes and zero-padded seconds format.
                timeLeft = (int) (millisUntilFinished / 1000);
                counterText.setText(String.format(Locale.getDefault(), "%1d:%02d", timeLeft / 60, timeLeft % 60));
            }

            @Override
            public void onFinish() {
                timeLeft = 0;
                counterText.setText("");
                requestCallText.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    /**
     * Lets the host end the wait early; zeroing timeLeft also keeps the link visible after a later
     * onStart.
     */
    public void setRequestCallVisible() {
        timeLeft = 0;
        counterText.setText("");
        requestCallText.setVisibility(View.VISIBLE);
        if (timer != null) {
            timer.cancel();
        }
    }

    private void readActivationCodeFromInbox() {
        // A null result leaves the pin field unchanged and shows no toast.
        final String activationCode = new ActivationCodeFromSms().readActivationCodeFromInbox(getActivity());
        if (activationCode != null) {
            codeEditText.setText(activationCode);
            Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_obtained), Toast.LENGTH_SHORT).show();
        }
    }

    private void registerActivationCodeReceiver() {
        try {
            // The provider URI and TargetApi observer require API 19+. Without READ_SMS no
            // observer is created and only the inbox read in onResume can fill the code.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
                smsObserver = new SMSObserver(new ActivationSmsHandler());
                // Passing true also reports changes to individual message URIs under the SMS
                // provider.
                getActivity().getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, smsObserver);
            }
        } catch (Exception e) {
            // Any failure during registration is logged and swallowed, so resuming the screen
            // never fails here.
            Log.w("HFProxyActivationCodeInputActivity: Error registering ActivationCode request receiver");
        }
    }

    private void unRegisterActivationCodeReceiver() {
        try {
            // Same API gate as registration. A pending handler call is dropped too; once an SMS was
            // sent, onResume reads the code from the inbox.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getActivity().getContentResolver().unregisterContentObserver(smsObserver);
                smsObserver.handler.removeMessages(5);
            }
        } catch (Exception e) {
            // Errors from either call are logged and swallowed, so pausing never fails here.
            Log.w("HFProxyActivationCodeInputActivity: Error unregistering ActivationCode request receiver");
        }
    }

    private void sendCode(final RegistrationNumber registrationNumber) {
        if (getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).sendCode(registrationNumber, codeEditText.getText().toString());
        }
    }

    private void fireSendSms(final RegistrationNumber registrationNumber) {
        if (getActivity() instanceof SignUpActivity) {
            ((SignUpActivity) getActivity()).fireSendSms(registrationNumber);
        }
    }

    protected void openHelpWebView() {
        final String url = getString(R.string.help_resend_code);
        startActivity(new Intent(getActivity(), TopUpPopUp.class)
				.putExtra("extra_url", url));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (timer != null) {
            timer.cancel();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public class SMSObserver extends ContentObserver {

        /**
         * The cutoff is set when the observer is created, so each onResume, which builds a new
         * observer, starts a fresh window.
         */
        private Date currentTime = Calendar.getInstance().getTime();
        private String lastMessage = "";
        private final Handler handler;

        public SMSObserver(final Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The application's label is used as the sender address to match in the query below.
            final String activityLabel = getActivity().getApplicationInfo()
                    .loadLabel(getActivity().getPackageManager()).toString();
            // The cutoff is taken when the watcher starts or is reset. Only messages dated after it
            // are considered.
            // Keeps received messages (TYPE 1) whose sender equals the app label, newest first by
            // inbox sort order.
            Cursor cursor = getActivity().getContentResolver().query(Telephony.Sms.CONTENT_URI,
                    new String[]{
                            Telephony.Sms.ADDRESS,
                            Telephony.Sms.PERSON,
                            Telephony.Sms.DATE,
                            Telephony.Sms.BODY,
                            Telephony.Sms.TYPE,
                            Telephony.Sms.READ,
                            Telephony.Sms.SEEN,
                            Telephony.Sms.STATUS
                    },
                    Telephony.Sms.TYPE + " = 1 AND " + Telephony.Sms.ADDRESS + " = ? AND " + Telephony.Sms.DATE + " > ?",
                    new String[]{
                            activityLabel, String.valueOf(currentTime.getTime())
                    },
                    Telephony.Sms.Inbox.DEFAULT_SORT_ORDER);
            android.util.Log.e("TESTY", "wlazlo w observer");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Only the first row, the newest under the inbox sort order, is used.
                    cursor.moveToFirst();
                    final Message msg = new Message();
                    final Bundle bundle = new Bundle();
                    bundle.putString("sms", cursor.getString(3));
                    msg.setData(bundle);
                    // Column index 3 is BODY in the projection above; the body is kept for the
                    // handler to parse.
                    lastMessage = cursor.getString(3);
                    // Drops any pending message 5 and posts a new one after 500 ms, so a burst of
                    // provider changes leads to one parse of the latest body.
                    handler.removeMessages(5);
                    handler.sendEmptyMessageDelayed(5, 500);
                }
                cursor.close();
            }
        }

        public String getLastMessage() {
            return lastMessage;
        }

        /**
         * Moves the cutoff to now, so older messages are not reread.
         */
        public void resetCurrentTime() {
            currentTime = Calendar.getInstance().getTime();
        }

    }

    /**
     * Runs on the thread of the Handler given to the observer. It parses the body the observer
     * stored last and fills the pin field with the digits found.
     */
    public class ActivationSmsHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            // Moves the cutoff forward before parsing, so the message just handled is excluded
            // from later queries.
            smsObserver.resetCurrentTime();
            // Matches a fixed phrase followed by one space and a run of digits. For a body of the
            // form "... <phrase> 4821 ...", group 1 is "4821".
            final String regexp = String.format(".*%s ([0-9]+).*", "Your Rinboo code is:");
            final Pattern pattern = Pattern.compile(regexp);
            final Matcher matcher = pattern.matcher(smsObserver.getLastMessage());
            String activationCode = null;
            // The pattern has exactly one capturing group, so the count check holds whenever find
            // succeeds.
            if (matcher.find() && matcher.groupCount() == 1) {
                activationCode = matcher.group(1);
                Log.d("Found the pattern in SMS");
            } else {
                Log.d(String.format("Not found the pattern in SMS, groups: %s",
                        matcher.groupCount()));
            }
            // Only a non-empty match fills the field; a message without the phrase changes nothing
            // on screen.
            if (activationCode != null && !"".equals(activationCode)) {
                codeEditText.setText(activationCode);
                Toast.makeText(getActivity(), getResources().getText(R.string.account_activation_sms_received),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
