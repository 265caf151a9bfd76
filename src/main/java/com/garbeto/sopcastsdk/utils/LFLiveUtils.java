package com.garbeto.sopcastsdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garbeto.sopcastsdk.LFLiveLog;
import com.garbeto.sopcastsdk.entity.StreamInfo;
import com.garbeto.sopcastsdk.entity.UploadServerInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

public class LFLiveUtils {
    public static SocketChannel getConnectedSocket(UploadServerInfo serverInfo) {
        try {
            return SocketChannel.open(new InetSocketAddress(serverInfo.host, serverInfo.port));
        } catch (IOException e) {
            LFLiveLog.w("SopCast", "Connect upload server fail: " + e);
            return null;
        }
    }

    /** Sends "stream_id upload_token\n"; the server answers one byte, 1 to accept. */
    public static SocketChannel verifySocket(SocketChannel socket, StreamInfo streamInfo,
                                             UploadServerInfo serverInfo) {
        String hello = serverInfo.stream_id + " " + streamInfo.getToken() + "\n";
        ByteBuffer answer = ByteBuffer.allocate(1);
        try {
            socket.write(ByteBuffer.wrap(hello.getBytes(StandardCharsets.UTF_8)));
            if (socket.read(answer) == 1 && answer.get(0) == 1) {
                return socket;
            }
        } catch (IOException e) {
            LFLiveLog.w("SopCast", "Verify upload server fail: " + e);
        }
        try {
            socket.close();
        } catch (IOException e) {
            LFLiveLog.w("SopCast", "Close socket fail: " + e);
        }
        return null;
    }

    public static SocketChannel getVerifiedSocket(StreamInfo streamInfo, UploadServerInfo serverInfo) {
        SocketChannel socket = getConnectedSocket(serverInfo);
        return socket == null ? null : verifySocket(socket, streamInfo, serverInfo);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
