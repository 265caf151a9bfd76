/*
 * A camera preview view that, while uploading, packs recorded audio and encoded video into FLV and
 * streams it over a socket. MyRenderer draws the preview on the GL thread, and a MyRecorder
 * attached to it hands encoded frames back through onVideoEncode and onVideoPPSSPS. An
 * AudioProcessor thread reading an AudioRecord delivers onAudioEncode. Every write goes to one
 * FlvEncoder, which FlvDataSender drains onto the SocketChannel. setSocket and setStreamId must be
 * called before startUploading; when the sender reports a closed socket, disConnect tears down
 * video and encoder but keeps audio and the sender object so reconnect can rebuild on top of them.
 */
package com.garbeto.sopcastsdk.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioRecord;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.badoo.mobile.util.WeakHandler;
import com.garbeto.sopcastsdk.LFLiveLog;
import com.garbeto.sopcastsdk.audio.AudioProcessor;
import com.garbeto.sopcastsdk.audio.AudioUtils;
import com.garbeto.sopcastsdk.audio.OnAudioEncodeListener;
import com.garbeto.sopcastsdk.camera.CameraHolder;
import com.garbeto.sopcastsdk.flv.FlvEncoder;
import com.garbeto.sopcastsdk.hw.VideoMediaCodec;
import com.garbeto.sopcastsdk.sender.DisconnectListener;
import com.garbeto.sopcastsdk.sender.FlvDataSender;
import com.garbeto.sopcastsdk.video.MyRecorder;
import com.garbeto.sopcastsdk.video.MyRenderer;
import com.garbeto.sopcastsdk.video.OnVideoEncodeListener;

import java.nio.channels.SocketChannel;

/**
 * Main View of video rendering
 */
public class LiveSurfaceView extends GLSurfaceView implements OnAudioEncodeListener, OnVideoEncodeListener {
    //Renderer
    private MyRenderer mRenderer;
    //Video recorder
    private MyRecorder mRecorder;
    //Audio recorder
    private AudioRecord mAudioRecord;

    //Encoder
    private FlvEncoder mFlvEncoder;

    //Audio Processor
    private AudioProcessor mAudioProcessThread;

    //Socket
    private SocketChannel mStreamSocket;

    /**
     * Called at the very end of disConnect, after the sender has stopped; may be null, in which
     * case nothing is notified.
     */
    private DisconnectListener mDisconnectListener;

    //streamId
    private int mStreamId;

    /**
     * Created in startUploading and only nulled by clearDataProcessor, so disConnect leaves it in
     * place for reconnect to restart; getStatisticsData returns null before startUploading and
     * after stopUploading.
     */
    private FlvDataSender mHardDataSender;

    /**
     * Moves the sender's socket-closed callback onto the thread this view was created on, so
     * disConnect never runs on the sender thread.
     */
    private WeakHandler mHandler = new WeakHandler();

    //是否开启相机显示
    private boolean isRenderOpen = true;
    //是否静音
    private boolean mMute = false;

    public LiveSurfaceView(Context context) {
        super(context);
        init();
    }

    /**
     * Layout-inflation constructor; both constructors share the same init.
     */
    public LiveSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LFLiveLog.d("SopCast", "Create Render Surface");
        //set renderer
        mRenderer = new MyRenderer(this);
        // The GLES 2 context version has to be set before setRenderer, which GLSurfaceView
        // requires; with RENDERMODE_WHEN_DIRTY frames are drawn only on requestRender, not
        // continuously.
        setEGLContextClientVersion(2);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        SurfaceHolder mSurfaceHolder = getHolder();
        // Push-buffer type is ignored on newer platforms, where it is set automatically.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceHolder.addCallback(mSurfaceHolderCallback);

