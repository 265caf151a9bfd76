package com.garbeto.sopcastsdk.video;

import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Bundle;
import android.view.Surface;

import com.garbeto.sopcastsdk.flv.FlvEncoder;
import com.garbeto.sopcastsdk.hw.VideoMediaCodec;

import java.util.List;

/** Encodes what the renderer draws into the H.264 encoder's input surface. */
public class MyRecorder {
    private MediaCodec mMediaCodec;
    private Surface mInputSurface;
    private EGLDisplay mEGLDisplay;
    private EGLSurface mEGLSurface;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private volatile OnVideoEncodeListener mListener;
    private boolean mUploadPpsSps;
    private volatile boolean mPause;

    public void setUploadPpsSps(boolean uploadPpsSps) {
        mUploadPpsSps = uploadPpsSps;
    }

    public void setOnVideoEncodeListener(OnVideoEncodeListener listener) {
        mListener = listener;
    }

    public synchronized void prepareEncoder() {
        mMediaCodec = VideoMediaCodec.getVideoMediaCodec();
        mInputSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();
    }

    public void setPause(boolean pause) {
        mPause = pause;
    }

    public synchronized void setRecoderBps(int bps) {
        Bundle bitrate = new Bundle();
        bitrate.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bps);
        mMediaCodec.setParameters(bitrate);
    }

    /** On the GL thread, in its EGL context: draws into the encoder's surface and drains it. */
    synchronized void drawFrame(MyRenderer renderer, long timestampNs) {
        if (mPause) {
            return;
        }
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLSurface draw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW);
        EGLSurface read = EGL14.eglGetCurrentSurface(EGL14.EGL_READ);
        if (mEGLSurface == null) {
            int[] values = new int[1];
            EGL14.eglQueryContext(display, context, EGL14.EGL_CONFIG_ID, values, 0);
            EGLConfig[] configs = new EGLConfig[1];
            EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_CONFIG_ID, values[0], EGL14.EGL_NONE}, 0,
                    configs, 0, 1, values, 0);
            mEGLDisplay = display;
            mEGLSurface = EGL14.eglCreateWindowSurface(display, configs[0], mInputSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
        }
        EGL14.eglMakeCurrent(display, mEGLSurface, mEGLSurface, context);
        GLES20.glViewport(0, 0, VideoMediaCodec.getVideoSize(VideoMediaCodec.WIDTH),
                VideoMediaCodec.getVideoSize(VideoMediaCodec.HEIGHT));
        renderer.drawCamera();
        EGLExt.eglPresentationTimeANDROID(display, mEGLSurface, timestampNs);
        EGL14.eglSwapBuffers(display, mEGLSurface);
        EGL14.eglMakeCurrent(display, draw, read, context);
        byte[] data;
        while ((data = VideoMediaCodec.dequeueOutput(mMediaCodec, mBufferInfo)) != null) {
            OnVideoEncodeListener listener = mListener;
            if (listener == null) {
                continue;
            }
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                listener.onVideoEncode(data, (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0);
            } else if (mUploadPpsSps) {
                List<byte[]> spsPps = FlvEncoder.splitNalus(data, data.length);
                listener.onVideoPPSSPS(spsPps.get(0), spsPps.get(1));
            }
        }
    }

    public synchronized void stop() {
        if (mEGLSurface != null) {
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            mEGLSurface = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        mMediaCodec.stop();
        mMediaCodec.release();
    }
}
