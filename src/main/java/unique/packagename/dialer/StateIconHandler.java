/*
 * Keeps an ImageView showing the user's SIP registration state as a presence icon. The owner calls
 * registerSipListener to start receiving SIP manager events and unregisterSipListener to stop, and
 * should pair the two. Listener callbacks do not touch the view directly; they post to mHandler,
 * which is bound to the thread that built this object, so the icon is changed there.
 */
package unique.packagename.dialer;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.jalvatra.sip.ISipManager;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.features.profile.UserProfileProvider;

public class StateIconHandler {

    private ImageView mIcon;
    private ISipManager mSipManager;
    private Handler mHandler;

    public StateIconHandler(ImageView userStateIcon) {
        // A Handler with no looper argument attaches to the constructing thread, so this object
        // must be built on the UI thread for the posted icon updates to be valid.
        this.mHandler = new Handler();
        this.mSipManager = VippieApplication.getSipManager();
        this.mIcon = userStateIcon;
    }

    private void setUnregisteredByHandler() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                setStatusIcon(R.string.account_not_registered);

            }
        });
    }

    private void updateRegistrationStatusByHandler() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                updateRegistrationStatus();

            }
        });
    }

    /**
     * Registered is checked first, so if the manager reports both registered and registering, the
     * registered icon wins.
     */
    public void updateRegistrationStatus() {
        if (isRegistered()) {
            setStatusIcon(R.string.account_registered);
        } else if (isTryingToRegister()) {
            setStatusIcon(R.string.account_trying_register);
        } else {
            setStatusIcon(R.string.account_not_registered);
        }
    }

    /**
     * Registered shows the user's own presence icon; trying and not registered both show the
     * offline icon. An unknown id still makes the icon visible but leaves its image unchanged.
     */
    public void setStatusIcon(int status_id) {

        mIcon.setVisibility(View.VISIBLE);

        switch (status_id) {
        case R.string.account_registered:
            mIcon.setImageResource(UserProfileProvider
                    .getPresenceIcon(UserProfileProvider.getMyProfile().getPresenceStatus()));
            break;
        case R.string.account_trying_register:
            mIcon.setImageResource(R.drawable.presence_offline);
            break;
        case R.string.account_not_registered:
            mIcon.setImageResource(R.drawable.presence_offline);
            break;
        default:

        }
    }

    protected final boolean isRegistered() {
        return mSipManager.isRegistered();
    }

    protected final boolean isTryingToRegister() {
        return mSipManager.isRegistering();
    }

    public void registerSipListener() {
        mSipManager.registerListener(mSipManagerListener);
    }

    public void unregisterSipListener() {
        mSipManager.unregisterListener(mSipManagerListener);
    }

    /**
     * Only close, registration start and registration result change the icon; the other callbacks
     * are ignored.
     */
    ISipManager.SipManagerListener mSipManagerListener = new ISipManager.SipManagerListener() {
        @Override
        public void onReady(ISipManager sipManager) {

        }

        @Override
        public void onOpen(ISipManager sipManager) {
        }

        @Override
        public void onClose(ISipManager sipManager) {
            // On close the icon is forced to not registered without asking the manager for its
            // current state.
            if (null != mIcon) {
                setUnregisteredByHandler();
            }
        }

        @Override
        public void onAccounts(ISipManager sipManager) {

        }

        @Override
        public void onRegistrationStarted(ISipManager sipManager) {
            if (null != mIcon) {
                updateRegistrationStatusByHandler();
            }
        }

        @Override
        public void onRegistrationResult(ISipManager sipManager, int statusCode,
                int previousCode, String reason) {
            // The new status code is not used; the state is re-read from the manager on the
            // handler thread instead.
            if (null != mIcon) {
                updateRegistrationStatusByHandler();
            }
        }
    };
}
