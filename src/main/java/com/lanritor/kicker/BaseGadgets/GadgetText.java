package com.lanritor.kicker.BaseGadgets;

import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBFont;
import com.lanritor.SBGL.SBFontCache;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.UIVar;
import com.lanritor.SBGL.vec2;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.KickerUI;
import com.lanritor.kicker.wm.LayoutParser;
import com.lanritor.kicker.wm.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * This subclass of a gadget is for a block of text, vertically & horizontally centered within the specified rect.
 * Text to display is specified via the <pre>text</pre> member variable.
 * With the following parameters:
 * <pre>
 *     text         string    The text to display    Optional.
 *     textPal      string    A palette entry name   Optional.
 *     font         string    A font entry name      Optional.
 *     bindVar      string    A UI variable name    Optional. (Binds to UI variable)
 * </pre>
 */
public class GadgetText extends GadgetWindow {
    private static final String TAG = "ZZ."+ GadgetText.class.getName();
    private static final List<ParamDesc> paramSet = Arrays.asList(
        new ParamDesc(DataType.D_String, "text", ParamType.P_Optional),
        new ParamDesc(DataType.D_String, "textPal", ParamType.P_Optional),
        new ParamDesc(DataType.D_String, "font", ParamType.P_Optional),
        new ParamDesc(DataType.D_String, "bindVar", ParamType.P_Optional)
    );

    /**
     * The reference height for converting a font entry's base size to a pixel size:
     * pixel size = canvas height * base size / fontSizeToNC.
     */
    public static final float fontSizeToNC = 650.0f;
    /**
     * The minimum font size to render (if the rendered size is less than this, this number will be used)
     */
    public static final int minFontSize = 4;

    /** The font to display (if text is also set) */
    public SBFont font = null;

    /** The text to display (or null for no text) */
    public String text = null;

    /** The locale-resolved version of the text, or null until it has been resolved */
    public String textResolved = null;

    /** The text as originally parsed from the layout */
    public String originalText = null;

    /** Set until the first render, which then performs a resize. */
    boolean bTextDirty = true;

    /** Specifies the text colour to use (can be set to other colours than white for highlights) */
    public vec4 textColour = SBPalette.White;

    /** Runtime calculated position to display text */
    public vec2 textPos = new vec2();

    boolean bRenderDebug = false;

    /** Specifies which font entry to use (as looked up from the resources) */
    public WindowManager.FontEntry fontEntry = null;

    /** If set, specifies that any text over will be clipped to the render rectangle. By default this is true  */
    public boolean bClipRect = true;

    /** UI variable whose value is formatted into the text, or null */
    UIVar boundVar = null;

    /**
     * Clearing the resolved copy makes the next render re-resolve the locale and recenter.
     */
    public void setText(String newText){text = newText; textResolved = null;}
    public String getText() {
        return text;
    }


    @Override
    public void render(SBRect drawAtRect) {
        super.render(drawAtRect);

        //no text - don't draw anything
        if (text == null) return;

        if (bTextDirty) {
            bTextDirty = false;
            // The first render fires a resize so the font is created from fontEntry before the
            // null check below; that resize also clears textResolved, so the text is re-resolved
            // below.
            onUIEvent(UIEvent.EV_OnResize);
        }

        if (font == null) {
            Log.e(TAG, "gadget has no font? "+this);
            return;
        }

        //it's render-called for the first time? make a resolved version of the text.
        if (textResolved == null) {
            textResolved = KickerUI.instance.locale.resolve(text);
            recenterText();
        }

        // The push and pop must stay paired, so every early return sits above this point.
        if (bClipRect) {
            SBDraw.pushClipRect(drawAtRect);
        }
        vec2 renderPos = vec2.rmake(drawAtRect.x + textPos.x, drawAtRect.y + textPos.y);
        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
        if (bRenderDebug) {
            Log.d(TAG, "RENDER-DBG: text=" + text + "  pos "+textPos + "  bgcol"+ backgroundColour + "  textCol="+ textColour);
        }
        if (boundVar != null) {
            // The bound value can change between frames, so the position is recomputed on every
            // render.
            recenterText();
            vec2 topLeft = vec2.rmake(drawAtRect.x+textPos.x, drawAtRect.y+textPos.y);
            // textResolved is used as a String.format pattern with boundVar.val as its only
            // argument, so a stray '%' in the text makes format throw.
            font.draw(topLeft, textColour,
                String.format(textResolved, boundVar.val));
        } else {
            // Unbound text ignores textPos.x. It starts 0.01 NC in from the left and is drawn with
            // the width reduced by that inset on both sides.
            float advX = owner.ncToScreen(vec2.rmake(0.01f, 0.0f)).x;
            renderPos.x = drawAtRect.x + advX;
            font.draw(renderPos, drawAtRect.w - advX * 2, textColour, textResolved);
        }
        if (bClipRect) {
            SBDraw.popClipRect();
        }
    }

