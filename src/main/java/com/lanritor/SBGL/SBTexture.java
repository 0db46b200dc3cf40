/*
 * Wraps an OpenGL ES 2.0 texture whose pixel data is loaded lazily. Each constructor records one
 * source (resource id, asset or file path, bitmap, or size plus format) as a flag bit, and the
 * first bind() calls deferredLoad, which consumes those bits and uploads on the GL thread. Every
 * instance joins a static list that is used for memory totals, dumping, preloading and reloadAll.
 * reloadAll restores each texture's reloadFlags so that the next bind repeats the original load. A
 * texture can also serve as a render target through a framebuffer created on demand, and SBDraw
 * keeps track of the current target.
 */
package com.lanritor.SBGL;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;

public class SBTexture {
    private final static String dtag = "ZZ.Texture";

    /**
     * Filled by the no-arg constructor that every other constructor chains to; entries leave only
     * through finalize or resetAll.
     */
    public static LinkedList<SBTexture> textureList = new LinkedList<SBTexture>();

    /**
     * Set only by the constructor and cleared by computeTextureListMemSize, which rescans the list
     * only while this is set and otherwise returns the cached textureMemSize.
     */
    private static boolean bTextureListDirty = true;
    private static long textureMemSize = 0;

    /**
     * Only bind() assigns this. bind() skips the GL calls when this already equals the texture and
     * the texture still has a GL name.
     */
    static SBTexture bound0 = null;
    static boolean enabled0 = false;

    // a framebuffer this texture is associated with. GL_INVALID_VALUE if texture doesn't have its
    // own framebuffer yet
    private int fboHandle = GLES20.GL_INVALID_VALUE;

    // dimensions
    public int width = 0;
    public int height = 0;

    public Format format = Format.Undefined;
    /**
     * GL_INVALID_VALUE here means no GL name exists yet; bind(unit) treats that as the cue to run
     * deferredLoad.
     */
    public int mHandle = GLES20.GL_INVALID_VALUE;           // open GL name ID

    public String mName = "Undefined";

    // implementation specifics
    private String defFileName = null;
    private Bitmap defBitmap = null;
    private int defResID;

    // how to initialize this texture?
    private final int F_HaveResID = 1;
    private final int F_HaveDimensions = 2;
    private final int F_HaveFileName = 4;
    private final int F_HaveBitmap = 8;

    /**
     * Pending sources not yet loaded; deferredLoad clears each bit as it consumes it.
     */
    private int flags;
    /**
     * Snapshot of the sources taken at construction (or by copy), copied back into flags by
     * reloadAll and release so that a fresh GL name reloads from the same source.
     */
    private int reloadFlags;        // flags to load from

    // sampling params
    boolean bBilinearSampling = true;
    int uvWrapMode = GLES20.GL_CLAMP_TO_EDGE;



    // initialize a texture handle (resource id)
    public SBTexture() {
        dbgOrigin = SBUtil.stackTrace(3);

        mHandle = GLES20.GL_INVALID_VALUE;
        flags = 0;
        reloadFlags = 0;
        mName = "?";
        textureBindType = GLES20.GL_TEXTURE_2D;

        textureList.add(this);
        bTextureListDirty = true;   // scan texture list and recompute mem size
    }

    /**
     * Only empties the list; GL names are not deleted and bTextureListDirty is not set, so
     * computeTextureListMemSize may keep returning the old total.
     */
    public static void resetAll() {
        textureList.clear();
    }

    public static void dumpTextures() {
        Log.d(dtag, " Dumping all textures (" + textureList.size() + " total)");
        for (SBTexture texture : textureList) {
            texture.dump();
        }
    }

    public int textureBindType;               // GLES20.GL_TEXTURE_*
    public String dbgOrigin;

    public enum Format {
        Undefined,              // unused/NULL format
        RGBA8888,               // 4 bytes per texel, 8 bits per channel
        RGB888,                 // 3 bytes per texel, 8 bits per channel
        RGB888F,                // 3 floats per texel
        RGBA8888F,              // 4 floats per texel
        RGB888hF,
        Alpha
    };

    public static String formatToString(Format format) {
        switch (format) {
        case Undefined: return "Undefined";
        case RGBA8888:  return "RGBA8888";
        case RGB888:    return "RGB888";
        case RGBA8888F:  return "RGBA8888F";
        case RGB888F:    return "RGB888F";
        case RGB888hF:   return "RGB888hF";
        case Alpha:     return "Alpha";
        default: return "BUG(unknown)";
        }
    }


