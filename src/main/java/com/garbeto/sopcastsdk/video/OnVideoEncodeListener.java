/*
 * Callback that receives each encoded video frame with its key-frame flag, and the SPS and PPS
 * byte arrays.
 */
package com.garbeto.sopcastsdk.video;

public interface OnVideoEncodeListener {
    void onVideoEncode(byte[] video, boolean keyFrame);

    void onVideoPPSSPS(byte[] sps, byte[] pps);
}
