/*
 * Declares the call-screen operations an implementor must supply: microphone and speaker state,
 * hold, merging, switching, transfer, acceptance and hang-up of calls addressed by integer id,
 * DTMF tones, chat entry and WebRTC video controls.
 */
package unique.packagename.calling;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import org.webrtc.RendererCommon;

public interface ICallControllingEvents {
    boolean isMicrophoneMute();

    void setMicrophoneMute(boolean mute);

    void onCameraSwitch();

    void addCall();

    void mergeCalls();

    boolean onCallInitHold();

    void changeSpeaker();

    void onCallHangUp(int callId);

    void onCallAccept(int callId, boolean isVideoCall);

    void onCallHangUpAndChangeActive(int callId);

    void sendDTMF(String tones);

    void initTransferring(int callId);

    boolean isSpeakerOn();


    void switchCall();

    void onChatEnter(SipUri sipCallFrom, Contact contact);

    void initEnableVideo(boolean isVideoEnable);

    RendererCommon.ScalingType onVideoScalingSwitch();

    /**
     * Width, height and frame rate arrive as plain ints; the interface itself enforces no range on
     * them.
     */
    void onCaptureFormatChange(int width, int height, int framerate);
}
