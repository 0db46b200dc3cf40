/*
 * Shows league standings as one text row per team, each with a team gadget attached, inside a
 * window that scrolls by dragging and keeps coasting after release. populateFromLeague builds the
 * rows and then runs the resize handler, which derives the row pitch and how many rows can be
 * visible. Touch events move scrollOfs and record a release velocity; render applies it with
 * damping, clamps the offset to the content range and draws only the rows inside the window.
 */
package com.lanritor.kicker.KickerGadgets;

import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.kicker.BaseGadgets.GadgetText;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.Game.LeagueState;
import com.lanritor.kicker.Game.LeagueTeam;
import com.lanritor.kicker.wm.WindowManager;

/**
 * Displays the current league state in a scrollable window
 */

public class GadgetLeagueTable extends GadgetWindow
{
    private static final String TAG = "ZZ."+GadgetLeagueTable.class.getName();

    /**
     * Row gadgets in league table order.
     */
    GadgetWindow[] views;
    /** Total height of all items, used to limit scrolling */
    float bottomY = 0;

    public GadgetLeagueTable()
    {
        // Touchable so drags reach onTouchEvent.
        windowFlags |= F_Touchable;
    }

    public void populateFromLeague(LeagueState league)
    {
        // Needs owner and ncPos already set, since rows take their size from ncPos and use the
        // owner's palette, fonts and layout.
        views = new GadgetWindow[league.teamTable.size()];

        int idx = 0;
        int rank = 0;
        float y = 0;
        for (LeagueTeam lt : league.teamTable)
        {
            rank++;

            GadgetText t = new GadgetText();
            views[idx++] = t;
            t.owner = owner;

            // Each row is a fifth of this gadget's normalized height, at full width.
            t.ncPos = new SBRect(0,0,ncPos.w,ncPos.h*0.2f);
            t.bClipRect = false;
            owner.computeScreenPos(t);
            t.backgroundColour = owner.colourPalette.get("bgr");
            t.textColour = SBPalette.Black;

            String txt = "|%5|"+rank;
            txt += "|%48|"+lt.gamesPlayed;
            txt += "|%65|"+lt.goalsFor+":"+lt.goalsAgainst;
            int diff = lt.goalsFor-lt.goalsAgainst;
            // Goal difference gets an explicit sign: -3 shows as "-3", 2 as "+2" and 0 as " 0".
            char diffch = ' ';
            if (diff<0)
            {
                diff = -diff;
                diffch = '-';
            }
            else if (diff>0)
                diffch = '+';
            txt += "|%80|"+String.format("%c%d", diffch, diff);
            txt += "|%92|"+lt.totalPoints;

            t.setText(txt);
            t.fontEntry = owner.fontAtlas.get("bold");
            y += ncPos.h*0.22f;
            // Content height grows by 0.22 of ncPos.h per row; with ncPos.h 0.5, ten teams and
            // aspect height 1000, bottomY ends at 1100.
            bottomY = y*owner.aspectRect.h;

            itemSize = ncPos.h*0.22f*owner.aspectRect.h;

            // now attach a GadgetLeagueTeam for this team
            GadgetLeagueTeam teamGadget = new GadgetLeagueTeam();
            teamGadget.team = lt;
            teamGadget.bUseTeamPrefix = false;
            // A square of the row's height, placed one row-height in from the row's left edge.
            teamGadget.screenPos = new SBRect(t.screenPos.h,0, t.screenPos.h, t.screenPos.h);
            teamGadget.fontEntry = owner.fontAtlas.get("namePlateSmall");
            t.attachChild(teamGadget);

            // Lets the new row and its child compute their layout before they are drawn.
            owner.broadcastEvent(UIEvent.EV_OnResize, t);
        }
        // Recomputes visible line count and row pitch from the first row; an empty league skips
        // this and leaves them unchanged.
        onUIEvent(UIEvent.EV_OnResize);
    }

    /** touch position where the current drag started */
    float startDragPos;
    /**
     * Drag distance at the previous drag event.
     */
    float lastRelOfs = 0;

