package unique.packagename.calling;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;

/**
 * Interfejs callbacka obsługującego cykl życia połączenia.
 */
public interface PeerConnectionEvents {
    /**
     * Callback wołany przy zmianie MediaType (AUDIO-VIDEO) połączenia
     *
     * @param callId - oczekiwane ID połączenia
     * @param withVideo - czy obecne połączenie zawiera VIDEO
     */
    void onVideoStateChanged(int callId, boolean withVideo);

    /**
     * Callback z lokalnym SessionDescription
     *
     * @param callId - oczekiwane ID połączenia
     * @param callState - stan połączenia
     * @param sdp - lokalny opis sesji
     */
    void onLocalDescription(int callId, PeerConnection.CallState callState, SessionDescription sdp);

    /**
     * @param callId - oczekiwane ID połączenia
     */
    void onIceDisconnected(int callId);

    /**
     * Informacja o statystykach połączenia Peer2Peer.
     *
     * @param reports - informacje o typach statystyk, analizach zdarzeń sieciowych
     */
    void onPeerConnectionStatsReady(final StatsReport[] reports);

    /**
     * Reports a session change for callId: whether media was added, whether video is present, and
     * whether the local video transceiver is enabled.
     */
    void onSessionStateChanged(boolean mediaAdded, int callId, boolean video, boolean localVideoTransceiverEnabled);

    /**
     * Callback wołany przy niepowodzeniu ustawienia remote/localDescription (Session Description)
     */
    void onSetSdpFailure();




    /**
     * Typy związane z MediaType(upload i download) połączenia
     */
    enum MediaType {
        /**
         * Po prostu żadne z nich
         */
        NONE,
        /**
         * Tylko dźwięk
         */
        AUDIO,
        /**
         *  Dźwięk i wideo
         */
        VIDEO
    }

    /**
     * Callback wołany, gdy nie ma już aktywnych połączeń
     */
    void noActivePeerConnections();

    /**
     * Keyed by sessionId, like onRemoteVideoAnswer, rather than by callId.
     */
    void acceptPushCall(int sessionId, boolean withVideo);

    /**
     * Hands the parsed session description for callId to a new peer connection.
     */
    void delegateToNewPeerConnection(int callId, SessionDescriptionParser parser);

    void endCall(int callId);

    void onPeerConnectionError(String error);

    /**
     * Carries no callId; is_caller tells whether this side placed the call.
     */
    void onIceConnected(boolean is_caller);

    void onRemoteVideoAnswer(int sessionId, boolean video);

    /**
     * Carries no callId, unlike endCall.
     */
    void onPeerConnectionClosed();
}
