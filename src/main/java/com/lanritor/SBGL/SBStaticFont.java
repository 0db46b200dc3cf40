/*
 * Renders a string once into a texture, so it can be drawn later as an image. The texture is sized
 * from the font's measurement and bound as render target with a matching orthographic projection.
 * It is cleared to transparent and the text drawn in white with decal blending, and the pushed
 * target and projection are popped before returning.
 */
package com.lanritor.SBGL;

import android.util.Log;

public class SBStaticFont
{
    public static SBTexture render(SBTexture dst, SBFont font, String text)
    {return render(dst, font, -1, text);}

    /*
    * renders a string to a texture. supplying a crop margin is optional.
    * */
    public static SBTexture render(SBTexture dst, SBFont font, float cropMargin, String text)
    {
        font.preLoad();
        vec2 sz = font.measure(text);
        // A positive crop margin replaces the measured width, and a zero width is raised to 1, so
        // the texture always has width.
        if(cropMargin > 0) { sz.x = cropMargin; }

        if(sz.x <= 0) { sz.x = 1; } // sanity

        SBDraw.disableClipRect();
        dst.set((int) sz.x, (int) sz.y, SBTexture.Format.RGBA8888);
        dst.setSamplingMode(true);

        Log.i("SBStaticFont", "text = " + text +"   size = " + dst.width + "x" + dst.height);

        SBDraw.pushRenderTarget(dst);
        SBDraw.pushMVP(SBDraw.makeOrtho(dst.width, dst.height, true));
        SBDraw.clearScreen(new vec4(0, 0, 0, 0), false);

        SBDraw.blendMode(SBDraw.BlendMode.GL_Decal);
        SBFont.bCustomBlending = true;

        if(cropMargin < 0) { font.draw(vec2.rmake(0, 0), SBPalette.White, text); }
        else { font.draw(vec2.rmake(0, 0), cropMargin, SBPalette.White, text); }

        SBFont.bCustomBlending = false;
        SBDraw.popRenderTarget ();
        SBDraw.popMVP();
        dst.mName = "StaticFont://" + text;
        return dst;
    }

    public static SBTexture render(SBFont font, String text)
    { return render(new SBTexture(), font, text); }
}
