/*
 * Stand-in for org.webrtc.SessionDescriptionParser (WebRTC fork type, not served here): the type the app's
 * PeerConnectionEvents names; nothing in the app calls its members.
 */
package org.webrtc;

public class SessionDescriptionParser {
}
