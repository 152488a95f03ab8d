package com.jalvatra.sip;

/** Audio and video of the calls. */
public interface ISipMediaManager {
}
