/*
 * Lays out a container's children from its "layout", "layoutFit", "layoutGap" and "layoutMargin"
 * JSON fields. fromJSON reads these fields, apply runs once per child in document order and stacks
 * the child along one axis by advancing placePos, and finaliseLayout runs after the tree is parsed
 * to share the container's extent equally when layoutFit is set. Horizontal margins and gaps are
 * divided by uiAspect, and vertical ones are used as given.
 */
package com.lanritor.kicker.wm;

import android.util.Log;

import com.lanritor.kicker.BaseGadgets.GadgetWindow;

import org.json.JSONObject;

public class LayoutPlacer {
    private static final String TAG = "ZZ."+LayoutPlacer.class.getName();
    enum LayoutMode {
        L_Manual,L_Horiz,L_Vert,
        L_HorizRev,L_VertRev,
    }
    /**
     * L_Manual stacks nothing; apply only applies the margin inset.
     */
    LayoutMode mode = LayoutMode.L_Manual;
    float margin=0.0f;
    float gap=0.0f;
    boolean bAutoFit = false;
    /**
     * Running offset along the stacking axis: the distance already used by earlier children plus
     * their gaps.
     */
    float placePos;



    void fromJSON(JSONObject def) throws Exception{
        placePos = 0.0f;
        if (def.has("layout")) {
            String layoutMode = def.getString("layout");

            if (layoutMode.equalsIgnoreCase("horiz")) mode=LayoutMode.L_Horiz;
            else if (layoutMode.equalsIgnoreCase("vert")) mode=LayoutMode.L_Vert;
            else if (layoutMode.equalsIgnoreCase("horizRev")) mode=LayoutMode.L_HorizRev;
            else if (layoutMode.equalsIgnoreCase("vertRev")) mode=LayoutMode.L_VertRev;
            else {
                Log.d(TAG,"Unknown layout mode '"+layoutMode+"'");
                throw new Exception();
            }
        }
        // With layoutFit, apply only resolves fill sizes and leaves positions to finaliseLayout.
        if (def.has("layoutFit")) bAutoFit = def.getBoolean("layoutFit");


        // Integer normalised units; for example, 20 becomes a gap of 0.02.
        if (def.has("layoutGap"))
            gap = def.getInt("layoutGap")/LayoutParser.normalisedUnits;

        if (def.has("layoutMargin"))
            margin = def.getInt("layoutMargin")/LayoutParser.normalisedUnits;
    }

    void apply(GadgetWindow newGadget) {
        // With uiAspect 16/9 ≈ 1.778, a margin of 0.02 becomes about 0.01125 across x.
        float nmargin = margin / newGadget.owner.uiAspect;
        float ngap = gap /newGadget.owner.uiAspect;

        // A negative size comes from "*" and fills what is left of the parent, less the margin;
        // along the stacking axis that is what is left after placePos.
        boolean bHoriz = mode == LayoutMode.L_Horiz || mode == LayoutMode.L_HorizRev;
        if (newGadget.ncPos.w<0)
            newGadget.ncPos.w = newGadget.parentWindow.ncPos.w - (bHoriz ? placePos : 0) - nmargin;
        if (newGadget.ncPos.h<0)
            newGadget.ncPos.h = newGadget.parentWindow.ncPos.h - (bHoriz ? 0 : placePos) - margin;

        if (bAutoFit)
            return;


        switch (mode) {
            case L_Horiz:
                newGadget.ncPos.x =  placePos;
                placePos+=newGadget.ncPos.w+ngap;
                break;
            case L_HorizRev:
                // This is right-aligned from the far edge. In a parent of width 1.0, a first child
                // of width 0.2 gets x = 0.8.
                newGadget.ncPos.x = (newGadget.parentWindow.ncPos.w-placePos)-newGadget.ncPos.w;
                placePos+=newGadget.ncPos.w+ngap;
                break;
            case L_Vert:
                newGadget.ncPos.y =  placePos;
                // Vertical stacking uses the unscaled gap, unlike the ngap used horizontally.
                placePos+=newGadget.ncPos.h+gap;
                break;
            case L_VertRev:
                newGadget.ncPos.y = (newGadget.parentWindow.ncPos.h-placePos)-newGadget.ncPos.h;
                placePos+=newGadget.ncPos.h+gap;
                break;
        }

        // This insets each child by half the margin on each side. For example, with nmargin
        // 0.01125, x moves by 0.005625 and w shrinks by 0.01125.
        newGadget.ncPos.x += 0.5f*nmargin;
        newGadget.ncPos.y += 0.5f*margin;
        newGadget.ncPos.w -= nmargin;
        newGadget.ncPos.h -= margin;
    }
    /**
     * Only L_Vert and L_Horiz are handled; any other mode leaves children where apply put them.
     * With no children, the loop body never runs.
     */
    void finaliseLayout(GadgetWindow autolayoutGadget) {
        if (bAutoFit) {
            int childCount = autolayoutGadget.childWindows.size();
            float ofs = 0.0f,slotMargin;
            int remainder = childCount-1;

            float nmargin = margin/ autolayoutGadget.owner.uiAspect;

            switch (mode) {
                case L_Vert:
                    ofs=0.0f;
                    slotMargin=margin;
                    float slotGap = gap;
                    // Slots share the height left after the gaps. With height 1.0, 3 children and
                    // gap 0.05, each slot is 0.3 and slots start at 0, 0.35 and 0.7, each shifted
                    // by half the margin.
                    float slotSize = (autolayoutGadget.ncPos.h-(remainder*slotGap))/childCount;
                    for (GadgetWindow w : autolayoutGadget.childWindows) {
                        // The width is clamped to the container before the margin is taken off.
                        if (w.ncPos.w>autolayoutGadget.ncPos.w)
                            w.ncPos.w=autolayoutGadget.ncPos.w;
                        w.ncPos.y = ofs+0.5f*slotMargin;
                        w.ncPos.x += 0.5*nmargin;
                        w.ncPos.h = slotSize-slotMargin;
                        w.ncPos.w-=nmargin;
                        ofs+=slotSize+slotGap;
                    }
                    break;
                case L_Horiz:
                    ofs=0.0f;
                    slotMargin=nmargin;
                    slotGap = gap/ autolayoutGadget.owner.uiAspect;
                    slotSize = (autolayoutGadget.ncPos.w-(remainder*slotGap))/childCount;
                    for (GadgetWindow w : autolayoutGadget.childWindows) {
                        if (w.ncPos.h>autolayoutGadget.ncPos.h)
                            w.ncPos.h=autolayoutGadget.ncPos.h;
                        w.ncPos.x = ofs+0.5f*slotMargin;
                        w.ncPos.y += 0.5*margin;
                        w.ncPos.w = slotSize-slotMargin;
                        w.ncPos.h-=margin;
                        ofs+=slotSize+slotGap;
                    }
                    break;
            }
        }
    }
}
