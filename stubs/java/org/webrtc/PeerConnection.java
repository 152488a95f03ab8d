/*
 * Stand-in for org.webrtc.PeerConnection (WebRTC for Android is not served here): only the members the app calls.
 */
package org.webrtc;

public class PeerConnection {

	/** State of a peer connection's call, as PeerConnectionEvents reports it (no member is called). */
	public enum CallState {
	}

	/** An ICE (STUN or TURN) server given by its URI. */
	public static class IceServer {
		public final String uri;

		public IceServer(String uri) {
			this.uri = uri;
		}

		@Override
		public String toString() {
			// Gives the bare URI only; WebRTC's IceServer.toString also lists the credentials.
			return uri;
		}
	}
}