        //构造一个相机持有者, 在里面做一些检查, 如能否打开相机等工作
        CameraHolder.instance().setSurfaceView(this);
    }

    /**
     * Both camera checks delegate to the renderer created in init, so they are valid right after
     * construction.
     */
    public boolean cameraCannotOpen() {
        return mRenderer.cameraCannotOpen();
    }

    public boolean cameraNotSupport() {
        return mRenderer.cameraNotSupport();
    }

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LFLiveLog.d("SopCast", "SurfaceView destroy");
            //当SurfaceHolder对象销毁时，停止摄像头预览并释放摄像头资源。 释放摄像头是非常重要的动作，没有释放的Camera，别人是无法再次使用摄像头的。
            CameraHolder.instance().stopPreview();
            // Preview is stopped before the camera is released, keeping stop-then-release order.
            CameraHolder.instance().releaseCamera();

        }

        @Override
        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        public void surfaceCreated(SurfaceHolder holder) {
            LFLiveLog.d("SopCast", "SurfaceView created");
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LFLiveLog.d("SopCast", "SurfaceView change width:" + width + " height:" + height);
        }
    };

    public void openRender() {
        LFLiveLog.d("SopCast", "Open rendering");
        // queueEvent runs the toggle on the GL thread, where the renderer's GL state lives.
        queueEvent(new Runnable() {
            public void run() {
                if (null != mRenderer) {
                    mRenderer.openRender();
                }
            }
        });
    }

    public void closeRender() {
        LFLiveLog.d("SopCast", "Close rendering");
        queueEvent(new Runnable() {
            public void run() {
                if (null != mRenderer) {
                    mRenderer.closeRender();
                }
            }
        });
    }

    /**
     * start to encode and upload.
     * 开始对数据的编码上传工作
     */
    public void startUploading() {
        // Order matters: the encoder must exist before the sender, which is handed it, and audio
        // and video capture start last so their first callbacks find an encoder ready.
        LFLiveLog.d("SopCast", "Start uploading");

        LFLiveLog.d("SopCast", "Init Flv Encoder");
        initFlvEncoder();

        initDataSender();

        LFLiveLog.d("SopCast", "Start audio recording");
        mAudioRecord = AudioUtils.getDefaultAudioRecord();
        mAudioRecord.startRecording();

        LFLiveLog.d("SopCast", "Create audio recording thread");
        mAudioProcessThread = new AudioProcessor(mAudioRecord);
        mAudioProcessThread.setOnAudioEncodeListener(this);
        LFLiveLog.d("SopCast", "Start audio recording thread");
        mAudioProcessThread.start();
        // The stored mute state is reapplied to each new audio thread, so toggling mute before
        // uploading still takes effect.
        mAudioProcessThread.setMute(mMute);

        LFLiveLog.d("SopCast", "Start video recording");
        initVideoRecorder(true);
    }

    /**
     * 初始化Flv编码
     */
    private void initFlvEncoder() {
        mFlvEncoder = new FlvEncoder();
        mFlvEncoder.initAudioParams(44100, 16, false);
        // Size and FPS are read from VideoMediaCodec statics at each call, so changes there only
        // apply on the next startUploading or reconnect.
        int previewWidth = VideoMediaCodec.getVideoSize(VideoMediaCodec.WIDTH);
        int previewHeight = VideoMediaCodec.getVideoSize(VideoMediaCodec.HEIGHT);
        mFlvEncoder.initVideoParams(previewWidth, previewHeight, VideoMediaCodec.FPS);
    }

    /**
     * 初始化数据发送线程, 该线程不断地从队列取出数据并发送
     */
    private void initDataSender() {
        LFLiveLog.d("SopCast", "Init Data sender");
        mHardDataSender = new FlvDataSender();
        // Uses whatever socket setSocket stored last; it is null if setSocket was never called.
        mHardDataSender.setSocket(mStreamSocket);
        mHardDataSender.setFlvEncoder(mFlvEncoder);
        //将SocketChannel 关闭的回调接口设置
        mHardDataSender.setProcessorListener(new FlvDataSender.OnInvilideSockedCloseListener() {
            @Override
            public void invilideSocketClosed() {
                // Posting defers disConnect to the handler thread instead of running it inside the
                // sender's callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //socketChannel被关闭时
                        disConnect();
                    }
                });
            }
        });

        LFLiveLog.d("SopCast", "Start Data Sending");
        //开始上传Flv编码的音视频数据
        mHardDataSender.start();
    }

    private void disConnect() {
        // Returns early if stopUploading already cleared the sender, e.g. when the socket closes
        // after the user stopped.
        if (null == mHardDataSender) {
            return;
        }
        //先暂停上传再执行DataSender的Stop
        LFLiveLog.d("SopCast", "Data Sender Socket disconnect");
        // Capture is paused before the encoder is closed; once clearEncoder nulls the field, any
        // late audio or video callbacks are dropped.
        pauseUploading();
        clearVideoRecorder();
        LFLiveLog.d("SopCast", "Data sender stop");
        clearEncoder();
        //仅仅关闭线程, 还有关闭对应的socketChannel,通知上层并进行相应对界面的操作
        //需要注意的是, 该处并没有关闭音频的Recording
        mHardDataSender.stop();
        if (mDisconnectListener != null) {
            mDisconnectListener.onDisconnect();
        }
    }

    /**
     * The flag is forwarded to the recorder: true from startUploading and reconnect, false when
     * resetVideoBps rebuilds it on older systems.
     */
    private void initVideoRecorder(boolean uploadPpsSpsInBytes) {
        mRecorder = new MyRecorder();
        mRecorder.setUploadPpsSps(uploadPpsSpsInBytes);
        mRecorder.setOnVideoEncodeListener(this);
        //准备编码
        mRecorder.prepareEncoder();
        //开始录制 view其实在renderer中已经开始绘制了
        mRenderer.setRecorder(mRecorder);
    }

    /**
     * stop encoding and uploading.
     * 停止对数据的编码上传工作
     */
    public void stopUploading() {
        // Unlike disConnect, this also stops and releases the AudioRecord and nulls the sender, so
        // reconnect cannot follow it; a new startUploading is needed.
        LFLiveLog.d("SopCast", "Stop uploading");
        LFLiveLog.d("SopCast", "Stop audio recording thread");
        if (null != mAudioProcessThread) {
            mAudioProcessThread.stopEncode();
        }
        LFLiveLog.d("SopCast", "Stop audio recording");
        clearAudioRecord();
        LFLiveLog.d("SopCast", "Stop video recording");
        clearVideoRecorder();
        LFLiveLog.d("SopCast", "Stop video Encoder");
        clearEncoder();
        LFLiveLog.d("SopCast", "Stop data sender");
        clearDataProcessor();
    }

    private void clearAudioRecord() {
        if (null != mAudioRecord) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    private void clearVideoRecorder() {
        // Detached from the renderer and its listener cleared before stopping, so frames neither
        // reach a stopping recorder nor come back to this view.
        mRenderer.setRecorder(null);
        if (null != mRecorder) {
            mRecorder.setOnVideoEncodeListener(null);
            mRecorder.stop();
            mRecorder = null;
        }
    }

    private void clearDataProcessor() {
        LFLiveLog.d("SopCast", "Close data sender");
        if (null != mHardDataSender) {
            // Clearing the listener first means a socket-closed callback during or after stop no
            // longer posts disConnect.
            mHardDataSender.setProcessorListener(null);
            mHardDataSender.stop();
            mHardDataSender = null;
        }
    }

    private void clearEncoder() {
        LFLiveLog.d("SopCast", "Close Flv Encoder");
        if (null != mFlvEncoder) {
            //先将数据的传递关闭
            mFlvEncoder.setOnPacketListener(null);
            //然后关闭数据
            mFlvEncoder.close();
            // With the field null, the encode callbacks skip writing.
            mFlvEncoder = null;
        }
    }

    /**
     * pause encoding and sending
     * 暂停编码发送
     */
    public void pauseUploading() {
        // Nothing is released here; each step is null-guarded, so calling it before startUploading
        // does nothing, and resumeUploading restarts the same objects.
        LFLiveLog.d("SopCast", "Pause uploading");
        LFLiveLog.d("SopCast", "Stop audio recording");
        if (null != mAudioRecord) {
            mAudioRecord.stop();
        }
        LFLiveLog.d("SopCast", "Pause audio recording thread");
        if (null != mAudioProcessThread) {
            mAudioProcessThread.pauseEncode(true);
        }
        LFLiveLog.d("SopCast", "Stop video recording");
        if (null != mRecorder) {
            mRecorder.setPause(true);
        }
    }

    /**
     * resume encoding and sending
     * 继续编码发送
     */
    public void resumeUploading() {
        LFLiveLog.d("SopCast", "Resume uploading");
        LFLiveLog.d("SopCast", "Start audio recording");
        // Reverses pauseUploading step by step on the existing objects.
        if (null != mAudioRecord) {
            mAudioRecord.startRecording();
        }
        LFLiveLog.d("SopCast", "Resume audio recording thread");
        if (null != mAudioProcessThread) {
            mAudioProcessThread.pauseEncode(false);
        }
        LFLiveLog.d("SopCast", "Start video recording");
        if (null != mRecorder) {
            mRecorder.setPause(false);
        }
    }

    public void setSocket(SocketChannel socket) {
        LFLiveLog.d("SopCast", "Set Socket to render surface");
        // Read only when startUploading or reconnect hands it to the sender; a running sender
        // keeps its old socket.
        mStreamSocket = socket;
    }

    public void setDisconnectListener(DisconnectListener disconnectListener) {
        mDisconnectListener = disconnectListener;
    }

    public void setStreamId(int streamId) {
        LFLiveLog.d("SopCast", "Set Stread id to render surface");
        // Sent with every FLV write in the three encode callbacks.
        mStreamId = streamId;
    }

    /**
     * Toggles and returns the new state: starting from true, closeRender is queued and false is
     * returned.
     */
    public boolean switchRender() {
        if (isRenderOpen) {
            closeRender();
            isRenderOpen = false;
        } else {
            openRender();
            isRenderOpen = true;
        }
        return isRenderOpen;
    }

    public boolean getRenderState() {
        return isRenderOpen;
    }

    /**
     * Expects an earlier startUploading followed by disConnect: the sender is used without a null
     * check and the paused AudioRecord and audio thread are reused. It rebuilds the encoder,
     * points the sender at the current socket, restarts it, builds a new recorder, then resumes
     * capture.
     */
    public void reconnect() {
        initFlvEncoder();
        mHardDataSender.setSocket(mStreamSocket);
        mHardDataSender.setFlvEncoder(mFlvEncoder);
        LFLiveLog.d("SopCast", "Data sender start");
        mHardDataSender.start();

        initVideoRecorder(true);

        resumeUploading();
    }

    public void resetVideoBps(int bps) {
        // The new rate is stored in the shared static before either branch runs.
        VideoMediaCodec.BPS = bps;
        // True below API 19 (KITKAT); e.g. on API 18 the recorder is rebuilt, while on API 19+ the
        // running recorder's bitrate is changed, or nothing happens if not uploading.
        boolean uploadPpsSpsInBytes = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
        if (!uploadPpsSpsInBytes) {
            if (null != mRecorder) {
                mRecorder.setRecoderBps(bps);
            }
        } else {
            //旧系统无法动态修改码率, 重建录制器
            clearVideoRecorder();
            // False here, unlike the true passed from startUploading and reconnect.
            initVideoRecorder(false);
        }

    }

    public void switchMute() {
        // Toggled even when no audio thread exists; startUploading applies it later.
        mMute = !mMute;
        LFLiveLog.d("SopCast", "Audio mute: " + mMute);
        if (null != mAudioProcessThread) {
            mAudioProcessThread.setMute(mMute);
        }
    }

    /**
     * Returns null whenever no sender exists.
     */
    public FlvDataSender.StatisticsData getStatisticsData() {
        if (null != mHardDataSender) {
            return mHardDataSender.getStatisticsData();
        }
        return null;
    }

    @Override
    public void onAudioEncode(byte[] audio) {
        // The local copy means clearEncoder nulling the field between the check and the write
        // cannot cause a null dereference.
        FlvEncoder flvEncoder = mFlvEncoder;
        if (flvEncoder != null) {
            // The whole array is written, tagged with the current stream id.
            flvEncoder.writeAudioFlv(audio, audio.length, true, mStreamId);
        }
    }

    @Override
    public void onVideoEncode(byte[] video, boolean keyFrame) {
        if (mFlvEncoder != null) {
            mFlvEncoder.writeVideoFlv(video, video.length, keyFrame, true, mStreamId);
        }
    }

    @Override
    public void onVideoPPSSPS(byte[] sps, byte[] pps) {
        if (mFlvEncoder != null) {
            // SPS and PPS go through the same encoder as the frames, under the same stream id.
            mFlvEncoder.writeFlvHeaders(sps, pps, true, mStreamId);
        }
    }
}