    /**
     * Undefined and RGB888hF fall through to 0, so those textures count as zero bytes in every
     * memory figure.
     */
    public static int bytesPerPixel(Format format) {
        switch (format) {
        case RGBA8888:  return 4;
        case RGB888:    return 3;
        case RGBA8888F:  return 4*4;
        case RGB888F:    return 3*4;
        case Alpha:      return 1;
        }
        return 0;
    }

    public int bytesPerPixel() {
        return bytesPerPixel(format);
    }

    public int getMemorySize() {
        return width * height * bytesPerPixel();
    }

    /**
     * Sums width*height*bytesPerPixel over the list, e.g. a 256x256 RGBA8888 texture adds 262144
     * and a 512x512 Alpha texture adds another 262144, for 524288.
     */
    public static long computeTextureListMemSize() {
        if (bTextureListDirty) {
            long count = 0;

            for (SBTexture texture : textureList) {
                if (texture == null) {
                    continue;
                }
                if (texture.format == null)
                    continue;

                count += texture.width * texture.height * bytesPerPixel(texture.format);
            }
            textureMemSize = count;
            bTextureListDirty = false;
        }
        return textureMemSize;
    }

    public void dump() {
        Log.d(dtag, toString());
    }

    @Override
    public String toString() {
        // Divides bytes by 1048576 to print MB, e.g. 1024x1024 RGBA8888 prints 4.00MB.
        return String.format("%-55s %4d x %4d %-10s %.2fMB", mName, this.width, this.height, formatToString(this.format),
                getMemorySize() / 1048576f);
    }


    // bind/load all textures
    public static void preLoadAll() {
        // bind() may trigger deferredLoad, so this has to run where GL calls are valid.
        for (SBTexture t : textureList) {
            t.bind();
        }
    }

    public static void reloadAll() {
        for (SBTexture t : textureList) {
            // This only forgets the GL names and issues no glDeleteTextures. With flags restored,
            // the next bind generates a new name and repeats the original load.
            t.mHandle = GLES20.GL_INVALID_VALUE;
            t.fboHandle = GLES20.GL_INVALID_VALUE;

            // reset to original reload flags
            t.flags = t.reloadFlags;
        }
    }

    public SBTexture(int defResID) {
        this();

        this.defResID = defResID;
        this.flags |= F_HaveResID;
        // Each source constructor ORs in its flag and then snapshots reloadFlags, so a later
        // reload repeats exactly this source.
        reloadFlags = flags;
    }

    public SBTexture(String fileName) {
        this();

        defFileName = fileName;
        this.flags |= F_HaveFileName;
        reloadFlags = flags;
    }

    public SBTexture(Bitmap bitmap) {
        this();

        defBitmap = bitmap;
        this.flags |= F_HaveBitmap;
        reloadFlags = flags;
    }

    /**
     * No GL work happens here; the empty buffer of this size is allocated by initTextureBuffer on
     * the first bind.
     */
    public SBTexture(int width, int height, Format format) {
        this();

        this.width = width;
        this.height = height;
        this.format = format;

        this.flags |= F_HaveDimensions;
        reloadFlags = flags;
    }

    @Override
    protected void finalize() {
        textureList.remove(this);

        try {
            super.finalize();
        }
        catch (Throwable e) {

        }

    }

    /**
     * Deleting the name and restoring flags leaves the texture in its just-constructed state, so
     * the next bind loads it again.
     */
    public void release() {
        if (mHandle != GLES20.GL_INVALID_VALUE) {
            int tex[] = new int[1];
            tex[0] = mHandle;
            GLES20.glDeleteTextures(1, tex, 0);

            mHandle = GLES20.GL_INVALID_VALUE;
            flags = reloadFlags;
        }
        // A render target's framebuffer goes too; setRenderTarget makes a new one.
        if (fboHandle != GLES20.GL_INVALID_VALUE) {
            GLES20.glDeleteFramebuffers(1, new int[] { fboHandle }, 0);
            fboHandle = GLES20.GL_INVALID_VALUE;
        }

    }

    /**
     * Allocates an empty buffer of the source size, then draws the source into it while this
     * texture is the render target. Decal blending is used with an orthographic projection of the
     * source size. The buffer must exist before pushRenderTarget, because setRenderTarget attaches
     * this texture's storage to the framebuffer. Both pushes are popped so the previous target and
     * matrix come back.
     */
    public void copy(SBTexture srcTex) {
        Log.d("zz.texture", " copying texture from " + srcTex.mName);

        bBilinearSampling = srcTex.bBilinearSampling;
        width = srcTex.width;
        height = srcTex.height;
        format = srcTex.format;
        flags |= F_HaveDimensions;
        reloadFlags = flags;

        initTextureBuffer();

        SBDraw.pushRenderTarget(this);
        SBDraw.pushMVP(SBDraw.makeOrtho(srcTex.width, srcTex.height, true));
        SBDraw.blendMode(SBDraw.BlendMode.GL_Decal);
        SBDraw.drawTexture(new SBRect(0,0,width,height), srcTex, SBPalette.White);
        SBDraw.popMVP();
        SBDraw.popRenderTarget();

        mName = "copiedTex";
        dumpTextures();
    }

