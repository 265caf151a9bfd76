/*
 * End-to-end Robolectric tests of live sessions against the local LivePlatform server process that
 * Platform.start launches. Each test sets credentials and a stream id, calls startLive, then polls
 * by running the main looper and sleeping. It waits for listener events and for lines the server
 * prints about received FLV tags, reports and closed streams. The Encoder shadow gives MediaCodec
 * an input surface and records setParameters, so the H.264 path runs without a device codec.
 * tearDown stops and releases the view even after a failure.
 */
package com.garbeto.sopcastsdk;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.ConnectivityManager;
import android.view.Surface;

import com.garbeto.sopcastsdk.entity.StreamInfo;
import com.garbeto.sopcastsdk.video.MyRenderer;

import de.greenrobot.event.EventBus;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {
    private final List<String> events = new ArrayList<>();
    private final StreamInfo info = new StreamInfo();
    private final LFLiveView view = new LFLiveView(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        // Launches the server process once per JVM. Later calls return at once.
        Platform.start();
        ShadowAudioRecord.setSource(Platform.MICROPHONE);
        view.init();
        view.setLiveListener(Platform.listener(events));
        info.setAppId(Platform.APP_ID);
        info.setToken(Platform.TOKEN);
        view.setStreamInfo(info);
    }

    @After
    public void tearDown() {
        view.stopLive();
        view.release();
    }

    /** A device's encoder: an input surface, and the bitrate set. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        /**
         * Last value passed to setParameters, read by the bitrate test.
         */
        static Object bps;

        @Implementation
        protected Surface createInputSurface() {
            // A Surface over a SurfaceTexture with texture name 0 gives the SDK an input surface
            // to draw into.
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void setParameters(String[] keys, Object[] values) {
            // Keeps only the first value, so the bitrate test expects a single parameter per call.
            bps = values[0];
        }
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, running main-looper work between checks. On
     * timeout it fails and lists the events so far.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out; events: " + events, i < 1000);
            idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Returns only after onLiving has arrived and the server has logged an AAC audio frame, so
     * data is really flowing.
     */
    private void live(String streamId) throws Exception {
        info.setStreamId(streamId);
        view.startLive();
        until(() -> events.contains("onLiving"));
        Platform.await("stream " + streamId + ": audio AAC frame");
    }

    @Test
    public void liveStreamsFlvAndReportsUntilStopped() throws Exception {
        live("7001");
        // Exactly these two events, in this order.
        assertEquals(Arrays.asList("onConnecting", "onLiving"), events);
        // FLV header flags 5 set both the audio bit (4) and the video bit (1).
        Platform.await("stream 7001: FLV header, version 1, flags 5");
        Platform.await("stream 7001: audio AAC sequence header, 4 bytes, 0 ms, stream id 7001");
        Platform.await("report", "event=start", "stream_id=7001");
        // Advances the main looper ten seconds, in which the speed report awaited next is expected
        // to be posted.
        idleMainLooper(10, SECONDS);
        Platform.await("report", "event=speed", "reconnect=false", "stream_id=7001");
        view.stopLive();
        Platform.await("stream 7001: closed");
        events.clear();
        live("7005");
        // The second stream's socket is dropped and the session stopped within 500 ms. Nothing is
        // asserted afterwards, so the test only checks that this sequence does not throw.
        Platform.drop();
        Thread.sleep(500);
        view.stopLive();
        idleMainLooper();
    }

    @Test
    @Config(shadows = Encoder.class)
    public void hiddenCameraStreamsH264AtTheBitrateSet() throws Exception {
        live("7002");
        // Closes on-screen drawing, which the last assertion checks through mRenderOpen, while
        // frames still go to the recorder.
        view.switchRenderer();
        MyRenderer renderer = getField(getField(view, "mRenderSurfaceView"), "mRenderer");
        renderer.onSurfaceCreated(null, null);
        MediaCodec codec = getField(getField(renderer, "mRecorder"), "mMediaCodec");
        // The first buffer is flagged codec config and holds an SPS (NAL header 0x67) and a PPS
        // (0x68) after 3-byte start codes. The second is flagged as a sync frame and holds an IDR
        // slice (0x65) after a 4-byte start code.
        encoded(codec, new byte[]{0, 0, 1, 0x67, 66, 0, 30, 0, 0, 1, 0x68, 2}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        encoded(codec, new byte[]{0, 0, 0, 1, 0x65, 3}, MediaCodec.BUFFER_FLAG_SYNC_FRAME);
        // The test expects that drawing a frame leads the server to log the sequence header and
        // then a key NALU.
        renderer.onDrawFrame(null);
        Platform.await("stream 7002: key video AVC sequence header");
        Platform.await("stream 7002: key video AVC NALU");
        // A bitrate change posted on EventBus is expected to reach the codec's setParameters.
        EventBus.getDefault().post(new LFLiveEvent.VideoBpsChangeEvent(300000));
        assertEquals(300000, Encoder.bps);
        assertFalse(getField(renderer, "mRenderOpen"));
    }

    /**
     * Queues raw bytes into the shadow codec's input buffer, and the test expects them back as
     * encoded output.
     */
    private static void encoded(MediaCodec codec, byte[] frame, int flags) {
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffers()[index].put(frame);
        codec.queueInputBuffer(index, 0, frame.length, 0, flags);
    }

    @Test
    public void badStartsStartNothingOrFailWithAReport() throws Exception {
        // Neither start produces a callback: the first has no stream id or alias, and the second
        // has an empty token.
        view.startLive();
        info.setAlias("wrong_token");
        info.setToken("");
        view.startLive();
        assertTrue(events.isEmpty());
        // A wrong token is refused by the server's upload-URL API, and the SDK is expected to
        // report code 202.
        info.setToken("wrong");
        view.startLive();
        until(() -> events.contains("onStartError GET_UPLOAD_URL_FAIL"));
        Platform.await("report", "alias=wrong_token", "code=202", "event=error");
        info.setToken(Platform.TOKEN);
        info.setStreamId("7003");
        view.startLive();
        // The token changes right after startLive. The test expects the socket verification to be
        // refused, giving SOCKET_VERIFICATION_ERROR and a report with code 204.
        info.setToken("changed");
        until(() -> events.contains("onStartError SOCKET_VERIFICATION_ERROR"));
        Platform.await("report", "code=204", "stream_id=7003");
    }

    @Test
    public void droppedStreamReconnectsUnlessTheNetworkIsOff() throws Exception {
        live("7004");
        Platform.drop();
        until(() -> events.contains("onReconnecting"));
        // Three seconds of looper time let a delayed reconnect posted there run.
        idleMainLooper(3, SECONDS);
        until(() -> events.contains("onReLiving"));
        // Clearing old lines makes the awaited frame proof of audio after reconnecting.
        Platform.LINES.clear();
        Platform.await("stream 7004: audio AAC frame");
        // With the changed token, reconnect attempts fail. Once a fifth event arrives, the network
        // is turned off and the stop reason must be NETWORK_OFF.
        info.setToken("changed");
        Platform.drop();
        until(() -> events.size() > 4);
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        idleMainLooper(3, SECONDS);
        until(() -> events.contains("onStop NETWORK_OFF"));
    }

    @Test
    public void pausedLiveHoldsAudioAndStopsAfterThreeMinutes() throws Exception {
        live("7007");
        view.pauseLive();
        // Lines are cleared after 300 ms so frames already in flight at the pause are ignored. The
        // next 300 ms must carry no audio.
        Thread.sleep(300);
        Platform.LINES.clear();
        Thread.sleep(300);
        assertFalse(Platform.LINES.toString().contains("stream 7007: audio"));
        // Two minutes paused must not stop the stream, since only the two start events remain. A
        // later three-minute pause must end with onStop BACKGROUND_KILL.
        idleMainLooper(2, MINUTES);
        view.resumeLive();
        Platform.await("stream 7007: audio AAC frame");
        idleMainLooper(2, MINUTES);
        assertEquals(2, events.size());
        view.pauseLive();
        idleMainLooper(3, MINUTES);
        assertEquals("onStop BACKGROUND_KILL", events.get(2));
    }
}