    @Override
    public List<ParamDesc> getParamSet() {
        // Copies the parent's list so it is never modified when this class adds its own entries.
        List<ParamDesc> paramSetFinal = new ArrayList<>(super.getParamSet());
        paramSetFinal.addAll(paramSet);
        return paramSetFinal;
    }

    @Override
    public void parseJSON(LayoutParser.ParserState parserState, JSONObject obj) throws Exception {
        super.parseJSON(parserState, obj);

        // A missing "text" becomes the literal "undefined", so text is never null after parsing.
        if (obj.has("text") == false) {
            text = "undefined";
        } else {
            setText(obj.getString("text"));
        }
        originalText = text;

        if (obj.has("font")) {
            String fontName = obj.getString("font");
            fontEntry = owner.fontAtlas.get(fontName);
            if (fontEntry == null) {
                Log.e(TAG, "Cannot find font entry named: "+fontName);
                // An unknown font, palette entry or variable name aborts the layout parse.
                throw new Exception();
            }
        } else {
            //no explicit font entry - use the default.
            fontEntry = owner.defaultFont;
        }

        if (obj.has("textPal")) {
            String colName = obj.getString("textPal");
            textColour = owner.colourPalette.get(colName);
            if (textColour == null) {
                Log.e(TAG, "Cannot find palette entry named: " + colName);
                throw new Exception();
            }
        }

        if (obj.has("bindVar")) {
            String varName = obj.getString("bindVar");
            boundVar = owner.uiVariables.get(varName);
            if (boundVar == null) {
                Log.e(TAG, "Cannot find variable named: "+varName);
                throw new Exception();
            }
        }
    }

    public void dump() {
        Log.d(TAG, "DUMP: bgCol = "+ backgroundColour + "  text = "+text+"   textcol = "+textColour);
    }

    @Override
    public void onUIEvent(UIEvent ev) {
        super.onUIEvent(ev);
        if (ev == UIEvent.EV_OnResize) {
            //recreate the font at a size matching the current canvas height
            textResolved = null;

            if (fontEntry == null) {
                Log.e(TAG, "GadgetText: " + this + ": bad font entry (fontEntry==null)");
                return;
            }

            // Pixel size scales with canvas height, e.g. height 1300 and base size 20 give 1300 *
            // 20 / 650 = 40 pixels. The floor can drop small results below minFontSize, so they
            // are clamped to 4.
            int fontHeightPix = (int) Math.floor((owner.aspectRect.h * fontEntry.baseSize) / fontSizeToNC);
            if (fontHeightPix < minFontSize) {
                fontHeightPix = minFontSize;
            }

            font = SBFontCache.get(fontEntry.name, fontHeightPix);
            if (font == null) {
                Log.e(TAG, " ERROR LOADING FONT!?");
            }

            //re-center text inside the gadget
            recenterText();
        }
    }

    void recenterText() {
        // On resize textResolved has just been cleared, so this returns early and never measures
        // with a missing font. Centering then happens on the next render, after the text is
        // resolved.
        if (textResolved == null) return;
        // A bound variable is measured as it is drawn, formatted.
        vec2 offset = font.measure(boundVar != null ? String.format(textResolved, boundVar.val) : textResolved);
        // Centred in the gadget, e.g. width 200 and measured width 120 give x = 40.
        textPos.x = (screenPos.w - offset.x) * 0.5f;
        textPos.y = (screenPos.h - offset.y) * 0.5f;
    }

    @Override
    public String toString() {
        if (internalName != null) return internalName;
        String gText = text != null ? text : "???";
        // Newlines are swapped for NUL to keep the label on one line, and it is cut to 14
        // characters.
        gText = gText.replace("\n", "\0");
        if (gText.length() > 14) gText = gText.substring(0, 14);
        return "GadgetText(" + gText + ")";
    }
}
