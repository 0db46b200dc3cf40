/*
 * Plays a one-shot zoom-in of a localized image each time the gadget is shown, while the owner's
 * background scale swells and settles. EV_OnShow loads the texture and resets the frame counter,
 * so render relies on a show event having set the texture. A global event is dispatched once per
 * show, near the end of the run.
 */
package com.lanritor.kicker.KickerGadgets;

import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBTextureFileCache;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.KickerUI;
import com.lanritor.kicker.wm.LayoutParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Big announcements
 */

public class GadgetAnnounce extends GadgetWindow
{
    private static final String TAG = "ZZ."+GadgetAnnounce.class.getName();

    /** Hardcoded animation timing */
    final  int animNumFrames = 25;
    /**
     * Frames rendered since the last show; counts up to animNumFrames, then holds.
     */
    int curAnim = 0;

    @Override
    public void render(SBRect aspectRect)
    {
        super.render(aspectRect);

        // Progress from 0 to 1; e.g. curAnim 12 gives p = 0.48.
        float p = ((float)curAnim) / animNumFrames;

        texture.bind();
        float w = aspectRect.w*0.5f;
        // Keeps the texture's aspect ratio at half the gadget width; a 400x100 texture in an
        // 800-wide rect gives w = 400, h = 100.
        float h = (((float)texture.height) / texture.width) * w;
        SBRect texrect = new SBRect(0,0,w,h);
        texrect.x = aspectRect.centre().x - texrect.w*0.5f;
        texrect.y = aspectRect.centre().y - texrect.h*0.5f;
        // Zoom runs from 9 at p = 0 down to 1 at p = 1; at p = 0.48 it is 1 + 0.52*8 = 5.16.
        texrect.mul(1.0f+(1.0f-p)*8.0f);
        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
        SBDraw.drawTexture(texrect, texture, SBPalette.White);

        // Half a sine period, so the background scale goes 1.0, up to 1.2 at p = 0.5, and back to
        // 1.0.
        float t = (float) Math.sin(Math.PI*p); 
        owner.backgroundScale = 1.0f + t*0.2f;

        if (curAnim<animNumFrames)
        {
            curAnim++;
            // Fires as the counter steps from 23 to 24, before the p = 0.96 and p = 1 frames are
            // drawn; the counter then stops at 25, so this happens once per show.
            if (curAnim == animNumFrames-1)
            {
                Log.d(TAG, "Announce complete!");
                dispatchGlobalEvent();
            }
        }
    }

    @Override
    public List<ParamDesc> getParamSet()
    {
        // Copies the base list before appending, leaving the fixed-size static list untouched.
        List<ParamDesc> ret = new ArrayList<>(super.getParamSet());
        ret.addAll(paramSet);
        return ret;
    }

    private static final List<ParamDesc> paramSet = Arrays.asList(
            new ParamDesc( DataType.D_String, "imageName", ParamType.P_Mandatory),
            new ParamDesc( DataType.D_Integer,"imageScale", ParamType.P_Optional),
            new ParamDesc( DataType.D_String,"soundName", ParamType.P_Optional)
    );

    /** ImageName parameter (logically SBTexture)*/
    String textureName;
    SBTexture texture;

    @Override
    public void parseJSON(LayoutParser.ParserState pstate, JSONObject o) throws Exception
    {
        super.parseJSON(pstate, o);
        // getString throws when imageName is absent, so a missing mandatory image fails parsing.
        textureName = o.getString("imageName");
    }

    @Override
    public String toString()
    {
        return (internalName != null ? internalName : "GadgetAnnounce");
    }

    @Override
    public void onUIEvent(UIEvent evt)
    {
        super.onUIEvent(evt);
        switch(evt)
        {
            case EV_OnShow:
                // Resolves the name through the locale before the cache lookup, then restarts the
                // animation so every show replays it.
                texture = SBTextureFileCache.get(KickerUI.instance.locale.resolve(textureName));
                curAnim = 0;
                break;
            case EV_OnResize:
                break;
            default:;
        }
    }
}
