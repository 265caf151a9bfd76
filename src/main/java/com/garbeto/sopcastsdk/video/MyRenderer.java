/*
 * Renders the camera preview with OpenGL ES 2.0. When the GL surface is created, it makes an
 * external texture wrapped in a SurfaceTexture, links a two-shader program, and has CameraHolder
 * open the camera and preview into that texture. Each new camera frame makes the view request a
 * render. onDrawFrame then latches the frame, rotates the texture transform by the display
 * orientation, draws a full-view quad only while rendering is open, and passes itself and the
 * frame's timestamp to any attached recorder. onSurfaceCreated must run before onDrawFrame,
 * because it sets the texture, the program and the SurfaceTexture.
 */
package com.garbeto.sopcastsdk.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.garbeto.sopcastsdk.camera.CameraHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Draws the camera on the screen while rendering is open, and into the recorder. */
public class MyRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    /**
     * Positions pass through unchanged and only texture coordinates are multiplied by uTexMatrix,
     * so the SurfaceTexture transform and the added rotation change what is sampled, not where the
     * quad lies.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix; attribute vec4 aPosition;"
            + " attribute vec4 aTexCoord; varying vec2 vTexCoord;"
            + " void main() { gl_Position = aPosition; vTexCoord = (uTexMatrix * aTexCoord).xy; }";
    /**
     * A SurfaceTexture's texture can only be read through samplerExternalOES, which needs the
     * GL_OES_EGL_image_external extension that this directive requires.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float; varying vec2 vTexCoord; uniform samplerExternalOES sTexture;"
            + " void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }";
    // x, y, s, t of a quad that fills the view.
    private static final float[] QUAD = {-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1};

    private final GLSurfaceView mView;
    /**
     * Direct, native-order memory is required for glVertexAttribPointer to read client-side data:
     * 16 floats × 4 bytes = 64 bytes. Each vertex takes 4 floats, so the stride is 16 bytes.
     */
    private final FloatBuffer mQuad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    /**
     * Refilled from the SurfaceTexture on every frame before the rotation is applied, so rotations
     * never add up across frames.
     */
    private final float[] mTexMatrix = new float[16];
    private SurfaceTexture mSurfaceTexture;
    private int mTexture;
    private int mProgram;
    private int mWidth;
    private int mHeight;
    /**
     * volatile so that writes from another thread are seen by onDrawFrame on the GL thread.
     */
    private volatile boolean mRenderOpen = true;
    private volatile MyRecorder mRecorder;
    /**
     * Set only in onSurfaceCreated. At most one of the two flags is true, because startPreview is
     * skipped when opening fails.
     */
    private boolean mCameraCannotOpen;
    private boolean mCameraNotSupport;

    /**
     * The view is kept only so that a render can be requested when a frame arrives.
     */
    public MyRenderer(GLSurfaceView view) {
        mView = view;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTexture = textures[0];
        // The camera's frames stream into this texture, and each frame fires onFrameAvailable.
        mSurfaceTexture = new SurfaceTexture(mTexture);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(mProgram);
        // The camera is opened here, after the texture exists, because its preview is started
        // straight into mSurfaceTexture. If opening fails, mCameraNotSupport stays false.
        mCameraCannotOpen = !CameraHolder.instance().openCamera();
        mCameraNotSupport = !mCameraCannotOpen
                && !CameraHolder.instance().startPreview(mSurfaceTexture);
    }

    /**
     * Creates, fills and compiles a shader of the given type, and returns its id for attaching to
     * the program.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Must run on the GL thread that owns the texture. It latches the newest camera frame,
        // whose transform and timestamp are read below.
        mSurfaceTexture.updateTexImage();
        mSurfaceTexture.getTransformMatrix(mTexMatrix);
        // The camera image turns about its centre by the display orientation.
        Matrix.translateM(mTexMatrix, 0, 0.5f, 0.5f, 0);
        // translateM and rotateM post-multiply, so texture coordinates are rotated about (0.5,
        // 0.5) before the SurfaceTexture transform. At 90 degrees, (0,0) becomes (1,0) and
        // (0.5,0.5) stays put.
        Matrix.rotateM(mTexMatrix, 0, CameraHolder.instance().getDisplayOrientation(), 0, 0, 1);
        Matrix.translateM(mTexMatrix, 0, -0.5f, -0.5f, 0);
        // Uses the size stored by onSurfaceChanged.
        GLES20.glViewport(0, 0, mWidth, mHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // While rendering is closed, the view shows only the cleared frame, but the recorder below
        // still gets every frame.
        if (mRenderOpen) {
            drawCamera();
        }
        // Read once into a local, so a concurrent setRecorder(null) cannot clear it between the
        // null check and the call.
        MyRecorder recorder = mRecorder;
        if (recorder != null) {
            recorder.drawFrame(this, mSurfaceTexture.getTimestamp());
        }
    }

    /** Draws the camera image on the current surface. */
    void drawCamera() {
        GLES20.glUseProgram(mProgram);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uTexMatrix"), 1, false,
                mTexMatrix, 0);
        // Offset 0 reads x,y and offset 2 reads s,t from the interleaved quad. Four vertices as a
        // triangle strip form two triangles that cover the viewport.
        setAttribute("aPosition", 0);
        setAttribute("aTexCoord", 2);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void setAttribute(String name, int offset) {
        int location = GLES20.glGetAttribLocation(mProgram, name);
        // The buffer position, counted in floats, is where glVertexAttribPointer starts reading: 2
        // floats, or 8 bytes, for s,t.
        mQuad.position(offset);
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(location);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Asks the GLSurfaceView to run onDrawFrame on its GL thread, where the new frame is
        // latched.
        mView.requestRender();
    }

    public void openRender() {
        mRenderOpen = true;
    }

    public void closeRender() {
        mRenderOpen = false;
    }

    public void setRecorder(MyRecorder recorder) {
        mRecorder = recorder;
    }

    public boolean cameraCannotOpen() {
        return mCameraCannotOpen;
    }

    public boolean cameraNotSupport() {
        return mCameraNotSupport;
    }
}
