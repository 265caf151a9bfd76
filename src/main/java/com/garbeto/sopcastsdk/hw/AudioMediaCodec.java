package com.garbeto.sopcastsdk.hw;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class AudioMediaCodec {
    public static int BPS = 64000;

    public static MediaCodec getAudioMediaCodec() {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BPS);
        return VideoMediaCodec.getEncoder(format);
    }
}
