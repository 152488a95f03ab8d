/*
 * Drives the in-call screen for the active call and, when more calls exist, a second panel for one
 * other call. onCreateView fills four view-holder objects, and the call callbacks then refresh
 * them from the calls map and active-call accessors that this class uses but does not define.
 * onCallsMapChanged rebinds and redraws everything for the active call, while onCallStateChanged,
 * onCallsSessionChanged and onVideoSessionChanged update narrower parts. Every user action is
 * forwarded to the host activity through ICallControllingEvents, which onAttach casts and stores,
 * so onAttach must run before any click or callback. Rate lookups started for outgoing external
 * calls come back through RateListener, and dialpad key presses in the calling dialpad are sent as
 * DTMF digits.
 */
package unique.packagename.calling;

import android.Manifest;
import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.webrtc.RendererCommon;

import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.notification.CallNotificationBuilder;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.sip.PhoneNumberVippie;

/**
 * Relies on inherited helpers (getCallsMap, getActiveCall, getActiveCallId, updateDisplayName,
 * updateAvatar, updateCallStatus, onCallAdded) that are called unqualified here.
 */
public class CallFragment extends CallBaseFragment {
    private static final String TAG = "CallFragment";

    /**
     * May be null when the features manager offers no rate handler, so every use checks for null
     * first.
     */
    private ICheckRateHandler mRateHandler;
    private Dialpad mDialpad;

    private ViewOperationsButtons viewOperationsButtons;
    private ViewCallPanel viewActivePanel;
    private ViewCallPanel viewSecondPanel;
    private ViewMainButtons viewMainButtons;
    private ViewBottomButtons viewBottomButtons;
    /**
     * The host activity itself, cast in onAttach; all button clicks and the capture quality slider
     * report through this object.
     */
    private ICallControllingEvents mCallEvents;

    /**
     * Both listeners are created once per fragment instance, so registering and unregistering the
     * rate listener always refer to the same object.
     */
    private DialpadListener mDialpadListener = new DialpadListener();
    private ICheckRateHandler.ICheckRateListener mRateListener = new RateListener();
    /**
     * The slider and its label are hidden in onCreateView; their listener is still attached so
     * they work if some other code makes them visible.
     */
    private SeekBar captureFormatSlider;
    private TextView captureFormatText;

