package com.garbeto.sopcastsdk.audio;

public interface OnAudioEncodeListener {
    void onAudioEncode(byte[] audio);
}
