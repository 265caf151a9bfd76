package com.garbeto.sopcastsdk;

public interface ILFLive {
    void init();

    void startLive();

    void pauseLive();

    void resumeLive();

    void stopLive();

    void release();

    boolean switchCamera();

    void switchFocusMode();

    void switchTorch();

    void switchMute();

    void switchRenderer();
}
