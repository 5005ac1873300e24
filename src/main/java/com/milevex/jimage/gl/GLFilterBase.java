/*
 * A filter's life runs in order: construction with shader sources, setOutputSize,
 * setInputFrameBuffer, then draw on the GL thread. draw binds the output frame buffer, builds the
 * program if needed, runs any queued GL work, and then calls the hooks onPreDraw and
 * onDrawArraysPre before drawing four vertices as a triangle strip. Subclasses extend onInit to
 * find their uniform locations and onPreDraw to set their values, calling super first each time.
 * The vertex and default texture coordinate buffers are static and shared by every filter.
 */
package com.milevex.jimage.gl;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Base of the filters: a shader program that draws its input texture (slot 0) over the whole
 * output frame buffer. The program is made lazily on the GL thread at the first draw, so a filter
 * can be built anywhere. Without shaders given it passes the image through.
 */
public class GLFilterBase {
    private static final String TAG = "GLFilterBase";

    public static final float[] IDENTITY_MATRIX = {
            1f, 0f, 0f, 0f,
            0f, 1f, 0f, 0f,
            0f, 0f, 1f, 0f,
            0f, 0f, 0f, 1f,
    };

    /** Vertex positions: left-bottom, right-bottom, left-top, right-top (a triangle strip). */
    private static final float[] FULL_RECTANGLE_COORDS = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /** Texture coordinates in the same corner order: LB, RB, LT, RT. */
    public static final float[] FULL_RECTANGLE_TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    /** The same corners upside down: the first row of an uploaded bitmap comes out on top. */
    private static final float[] FLIP_VERTICAL_TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    /**
     * Shared by every instance, so a change to one of these buffers changes every filter's draw.
     */
    private static final FloatBuffer sVertexArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_COORDS);
    private static final FloatBuffer sTexCoordArray = GlUtil.createFloatBuffer(FULL_RECTANGLE_TEX_COORDS);
    private static final FloatBuffer sTexFlipVerticalCoordArray = GlUtil.createFloatBuffer(FLIP_VERTICAL_TEX_COORDS);

    private static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    private static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "precision mediump float;\n"
            + "varying vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Written from any thread and drained on the GL thread, so every access takes its lock.
     */
    private final ArrayList<Runnable> mRunOnDraw = new ArrayList<Runnable>();

    /**
     * 0 means no program. mInitialized is false until onInit has run, and the next drawSelf builds
     * the program when it is false.
     */
    private int mProgram;
    private boolean mInitialized;
    /**
     * When true, subclasses such as the alpha blend and the colour filter read mValue in place of
     * their own fixed parameter.
     */
    private boolean mSupportValueRange;
    private float mValue = 1.0f;
    /**
     * Per instance, but it points at the shared buffer until setVertexCoordArray or setRegion
     * replaces it.
     */
    private FloatBuffer mVertexArray = sVertexArray;
    private FloatBuffer mTexCoordArray = sTexCoordArray;

    /** The input texture, slot 0. */
    protected int mFilterSourceTexture;
    /** The texture target slot 0 is bound to; the camera frame binds an external texture. */
    protected int mTextureTarget = GLES20.GL_TEXTURE_2D;
    /**
     * Set only by setOutputSize and used as the viewport. The output getters read the frame buffer
     * instead.
     */
    protected int mWidth;
    protected int mHeight;
    /**
     * Owned by this filter: init and destroy pass on to it, and the renderer hands its texture on
     * as the next filter's input.
     */
    protected GLFrameBuffer mOutputFrameBuffer = new GLFrameBuffer();

    /** Locations of the inputImageTexture sampler and the two attributes. */
    protected int mInputTexture;
    /**
     * -1 when the shader lacks the attribute.
     */
    protected int mVerticesAttr;
    protected int mTexCoordsAttr;

    public GLFilterBase() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GLFilterBase(String fragmentShader) {
        this(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    public GLFilterBase(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * Forgets the GL objects (as for a new GL context) and the queued GL work that belonged to the
     * old one; the program is made again at the next draw.
     */
    public void init() {
        // Clearing the queue also drops work such as deletes aimed at names of the old context.
        mInitialized = false;
        mProgram = 0;
        mOutputFrameBuffer.init();
        synchronized (mRunOnDraw) {
            mRunOnDraw.clear();
        }
    }

    public void destroy() {
        // It calls GL directly, so it has to run on the GL thread with the context current.
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        mInitialized = false;
        mOutputFrameBuffer.destroy();
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    protected void onInit() {
        // Subclasses call super.onInit first so that getProgram is valid before they look up their
        // own uniforms.
        mProgram = GlUtil.createProgram(mVertexShader, mFragmentShader);
        mVerticesAttr = GLES20.glGetAttribLocation(mProgram, "position");
        mTexCoordsAttr = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        // A uniform the shader lacks gets -1, and glUniform calls on -1 are ignored by GL, so an
        // optional uniform costs nothing.
        mInputTexture = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
        mInitialized = true;
    }

    /**
     * Sets the texture coordinates and binds slot 0 to texture unit 0.
     */
    protected void onPreDraw() {
        GLES20.glVertexAttribPointer(mTexCoordsAttr, getCoordsPerVertex(),
                GLES20.GL_FLOAT, false, 0, getTexCoordArray());
        GLES20.glEnableVertexAttribArray(mTexCoordsAttr);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // mTextureTarget has to match the sampler type in the shader; the camera frame switches it
        // to the external target.
        GLES20.glBindTexture(mTextureTarget, mFilterSourceTexture);
        GLES20.glUniform1i(mInputTexture, 0);
    }

    /**
     * Runs after onPreDraw, right before the quad is drawn; multi-input filters bind their other
     * inputs here, so inputs set during onPreDraw still count.
     */
    protected void onDrawArraysPre() {
    }

    public void draw() {
        // Needs setOutputSize first; before that the viewport is 0 by 0.
        bindOutputFrameBuffer();
        drawSelf();
    }

    /**
     * Draws into whatever frame buffer is bound.
     */
    public void drawSelf() {
        // Lazy, so the first draw after construction, init() or destroy() builds the program,
        // always on the thread that draws.
        if (!isInitialized()) {
            onInit();
            checkGlError("onInit - " + getClass().getSimpleName());
        }
        // The queued work runs after onInit and before this filter's program is put to use.
        runPendingOnDrawTasks();

        // glUniform calls apply to the program in use, so this has to come before onPreDraw.
        GLES20.glUseProgram(mProgram);
        onPreDraw();
        onDrawArraysPre();

        GLES20.glVertexAttribPointer(mVerticesAttr, getCoordsPerVertex(),
                GLES20.GL_FLOAT, false, 0, getVertexArray());
        GLES20.glEnableVertexAttribArray(mVerticesAttr);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, getVertexCount());
        checkGlError("drawSelf - " + getClass().getSimpleName());

        // Disabling both arrays keeps the next filter's program from drawing with arrays left
        // enabled that point at these buffers.
        GLES20.glDisableVertexAttribArray(mVerticesAttr);
        GLES20.glDisableVertexAttribArray(mTexCoordsAttr);
    }

    public void bindOutputFrameBuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, getOutputFrameBuffer());
        GLES20.glViewport(0, 0, mWidth, mHeight);
    }

    public int getProgram() {
        return mProgram;
    }

    public void checkGlError(String op) {
        GlUtil.checkGlError(op);
    }

    /**
     * Applies to the program in use, so call it only from onPreDraw or onDrawArraysPre.
     */
    public void setFloat(int location, float value) {
        GLES20.glUniform1f(location, value);
    }

    /** Queues GL work (such as deleting a texture) for the GL thread's next draw. */
    public void addGLRunnable(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    private void runPendingOnDrawTasks() {
        ArrayList<Runnable> tasks;
        // Copying under the lock and running outside it keeps other threads from waiting on GL
        // work. Work queued while the tasks run waits for the next draw instead of altering the
        // list being walked.
        synchronized (mRunOnDraw) {
            if (mRunOnDraw.isEmpty()) {
                return;
            }
            tasks = new ArrayList<Runnable>(mRunOnDraw);
            mRunOnDraw.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /** Sets the input in the next free slot: slot 0 for a one-input filter. */
    public void setInputFrameBuffer(int texture) {
        // Because nextAvailableTextureIndex is 0 here, each call replaces the one input.
        setInputFrameBuffer(texture, nextAvailableTextureIndex());
    }

    public void setInputFrameBuffer(int texture, int slot) {
        // Slots other than 0 are ignored here.
        if (slot == 0) {
            mFilterSourceTexture = texture;
        }
    }

    public int nextAvailableTextureIndex() {
        return 0;
    }

    /**
     * The frame buffer is sized to match, so a filter can be reused at a new size from frame to
     * frame.
     */
    public void setOutputSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        mOutputFrameBuffer.prepareFrameBuffer(width, height);
    }

    public GLFrameBuffer getOutputFrame() {
        return mOutputFrameBuffer;
    }

    public int getOutputFrameBuffer() {
        return getOutputFrame().getFrameBuffer();
    }

    public int getOutputTexture() {
        return getOutputFrame().getTexture();
    }

    public int getOutputWidth() {
        return getOutputFrame().getWidth();
    }

    public int getOutputHeight() {
        return getOutputFrame().getHeight();
    }

    /**
     * Returns this so the setting can be chained onto a constructor, as the renderer does.
     */
    public GLFilterBase supportValueRange(boolean support) {
        mSupportValueRange = support;
        return this;
    }

    public boolean isSupportValueRange() {
        return mSupportValueRange;
    }

    /**
     * Only subclasses that support a value range read it.
     */
    public void setValue(float value) {
        mValue = value;
    }

    public float getValue() {
        return mValue;
    }

    /**
     * Samples only the given part of the input, in texture coordinates (top above bottom).
     */
    public void setRegion(float left, float top, float right, float bottom) {
        // Builds a new buffer, so the shared one is left alone. A vertical margin of 0.125 gives
        // (0, 0.875, 1, 0.125), the middle three quarters of the height.
        mTexCoordArray = GlUtil.createFloatBuffer(
                new float[]{left, bottom, right, bottom, left, top, right, top});
    }

    public FloatBuffer getVertexArray() {
        return mVertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return mTexCoordArray;
    }

    public FloatBuffer getTexFlipVerticalCoordArray() {
        return sTexFlipVerticalCoordArray;
    }

    public void setVertexCoordArray(FloatBuffer vertexArray) {
        mVertexArray = vertexArray;
    }

    /**
     * Two floats per vertex (x, y and u, v), four vertices, eight floats per buffer.
     */
    public int getCoordsPerVertex() {
        return 2;
    }

    public int getVertexCount() {
        return 4;
    }

    protected boolean isDebugLogEnabled() {
        return false;
    }

    public void debugLog(String tag, String message) {
        if (isDebugLogEnabled()) {
            Log.d(tag, message);
        }
    }
}