    @Override
    public void onTouchEvent(WindowManager.InputEvent evt)
    {
        if (evt.type==WindowManager.EventType.EV_TouchDown)
        {
            // Touch down stops any coasting and starts a new drag from this y.
            startDragPos = evt.sy;
            lastRelOfs = 0;
            lastTouchVel = 0;
            scrollVel = 0;
            bIsDragging = false;
        }
        else if (evt.type==WindowManager.EventType.EV_TouchDrag)
        {
            // Positive when the finger moves up; the step since the last event is negated, so
            // moving from y 500 to 480 gives -20 and scrolls the content up.
            float drag = startDragPos - evt.sy;
            lastTouchVel = lastRelOfs - drag;
            scrollOfs += lastTouchVel;
            lastRelOfs = drag;
            bIsDragging = true;
        }
        else if (evt.type==WindowManager.EventType.EV_TouchUp)
        {
            bIsDragging = false;
            // Last drag step becomes the coasting speed.
            scrollVel = lastTouchVel;
        }
    }

    /**
     * Scroll position in pixels; 0 shows the first row, and more negative values move further down
     * the table.
     */
    float scrollOfs;
    /** Control damping rate */
    final float velProportionalDrag = 0.95f;
    float scrollVel = 0; //scroll speed in pixels per frame
    float lastTouchVel = 0;
    boolean bIsDragging = false;

    @Override
    public void onUIEvent(UIEvent evt)
    {
        super.onUIEvent(evt);
        switch (evt)
        {
            case EV_OnResize:
                if (views != null && views.length != 0)
                {
                    float itemSize = views[0].screenPos.h;
                    totalVisLines = (int) (screenPos.h / itemSize);
                    // e.g. a 300-pixel window with 50-pixel rows gives 6, plus 2 for rows cut at
                    // the top and bottom.
                    totalVisLines += 2; //extra partially visible lines
                    Log.d(TAG, " --->  totalVisLines="+totalVisLines);
                    // Row pitch adds a margin of 1% of display height.
                    this.itemSize = views[0].screenPos.h + owner.displayHeight*0.01f; //plus margin
                }
                break;
        }
    }

    /** Number of lines visible */
    int totalVisLines;
    /** this is the total LOGICAL height ("virtual") of an item */
    float itemSize;
    int curSel = 0;

    float lastScrollOfs = -1;

    @Override
    public void render(SBRect aspectRect)
    {
        // can be negative if the contents does not overflow the container
        float contentsOverflow = bottomY - screenPos.h;

        // Content shorter than the window stays pinned at the top.
        if ( contentsOverflow < 0)
        {
            scrollOfs = 0;
        }
        else
        {
            scrollOfs += scrollVel;
            // Velocity loses 5% per frame, so a release at -20 coasts about 20/(1-0.95) = 400
            // pixels unless an end stops it.
            scrollVel*=velProportionalDrag;
            if (scrollOfs>0)
            {
                scrollOfs=0;
                scrollVel=0;
            }
            // Clamping at either end also zeroes velocity so coasting stops there.
            if (scrollOfs<-contentsOverflow)
            {
                scrollOfs=-contentsOverflow;
                scrollVel=0;
            }
        }

        // offset the first item in relation to the current scroll position
        curSel = (int) (-scrollOfs/itemSize);
        // With scrollOfs -130 and pitch 50, curSel is 2 and row 2 starts at y -30, partly above
        // the top.
        float oY = scrollOfs + curSel*itemSize;
        for (int i=0; i<totalVisLines; i++)
        {
            // Stops once rows pass the bottom or the list runs out.
            if (oY >= screenPos.h) break;
            if (i+curSel>=views.length)
            {
                break;
            }

            GadgetWindow vw = views[i+curSel];

            {
                // Rows are centred horizontally and clipped to the gadget's rect, so rows cut at
                // the edges are trimmed.
                vw.screenPos.x = aspectRect.x + (screenPos.w-vw.screenPos.w)*0.5f;
                vw.screenPos.y = aspectRect.y + oY;
                SBDraw.pushClipRect(aspectRect);
                owner.depthLastRecurse(vw, owner.renderWindowHandler);
                SBDraw.popClipRect();
            }

            oY += itemSize;
        }


    }
}
