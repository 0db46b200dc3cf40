/*
 * Shows a match as two team gadgets with "VS" centred between them. setMatch attaches the two
 * children once, assigns teamA and teamB, and lays them out in this window's width. The middle
 * fifth is left empty for the "VS" text, which render draws in leagueTeam[0]'s font.
 */
package com.lanritor.kicker.KickerGadgets;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBFont;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.vec2;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.Game.Match;

public class GadgetMatchSummary extends GadgetWindow {
    /**
     * This is the share of the width kept free for "VS" between the two team gadgets.
     */
    static final float vsProportionalWidth = 0.2f;
    public GadgetLeagueTeam[] leagueTeam = {new GadgetLeagueTeam(), new GadgetLeagueTeam() };

    /**
     * Guards against attaching the same children again when setMatch is called for a later match.
     */
    boolean bChildrenAttached = false;
    @Override
    public void render(SBRect clipRc) {
        SBFont fnt = leagueTeam[0].font;

        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
        String str = "VS";
        vec2 txtSize = fnt.measure(str);

        vec2 txtPos = vec2.rmake(clipRc.x + (clipRc.w - txtSize.x) * 0.5f, clipRc.y + (clipRc.h - txtSize.y) * 0.5f);
        fnt.draw(txtPos, SBPalette.White, str);
    }

    public void setMatch(Match m) {
        if (!bChildrenAttached) {
            attachChild(leagueTeam[0]);
            attachChild(leagueTeam[1]);
            bChildrenAttached = true;
        }
        leagueTeam[0].team = m.teamA;
        leagueTeam[1].team = m.teamB;


        // For example, with ncPos.w = 500, vsWidth is 100 and vsMargin is 200. The left gadget
        // covers 0 to 200 and the right one covers 300 to 500.
        float vsWidth = ncPos.w * vsProportionalWidth;
        float vsMargin = (ncPos.w - vsWidth) * 0.5f;
        SBRect leftRc = new SBRect(0, 0, vsMargin, ncPos.h);
        SBRect rightRc = new SBRect(ncPos.w - vsMargin, 0, vsMargin, ncPos.h);
        int idx = 0;
        for (GadgetLeagueTeam gadgetTeam : leagueTeam) {
            // Each child takes this window's owner and the namePlate font. Its screen position is
            // computed, then it gets a resize event.
            gadgetTeam.owner = owner;
            gadgetTeam.fontEntry = owner.fontAtlas.get("namePlate");
            gadgetTeam.ncPos = idx == 1 ? rightRc : leftRc;
            owner.computeScreenPos(gadgetTeam);
            gadgetTeam.onUIEvent(UIEvent.EV_OnResize);
            idx++;
        }
    }
}
