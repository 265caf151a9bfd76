package com.garbeto.sopcastsdk;

import android.util.Log;

public class LFLiveLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
