/*
 * Stand-in for org.webrtc.SessionDescription (WebRTC for Android is not served here): the type the app's
 * PeerConnectionEvents names; nothing in the app calls its members.
 */
package org.webrtc;

/**
 * Empty here; WebRTC's class holds a type and the SDP text.
 */
public class SessionDescription {
}
