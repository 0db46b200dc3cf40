/*
 * Static 2D drawing layer over GLES20, shared by all callers on the GL thread. init records the
 * display size and prepares the direct float buffers that every draw call fills, so it must run
 * before drawing. Each draw builds a quad from an SBRect in the order (x,y), (x,y2), (x2,y2),
 * (x2,y), enables a shader, and sends it the current global mvp. Three LIFO stacks (matrix,
 * scissor rectangle, render target) let nested code change state and restore it. blendMode caches
 * the last mode so that redundant GL calls are skipped.
 */
package com.lanritor.SBGL;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;

 public class SBDraw {

	static private final String dtag = "ZZ.Draw";

	/**
	 * The current model-view-projection matrix that every draw sends as uMVPMatrix; pushMVP and
	 * popMVP swap the array reference and do not copy its contents.
	 */
	public static float[] mvp = new float[16];
	private static final LinkedList<float[]> mvpStack = new LinkedList<>();

	public static int displayWidth, displayHeight;
	public static SBRect displayRect;
	/**
	 * These are fetched from SBShaderCache when the class is first loaded, and the same objects
	 * are used for the life of the process.
	 */
	private static final SBShader 
		shSolidColour = SBShaderCache.get("solidcol.shader"),
		shGouraudColour = SBShaderCache.get("gouraudcol.shader"),
		shTextureSolidColour = SBShaderCache.get("texturesolidcol.shader"),
        shaderAlpha8 = SBShaderCache.get("alpha8.shader");
    public static Context context;
	public static SBTexture currentRenderTarget = null;
	static final float[] matProj = new float[16], matView = new float[16];
    static final LinkedList<SBRect> clipRectStack = new LinkedList<>();

    static public enum BlendMode {
        GL_Unknown,
        GL_Decal,
        GL_Additive,
        GL_Alpha,
        GL_Alpha2,
        GL_AlphaPremult
    }
    /**
     * GL_Unknown does not match any real mode, so the next blendMode call always reissues GL
     * state; init resets to it after a context change.
     */
    static BlendMode curBlendMode = BlendMode.GL_Unknown;
    static SBRect mBoxRect = new SBRect();

    public static void init(Context context, int dispwidth, int dispheight) {
        SBDraw.displayRect = new SBRect(0,0,dispwidth, dispheight);
        displayWidth = dispwidth;
        displayHeight = dispheight;
        // The viewport is set here because resetRenderTarget and reInit rely on displayWidth and
        // displayHeight staying in step with it.
        GLES20.glViewport(0, 0, dispwidth, dispheight);
        SBDraw.context = context;
        curBlendMode = BlendMode.GL_Unknown;
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        // The buffers are allocated only once because they are plain direct memory, not GL
        // objects, so they survive context loss and later reInit calls.
        initFloatBuffer();
    }

    public static void reInit() {
        // Repeats init with the context and size stored by the previous init; GLView calls this
        // each time a surface is created.
        init(context, displayWidth, displayHeight);
    }

    public static SBTexture getRenderTarget() { return currentRenderTarget; }

    public static vec2 getRenderTargetSize() {
        if (null!=currentRenderTarget)
            return new vec2(currentRenderTarget.width, currentRenderTarget.height);
        else
            return new vec2(displayWidth, displayHeight);

    }

    public static SBRect getRenderTargetRect() {
        vec2 sz = getRenderTargetSize();
        return new SBRect(0,0, sz.x, sz.y);
    }

	public static void pushMVP(float[] newmvp) {
		if (mvpStack.size() >= 8) {
			Log.d(dtag, "WARNING: pushMVP > stack is " + mvpStack.size() + " deep!");
		}
		// The previous array is kept by reference, so a caller that changes it after pushing
		// changes what popMVP restores. The depth warning above is only a log entry, and the push
		// still happens.
		mvpStack.add(mvp);
		mvp = newmvp;
	}

	public static void popMVP() {
		if (mvpStack.size()==0) {
			// On underflow the current mvp is left as it is.
			Log.wtf(dtag, "popMVP: underflow"); return;
		}
		mvp = mvpStack.getLast();
		mvpStack.removeLast();
	}

	public static float[] makeOrtho(int width, int height, boolean flipY)
	{
		float[] newMatrix = new float[16];

		// Set the camera position (View matrix)
		Matrix.setLookAtM(matView, 0, 0f, 0f, -5, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

		float orthoFrontPlane = 0, orthoBackPlane = 50f;
		float top = 0f, bottom = height;
		// Without flipY, y=0 is the top edge and y=height the bottom, which suits screen
		// coordinates; flipY puts y=0 at the bottom. Z between 0 and 50 in front of the eye is
		// kept, which includes the z=0 plane at distance 5.
		if (flipY) {
			top = height; bottom = 0;
		}
        Matrix.orthoM(matProj, 0, 0, -width, bottom, top, orthoFrontPlane, orthoBackPlane);

		// Calculate the projection and view transformation
		Matrix.multiplyMM(newMatrix, 0, matProj, 0, matView, 0);
		return (newMatrix);
	}

	public static float[]  makeLookAtProjection(int width, int height, float fFOVY, vec4 camPos, vec4 target, boolean flipUp)
	{
		float[] newMat = new float[16];

		// Set the camera position (View matrix)
        float upX = 0, upY = (flipUp ? -1f : 1f), upZ = 0;
		// Both builders write the shared static matView and matProj and then return a fresh
		// product, so only the returned array is safe to keep.
		Matrix.setLookAtM(matView, 0, camPos.x, camPos.y, camPos.z, target.x, target.y, target.z, upX, upY, upZ);

		float ratio = (float)width/height;
		// The vertical field of view is divided by the aspect ratio: 1920x1080 with fFOVY 60 gives
		// a ratio of 1.78 and about 33.75 degrees. A height of 0 makes the ratio infinite.
		float fov = fFOVY / ratio;
		float fN = 0.1f, fF = 10000f;

		Matrix.perspectiveM(matProj, 0, fov, ratio, fN, fF);

		// Calculate the projection and view transformation
		Matrix.multiplyMM(newMat, 0, matProj, 0, matView, 0);
		return newMat;
	}

	public static void clearScreen(vec4 colour, boolean clearDepth) {
		SBProfile.start("clearScreen");
		GLES20.glClearColor(colour.x, colour.y, colour.z, colour.w);
        // The depth buffer is cleared only when asked, since the depth test is disabled in init.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | (clearDepth ? GLES20.GL_DEPTH_BUFFER_BIT : 0));
		SBProfile.end("clearScreen");
    }

	public static void resetRenderTarget() {
		// Framebuffer 0 is the window surface, and the viewport returns to the full display.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, displayWidth, displayHeight);
        currentRenderTarget = null;
	}

    public static void enableClipRect(SBRect rc) {
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // Inside a render target the rectangle is passed through unchanged.
        if (renderTargetStack.size() > 0) {
            GLES20.glScissor((int) rc.x, (int) rc.y, (int) rc.w, (int) rc.h);
        } else {
            // the screen's scissor origin is bottom-left, so flip y
            GLES20.glScissor((int) rc.x, (int) getRenderTargetRect().h - (int) rc.y2(), (int) rc.w, (int) rc.h);
        }
    }

    public static void disableClipRect() {
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    public static void pushClipRect(SBRect rc) {
        clipRectStack.add(rc);
        // GL has one scissor box, so only the newest rectangle applies; enclosing rectangles are
        // not intersected.
        enableClipRect(rc);
    }

    public static SBRect getCurrentClipRect()
    {
        if (clipRectStack.size()==0) {
            // When the stack is empty the full display is returned, even while a smaller render
            // target is bound.
            return new SBRect(0,0, displayWidth, displayHeight);
        }
        return clipRectStack.getLast();
    }

    public static void popClipRect() {
        if (clipRectStack.size()==0) {
            Log.e(dtag, " >> popClipRect >> underflow");
            return;
        }
        clipRectStack.removeLast();
        // The scissor is switched back to the rectangle below the removed one, or turned off when
        // none is left.
        if (clipRectStack.size()==0) {
            disableClipRect();
        } else {
            enableClipRect(clipRectStack.getLast());
        }
    }

    public final static BlendMode blendMode(BlendMode bm) {
        // Returns the mode that was active before the call, so a caller can restore it with
        // blendMode(previous).
        BlendMode curBM = curBlendMode;
        if (bm == curBlendMode) {
            return curBlendMode;
        }

        curBlendMode = bm;

        switch (bm) {
            case GL_Additive:
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                break;
            case GL_Alpha:
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
            case GL_Alpha2:
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
            case GL_AlphaPremult:
                GLES20.glEnable(GLES20.GL_BLEND);
                // For colours already multiplied by alpha, the source is added whole over the
                // destination scaled by 1-alpha.
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
            case GL_Decal:
                // Decal turns blending off, so the source replaces the destination.
                GLES20.glDisable(GLES20.GL_BLEND);
                break;
            // GL_Unknown changes no GL state; it only clears the cache so that the next real mode
            // is applied.
            default:
        }
        return curBM;
    }

    public static final void drawRect(SBRect rc, vec4 col) {
		SBProfile.start("drawRect");
		SBShader sh = shSolidColour;
        sh.enable();
		sh.uniform("uMVPMatrix", mvp);
		sh.uniform("colour", col);

		float x2 = rc.x+rc.w, y2=rc.y+rc.h;
        float[] rcVerts = {
                rc.x, rc.y, 0.0f,
                rc.x, y2, 0.0f,
                x2, y2, 0.0f,
                x2, rc.y, 0.0f
        };

        // The vertices go into the one shared 4x3 buffer, which the next quad overwrites.
        FloatBuffer rectBuffer = arrayToFloatBuffer4x3(rcVerts);
        sh.bindFloatBuffer("vPosition", rectBuffer, 3);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

        SBProfile.end("drawRect");
    }

	public static final void drawRect(SBRect rc, SBShader sh) {
		SBProfile.start("drawRect2");
		// Unlike the colour version, no uniforms are set here, so the caller must load uMVPMatrix
		// and any other inputs into sh first.
		sh.enable();

		float x2 = rc.x+rc.w, y2=rc.y+rc.h;
		float[] rcVerts = {
				rc.x, rc.y, 0.0f,
				rc.x, y2, 0.0f,
				x2, y2, 0.0f,
				x2, rc.y, 0.0f
		};

		FloatBuffer rectBuffer = arrayToFloatBuffer4x3(rcVerts);
		sh.bindFloatBuffer("vPosition", rectBuffer, 3);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
		SBProfile.end("drawRect2");
	}

    public static void drawBox(SBRect rc, vec4 col) {
        // A box that is exactly one unit wide or tall is drawn filled, because its edges would
        // overlap.
        if (rc.w==1.0f || rc.h==1.0f) {
            drawRect(rc, col);
            return;
        }
        mBoxRect.set(rc);
        // Top, right, bottom and left strips each stop one unit short of a corner, so each corner
        // is covered once. Example for 10,10 with size 5x4: top x10..13, right x14 rows 10..12,
        // bottom x11..14 at y13, left x10 rows 11..13.
        drawRect(SBRect.rmake(mBoxRect.x, mBoxRect.y, mBoxRect.w - 1, 1), col);
        drawRect(SBRect.rmake(mBoxRect.x2() - 1, mBoxRect.y, 1, mBoxRect.h - 1), col);
        drawRect(SBRect.rmake(mBoxRect.x+1, mBoxRect.y2() - 1, mBoxRect.w - 1, 1), col);
        drawRect(SBRect.rmake(mBoxRect.x, mBoxRect.y + 1, 1, mBoxRect.h - 1), col);
    }

	public static void drawGRect(SBRect rc, vec4[] col) {
		SBShader sh = shGouraudColour;
		sh.enable();
		sh.uniform("uMVPMatrix", mvp);

		float x2 = rc.x+rc.w, y2=rc.y+rc.h;
		float[] rcVerts = {
				rc.x, rc.y, 0.0f,
				rc.x, y2, 0.0f,
				x2, y2, 0.0f,
				x2, rc.y, 0.0f
		};

		// The vertices and colours take consecutive slots of the rotating pool, so they land in
		// different buffers and stay valid until the draw.
		FloatBuffer rectBuffer = arrayToFloatBuffer(rcVerts);
		sh.bindFloatBuffer("vPosition", rectBuffer, 3);

		// One RGBA colour per corner in vertex order, top-left, bottom-left, bottom-right,
		// top-right, so col must hold at least 4 entries.
		float rcColours[] = {
				col[0].x, col[0].y, col[0].z, col[0].w,
					col[1].x, col[1].y, col[1].z, col[1].w,
					col[2].x, col[2].y, col[2].z, col[2].w,
					col[3].x, col[3].y, col[3].z, col[3].w
		};

		FloatBuffer rectColBuffer = arrayToFloatBuffer(rcColours);
		sh.bindFloatBuffer("vColours", rectColBuffer, 4);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
	}


    public static final void drawTexture(SBRect rc, SBTexture st, float[] uvs, vec4 col, SBShader sh) {
        drawTexture(rc, st, arrayToFloatBuffer4x2(uvs), col, sh);
    }

    private static final void drawTexture(SBRect rc, SBTexture st, FloatBuffer uvs, vec4 col, SBShader sh) {
		SBProfile.start("drawTexture");
        SBProfile.start("drawTexturePreamble1");
        sh.enable();
		sh.uniform("uMVPMatrix", mvp);
		sh.uniform("uColour", col);

        // The sampler is pointed at unit 0 only when there is a texture; with a null texture,
        // whatever texture is already bound is used.
        if (null!=st)
            sh.uniform("texSampler", 0);
        SBProfile.end("drawTexturePreamble1");

        // assemble vertex buffer from rect
		float x2 = rc.x+rc.w, y2=rc.y+rc.h;
        // Only the x and y slots are written; the z slots (2, 5, 8, 11) keep the 0 they got at
        // allocation. The quad order matches orthoUVs, so uv (0,0) lands on the rectangle's
        // top-left.
        vertices4x3[0] = vertices4x3[3] = rc.x;
        vertices4x3[1] = vertices4x3[10] = rc.y;
        vertices4x3[9] = vertices4x3[6] =  x2;
        vertices4x3[4] = vertices4x3[7] =  y2;

        SBProfile.start("drawTexturePreamble2");
		if (null!=st)
            st.bind();

		sh.bindFloatBuffer("vPosition", arrayToFloatBuffer4x3(vertices4x3), 3);
		sh.bindFloatBuffer("aTexCoords", uvs, 2);

        SBProfile.end("drawTexturePreamble2");
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

        SBProfile.end("drawTexture");
	}

    public static final void drawTexture(SBRect rc, SBTexture st, vec4 col, SBShader sh) {
		drawTexture(rc, st, orthoUVsBuffer, col, sh);
	}

	public static final void drawTexture(SBRect rc, SBTexture st, float[] uvs, vec4 col) {
		SBShader sh = shTextureSolidColour;
		drawTexture(rc, st, uvs, col, sh);
	}

    public static final void drawTexture(vec2 pt, SBTexture st, float[] uvs, vec4 col) {
        // Textures in the Alpha format use the alpha8 shader; all others use the plain textured
        // shader. The rectangle is sized to the texture.
        SBShader sh = (st.format==SBTexture.Format.Alpha ? shaderAlpha8 : shTextureSolidColour);
        SBRect rc = SBRect.rmake(pt.x, pt.y, st.width, st.height);
        drawTexture(rc, st, uvs, col, sh);
    }

    public static final void drawTexture(SBRect rc, SBTexture st, vec4 col, float[] uvs, SBShader sh) {
		drawTexture(rc, st, uvs, col, sh);
	}

    public static final void drawTexture(SBRect rc, SBTexture st, vec4 col) {
        SBShader sh = (st.format== SBTexture.Format.Alpha ? shaderAlpha8 : shTextureSolidColour);
        drawTexture(rc, st, orthoUVsBuffer, col, sh);
    }

    public static final void drawTexture(vec2 pt, SBTexture st, vec4 col) {
        SBRect rc = SBRect.rmake(pt.x, pt.y, st.width, st.height);
        SBShader sh = (st.format== SBTexture.Format.Alpha ? shaderAlpha8 : shTextureSolidColour);
        drawTexture(rc, st, orthoUVsBuffer, col, sh);
    }

    public static final void drawTexture(vec2 pt, SBTexture st, vec4 col, SBShader sh) {
        drawTexture(SBRect.rmake(pt.x, pt.y, st.width, st.height), st, orthoUVsBuffer, col, sh);
    }

    public static final void drawNinePatch(SBRect rcDst, SBRect rcSrc, SBTexture st, vec4 col) {
        // rcSrc holds border sizes, not a source area: x and y are the left and top insets, w and
        // h the right and bottom ones, all in texels.
        SBRect p = new SBRect(rcSrc);
        // Example: a 32x32 texture with 8-texel borders and rcDst 0,0,100,60 gives p0x=p0y=0.25,
        // p1x=p1y=0.75. fOffX=84 and fOffY=44 are the stretched middle sizes, and fOffX2=92 and
        // fOffY2=52 are where the right column and the bottom row start.
        float p0x = p.x / st.width, p0y = p.y / st.height, p1x = 1.0f - (p.w) / st.width, p1y = 1.0f - p.h / st.height;
        float fOffX = rcDst.w - (p.x + p.w), fOffY = rcDst.h - (p.y + p.h);
        float fOffX2 = rcDst.x2() - p.w, fOffY2 = rcDst.y2() - p.h;

        float[] uv1 = new float[] { 0, 0, 0, p0y, p0x, p0y, p0x, 0 };
        // The corner patches keep their border size, the edge patches stretch along one axis, and
        // the centre patch stretches along both. Each uv array lists corners in the quad's vertex
        // order.
        drawTexture(SBRect.rmake(rcDst.x, rcDst.y, p.x, p.y), st, uv1, col);

        float[] uv2 = new float[] { p0x, 0, p0x, p0y, p1x, p0y, p1x, 0 };
        drawTexture(SBRect.rmake(rcDst.x + p.x, rcDst.y, fOffX, p.y), st, uv2, col);

        float[] uv3 = new float[] { p1x, 0, p1x, p0y, 1.0f, p0y, 1.0f, 0 };
        drawTexture(SBRect.rmake(fOffX2, rcDst.y, p.w, p.y), st, uv3, col);

        float[] uv4 = new float[] { 0, p0y, 0, p1y, p0x, p1y, p0x, p0y };
        drawTexture(SBRect.rmake(rcDst.x, rcDst.y + p.y, p.x, fOffY), st, uv4, col);

        float[] uv5 = new float[] { p0x, p0y, p0x, p1y, p1x, p1y, p1x, p0y };
        drawTexture(SBRect.rmake(rcDst.x + p.x, rcDst.y + p.y, fOffX, fOffY), st, uv5, col);

        float[] uv6 = new float[] { p1x, p0y, p1x, p1y, 1.0f, p1y, 1.0f, p0y };
        drawTexture(SBRect.rmake(fOffX2, rcDst.y + p.y, p.w, fOffY), st, uv6, col);

        float[] uv7 = new float[] { 0, p1y, 0, 1.0f, p0x, 1.0f, p0x, p1y };
        drawTexture(SBRect.rmake(rcDst.x, fOffY2, p.x, p.h), st, uv7, col);

        float[] uv8 = new float[] { p0x, p1y, p0x, 1.0f, p1x, 1.0f, p1x, p1y };
        drawTexture(SBRect.rmake(rcDst.x + p.x, fOffY2, fOffX, p.h), st, uv8, col);

        float[] uv9 = new float[] { p1x, p1y, p1x, 1.0f, 1.0f, 1.0f, 1.0f, p1y };
        drawTexture(SBRect.rmake(fOffX2, fOffY2, p.w, p.h), st, uv9, col);
    }

	final static float[] vertices4x3 = new float[12];				// used during drawTexture calls for storing rc as vertices

	private final static float orthoUVs[] = { 0, 0, /**/ 0, 1, /**/ 1, 1, /**/ 1, 0 };
	static FloatBuffer orthoUVsBuffer = null;

	public static int dbgArrayToFloatCount=0,dbgArrayToFloatCount2=0;


    public final static FloatBuffer allocFloatBuffer(float[] data) {
        // GL client arrays need direct memory in native byte order, at 4 bytes per float. Each
        // call returns a new buffer, not one from the pool.
        ByteBuffer vbb = ByteBuffer.allocateDirect(data.length * 4); // (# of coordinate values * 4 bytes per float)
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer buf = vbb.asFloatBuffer();
        buf.put(data);
        buf.position(0);
        return buf;
    }

	static final int numDynBuffers = 4;
	static ByteBuffer dynByteBuffer[] = new ByteBuffer[numDynBuffers];
	static FloatBuffer dynFloatBuffer[] = new FloatBuffer[numDynBuffers];
	static int dynBufferAllocSize[] = new int[numDynBuffers];
	static int curDynBuffer=0;
    // rotates through a small pool of direct buffers, growing each as needed
    public final static FloatBuffer arrayToFloatBuffer(float[] data) {
		SBProfile.start("arrayToFloatBuffer");
		int idx = curDynBuffer;
		curDynBuffer = (curDynBuffer+1)%numDynBuffers;
		if (dynBufferAllocSize[idx] < data.length) {
			dynBufferAllocSize[idx] = data.length;
			dynByteBuffer[idx] = ByteBuffer.allocateDirect(dynBufferAllocSize[idx] * 4); 	// (# of coordinate values * 4 bytes per float)
			dynByteBuffer[idx].order(ByteOrder.nativeOrder());
			dynFloatBuffer[idx] = dynByteBuffer[idx].asFloatBuffer();
		}
		dynFloatBuffer[idx].put(data);
		dynFloatBuffer[idx].position(0);
		SBProfile.end("arrayToFloatBuffer");

        return dynFloatBuffer[idx];
    }

	static void initFloatBuffer() {
		if (orthoUVsBuffer==null) {
			// The null checks make repeated init calls keep the existing buffers.
			orthoUVsBuffer = arrayToFloatBuffer(orthoUVs);
		}
		if (fbuffer4x3==null) {
			ByteBuffer vbb = ByteBuffer.allocateDirect(12 * 4); // (# of coordinate values * 4 bytes per float)
			vbb.order(ByteOrder.nativeOrder());
			fbuffer4x3 = vbb.asFloatBuffer();
		}
		if (fbuffer4x2==null) {
			ByteBuffer vbb = ByteBuffer.allocateDirect(8 * 4); // (# of coordinate values * 4 bytes per float)
			vbb.order(ByteOrder.nativeOrder());
			fbuffer4x2 = vbb.asFloatBuffer();
		}
	}

	static FloatBuffer fbuffer4x3;
	public final static FloatBuffer arrayToFloatBuffer4x3(float[] data) {
        SBProfile.start("arrayToFloatBuffer4x3");
		// Data longer than 12 floats overflows this buffer. The position is reset to 0 after
		// writing, so readers start at the front and the next put starts there too.
		fbuffer4x3.put(data);
		fbuffer4x3.position(0);
		dbgArrayToFloatCount2++;
        SBProfile.end("arrayToFloatBuffer4x3");

        return fbuffer4x3;
	}

	static FloatBuffer fbuffer4x2;
	public static FloatBuffer arrayToFloatBuffer4x2(float[] data) {
        SBProfile.start("arrayToFloatBuffer4x2");
		// The same single buffer holds 8 floats, enough for four uv pairs. drawNinePatch fills it
		// once for each of its nine patches.
		fbuffer4x2.put(data);
		fbuffer4x2.position(0);
		dbgArrayToFloatCount2++;
        SBProfile.end("arrayToFloatBuffer4x2");

        return fbuffer4x2;
	}

	static final LinkedList<SBTexture> renderTargetStack = new LinkedList<>();

	public static void pushRenderTarget(SBTexture st) {
		renderTargetStack.add(st);
		// setRenderTarget is called after the push, so the stack is already non-empty when any
		// scissor rectangle is set within this target.
		st.setRenderTarget();
	}

	public static void popRenderTarget() {
		// A pop on an empty stack is ignored and not logged.
		if (renderTargetStack.size()==0) return;

		renderTargetStack.removeLast();
		if (renderTargetStack.size()==0) {
			// When the last target is popped, drawing goes back to the screen; otherwise the
			// target beneath is bound again.
			resetRenderTarget();
		} else {
			SBTexture st = renderTargetStack.getLast();
			st.setRenderTarget();
		}
	}
}
