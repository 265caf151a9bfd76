package com.garbeto.sopcastsdk.sender;

import com.garbeto.sopcastsdk.LFLiveLog;
import com.garbeto.sopcastsdk.flv.FlvEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class FlvDataSender {
    public interface OnInvilideSockedCloseListener {
        void invilideSocketClosed();
    }

    public static class StatisticsData {
        /** Kilobits sent since the sender was made. */
        public int upLoadFlowSize;
    }

    private final BlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<>();
    private SocketChannel mSocket;
    private volatile OnInvilideSockedCloseListener mListener;
    private volatile Thread mThread;
    private volatile long mSentBytes;

    public void setSocket(SocketChannel socket) {
        mSocket = socket;
    }

    public void setFlvEncoder(FlvEncoder encoder) {
        encoder.setOnPacketListener(new FlvEncoder.OnPacketListener() {
            @Override
            public void onPacket(byte[] packet) {
                mQueue.offer(packet);
            }
        });
    }

    public void setProcessorListener(OnInvilideSockedCloseListener listener) {
        mListener = listener;
    }

    public synchronized void start() {
        mQueue.clear();
        final SocketChannel socket = mSocket;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                send(socket);
            }
        }, "FlvDataSender");
        mThread.start();
    }

    private void send(SocketChannel socket) {
        try {
            while (mThread == Thread.currentThread()) {
                byte[] packet = mQueue.take();
                socket.write(ByteBuffer.wrap(packet));
                mSentBytes += packet.length;
            }
        } catch (InterruptedException e) {
            // Stopped.
        } catch (IOException e) {
            OnInvilideSockedCloseListener listener = mListener;
            if (mThread == Thread.currentThread() && listener != null) {
                LFLiveLog.w("SopCast", "Data sender write fail: " + e);
                listener.invilideSocketClosed();
            }
        }
    }

    public synchronized void stop() {
        Thread thread = mThread;
        mThread = null;
        if (thread != null) {
            thread.interrupt();
        }
        try {
            mSocket.close();
        } catch (IOException e) {
            LFLiveLog.w("SopCast", "Close socket fail: " + e);
        }
    }

    public StatisticsData getStatisticsData() {
        StatisticsData data = new StatisticsData();
        data.upLoadFlowSize = (int) (mSentBytes * 8 / 1000);
        return data;
    }
}
