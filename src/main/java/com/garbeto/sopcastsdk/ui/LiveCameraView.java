package com.garbeto.sopcastsdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.garbeto.sopcastsdk.R;
import com.garbeto.sopcastsdk.camera.CameraHolder;

/** Shows the camera through its LiveSurfaceView; in touch focus, a tap focuses there. */
public class LiveCameraView extends FrameLayout {
    private static final int FOCUS_MARK_SIZE = 96;
    protected LiveSurfaceView mRenderSurfaceView;
    private ImageView mFocusMark;
    private boolean mTouchFocus;

    public LiveCameraView(Context context) {
        this(context, null);
    }

    public LiveCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mRenderSurfaceView = new LiveSurfaceView(context);
        addView(mRenderSurfaceView);
        mFocusMark = new ImageView(context);
        mFocusMark.setImageResource(R.drawable.focus_mark);
        mFocusMark.setVisibility(GONE);
        addView(mFocusMark, new LayoutParams(FOCUS_MARK_SIZE, FOCUS_MARK_SIZE));
    }

    /** Taps focus only in touch focus. */
    protected void changeFocusModeUI() {
        mTouchFocus = CameraHolder.instance().isTouchFocus();
        if (!mTouchFocus) {
            mFocusMark.setVisibility(GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchFocus || event.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(event);
        }
        CameraHolder.instance().focus(event.getX(), event.getY());
        mFocusMark.setTranslationX(event.getX() - FOCUS_MARK_SIZE / 2);
        mFocusMark.setTranslationY(event.getY() - FOCUS_MARK_SIZE / 2);
        mFocusMark.setVisibility(VISIBLE);
        return true;
    }
}
