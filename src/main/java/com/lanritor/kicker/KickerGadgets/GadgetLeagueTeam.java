/*
 * Draws a league team as one or two pictures, each with a name label along its bottom edge. On
 * each render call, the two ImageSlot entries are refilled in one of three ways. A team with a
 * realTeam gets one team picture. A team with a second player gets the two player pictures side by
 * side. Otherwise one picture of p1 is used. Slot 0 is then drawn, and slot 1 only if its image
 * was set. drawLabel narrows the clip to the visible part of the label rect, then draws a
 * translucent black strip and centred white text.
 */
package com.lanritor.kicker.KickerGadgets;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBTexture;
import com.lanritor.SBGL.SBUtil;
import com.lanritor.SBGL.vec2;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.BaseGadgets.GadgetText;
import com.lanritor.kicker.Game.LeagueTeam;
import com.lanritor.kicker.KickerUI;

public class GadgetLeagueTeam extends GadgetText {
    /**
     * Holds what one picture needs for drawing: its texture, its screen rect, and the rect and
     * text of its label.
     */
    class ImageSlot {
        SBTexture img;
        SBRect rc;

        SBRect labelRc;
        String label;
    }
    /**
     * Black at half alpha, so the picture stays faintly visible behind the label text.
     */
    private static final vec4 labelBgrColour = new vec4(0.0f, 0.0f, 0.0f, 0.5f);
    public LeagueTeam team = null;
    /**
     * These two slots are reused on every render call, so their fields keep values from the last
     * frame until they are overwritten.
     */
    ImageSlot[] imageSlot = new ImageSlot[]{new ImageSlot(), new ImageSlot()};
    final boolean bClipLabel = true;
    /**
     * Only read in the realTeam branch, where it puts the locale's team prefix before the team
     * name.
     */
    public boolean bUseTeamPrefix = true;
    @Override
    public void render(SBRect clipRc) {
        if (team == null)
            return;

        // Both images are cleared first. In the single-picture cases slot 1 is left untouched, and
        // a null image is what stops a stale second picture from being drawn.
        imageSlot[0].img = null;
        imageSlot[1].img = null;

        // A real team takes priority over the players. Its picture is fitted to the whole rect
        // with aspect kept, then moved to the rect's position.
        if (team.realTeam != null) {
            SBTexture tex = team.realTeam.image;
            SBRect imgRc = SBUtil.aspectCorrectTextureRect(tex, clipRc.size());
            imgRc.addPos(clipRc.pos());

            imageSlot[0].rc = imgRc;
            imageSlot[0].img = tex;
            imageSlot[0].label = "";
            if (bUseTeamPrefix)
                imageSlot[0].label += KickerUI.instance.locale.resolve("$(teamPrefix) ");
            imageSlot[0].label += team.realTeam.name;

            imageSlot[0].labelRc = new SBRect(clipRc);
            imageSlot[0].labelRc.y = clipRc.y;
            imageSlot[0].labelRc.h = clipRc.h;
        }
        else if (team.p2 != null) {
            SBTexture tex = team.p1.image;
            SBRect halfRc = new SBRect(clipRc);
            halfRc.w *= 0.5f;

            SBRect imgRc = SBUtil.aspectCorrectTextureRect(tex, halfRc.size());
            imgRc.addPos(clipRc.pos());

            imageSlot[0].rc = imgRc;
            imageSlot[0].img = tex;
            imageSlot[0].label = team.p1.name;

            imageSlot[0].labelRc = new SBRect(halfRc);
            imageSlot[0].labelRc.y = clipRc.y;
            imageSlot[0].labelRc.h = clipRc.h;

            SBTexture tex2 = team.p2.image;
            SBRect rightHalfRc = new SBRect(halfRc);
            SBRect imgRc2 = SBUtil.aspectCorrectTextureRect(tex2, rightHalfRc.size());
            imgRc2.addPos(clipRc.pos());
            imgRc2.x += rightHalfRc.w;

            imageSlot[1].rc = imgRc2;
            imageSlot[1].img = tex2;
            imageSlot[1].label = team.p2.name;

            imageSlot[1].labelRc = new SBRect(rightHalfRc);
            imageSlot[1].labelRc.x += rightHalfRc.w;
            imageSlot[1].labelRc.y = clipRc.y;
            imageSlot[1].labelRc.h = clipRc.h;
        }
        else {
            // A single player gets the whole rect, as in the realTeam branch, but with no prefix
            // on the label.
            SBTexture tex = team.p1.image;
            SBRect imgRc = SBUtil.aspectCorrectTextureRect(tex, clipRc.size());
            imgRc.addPos(clipRc.pos());

            imageSlot[0].rc = imgRc;
            imageSlot[0].img = tex;
            imageSlot[0].label = team.p1.name;

            imageSlot[0].labelRc = new SBRect(clipRc);
            imageSlot[0].labelRc.y = clipRc.y;
            imageSlot[0].labelRc.h = clipRc.h;
        }

        // we have all the rendering params nicely arranged. now we need to draw these.
        SBDraw.blendMode(SBDraw.BlendMode.GL_Decal);
        // Slot 0 always has an image by now, whichever branch ran.
        SBDraw.drawTexture(imageSlot[0].rc, imageSlot[0].img, SBPalette.White);
        drawLabel(imageSlot[0].labelRc, imageSlot[0].label);

        // Only the two-player branch sets slot 1's image.
        if (imageSlot[1].img != null) {
            SBDraw.drawTexture(imageSlot[1].rc, imageSlot[1].img, SBPalette.White);
            drawLabel(imageSlot[1].labelRc, imageSlot[1].label);
        }
    }

    /**
     * The label rect is first clamped inside the current clip. If nothing is left, it returns
     * before pushing a clip, so no pop is needed.
     */
    void drawLabel(SBRect clipRc, String txt) {
        SBRect currentClip = SBDraw.getCurrentClipRect();
        SBRect visibleRc = new SBRect(clipRc);
        visibleRc.clampInside(currentClip);
        if (visibleRc.w <= 0 || visibleRc.h <= 0)
            return; // completely clipped out

        // The clip is narrowed so that text wider than the label is cut at the label's edges.
        SBDraw.pushClipRect(visibleRc);

        vec2 txtSize = font.measure(txt);
        vec2 txtPos = clipRc.pos();
        // Text is centred only when it fits. For example, with w = 100 and text 60 wide, it starts
        // 20 in. Wider text starts at the left edge and is clipped.
        if (txtSize.x < clipRc.w)
            txtPos.x += (clipRc.w - txtSize.x) * 0.5f;

        // The text sits on the bottom edge of the label rect, and the strip below is exactly one
        // text line tall.
        txtPos.y = clipRc.y2() - txtSize.y;

        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
        SBDraw.drawRect(SBRect.rmake(clipRc.x, txtPos.y, clipRc.w, txtSize.y), labelBgrColour);

        font.draw(txtPos, SBPalette.White, txt);

        // This balances the push above and restores the caller's clip.
        SBDraw.popClipRect();
    }
    @Override
    public String toString() {
        return "GadgetLeagueTeam";
    }
}
