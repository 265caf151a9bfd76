package com.garbeto.sopcastsdk.hw;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoMediaCodec {
    public static int WIDTH = 360;
    public static int HEIGHT = 640;
    public static int FPS = 15;
    public static int BPS = 500000;

    /** The size rounded up to a multiple of 16, which encoders take. */
    public static int getVideoSize(int size) {
        return (size + 15) / 16 * 16;
    }

    /** An H.264 encoder with surface input, at WIDTH x HEIGHT, FPS and BPS. */
    public static MediaCodec getVideoMediaCodec() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", getVideoSize(WIDTH),
                getVideoSize(HEIGHT));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BPS);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return getEncoder(format);
    }

    static MediaCodec getEncoder(MediaFormat format) {
        try {
            MediaCodec codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return codec;
        } catch (IOException e) {
            throw new IllegalStateException("No encoder for " + format, e);
        }
    }

    /** The codec's next output without waiting (flags in info), or null. */
    public static byte[] dequeueOutput(MediaCodec codec, MediaCodec.BufferInfo info) {
        int index;
        do {
            index = codec.dequeueOutputBuffer(info, 0);
        } while (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED);
        if (index < 0) {
            return null;
        }
        ByteBuffer output = codec.getOutputBuffers()[index];
        byte[] data = new byte[info.size];
        output.position(info.offset);
        output.get(data);
        codec.releaseOutputBuffer(index, false);
        return data;
    }
}
