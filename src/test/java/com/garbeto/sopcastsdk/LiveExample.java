/*
 * Starts a live session with app_id, token and alias taken from system properties, and feeds the
 * microphone source's audio. It waits about five seconds for two listener callbacks. Only if
 * onLiving arrived does it mute and stream for ten seconds, and it always stops and releases the
 * view at the end.
 */
package com.garbeto.sopcastsdk;

import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;

import com.garbeto.sopcastsdk.entity.StreamInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

/** The README's example: an app that streams ten seconds. */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {
    @Test
    public void run() throws Exception {
        ShadowAudioRecord.setSource(Platform.MICROPHONE);
        ShadowLog.stream = System.out; // The SDK's log, with upload kbps.
        Activity activity = Robolectric.setupActivity(Activity.class);
        LFLiveView view = new LFLiveView(activity);
        activity.setContentView(view);
        view.init();
        StreamInfo info = new StreamInfo();
        info.setAppId(System.getProperty("app_id"));
        info.setToken(System.getProperty("token"));
        info.setAlias(System.getProperty("alias"));
        view.setStreamInfo(info);
        List<String> events = new ArrayList<>();
        view.setLiveListener(Platform.listener(events));
        view.startLive();
        // Up to 500 rounds of main-looper work plus a 10 ms sleep, about five seconds in all. The
        // loop ends early once two callbacks have arrived.
        for (int i = 0; i < 500 && events.size() < 2; i++) {
            idleMainLooper();
            Thread.sleep(10);
        }
        if (events.contains("onLiving")) {
            view.switchMute();
            for (int second = 0; second < 10; second++) {
                // The real sleep lets the capture and upload threads run, while idleMainLooper
                // advances the main looper's clock one second so timed work posted there can run.
                Thread.sleep(1000);
                idleMainLooper(1, TimeUnit.SECONDS);
            }
        }
        view.stopLive();
        view.release();
    }
}
