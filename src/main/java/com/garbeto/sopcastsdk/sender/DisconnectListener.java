package com.garbeto.sopcastsdk.sender;

public interface DisconnectListener {
    void onDisconnect();
}
