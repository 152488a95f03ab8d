/*
 * Stand-in for org.webrtc.RendererCommon (WebRTC for Android is not served here): only the members the app calls.
 */
package org.webrtc;

public class RendererCommon {

	/** How a video frame is fitted into its view: whole frame shown, or the view filled and the frame cropped. */
	public enum ScalingType {
		/**
		 * WebRTC also has SCALE_ASPECT_BALANCED, which is missing here.
		 */
		SCALE_ASPECT_FIT, SCALE_ASPECT_FILL
	}
}