    /**
     * Only empty holders are created here; their view fields stay null until onCreateView assigns
     * them, so no update method may run before the view exists.
     */
    public CallFragment() {
        viewActivePanel = new ViewCallPanel();
        viewSecondPanel = new ViewCallPanel();
        viewMainButtons = new ViewMainButtons();
        viewOperationsButtons = new ViewOperationsButtons();
        viewBottomButtons = new ViewBottomButtons();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // ICallControllingEvents.
        mCallEvents = (ICallControllingEvents)activity;
        // The rate listener is registered on attach and on every resume, and removed in onStop.
        mRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
        if (mRateHandler != null) {
            mRateHandler.registerListener(mRateListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mRateHandler != null) {
            mRateHandler.unregisterListener(mRateListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mRateHandler != null) {
            mRateHandler.registerListener(mRateListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.new_calling_active_call, container, false);

        captureFormatText = (TextView) view.findViewById(R.id.capture_format_text_call);
        captureFormatSlider = (SeekBar) view.findViewById(R.id.capture_format_slider_call);


        viewActivePanel.panel = view.findViewById(R.id.active_call_info_panel);
        viewActivePanel.avatar = (ImageView)view.findViewById(R.id.active_call_avatar);
        viewActivePanel.flag = (ImageView)view.findViewById(R.id.flag);
        viewActivePanel.displayName = (TextView)view.findViewById(R.id.active_call_uri);
        viewActivePanel.callRate = (TextView)view.findViewById(R.id.active_call_rate);
        viewActivePanel.callTime = (Chronometer) view.findViewById(R.id.active_call_time);
        // Cleared so no stale text shows before updateCallStatus sets the call time.
        viewActivePanel.callTime.setText("");

        viewSecondPanel.panel = view.findViewById(R.id.second_call_info_panel);
        viewSecondPanel.avatar = (ImageView)view.findViewById(R.id.second_call_avatar);
        viewSecondPanel.displayName = (TextView)view.findViewById(R.id.second_call_uri);
        viewSecondPanel.callTime = (Chronometer) view.findViewById(R.id.second_call_time);
        viewSecondPanel.switchBtn = (ImageView)view.findViewById(R.id.second_switch_btn);
        viewSecondPanel.acceptAudioBtn = (ImageView)view.findViewById(R.id.second_call_audio_btn);
        viewSecondPanel.acceptVideoBtn = (ImageView)view.findViewById(R.id.second_call_video_btn);
        viewSecondPanel.rejectBtn = (ImageView)view.findViewById(R.id.second_call_end_btn);

        viewOperationsButtons.panel = view.findViewById(R.id.active_call_operations_panel);
        viewOperationsButtons.speaker = (ImageView)view.findViewById(R.id.active_call_toggle_speaker);
        viewOperationsButtons.mic = (ImageView)view.findViewById(R.id.active_call_toggle_mic);
        viewOperationsButtons.hold = (ImageView)view.findViewById(R.id.active_call_toggle_hold);
        // Hold starts enabled; onCallsSessionChanged later disables it when the active call's
        // session is not confirmed.
        viewOperationsButtons.hold.setEnabled(true);
        viewOperationsButtons.video = (ImageView)view.findViewById(R.id.active_call_toggle_video);
        // Video stays disabled until onCallsSessionChanged reports a confirmed session on a
        // non-external call.
        viewOperationsButtons.video.setEnabled(false);
        viewOperationsButtons.videoFullScreenChange = (ImageView)view.findViewById(R.id.video_full_screen);
        // Full-screen and camera-switch buttons remain hidden until onVideoSessionChanged reports
        // video or a preview.
        viewOperationsButtons.videoFullScreenChange.setVisibility(View.GONE);
        viewOperationsButtons.videoChangeCamera = (ImageView)view.findViewById(R.id.video_change_camera);
        viewOperationsButtons.videoChangeCamera.setVisibility(View.GONE);

        viewBottomButtons.panel = view.findViewById(R.id.active_call_bottom_panel);
        viewBottomButtons.chat = (ImageView)view.findViewById(R.id.active_call_chat);
        viewBottomButtons.dialpad = (ImageView)view.findViewById(R.id.active_call_dialpad);
        viewBottomButtons.addOrMergeCall = (ImageView)view.findViewById(R.id.calling_more_add_call);
        viewBottomButtons.transfer = (ImageView) view.findViewById(R.id.calling_more_transfer);
        // updateTransferCallOption only changes the enabled state, not visibility, so this button
        // stays hidden.
        viewBottomButtons.transfer.setVisibility(View.GONE);

        viewMainButtons.panel = view.findViewById(R.id.calling_main_buttons_panel);
        viewMainButtons.acceptCall = (ImageView) view.findViewById(R.id.active_main_accept_call);
        viewMainButtons.acceptVideo = (ImageView) view.findViewById(R.id.active_main_accept_video);
        viewMainButtons.endCall = (ImageView) view.findViewById(R.id.active_main_call_end);

        mDialpad = (Dialpad) view.findViewById(R.id.calling_dialpad);
        // Digits-only mode plus the listener make each key press reach onNumberChanged, which
        // sends the digit as DTMF.
        mDialpad.setOnlyDigits(true);
        mDialpad.setListener(mDialpadListener);
        mDialpad.setUpCallingDialpad();

        // Runs after every holder field is assigned, so any refresh that adding the call causes
        // finds the views ready; with no arguments nothing is added here.
        if (getArguments()!=null) {
            ISipCall call = getArguments().getParcelable("call");
            if (call != null) {
                onCallAdded(call);
            }
        }

        // Hidden by default; the controller still receives the label and the call events so it can
        // act when the slider is shown.
        captureFormatSlider.setVisibility(View.GONE);
        captureFormatText.setVisibility(View.GONE);
        captureFormatSlider.setOnSeekBarChangeListener(new CaptureQualityController(captureFormatText, mCallEvents));
        return view;
    }

    /**
     * A null call leaves the fragment without arguments, so onCreateView adds no call at start.
     */
    public static CallFragment newInstance(ISipCall call){
        CallFragment callFragment = new CallFragment();
        if (call!=null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("call", call);
            callFragment.setArguments(bundle);
        }
        return callFragment;
    }

    /**
     * When the remote user part equals "750" or starts with "950msg", the video button is hidden
     * and chat disabled; nothing here sets them back. In onCallsMapChanged it runs after
     * updateChatButton, so its disable wins there.
     */
    private void hideButtonsOnGreetings(final ISipCall call) {
        SipUri remoteUri = call.getUri();
        String callee = remoteUri.getUser();

        if (callee.equals("750") ||
                callee.startsWith("950msg")) {
            viewOperationsButtons.video.setVisibility(View.INVISIBLE);
            viewBottomButtons.chat.setEnabled(false);
        }
    }

    /**
     * Every click handler captures the given call, so they are rebound on each calls-map change to
     * follow whichever call is active at that moment.
     */
    private void updateActiveCall(final ISipCall call) {


        //INCOMING buttons for call
        viewMainButtons.endCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endCall(call);
            }
        });
        viewMainButtons.acceptCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall(call, false);
            }
        });
        viewMainButtons.acceptVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall(call, true);
            }
        });
        call.isVideoRequested();


        //operations
        viewOperationsButtons.speaker.setSelected(mCallEvents.isSpeakerOn());
        viewOperationsButtons.speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.changeSpeaker();
            }
        });
        viewOperationsButtons.mic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the mute state, then updateMicButton reads it back so the button shows
                // what the events object reports, not the assumed value.
                mCallEvents.setMicrophoneMute(!mCallEvents.isMicrophoneMute());
                updateMicButton(call);
            }
        });
        viewOperationsButtons.hold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hold button shows the state returned by onCallInitHold rather than simply
                // flipping its own state.
                boolean holded = mCallEvents.onCallInitHold();
                viewOperationsButtons.hold.setSelected(holded);
            }
        });
        viewOperationsButtons.video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without the camera permission, a request with code 99 is made and the video
                // state is left unchanged.
                String[] perms = {Manifest.permission.CAMERA};
                if (EasyPermissions.hasPermissions(getContext(), perms)) {


                    // The new video state is the inverse of the button's selection, which
                    // onVideoSessionChanged also sets, so the button is the only record of video
                    // state kept here.
                    boolean video = !viewOperationsButtons.video.isSelected();
                    mCallEvents.initEnableVideo(video);
                    viewOperationsButtons.video.setSelected(video);

                } else {
                    EasyPermissions.requestPermissions(CallFragment.this.getActivity(), "We required Camera permission.", 99 , perms);
                }
            }
        });
        viewOperationsButtons.videoChangeCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.onCameraSwitch();
            }
        });

        viewOperationsButtons.videoFullScreenChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon follows the returned scaling type: SCALE_ASPECT_FILL shows the
                // return-from-full-screen icon, and any other type shows the full-screen icon.
                RendererCommon.ScalingType scalingType = mCallEvents.onVideoScalingSwitch();

                if(RendererCommon.ScalingType.SCALE_ASPECT_FILL.equals(scalingType))
                    viewOperationsButtons.videoFullScreenChange.setImageResource(R.drawable.ic_action_return_from_full_screen);
                else
                    viewOperationsButtons.videoFullScreenChange.setImageResource(R.drawable.ic_action_full_screen);


            }
        });

        
        //bottom
        viewBottomButtons.addOrMergeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two or more calls in the map this button merges them; with one call it
                // starts adding another.
                if (getCallsMap().size() > 1) {
                    mCallEvents.mergeCalls();
                } else {
                    mCallEvents.addCall();
                }
            }
        });

        viewBottomButtons.transfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.initTransferring(getActiveCallId());
            }
        });
        viewBottomButtons.chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the active call at click time rather than the captured one, so chat opens
                // for whichever call is active when tapped.
                mCallEvents.onChatEnter(getActiveCall().getUri(),getActiveCall().getContact());
            }
        });
        viewBottomButtons.dialpad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialpad(true);
            }
        });


    }


    /**
     * Both accept buttons are disabled before forwarding, so a second tap cannot send another
     * accept; they are hidden once the call no longer counts as incoming.
     */
    public void acceptCall(ISipCall call, boolean isVideo) {
        viewMainButtons.acceptCall.setEnabled(false);
        viewMainButtons.acceptVideo.setEnabled(false);
        mCallEvents.onCallAccept(call.getId(), isVideo);
    }

    public void endCall(ISipCall call) {
        mCallEvents.onCallHangUp(call.getId());
    }

    /**
     * A null call shows the microphone as muted; otherwise the mute state comes from the events
     * object.
     */
    private void updateMicButton(ISipCall call) {
        boolean mute = call == null ? true : mCallEvents.isMicrophoneMute();
        viewOperationsButtons.mic.setSelected(mute);
    }

    /**
     * Chat is enabled only while the call is confirmed.
     */
    private void updateChatButton(ISipCall call) {
        if (call.isConfirmed()) {
            viewBottomButtons.chat.setEnabled(true);
        }else {
            viewBottomButtons.chat.setEnabled(false);
        }

    }

    /**
     * The in-call dialpad can only be opened on a confirmed call.
     */
    private void updateDialpadButton(ISipCall call) {
        viewBottomButtons.dialpad.setEnabled(call.isConfirmed());
    }

    /**
     * An unconfirmed call that is not outgoing gets the answer layout. Example: a ringing incoming
     * call with video requested shows end, accept and accept-video; any confirmed or outgoing call
     * shows only end.
     */
    private void updateMainActionButton(ISipCall call) {
        if (!call.isConfirmed() && !call.isOutgoingCall()) {
            viewMainButtons.endCall.setVisibility(View.VISIBLE);
            viewMainButtons.acceptCall.setVisibility(View.VISIBLE);
            if (call.isVideoRequested()) {
                viewMainButtons.acceptVideo.setVisibility(View.VISIBLE);
            } else {
                viewMainButtons.acceptVideo.setVisibility(View.GONE);
            }

        } else {
            viewMainButtons.endCall.setVisibility(View.VISIBLE);
            viewMainButtons.acceptCall.setVisibility(View.GONE);
            viewMainButtons.acceptVideo.setVisibility(View.GONE);
        }
    }


    /**
     * For an incoming call that is neither confirmed nor ended, the bottom and operations panels
     * go INVISIBLE, which keeps their layout space. Any other state hides the accept buttons and
     * shows all three panels, leaving the end button as updateMainActionButton set it.
     */
    private void showAnswerCallButtonsIfIncomingCall(ISipCall call) {
        if (call.isIncomingCall()
                && !call.isConfirmed()
                && !call.isEnded() ) {


            viewBottomButtons.panel.setVisibility(View.INVISIBLE);
            viewOperationsButtons.panel.setVisibility(View.INVISIBLE);
            updateMainActionButton(call);

        } else {

            viewMainButtons.acceptCall.setVisibility(View.GONE);
            viewMainButtons.acceptVideo.setVisibility(View.GONE);

            viewOperationsButtons.panel.setVisibility(View.VISIBLE);

            viewMainButtons.panel.setVisibility(View.VISIBLE);

            viewBottomButtons.panel.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onCallsMapChanged() {
        new StringBuilder("onCallsMapChanged map:").append(Arrays.toString(getCallsMap().values().toArray()));
        // Nothing is refreshed when there is no active call, so the views keep their last state.
        final ISipCall activeCall = getActiveCall();
        if (activeCall != null) {
            updateActiveCall(activeCall);
            // The call notification is rebuilt from the active call on every map change.
            new CallNotificationBuilder().show(getActivity(),activeCall);
            updateDisplayName(activeCall, viewActivePanel.displayName, true);
            updateFlag(activeCall, viewActivePanel.flag);
            updateAvatar(activeCall, viewActivePanel.avatar);
            updateCallStatus(activeCall, viewActivePanel.callTime);

            // More than one call in the map means the add button becomes a merge button and the
            // second panel is shown.
            boolean conferenceCall = getCallsMap().size()>1;

            if (conferenceCall) {
                // All non-active calls share the single second panel, so with three or more calls
                // the last one iterated is what the panel shows.
                for (ISipCall secondCall : getCallsMap().values()) {
                    // Calls are matched by id, so the active call is skipped even if the map holds
                    // a different object for it.
                    if (secondCall.getId() == activeCall.getId()) {
                        continue;
                    }

                    new StringBuilder("second call:").append(secondCall.getId());



                    initSecondCallViews(secondCall);
                    updateSecondCallState(secondCall);
                    updateCallStatus(secondCall, viewSecondPanel.callTime);
                }
            } else {
                // With a single call the second panel is removed from the layout.
                viewSecondPanel.panel.setVisibility(View.GONE);
            }

            updateMicButton(activeCall);
            updateChatButton(activeCall);
            updateDialpadButton(activeCall);
            // Runs after updateChatButton so its chat disable is not overwritten during this
            // refresh.
            hideButtonsOnGreetings(activeCall);
            updateMainActionButton(activeCall);

            updateAddCallOption(activeCall, conferenceCall);
            updateTransferCallOption(activeCall);

            // Runs last because it sets the panel visibility that the earlier steps leave alone.
            showAnswerCallButtonsIfIncomingCall(activeCall);

            AndroidSettings settings = VippieApplication.getSettings();


            //getting call rates
            final String callee = "int" + activeCall.getUri().getUser();
            if (mRateHandler != null && activeCall.isOutgoingCall() && activeCall.getUri().isExternal()) {
                mRateHandler.check(getContext(),settings.getUserName(),settings.getPassword(), callee);
            }
        }
    }

    /**
     * Stores the new state on the mapped call, then refreshes the active panel and buttons when
     * the id is the active one, or only the second panel otherwise; unknown ids are ignored.
     */
    @Override
    public void onCallStateChanged(int id,int state) {
        new StringBuilder("onCallStateChanged id:").append(id).append(" state:").append(state);
        ISipCall call = getCallsMap().get(id);
        if (call != null) {
            call.setState(state);

            if (id == getActiveCallId()) {
                updateMainActionButton(call);
                updateDialpadButton(call);
                updateAddCallOption(call, getCallsMap().size()>1);
                updateTransferCallOption(call);
                updateChatButton(call);
                showAnswerCallButtonsIfIncomingCall(call);
                updateCallStatus(call, viewActivePanel.callTime);
                // While the active call is ended or confirmed, the second panel can be tapped to
                // switch calls.
                viewSecondPanel.panel.setClickable(call.isEnded() || call.isConfirmed());
            } else {
                updateSecondCallState(call);
                updateCallStatus(call, viewSecondPanel.callTime);
                // The second panel is tappable only once that other call is confirmed.
                viewSecondPanel.panel.setClickable(call.isConfirmed());
            }
        }

    }

    /**
     * Removal of the active call is not passed to the base class, so it stays in the map and on
     * screen; any other call is removed normally.
     */
    @Override
    public void onCallRemoved(ISipCall call) {
        if (call.getId() != getActiveCallId()) {
            super.onCallRemoved(call);
        }
    }

    /**
     * Example: a confirmed call with a second call shows the merge icon enabled, without one shows
     * the add icon enabled; an unconfirmed call disables the button and keeps its previous icon.
     */
    private void updateAddCallOption(ISipCall call, boolean hasConferenceCall) {
        if (call.isConfirmed()) {
            if (hasConferenceCall) {
                viewBottomButtons.addOrMergeCall.setImageResource(R.drawable.ic_calling_merge_call_active);
                viewBottomButtons.addOrMergeCall.setEnabled(true);
            } else {
                viewBottomButtons.addOrMergeCall.setImageResource(R.drawable.button_calling_add_call);
                viewBottomButtons.addOrMergeCall.setEnabled(true);
            }
        } else {
            viewBottomButtons.addOrMergeCall.setEnabled(false);
        }

    }

    /**
     * Transfer is enabled only for a confirmed call, though the button itself stays hidden.
     */
    private void updateTransferCallOption(ISipCall call) {
        if (call.isConfirmed()) {
            viewBottomButtons.transfer.setEnabled(true);
        }else{
            viewBottomButtons.transfer.setEnabled(false);
        }
    }

    /**
     * Shows the second panel and binds its accept and reject buttons to this specific call, so
     * they are rebound each time the map changes.
     */
    private void initSecondCallViews(final ISipCall secondCall) {
        viewSecondPanel.panel.setVisibility(View.VISIBLE);
        updateDisplayName(secondCall, viewSecondPanel.displayName,false);
        updateAvatar(secondCall,viewSecondPanel.avatar);
        viewSecondPanel.acceptAudioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.onCallAccept(secondCall.getId(), false);
            }
        });
        viewSecondPanel.acceptVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.onCallAccept(secondCall.getId(),true);
            }
        });
        viewSecondPanel.rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallEvents.onCallHangUp(secondCall.getId());
            }
        });
    }

    /**
     * A ringing incoming second call shows audio accept and reject and removes the tap-to-switch
     * handler; any other state shows the switch icon and makes a tap switch calls. Video accept is
     * hidden in both branches.
     */
    private void updateSecondCallState(final ISipCall secondCall) {
        if (secondCall.isIncomingCall() && secondCall.isRinging()) {
            viewSecondPanel.acceptAudioBtn.setVisibility(View.VISIBLE);
            viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
            viewSecondPanel.rejectBtn.setVisibility(View.VISIBLE);
            viewSecondPanel.switchBtn.setVisibility(View.GONE);
            viewSecondPanel.panel.setOnClickListener(null);
        } else {
            viewSecondPanel.acceptAudioBtn.setVisibility(View.GONE);
            viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
            viewSecondPanel.rejectBtn.setVisibility(View.GONE);
            viewSecondPanel.switchBtn.setVisibility(View.VISIBLE);
            viewSecondPanel.panel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ended calls are pruned from the map before switching; removing through the
                    // iterator keeps the map from being changed beside the running loop.
                    Iterator iterator = getCallsMap().values().iterator();
                    while(iterator.hasNext()) {
                        ISipCall call = (ISipCall) iterator.next();
                        if (call.isEnded()) {
                            iterator.remove();
                        }
                    }

                    mCallEvents.switchCall();
                }
            });

        }
    }

    /**
     * Runs only for calls without a contact. The display name, or the user part when that is
     * empty, must be a valid mobile number without a leading "+". Example: "48600111222" becomes
     * "+48600111222", its ISO code "PL" loads "flags/pl.png", and the flag is made visible.
     */
    protected void updateFlag(ISipCall call, ImageView flag) {
        if (call.getContact() == null) {
            final SipUri uri = call.getUri();
            String displayName = uri.getDisplayName();
            if (TextUtils.isEmpty(displayName)) {
                displayName = uri.getUser();
            }
            if (!PhoneNumberVippie.isMobileNumberValid(displayName) || displayName.startsWith("+")) {
                return;
            }
            String number = "+".concat(displayName);
            // The stored country code is passed alongside the number to resolve its ISO region; an
            // empty result leaves the flag untouched.
            String prefix = PhoneNumberVippie.getIsoFromNumber(number, VippieApplication.getSettings().getCoutryCode());
            if (!TextUtils.isEmpty(prefix)) {
                String assetFlagFilePathForPrefix = getAssetFlagFilePathForPrefix(prefix);
                try {
                    flag.setImageBitmap(getBitmapFromAsset(assetFlagFilePathForPrefix));
                    flag.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    // A missing or unreadable asset is only logged, and the flag keeps its
                    // previous image and visibility.
                    Log.d(String.format("RegistrationActivity error loading flag for prefix:%s e:%s", prefix, e));
                }
            }
        }
    }

    /**
     * Lower-cases the code to match asset names; for example "DE" gives "flags/de.png".
     */
    private String getAssetFlagFilePathForPrefix(String prefix) {
        return String.format("flags/%s.png", prefix.toLowerCase());
    }

    /**
     * Opens the asset, decodes it with BitmapFactory and closes the stream in finally; errors from
     * closing are ignored, while open failures propagate as IOException.
     */
    private Bitmap getBitmapFromAsset(String filePath) throws IOException {
        AssetManager assetManager = getContext().getAssets();

        InputStream istr = null;
        try {
            istr = assetManager.open(filePath);
            Bitmap bitmap = BitmapFactory.decodeStream(istr);
            return bitmap;
        } finally {
            try {
                istr.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Each result is applied to the call active when it arrives, not the one that started the
     * lookup; errors leave the rate line unchanged.
     */
    class RateListener implements ICheckRateHandler.ICheckRateListener {


        @Override
        public void onCheckRate(ICheckRateHandler.RateInfo rateInfo) {
            updateCallRate(getActiveCall(), rateInfo);
        }

        @Override
        public void onError() {

        }
    }

    /**
     * Keeps only digits and dots from the prefix, which must then equal the user part exactly.
     * Example: prefix "+48 600111222" becomes "48600111222"; with a matching user, a non-empty
     * rate and at least five characters, it shows "<rate> <suffix> - <destination>", omitting the
     * destination when empty.
     */
    protected void updateCallRate(ISipCall call, ICheckRateHandler.RateInfo rateInfo) {
        if (call == null) {
            return;
        }
        String number = call.getUri().getUser();
        String numberByRate = rateInfo.mPrefix.replaceAll("[^\\d.]", "");

        if (number.equals(numberByRate)) {
            if (!"".equals(rateInfo.mRate) && number.length() >= 5) {
                String rate = Money.getFormatedValueCurrency(rateInfo.mRate);
                String rateString = String.format("%s %s", rate, getResources().getString(R.string.dialpad_rate_suffix));
                if (TextUtils.isEmpty(rateInfo.mDestination)) {
                    viewActivePanel.callRate.setText(rateString);
                } else {
                    rateString += " - ".concat(rateInfo.mDestination);
                    viewActivePanel.callRate.setText(rateString);
                }
                // The rate line is only ever made visible here, never hidden.
                viewActivePanel.callRate.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only hiding the dialpad and number changes are acted on; the other callbacks do nothing.
     */
    class DialpadListener implements Dialpad.DialpadListener {

        @Override
        public void isVippieNumber(boolean isVippie) {
        }


        @Override
        public void onHideDialpad() {
            dialpad(false);
        }

        @Override
        public void onKeyPressed(int viewId) {
        }



        @Override
        public void onRateResult(ICheckRateHandler.RateInfo rateInfo) {

        }

        /**
         * When lastKeyPressed is 0, the last character of the number is sent as DTMF, so "12#"
         * sends "#". An empty string would make substring(-1, 0) throw
         * StringIndexOutOfBoundsException.
         */
        @Override
        public void onNumberChanged(String strNumber, int lastKeyPressed) {
            if (lastKeyPressed == 0) {
                int pos = strNumber.length();
                pos--;
                final String digit = strNumber.substring(pos, pos + 1);
                mCallEvents.sendDTMF(digit);
            }
        }

        @Override
        public void onVoiceMail() {

        }
    }

    /**
     * Visibility alone decides the dialpad state; there is no separate flag.
     */
    public boolean isDialpadVisible() {
        return mDialpad.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing if already visible; otherwise key vibration and tones are taken from the
     * settings on each showing, since hideDialpad turns them off.
     */
    public void showDialpad(boolean animated) {
        if (!isDialpadVisible()) {
            mDialpad.setVisibility(View.VISIBLE);
            if (animated) {
                final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.dialpad_animation2);
                mDialpad.startAnimation(animation);
            }
            final Settings settings = VippieApplication.getSettings();
            mDialpad.setVibration(settings.isButtonsVibrationEnabled());
            mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
        }
    }

    /**
     * Feedback is turned off before hiding so no key vibrates or sounds while the dialpad is gone.
     */
    public void hideDialpad(boolean animated) {
        if (isDialpadVisible()) {
            mDialpad.setVibration(false);
            mDialpad.setSounds(false);
            if (animated) {
                final Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.dialpad_animation);
                mDialpad.startAnimation(animation);
            }
            mDialpad.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles the dialpad, using the same animated flag for both directions.
     */
    private void dialpad(boolean animated) {
        if (isDialpadVisible()) {
            hideDialpad(animated);
        } else {
            showDialpad(animated);
        }
    }

    /**
     * The base class handles the session change first. On confirmation an external active call
     * disables video and leaves hold alone, while others enable hold and video; on a lost session
     * only the active call's id disables both.
     */
    @Override
    public void onCallsSessionChanged(boolean confirmed, final int id,boolean video) {
        super.onCallsSessionChanged(confirmed,id,video);

        if (confirmed) {
            if(getActiveCall().getUri().isExternal()) {
                viewOperationsButtons.video.setEnabled(false);
            } else {
                viewOperationsButtons.hold.setEnabled(true);
                viewOperationsButtons.video.setEnabled(true);
            }

        } else {
            if (id == getActiveCallId()) {
                viewOperationsButtons.hold.setEnabled(false);
                viewOperationsButtons.video.setEnabled(false);
            }
        }


    }

    /**
     * Example: with no video but the preview enabled, the full-screen button stays visible while
     * camera switching is hidden and the video button is deselected.
     */
    @Override
    public void onVideoSessionChanged(boolean hasVideo, boolean previewEnabled) {
        if (hasVideo) {
            viewOperationsButtons.video.setSelected(true);
            viewOperationsButtons.videoChangeCamera.setVisibility(View.VISIBLE);
            viewOperationsButtons.videoFullScreenChange.setVisibility(View.VISIBLE);

        } else {
            viewOperationsButtons.video.setSelected(false);
            viewOperationsButtons.videoChangeCamera.setVisibility(View.GONE);
            if (previewEnabled) {
                viewOperationsButtons.videoFullScreenChange.setVisibility(View.VISIBLE);
            } else {
                viewOperationsButtons.videoFullScreenChange.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Keeps the speaker button in step with route changes made outside this fragment.
     */
    @Override
    public void onSpeakerChanged(boolean isSpeakerOn) {
        viewOperationsButtons.speaker.setSelected(isSpeakerOn);
    }

    /**
     * The operations panel's views, assigned in onCreateView and read by the outer class.
     */
    class ViewOperationsButtons {
        View panel;
        ImageView speaker;
        ImageView mic;
        ImageView hold;
        ImageView video;

        ImageView videoChangeCamera;
        ImageView videoFullScreenChange;
    }

    /**
     * Shared by the active and second panels: the active panel uses flag and callRate, the second
     * uses the four buttons, and the unused fields stay null in each.
     */
    class ViewCallPanel {
        private View panel;
        private ImageView avatar;
        private ImageView flag;
        private TextView displayName;
        private TextView callRate;
        private Chronometer callTime;

        private ImageView acceptAudioBtn;
        private ImageView acceptVideoBtn;
        private ImageView rejectBtn;
        private ImageView switchBtn;
    }

    /**
     * Answer and hang-up buttons whose visibility updateMainActionButton sets by call direction
     * and state.
     */
    class ViewMainButtons {
        View panel;
        ImageView acceptCall;
        ImageView acceptVideo;
        ImageView endCall;
    }

    /**
     * The bottom row; transfer stays hidden, and the others are enabled by confirmation state.
     */
    class ViewBottomButtons {
        View panel;
        ImageView chat;
        ImageView addOrMergeCall;
        ImageView transfer;
        ImageView dialpad;
    }





}
