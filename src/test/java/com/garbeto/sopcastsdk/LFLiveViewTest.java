/*
 * Robolectric tests of LFLiveView's camera handling. setUp resets the CameraHolder singleton,
 * registers one back camera whose shadow parameters support continuous-video and auto focus and
 * off and torch flash, then builds the view with aspect ratio 0.75. It also pulls the view's
 * MyRenderer out by reflection. Each test calls the renderer's onSurfaceCreated by hand in place
 * of a GL thread, then checks the shadow camera through CameraHolder's private mCamera field.
 */
package com.garbeto.sopcastsdk;

import static android.view.View.MeasureSpec.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.*;

import com.garbeto.sopcastsdk.camera.CameraHolder;
import com.garbeto.sopcastsdk.video.MyRenderer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LFLiveViewTest {
    private LFLiveView view;
    private MyRenderer renderer;

    @Before
    public void setUp() {
        // Clearing the singleton makes each test get a fresh CameraHolder, not one left holding an
        // earlier test's camera.
        setStaticField(CameraHolder.class, "sInstance", null);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Camera 0 is opened and released only to reach its Parameters and mark the focus and
        // flash modes as supported.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFocusModes("continuous-video", "auto");
        shadowOf(parameters).setSupportedFlashModes("off", "torch");
        camera.release();
        view = new LFLiveView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.aspect_ratio, "0.75").build());
        view.init();
        // The renderer is private to the view's surface view, so it is read by reflection.
        renderer = getField(getField(view, "mRenderSurfaceView"), "mRenderer");
    }

    @After
    public void tearDown() {
        view.release();
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static Camera camera() {
        return getField(CameraHolder.instance(), "mCamera");
    }

    private boolean tap(float x, float y) {
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void aspectRatioSetsTheHeight() {
        // An exact width of 300 with ratio 0.75 gives 300 / 0.75 = 400, which is within the 1000
        // limit.
        view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        assertEquals(400, view.getMeasuredHeight());
    }

    @Test
    public void surfaceCreationShowsTheCameraThatOpensAndSwitches() {
        // Called directly with null arguments. It opens camera 0 and starts its preview.
        renderer.onSurfaceCreated(null, null);
        assertFalse(view.cameraCannotOpen() || view.cameraNotSupport());
        assertTrue(shadowOf(camera()).isPreviewing());
        assertEquals(90, shadowOf(camera()).getDisplayOrientation());
        view.switchTorch();
        assertEquals("torch", camera().getParameters().getFlashMode());
        view.switchTorch();
        assertEquals("off", camera().getParameters().getFlashMode());
        // With only one camera registered, switching fails. After a front camera with id 1 is
        // added, switching succeeds and opens id 1.
        assertFalse(view.switchCamera());
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertTrue(view.switchCamera());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // With no camera info left, the next surface creation cannot open a camera, which sets
        // cameraCannotOpen.
        ShadowCamera.clearCameraInfo();
        renderer.onSurfaceCreated(null, null);
        assertTrue(view.cameraCannotOpen());
    }

    @Test
    public void touchFocusFocusesWhereTapped() {
        view.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(800, EXACTLY));
        view.layout(0, 0, 400, 800);
        renderer.onSurfaceCreated(null, null);
        // Runs any work the view posted to the main looper before the focus mode is read.
        ShadowLooper.idleMainLooper();
        assertEquals("continuous-video", camera().getParameters().getFocusMode());
        // In continuous-video mode the tap is not handled. After switching to auto, the same tap
        // is consumed and sets a focus area.
        assertFalse(tap(100, 200));
        view.switchFocusMode();
        assertEquals("auto", camera().getParameters().getFocusMode());
        assertTrue(tap(100, 200));
        // Camera focus areas use -1000..1000 coordinates. The expected 200-wide rect is centred at
        // (-500, 500) for a tap at a quarter of the view's width and height.
        assertEquals(new Rect(-600, 400, -400, 600), camera().getParameters().getFocusAreas().get(0).rect);
        // Child 1 is expected to be the focus mark, shown and shifted to x 52 for this tap, and
        // hidden again when continuous focus returns.
        View mark = view.getChildAt(1);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(52, mark.getTranslationX(), 0);
        view.switchFocusMode();
        assertEquals(View.GONE, mark.getVisibility());
    }
}
