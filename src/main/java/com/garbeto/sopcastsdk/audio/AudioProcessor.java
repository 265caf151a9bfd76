package com.garbeto.sopcastsdk.audio;

import android.media.AudioRecord;
import android.media.MediaCodec;

import com.garbeto.sopcastsdk.hw.AudioMediaCodec;
import com.garbeto.sopcastsdk.hw.VideoMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Encodes its AudioRecord's PCM to AAC, each frame to its listener. */
public class AudioProcessor extends Thread {
    // One AAC frame: 1024 samples of 16 bits.
    private static final int FRAME_BYTES = 2048;
    private final AudioRecord mAudioRecord;
    private volatile OnAudioEncodeListener mListener;
    private volatile boolean mMute;
    private volatile boolean mPause;
    private volatile boolean mStop;

    public AudioProcessor(AudioRecord audioRecord) {
        mAudioRecord = audioRecord;
    }

    public void setOnAudioEncodeListener(OnAudioEncodeListener listener) {
        mListener = listener;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public void pauseEncode(boolean pause) {
        mPause = pause;
    }

    /** Ends the thread; it releases its codec before this returns. */
    public void stopEncode() {
        mStop = true;
        try {
            join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        MediaCodec codec = AudioMediaCodec.getAudioMediaCodec();
        codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        byte[] pcm = new byte[FRAME_BYTES];
        while (!mStop) {
            int read = mPause ? 0 : mAudioRecord.read(pcm, 0, pcm.length);
            if (read <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            if (mMute) {
                Arrays.fill(pcm, (byte) 0);
            }
            // The PCM goes in pieces that fit the codec's input buffers.
            for (int offset = 0; offset < read; ) {
                int index = codec.dequeueInputBuffer(-1);
                ByteBuffer input = codec.getInputBuffers()[index];
                input.clear();
                int size = Math.min(input.remaining(), read - offset);
                input.put(pcm, offset, size);
                codec.queueInputBuffer(index, 0, size, System.nanoTime() / 1000, 0);
                offset += size;
                byte[] aac;
                while ((aac = VideoMediaCodec.dequeueOutput(codec, info)) != null) {
                    OnAudioEncodeListener listener = mListener;
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && listener != null) {
                        listener.onAudioEncode(aac);
                    }
                }
            }
        }
        codec.stop();
        codec.release();
    }
}