    public void writeBitmap(String fileName) {

        SBDraw.pushRenderTarget(this);

        // Sized for 4 bytes per GL_RGBA/GL_UNSIGNED_BYTE pixel, e.g. 256x128 needs 131072 bytes,
        // which matches the ARGB_8888 bitmap filled below.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width*height*4);
        GLES20.glReadPixels(0,0,width,height,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE, pixels);

        Bitmap temp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        temp.copyPixelsFromBuffer(pixels);

        // The read-back is done, so the previous render target can be restored before the slower
        // PNG encoding and file write.
        SBDraw.popRenderTarget();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        temp.compress(Bitmap.CompressFormat.PNG, 100, bos);

        try  {

            File file = new File(SBDraw.context.getFilesDir(), fileName);
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(bos.toByteArray());
            }

            Log.d(dtag, "texture written to file > " + fileName + "  (Base: " + defFileName + ")");

            SBUtil.dumpDataDir();

        }
        catch (Exception e) {
            Log.d(dtag, "exception!", e);
        }
        finally {
            // Runs after success or failure so the temporary bitmap's pixel memory is always
            // freed.
            temp.recycle();
        }


    }

    /**
     * bind() runs first so a pending load creates the GL name that gets attached. The framebuffer
     * is generated once and reused on later calls. An incomplete status is only logged, and the
     * viewport and SBDraw.currentRenderTarget are still set.
     */
    public void setRenderTarget() {
        this.bind();

        if (fboHandle == GLES20.GL_INVALID_VALUE) {
            int fbo[] = new int[1];
            GLES20.glGenFramebuffers(1, fbo, 0);
            fboHandle = fbo[0];
        }

        // set fbo to be rendered
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboHandle);

        // bind our texture to fbo
        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                this.mHandle,
                0 // mip map level
        );

        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(dtag, "Cannot bind framebuffer");
        }

        GLES20.glViewport(0, 0, width, height);
        SBDraw.currentRenderTarget = this;
    }


    /**
     * Case-sensitive match on the text after the last dot: "a.pkm" matches "pkm", "a.PKM" does
     * not, and a name with no dot returns false.
     */
    boolean isExtensionEqualTo(String fileName, String ext) {
        int dotIdx = fileName.lastIndexOf('.');
        if (dotIdx < 0)
            return false;

        String sub = fileName.substring(dotIdx+1);
        if (sub.equals(ext))
            return true;
        return false;
    }

    boolean loadASTC(byte[] pixels) {
        Log.wtf(dtag, "ASTC is not currently supported by any of our boards! :(");

        initNewTexture(true);

        ByteBuffer pixelBuffer = ByteBuffer.wrap(pixels);
        pixelBuffer.position(0);
        GLES20.glTexImage2D(
                textureBindType,
                0,
                GLES20.GL_RGBA, width, height,
                0,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                pixelBuffer
        );

        return false;
    }


    /**
     * Reads the 16-byte PKM header just for the dimensions, then reopens the asset because
     * ETC1Util.loadTexture parses the file from its first byte, header included.
     */
    boolean loadETC1(String path) {
        if (!ETC1Util.isETC1Supported()) {
            Log.e(dtag, "ETC1 texture format is not supported on this board > failed to load > " + path);
            return false;
        }

        initNewTexture(true);

        InputStream ins = null;

        // load header first
        AssetManager mgr = SBDraw.context.getAssets();
        try {
            ins = mgr.open(path);

            final int ETC_PKM_HEADER_SIZE= 16;
            byte hdr[] = new byte[ETC_PKM_HEADER_SIZE];
            ins.read(hdr, 0, ETC_PKM_HEADER_SIZE);

            // width and height are stored as big-endian 16 bit values in the PKM header
            width = (unsignedByte(hdr[8]) << 8) | unsignedByte(hdr[9]);
            height = (unsignedByte(hdr[10]) << 8) | unsignedByte(hdr[11]);

            ins.close();
            ins = mgr.open(path);
            ETC1Util.loadTexture(
                    textureBindType,
                    0,                      /* level */
                    0,                      /* border */
                    GLES20.GL_RGB,          /* fallback format */
                    GLES20.GL_UNSIGNED_SHORT_5_6_5,/* fallback type */
                    ins
            );

        }
        catch (Exception e) {
            Log.e(dtag, "Cannot open PKM/ETC1 file > " + path);
            return false;
        }
        finally {
            try {
                if (ins != null)
                    ins.close();

                Log.d(dtag, "PKM/ETC1 successfully loaded! > " + path + " > " + width + " x " + height);
            }
            catch (IOException e) {
            }
        }

        return true;
    }



    /**
     * The extension picks the loader: .astc and .pkm have their own paths, and anything else is
     * decoded by BitmapFactory. mName is set only on that last path, after the upload.
     */
    boolean loadFromFile(String path) {
        Bitmap bitmap = null;
        AssetManager mgr = SBDraw.context.getAssets();

        if (isExtensionEqualTo(path, "astc")) {
            return loadASTC(SBUtil.loadAssetsFileToArray(path));
        }

        if (isExtensionEqualTo(path, "pkm")) {
            return loadETC1(path);
        }


        try {

            // alpha texture: decoded normally, then converted to ALPHA_8
            boolean bAlphaTexture = (path.charAt(0) == '&');
            if (bAlphaTexture) {
                path = path.substring(1);
            }

            InputStream ins;
            // A leading '/' means an absolute filesystem path; otherwise the path is relative to
            // the app's assets.
            if (path.charAt(0) == '/') {
                File file = new File(path);
                ins = new FileInputStream(file);
            }
            else {
                ins = mgr.open(path);
            }
            bitmap = BitmapFactory.decodeStream(ins);
            ins.close();

            if (bAlphaTexture == true && bitmap != null)
                bitmap = bitmap.copy(Bitmap.Config.ALPHA_8, false);
        }
        catch (IOException e) {
            bitmap = null;
        }

        if (bitmap == null) {
            Log.e(dtag, "Cannot load texture? " + path);
            return false;
        }

        boolean ok = loadFromBitmap(bitmap);
        mName = "Assets://" + path;
        return ok;
    }

    boolean loadFromResource(int resourceId) {
        String resName = SBDraw.context.getResources().getResourceEntryName(resourceId);
        Bitmap bitmap = BitmapFactory.decodeResource(SBDraw.context.getResources(), resourceId);
        if (bitmap == null) {
            Log.e(dtag, "SBTexture::loadFromResource(): unable to load from resource: " + resName);
            return false;
        }
        return loadFromBitmap(bitmap);
    }

    /**
     * initNewTexture generates and binds the name before the upload. width and height are recorded
     * even if the bitmap later proves recycled.
     */
    public boolean loadFromBitmap(Bitmap bitmap) {
        initNewTexture(true);

        width = bitmap.getWidth();
        height = bitmap.getHeight();

        if (bitmap.isRecycled()) {
            Log.wtf(dtag, " bitmap is recycled!?");
            return false;
        }

        // ALPHA_8 bitmaps become Alpha textures, everything else RGBA
        if (bitmap.getConfig() == Bitmap.Config.ALPHA_8) {
            // texImage2D(int target, int level, int internalformat, Bitmap bitmap, int border)
            GLUtils.texImage2D(textureBindType, 0, GLES20.GL_ALPHA, bitmap, 0);
            format = SBTexture.Format.Alpha;
        }
        else {
            GLUtils.texImage2D(textureBindType, 0, bitmap, 0);
            format = SBTexture.Format.RGBA8888;
        }
        return true;
    }

    // binds the texture and sets its min/mag filters
    public void setSamplingMode(boolean bLinearMode) {
        // When called from initNewTexture the name already exists, so this bind() never re-enters
        // deferredLoad.
        this.bind();

        bBilinearSampling = bLinearMode;
        // true selects GL_LINEAR for both filters and false selects GL_NEAREST; initNewTexture
        // passes its argument straight through, so true there means linear.
        int whichMode = bBilinearSampling ? GLES20.GL_LINEAR: GLES20.GL_NEAREST;

        // texture filter controls
        GLES20.glTexParameteri(textureBindType, GLES20.GL_TEXTURE_MIN_FILTER, whichMode);
        GLES20.glTexParameteri(textureBindType, GLES20.GL_TEXTURE_MAG_FILTER, whichMode);
    }

    // GL_CLAMP_TO_EDGE, GL_REPEAT
    public void setTextureWrapMode(int wrapMode) {
        bind();

        uvWrapMode = wrapMode;
        GLES20.glTexParameteri(textureBindType, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
        GLES20.glTexParameteri(textureBindType, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
    }

    // initialize a new "state" of the texture (parameters)
    public void initNewTexture(boolean setDefaultFilters) {
        // A name is generated only when none exists; a texture that already has a name keeps it,
        // and the new upload replaces its contents.
        if (mHandle == GLES20.GL_INVALID_VALUE) {
            int tex[] = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            mHandle = tex[0];
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureBindType, mHandle);

        setSamplingMode(setDefaultFilters);
        setTextureWrapMode(uvWrapMode);
    }

    /**
     * Reallocates storage at the new size and discards the old contents, e.g. set(0, 0, RGB888)
     * leaves an empty texture.
     */
    public void set(int width, int height, Format format) {
        this.width = width;
        this.height = height;
        this.format = format;

        initTextureBuffer();
    }


    /**
     * Maps Format to the GL format and type, using the same value for internal and external
     * format. Passing null data allocates storage without initialising it. Undefined reaches the
     * default case, which returns after binding without allocating anything.
     */
    private void initTextureBuffer() {
        initNewTexture(true);

        int OGL_type = 0;
        int OGL_texIntFormat = 0;

        switch (format) {
        case RGBA8888:
            OGL_type        = GLES20.GL_UNSIGNED_BYTE;
            OGL_texIntFormat= GLES20.GL_RGBA;
            break;

        case RGB888:
            OGL_type        = GLES20.GL_UNSIGNED_BYTE;
            OGL_texIntFormat= GLES20.GL_RGB;
            break;

        case RGBA8888F:
            OGL_type        = GLES20.GL_FLOAT;
            OGL_texIntFormat= GLES20.GL_RGBA;
            break;

        case RGB888F:
            OGL_type        = GLES20.GL_FLOAT;
            OGL_texIntFormat= GLES20.GL_RGB;
            break;

        case Alpha:
            OGL_type        = GLES20.GL_UNSIGNED_BYTE;
            OGL_texIntFormat= GLES20.GL_ALPHA;
            break;

        case RGB888hF:
            OGL_type        = 36193;    // GL_HALF_FLOAT_OES
            OGL_texIntFormat= GLES20.GL_RGB;
            break;

        default:
            return;
        }

        GLES20.glTexImage2D(
                textureBindType,
                0,
                OGL_texIntFormat,
                width,
                height,
                0,
                OGL_texIntFormat,
                OGL_type,
                null
        );

    }

    /**
     * bound0 is set before bind(0), so the nested bind() calls inside deferredLoad's loaders take
     * the early return once a name exists.
     */
    public void bind() {
        if (bound0 == this && mHandle != GLES20.GL_INVALID_VALUE) {
            return;
        }
        bound0 = this;
        this.bind(0);
    }

    // unit - passed to glActiveTexture()
    public void bind(int unit)
    {
        // Applies only while no GL name exists; each pending source is consumed once by
        // deferredLoad.
        if (mHandle == GLES20.GL_INVALID_VALUE) {
            deferredLoad();
        }

        // The unit is an offset from GL_TEXTURE0, e.g. unit 2 activates GL_TEXTURE2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(textureBindType, mHandle);
    }

    // NB: copies from currently bound render target
    public void copyFromRenderTarget(SBRect rc) {
        bind();

        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);

        // GL's origin is bottom-left, so y is flipped against the target height, e.g. height 480,
        // rc.y=10, rc.h=100 gives y2=110 and source y=370.
        GLES20.glCopyTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0,0, (int)rc.x, (int)(SBDraw.getRenderTargetSize().y - rc.y2()), (int)rc.w, (int)rc.h);
    }

    // performs the pending load (calls OpenGL, so it must run on the GL thread)
    void deferredLoad() {
        if ((flags & F_HaveResID) != 0) {
            flags ^= F_HaveResID;

            // failed?
            if (!loadFromResource(defResID)) {
                return;
            }
        }
        if ((flags & F_HaveDimensions) != 0) {
            flags ^= F_HaveDimensions;
            initTextureBuffer();
        }
        if ((flags & F_HaveFileName) != 0) {
            flags ^= F_HaveFileName;
            loadFromFile(defFileName);
        }
        if ((flags & F_HaveBitmap) != 0) {
            flags ^= F_HaveBitmap;
            loadFromBitmap(defBitmap);
        }

    }

    // get internal name (currently the file name unchanged)
    private String getInternalFilename(String fileName) {
        return fileName;
    }

    /**
     * Widens a signed byte to 0..255, e.g. (byte)0xFF becomes 255.
     */
    static int unsignedByte(byte v) {
        return (v&0xFF);
    }

}
