/*
 * Hosts an OpenGL ES 3 surface and forwards its renderer callbacks to one ViewHandler supplied by
 * the app. initGL fixes the surface format (8-bit RGB, no alpha, 16-bit depth, no stencil) and
 * installs an inner renderer. Each time a surface is created, the renderer reloads the shared
 * SBDraw, SBTexture and SBShaderCache state. On every frame it runs the handler's one-time init
 * and then its per-frame update. The view also claims text-editor status so it holds focus and
 * receives key presses.
 */
package com.lanritor.SBGL;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLView extends GLSurfaceView {

    private final static String dtag = "ZZ.GLView";
    private MyGLRenderer mRenderer;
    Context context;
    /**
     * Called from the renderer, so these methods run on GLSurfaceView's rendering thread, not the
     * UI thread.
     */
    public interface ViewHandler {
        void onGLInit();
        void onUpdate();
        void onSurfaceChanged(int glwidth, int glheight);
    }

    private ViewHandler viewHandler=null;
    public void setViewHandler(ViewHandler vh) {
        viewHandler = vh;
    }
    /**
     * Nothing in the shown code sets this back to false, so a re-created surface does not repeat
     * onGLInit; resetGL handles the reload instead.
     */
    boolean bOnGLInitCalled = false;

    public GLView(Context context) {
        super(context);
        initGL();
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGL();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        outAttrs.actionLabel = "";
        outAttrs.hintText = "";
        outAttrs.initialCapsMode = 0;
        outAttrs.initialSelStart = -1;
        outAttrs.initialSelEnd = -1;
        outAttrs.label = "";
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // TYPE_NULL with a non-editor BaseInputConnection keeps the IME in plain key-event mode,
        // with no composing text or extract view.
        outAttrs.inputType = EditorInfo.TYPE_NULL;
        return new BaseInputConnection(this, false);
    }

    // returning true will capture all key presses.
    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    private void initGL()
    {
        // A version 3 client context is requested, while SBDraw issues its calls through the
        // GLES20 bindings.
        setEGLContextClientVersion(3);
        setZOrderOnTop(true);
        // Red, green, blue 8 bits each, alpha 0, depth 16, stencil 0; this matches the RGB_888
        // holder format on the next line.
        setEGLConfigChooser(8, 8, 8, 0, 16 , 0);
        getHolder().setFormat(PixelFormat.RGB_888);
        this.setPreserveEGLContextOnPause(true);
        mRenderer = new MyGLRenderer(this);
        setRenderer(mRenderer);
        this.requestFocus();
    }

    public class MyGLRenderer implements GLSurfaceView.Renderer
    {
        View view;
        MyGLRenderer(View _v) {
            view = _v;
        }

        @Override
        public void onDrawFrame(GL10 gl)
        {
            if (viewHandler==null) {
                return;
            }

            // Frames that arrive before a handler is set return at once, so init runs on the first
            // frame that has a handler and always before that frame's first onUpdate.
            if (!bOnGLInitCalled) {
                viewHandler.onGLInit();
                bOnGLInitCalled = true;
            }

            viewHandler.onUpdate();
        }

        void resetGL()
        {
            // SBDraw is reset first so its viewport, cached blend state and buffers are in place
            // before textures and shaders are rebuilt in the new context.
            SBDraw.reInit();
            SBTexture.reloadAll();
            SBShaderCache.reload();
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            resetGL();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (viewHandler!=null) {
                viewHandler.onSurfaceChanged(width, height);
            }
        }
    }
}
