package com.garbeto.sopcastsdk.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;

import com.garbeto.sopcastsdk.LFLiveEvent;
import com.garbeto.sopcastsdk.LFLiveLog;
import com.garbeto.sopcastsdk.LFLiveView;
import com.garbeto.sopcastsdk.ui.LiveSurfaceView;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;

public class CameraHolder {
    private static CameraHolder sInstance;

    private Camera mCamera;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private LFLiveView.Orientation mOrientation = LFLiveView.Orientation.PORTRAIT;
    private boolean mTouchFocus;
    private LiveSurfaceView mSurfaceView;
    private SurfaceTexture mTexture;

    public static synchronized CameraHolder instance() {
        if (sInstance == null) {
            sInstance = new CameraHolder();
        }
        return sInstance;
    }

    public void setSurfaceView(LiveSurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    /** Opens the camera of the current facing, in continuous focus where it has it. */
    public synchronized boolean openCamera() {
        releaseCamera();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && mCamera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == mFacing) {
                try {
                    mCamera = Camera.open(id);
                } catch (RuntimeException e) {
                    LFLiveLog.w("SopCast", "Open camera " + id + " fail: " + e);
                    return false;
                }
            }
        }
        if (mCamera == null) {
            return false;
        }
        mTouchFocus = false;
        setMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, true);
        setOrientation(mOrientation);
        EventBus.getDefault().post(new LFLiveEvent.CameraOpenedEvent());
        return true;
    }

    public synchronized boolean startPreview(SurfaceTexture texture) {
        mTexture = texture;
        try {
            mCamera.setPreviewTexture(texture);
            mCamera.startPreview();
            return true;
        } catch (Exception e) {
            LFLiveLog.w("SopCast", "Start preview fail: " + e);
            return false;
        }
    }

    public synchronized void stopPreview() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    public synchronized void releaseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    public synchronized void release() {
        releaseCamera();
        mSurfaceView = null;
        mTexture = null;
    }

    /** Reopens on the other camera, with the preview on the same texture. */
    public synchronized boolean switchCamera() {
        if (Camera.getNumberOfCameras() < 2) {
            return false;
        }
        mFacing = 1 - mFacing; // CAMERA_FACING_BACK is 0, CAMERA_FACING_FRONT 1.
        return openCamera() && startPreview(mTexture);
    }

    /** Toggles continuous focus and touch focus, where the camera has them. */
    public synchronized void switchFocusMode() {
        if (mCamera != null && setMode(mTouchFocus ? Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                : Parameters.FOCUS_MODE_AUTO, true)) {
            mTouchFocus = !mTouchFocus;
        }
    }

    public synchronized boolean isTouchFocus() {
        return mTouchFocus;
    }

    public synchronized void switchLight() {
        if (mCamera != null) {
            boolean on = Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode());
            setMode(on ? Parameters.FLASH_MODE_OFF : Parameters.FLASH_MODE_TORCH, false);
        }
    }

    private boolean setMode(String mode, boolean focus) {
        Parameters parameters = mCamera.getParameters();
        List<String> modes = focus ? parameters.getSupportedFocusModes()
                : parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        if (focus) {
            parameters.setFocusMode(mode);
        } else {
            parameters.setFlashMode(mode);
        }
        mCamera.setParameters(parameters);
        return true;
    }

    /** Focuses on the point of the surface view that was tapped. */
    public synchronized void focus(float x, float y) {
        if (mCamera == null || mSurfaceView == null) {
            return;
        }
        float across = x / mSurfaceView.getWidth();
        float down = y / mSurfaceView.getHeight();
        if (mOrientation == LFLiveView.Orientation.PORTRAIT) {
            // The sensor is turned 90 degrees to the screen.
            float t = across;
            across = down;
            down = 1 - t;
        }
        int cx = (int) (across * 2000 - 1000);
        int cy = (int) (down * 2000 - 1000);
        Rect area = new Rect(cx - 100, cy - 100, cx + 100, cy + 100);
        area.intersect(-1000, -1000, 1000, 1000);
        Parameters parameters = mCamera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            mCamera.setParameters(parameters);
        }
        mCamera.cancelAutoFocus();
        mCamera.autoFocus(null);
    }

    public synchronized void setOrientation(LFLiveView.Orientation orientation) {
        mOrientation = orientation;
        if (mCamera != null) {
            mCamera.setDisplayOrientation(getDisplayOrientation());
        }
    }

    public synchronized int getDisplayOrientation() {
        return mOrientation == LFLiveView.Orientation.PORTRAIT ? 90 : 0;
    }
}
