package com.garbeto.sopcastsdk;

public class LFLiveEvent {
    public static class VideoBpsChangeEvent {
        public int bps;

        public VideoBpsChangeEvent(int bps) {
            this.bps = bps;
        }
    }

    public static class CameraOpenedEvent {
    }
}
