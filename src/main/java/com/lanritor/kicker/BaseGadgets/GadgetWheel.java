/*
 * A vertical picker wheel that scrolls either through integer values or through a set of child
 * windows, and keeps the value at its centre in curSel. Integer values can be shown plainly,
 * through format strings or from a fixed string list. Touch events shift scrollOfs and pass a
 * release velocity to updateScrolling, which render calls once per frame to apply inertia, snap
 * toward whole items, step curSel and clamp it to the range. render draws the visible rows into a
 * pooled offscreen texture, then draws that texture into the gadget through a barrel distortion
 * shader. calcMeasure runs on resize and must set font, itemSize, centreY and the row counts
 * before render uses them, while parseJSON and EV_OnShow set the range and the bound variable.
 */
package com.lanritor.kicker.BaseGadgets;

import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBFont;
import com.lanritor.SBGL.SBFontCache;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBShader;
import com.lanritor.SBGL.SBShaderCache;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBUtil;
import com.lanritor.SBGL.UIVar;
import com.lanritor.SBGL.vec2;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.KickerUI;
import com.lanritor.kicker.wm.LayoutParser;
import com.lanritor.kicker.wm.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GadgetWheel extends GadgetWindow
{
    private final static String TAG ="ZZ."+GadgetWheel.class.getName();

    final boolean bSmoothSnap=true;//true = no ratchety feel, false = ratchet

    public int minValue=1,maxValue=10;

    /**
     * Pixel offset of the centre row from its resting place. Paging in updateScrolling keeps it
     * within half an item of zero, and a negative value moves the wheel toward higher values.
     */
    float scrollOfs=0;
    float scrollVel=0;//volocity in pixels a frame
    float startDragPos;

    int auxLines;
    int fontSize;
    int totalVisLines;
    SBFont font;
    public int curSel=0;//current selection (value, not item index)

    public WindowManager.FontEntry fontEntry=null;

    public UIVar boundVar=null;

    vec4 textColour = SBPalette.White;

    /**
     * Drag distance from touch-down as of the previous drag event, so each drag event adds only
     * the change since the last one.
     */
    float lastRelOfs=0;
    /**
     * Most recent per-event drag change; it becomes scrollVel when the finger lifts.
     */
    float lastTouchVel=0;

    SBShader barrelShader=SBShaderCache.get("wheelBarrelDistort.shader");
    SBShader barrelShaderRGB=SBShaderCache.get("wheelBarrelDistortRGB.shader");

    boolean bIsDragging=false;
    /**
     * Set only by drag events, so after release it keeps the value from the last drag.
     */
    boolean bDragMove=false;

    public boolean bDebugMode=false;

    boolean bTouching=false; //we are touching the screen
    boolean bCanInertial=false; //we can do inertial scrolling

    final float snapVelThreshold=0.03f;//if velocity(as ratio to line size) is below this then snap time

    /**
     * Factor applied to scrollVel on each inertial tick. With itemSize 40, a fling of 10 pixels
     * per tick falls below the 1.2 pixel stop threshold after 14 ticks.
     */
    final float velProportionalDrag=0.85f;

    //if unchanged for this many ticks, then start snapping back
    int dragMoveIdleTime=0;
    int spamCount=20;

    public boolean bCentreText=true;
    public boolean bIdleSnapping=false;

    int lastCurSel=0;
    float textureUpscaleFactor=1.0f; //for text super sampling. set to 2x for 2xSS

    final vec4 guideHighlightColour=new vec4(0.5f,0.5f,0.52f,0);
    /**
     * Height multiplier for the offscreen texture relative to the target rect; the final draw
     * squeezes the texture back into the gadget's height.
     */
    final float texHeightScale=1.5725f;
    public String textFormat=null;
    public String textFormatSingular=null;

    public String[] enumStrings=null; //if non-null, then this overrides min/max and textFormat

    public GadgetWindow enumWindows[]=null; //if non-null, then this overrides min/max
    /**
     * Spacing between rows in texture pixels; paging and snapping are measured in multiples of it.
     */
    float itemSize;

    float itemHeight,itemBottom;
    /**
     * Top of the centre row in texture space, placed so the space above and below one row is
     * equal.
     */
    float centreY;

    /**
     * Names of UI variables read on EV_OnShow to replace maxValue and minValue.
     */
    String minValueVar=null,maxValueVar=null;
    boolean bWrap=false;


    public GadgetWheel()
    {
        windowFlags|=F_Touchable;
    }

    @Override
    public void onTouchEvent(WindowManager.InputEvent ev)
    {
        // Touch down records the reference position and stops any motion, so the finger catches a
        // running fling.
        if(ev.type== WindowManager.EventType.EV_TouchDown)
        {
            startDragPos=ev.sy;
            lastRelOfs=0;
            lastTouchVel=0;

            scrollVel=0; //kill velocity

            bIsDragging=false;
            bTouching=true;
        }
        else if(ev.type== WindowManager.EventType.EV_TouchDrag)
        {
            // Distance dragged since touch down. Subtracting it from the previous distance gives
            // the change since the last event: sy going 100, 110, 125 gives changes of 10 then 15.
            // A finger moving down therefore raises scrollOfs and lowers curSel.
            float curTouchPos=startDragPos-ev.sy;

            lastTouchVel=lastRelOfs-curTouchPos;//each tick, we use the velocity as last time not the original pos

            scrollOfs+=lastTouchVel; //recalc scroll offset

            lastRelOfs=curTouchPos; //measure absolute relative to finger down

            bIsDragging=true;
            bDragMove=Math.abs(lastTouchVel)>0;
        }
        else if(ev.type== WindowManager.EventType.EV_TouchUp)
        {
            bTouching=false;
            bIsDragging=false;
            // The last drag change becomes the fling speed, and bCanInertial lets updateScrolling
            // decay it before snapping starts.
            scrollVel=lastTouchVel; //take velocity from drag

            bCanInertial=true;//resume inertial scrolling (if possible!)

            Log.d(TAG,"Touch up > starting inertial mode");
            snapNearest();
        }
    }

    void updateSmoothSnap()
    {
        // Works in item units: curPosF is the offset measured in items and modPosF is its
        // fractional part.
        float curPosF=scrollOfs/itemSize;
        float velF=scrollVel/itemSize;//velocity in gadgetFractions
        float modPosF= SBUtil.mod(curPosF,1.0f);// 1.9 -> 0.9  , -1.9 -> 0.1

        // Keeps the bound variable in step with the selection on every snap step.
        if(boundVar!=null)
            boundVar.val=curSel;

        if(velF!=0 || modPosF!=0)
        {
            // Close enough to a whole item, with scrollVel under 0.1: land exactly on the item and
            // drop the velocity.
            if(Math.abs(modPosF)<0.01f && scrollVel<0.1f)
            {
                //kill velocity and snap position
                if(modPosF<0.5f)
                    curPosF=(float)Math.floor(curPosF);
                else
                    curPosF=(float)Math.floor(curPosF)+1;

                velF=0;
            }
            else
            {
                // Otherwise push the velocity toward the nearer item in proportion to the
                // fraction. For example, scrollOfs 12 with itemSize 40 gives 0.3, so velF drops by
                // 0.06 items, which is -2.4 pixels per tick if it started at zero.
                float snapForceRepulsion=0.2f;

                float test;

                if(modPosF<0.5f)
                {
                    velF-=snapForceRepulsion*modPosF;
                    // If this step would carry the position past the item boundary, the velocity
                    // is cut to 30% so it settles rather than jumping across.
                    test=modPosF+velF;
                    if(test<=0)
                    {
                        Log.i(TAG, " crossed min");
                        velF*=0.3f;
                    }
                }
                else
                {
                    velF+=snapForceRepulsion*modPosF;
                    test=modPosF+velF;
                    if(test>=1)
                    {
                        Log.i(TAG,  " crossed max");
                        velF*=0.3f;
                    }
                }
            }

            // Only the snap branch changes the position; in the push branch curPosF is unchanged,
            // and updateScrolling applies the new velocity.
            scrollOfs=curPosF*itemSize;
            scrollVel=velF*itemSize;//velocity in pixels per tick
        }
	}

    void updateScrolling()
    {
        int lowItem,hiItem;

        // Valid selection range: child window indices in window mode, minValue to maxValue
        // otherwise.
        if(enumWindows!=null)
        {
            hiItem=enumWindows.length-1;
            lowItem=0;
        }
        else
        {
            lowItem = minValue;
            hiItem = maxValue;
        }

        // At either end, motion stops as soon as the offset points further past it. This check
        // runs before velocity is applied and again after paging.
        if(curSel<lowItem || (curSel==lowItem && scrollOfs>0))
        {
            curSel=lowItem;
            scrollOfs=0;
            scrollVel=0;
            return;
        }

        if(curSel>hiItem || (curSel==hiItem && scrollOfs<0)) //dont recurse past end
        {
            curSel=hiItem;
            scrollOfs=0;
            scrollVel=0;
            return;
        }

        // With no finger down and inertia finished, the wheel is pulled toward the nearest whole
        // item on every tick.
        if(!bTouching  && !bCanInertial)
        {
            updateSmoothSnap();
        }

        // Optionally also snaps while a finger rests still, once 10 consecutive ticks pass without
        // drag movement.
        if(bIdleSnapping)
        {
            //check for still drag > autosnap
            if(bDragMove)
                dragMoveIdleTime=0;
            else
                dragMoveIdleTime++;

            if(!bDragMove && dragMoveIdleTime>=10)
            {
                updateSmoothSnap();
            }
        }

        // Velocity is applied before it decays, so the first inertial tick moves by the full
        // release change.
        scrollOfs+=scrollVel;

        if(bCanInertial && !bIsDragging)//if touch up and dragged off screen, then take velocity from drag
        {
            scrollVel*=velProportionalDrag;//since scrollOfs and gadgetHeight can be in pixels, they cancel
            // Once speed falls below 3% of an item per tick, inertia ends and the smooth snap
            // takes over on later ticks.
            if(Math.abs(scrollVel)<snapVelThreshold*itemSize)
                bCanInertial=false;
        }

        //forward paging
        while(scrollOfs<-(itemSize*0.5f))
        {
            // Each item's worth of offset moves the selection by one value. With itemSize 40, an
            // offset of -25 becomes 15 and curSel rises by one, and the loops handle flings that
            // cross several items in one tick.
            scrollOfs+= itemSize;
            curSel++;
        }
        //backward paging
        while(scrollOfs>(itemSize*0.5f))
        {
            scrollOfs-= itemSize;
            curSel--;
        }

        // Clamped again, because paging may have passed either end.
        if(curSel<lowItem || (curSel==lowItem && scrollOfs>0))
        {
            curSel=lowItem;

            scrollOfs=0;
            scrollVel=0;
            return;
        }
        if(curSel>hiItem || (curSel==hiItem && scrollOfs<0))
        {
            curSel=hiItem;

            scrollOfs=0;
            scrollVel=0;
        }
    }

    @Override
    public void render(SBRect r)
    {
        super.render(r); //take care of autosizing

        // A zero-sized gadget draws nothing and does not advance its scrolling.
        if(screenPos.w<=0 || screenPos.h<=0)
            return;

        // Scrolling advances once per rendered frame, so all speeds and tick counts are per frame.
        updateScrolling(); //measure the bouncey-bounce

        if(boundVar!=null)
            boundVar.val=curSel;

        // Offscreen size: a 200 by 100 rect with upscale 1 gives a 200 by 157 texture.
        int superW=(int)(r.w*textureUpscaleFactor);
        int superH=(int)(r.h*textureUpscaleFactor*texHeightScale);

        // Locked from the owner's pool and released after the final draw. The render target and
        // MVP pushed here are popped before that draw, so it goes to the previous target.
        SBTexture superTex=owner.tempTexturePool.lock(superW,superH, SBTexture.Format.RGB888);

        SBDraw.disableClipRect();
        SBDraw.pushRenderTarget(superTex);
        SBDraw.pushMVP(SBDraw.makeOrtho(superW,superH,true));

        SBDraw.clearScreen(SBPalette.Black,false);

        // Rows start auxLines items above the centre row; row number auxLines sits at centreY plus
        // scrollOfs and shows curSel.
        float ys=centreY - (auxLines*itemSize) + scrollOfs-3; //startY , 3 for headroom (for underline)

        // Out-of-range indices are skipped by continue, which still runs the ys and itemIdx
        // increments, so later rows stay aligned.
        int itemIdx=curSel-auxLines; //may be negative
        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);

        //draw numeric text
        for(int pass=0; pass<totalVisLines; pass++,ys+=itemSize,itemIdx++)
        {
            String txt;

            if(enumWindows!=null)
            {
                if(itemIdx<0 || itemIdx>enumWindows.length-1)
                    continue;
            }
            else
            {
                if(itemIdx < minValue || itemIdx > maxValue)
                    continue;

                txt=textForItem(itemIdx);

                vec2 size=font.measure(txt);

                // Left-aligned text starts at a small inset taken from owner.ncToScreen; centred
                // text ignores it.
                float lo=owner.ncToScreen(vec2.rmake(0.01f,0)).x;

                float xs=lo;
                if(bCentreText)
                    xs=(screenPos.w-size.x)*0.5f;

                // Text is drawn white, and textColour tints the whole texture in the final draw.
                font.draw(vec2.rmake(xs,ys), SBPalette.White,txt);
            }

            if(enumWindows!=null)
            {
                // Each child window is placed in texture space, centred horizontally on the
                // current row, then drawn through the owner's render handler.
                GadgetWindow item=enumWindows[itemIdx];
                item.screenPos.x=(screenPos.w-item.screenPos.w)*0.5f;
                item.screenPos.y=ys;

                owner.depthLastRecurse(item, owner.renderWindowHandler);
            }
        }

        SBRect focusRect=new SBRect(0,centreY ,r.w,itemHeight);


        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);

        vec4 col=SBPalette.White;

        float lineSizeDiv=1;

        // Guide lines bracket the centre row. In window mode they sit at its top and one itemSize
        // below; in text mode they are moved by the font's descent and ascent.
        float ys0=centreY;
        float ys1=centreY+itemSize;

        if(enumWindows==null)
        {
            ys0+=(font.fontDescent-9);
            ys1=centreY+font.fontAscent;
        }

        SBDraw.drawRect(SBRect.rmake(0,ys0,focusRect.w/lineSizeDiv,1), col);
        SBDraw.drawRect(SBRect.rmake(0,ys1,focusRect.w/lineSizeDiv,1), col);

        SBDraw.popMVP();
        SBDraw.popRenderTarget();

        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);

        //super sampling, draw upscale texture

        SBShader sh;
        // The RGB shader variant is used for child windows and the other for text.
        if(enumWindows==null)
            sh=barrelShader;
        else
            sh=barrelShaderRGB;

        sh.enable();

        // Draws the texture back at the gadget's own size, which compresses the extra texture
        // height.
        SBDraw.drawTexture(SBRect.rmake(r.x,r.y,screenPos.w,screenPos.h), superTex,textColour,sh);
        SBDraw.blendMode(SBDraw.BlendMode.GL_Decal);
        owner.tempTexturePool.release(superTex);

        if(curSel!=lastCurSel)
        {
            lastCurSel=curSel;
        }
    }

    /**
     * The string list is indexed directly by the value, since parseJSON sets minValue to 0 for it.
     * textFormatSingular applies only to 1, so formats "%d mins" and "%d min" give "2 mins" and "1
     * min". The result then goes through the UI locale resolver.
     */
    public String textForItem(int i)
    {
        String txt;

        if(enumStrings!=null)
            txt=enumStrings[i];
        else if(textFormat!=null)
        {
            if(textFormatSingular!=null && i==1)
                txt=String.format(textFormatSingular,i);
            else  txt=String.format(textFormat,i);
        }
        else
            txt=String.format("%d",i);

        return KickerUI.instance.locale.resolve(txt);
    }

    void snapNearest()
    {
    }

    public void calcMeasure()
    {
        // Uses the same height scale as render's texture, so rows are counted in texture pixels.
        float superH=screenPos.h*textureUpscaleFactor*texHeightScale;

        if(enumWindows!=null)
        {
            // Window mode takes its row height from the first child window only; an empty array
            // leaves all measurements unchanged.
            if(enumWindows==null || enumWindows.length==0)
                return;

            float fontScaledSize=enumWindows[0].screenPos.h;

            // Rows that fit: with superH 157 and 40 pixel rows, 3 fit, auxLines is 2 and
            // totalVisLines becomes 5. That covers curSel-2 to curSel+2, and centreY is (157-40)/2
            // = 58.5.
            totalVisLines =(int)(superH/fontScaledSize);

            auxLines= totalVisLines /2 +1;
            totalVisLines+=2;//add + 2 for top and bottom aux draws

            float superCentreY=(superH-fontScaledSize)/2;
            centreY =superCentreY;

            Log.e(TAG,"Gadgetwheel > enumwindow mode > total items "+enumWindows.length+
                    "  totalVisLines = "+ totalVisLines +"  item[0].h = "+ enumWindows[0].screenPos.h);
        }
        else
        {

            // Text mode needs fontEntry from parseJSON; without it nothing is measured.
            if(fontEntry==null)
            {
                Log.e(TAG, "GadgetText: " + this + ": bad font entry?!");
                return;
            }

            // Font size scales the layout height against GadgetText.fontSizeToNC: a height of 1300
            // with baseSize 20 gives 40. It never goes below GadgetText.minFontSize.
            fontSize = (int) (owner.aspectRect.h*fontEntry.baseSize/GadgetText.fontSizeToNC);
            if(fontSize<GadgetText.minFontSize)
                fontSize=GadgetText.minFontSize;

            font = SBFontCache.get(fontEntry.name, fontSize);
            font.lazyLoad();

            float fontScaledSize=fontSize;

            totalVisLines =(int)(superH/fontScaledSize);

            auxLines= totalVisLines /2 +1;
            totalVisLines+=2;//add + 2 for top and bottom aux draws

            float superCentreY=(superH-fontScaledSize)/2;
            centreY=superCentreY;
        }

        if(enumWindows!=null)
        {
            // Window rows get an extra gap of 1% of the display height, while text rows are
            // exactly fontSize apart.
            itemSize = enumWindows[0].screenPos.h + owner.displayHeight * 0.01f;
            itemHeight=itemSize*1.2f;

            itemBottom=0;
        }
        else
        {
            itemSize = fontSize;
            itemHeight=font.fontHeight;
            itemBottom=font.fontDescent;
        }
    }

    @Override
    public void onUIEvent(UIEvent ev)
    {
        super.onUIEvent(ev);

        switch (ev)
        {
            case EV_OnResize:
                // Measurements depend on the gadget's size, so they are recomputed on each resize.
                calcMeasure();
                break;


            case EV_OnHide:
            {
                // Hiding drops any pending drag or fling state.
                lastRelOfs=0;
                lastTouchVel=0;

                scrollVel=0; //kill velocity

                snapNearest();
            }
            break;

            case EV_OnShow:
            {
                int minVal,maxVal;

                if(enumWindows!=null)
                {
                    minVal=0;
                    maxVal=enumWindows.length-1;
                }
                else
                {
                    minVal=minValue;
                    maxVal=maxValue;
                }

                // The bound variable's value replaces the current selection. Then min and max may
                // be replaced from named UI variables, and curSel is clamped to minVal..maxVal.
                if(boundVar!=null)
                    curSel=boundVar.val;

                if(maxValueVar!=null)
                {
                    UIVar uiv = owner.uiVariables.get(maxValueVar);
                    maxValue = uiv.val;
                }
                if(minValueVar!=null)
                {
                    UIVar uiv = owner.uiVariables.get(minValueVar);
                    minValue = uiv.val;
                }

                if(curSel<minVal)
                    curSel=minVal;
                if(curSel>maxVal)
                    curSel=maxVal;
            }
            break;
        }
    }

    /**
     * Layout parameters this gadget accepts on top of its parent's.
     */
    static final private List<ParamDesc> paramSet= Arrays.asList(
        new ParamDesc(DataType.D_Integer,"minValue",ParamType.P_Optional),
        new ParamDesc(DataType.D_Integer,"maxValue",ParamType.P_Optional),
        new ParamDesc(DataType.D_String,"maxValueVar",ParamType.P_Optional),
        new ParamDesc(DataType.D_String,"minValueVar",ParamType.P_Optional),
        new ParamDesc(DataType.D_Integer,"defValue",ParamType.P_Optional),
        new ParamDesc(DataType.D_String,"font",ParamType.P_Optional), // reference
        new ParamDesc(DataType.D_String,"bindVar",ParamType.P_Optional),
        new ParamDesc(DataType.D_String,"textFormat",ParamType.P_Optional),
        new ParamDesc(DataType.D_String,"textFormatSingular",ParamType.P_Optional),
        new ParamDesc(DataType.D_String,"textPal",ParamType.P_Optional),
        new ParamDesc(DataType.D_Array,"enumStrings",ParamType.P_Optional)
    );
    public List<ParamDesc> getParamSet()
    {
        // Copies the parent's list first, and paramSet is only appended to that copy.
        List<ParamDesc> list=new ArrayList<>(super.getParamSet());
        list.addAll(paramSet);
        return list;
    }

    public void parseJSON(LayoutParser.ParserState ps, JSONObject json) throws Exception
    {
        super.parseJSON(ps,json);

        if(json.has("textFormat"))
            textFormat=json.getString("textFormat");
        if(json.has("textFormatSingular"))
            textFormatSingular=json.getString("textFormatSingular");

        if(json.has("minValue"))
            minValue=json.getInt("minValue");
        if(json.has("maxValue"))
            maxValue=json.getInt("maxValue");

        if(json.has("maxValueVar"))
        {
            maxValueVar = json.getString("maxValueVar");
        }
        if(json.has("minValueVar"))
        {
            minValueVar = json.getString("minValueVar");
        }

        // The range is applied to curSel before defValue is read, so defValue itself is only
        // clamped later, on EV_OnShow.
        if(curSel<minValue) curSel=minValue;
        if(curSel>maxValue) curSel=maxValue;

        if(json.has("defValue"))
            curSel=json.getInt("defValue");

        if(json.has("bindVar"))
        {
            String varName= json.getString("bindVar");
            // The lookup uses owner's uiVariables, and an unknown name aborts parsing with an
            // exception.
            boundVar=owner.uiVariables.get(varName);

            if(boundVar==null)
                throw new Exception( "Cannot find variable named: "+varName);
        }

        // A string list replaces the numeric range with its indices 0 to n-1. An empty array sets
        // maxValue to -1 and leaves enumStrings unset.
        if(json.has("enumStrings"))
        {
            JSONArray aj=json.getJSONArray("enumStrings");
            int n=aj.length();

            if(n>0)
            {
                enumStrings=new String[n];

                for(int i=0;i<n;i++)
                    enumStrings[i]= aj.getString(i);
            }

            minValue=0;
            maxValue=n-1;
        }

        // A named font must exist in the font atlas; without a name, the first entry from the
        // atlas's iteration is used.
        if(json.has("font"))
        {
            String fontName= json.getString("font");
            fontEntry=owner.fontAtlas.get(fontName);
            if(fontEntry==null)
                throw new Exception( "Cannot find font entry named: "+fontName);
        }
        else
            fontEntry=owner.fontAtlas.entrySet().iterator().next().getValue();    //default to 1st text entry

        if(json.has("textPal"))
        {
            String palName= json.getString("textPal");
            // The palette entry becomes textColour, which tints the final texture draw.
            textColour=owner.colourPalette.get(palName);
            if(textColour ==null)
                throw new Exception("Cannot find palette entry named: "+palName);
        }
    }

    public String toString() { return "GadgetWheel"; }
}
