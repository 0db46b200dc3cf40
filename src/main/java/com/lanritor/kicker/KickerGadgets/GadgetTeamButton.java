/*
 * Draws a button for one team, showing its image fitted inside the button with the team name on a
 * dark strip at the bottom, and falls back to plain button drawing when no team is set. When
 * pressed with the editor option on, it opens the team editor: it fills the editor's name and
 * image widgets, rebuilds the editor's two-slot player grid with the team's players, and pushes
 * the editor into the main content. Before editing, it copies the team's image file to a backup.
 */
package com.lanritor.kicker.KickerGadgets;

import android.util.Log;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBPalette;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBUtil;
import com.lanritor.SBGL.vec2;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.BaseGadgets.GadgetButton;
import com.lanritor.kicker.BaseGadgets.GadgetEdit;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.Game.PlayerDatabase;
import com.lanritor.kicker.Game.Team;
import com.lanritor.kicker.KickerUI;

public class GadgetTeamButton extends GadgetButton
{
    private static final String TAG = "ZZ."+GadgetTeamButton.class.getName();
    public Team team;
    boolean bStartPlayerEditorOnPress;
    final boolean bClipDraw = false;
    public GadgetTeamButton()
    {
        team = null;
        // Editing on press is on by default; GadgetPlayerSelGrid's own slot buttons turn the
        // equivalent player-button flag off.
        bStartPlayerEditorOnPress = true;
        imageScale = ImageScale.I_FitInside;
    }

    @Override
    public void render(SBRect clipRect)
    {
        if( team == null )
        {
            super.render(clipRect);
            return;
        }

        SBDraw.blendMode(SBDraw.BlendMode.GL_Decal);
        SBRect rec = SBUtil.aspectCorrectTextureRect(team.image, clipRect.size());
        rec.addPos(clipRect.pos());
        SBDraw.drawTexture(rec, team.image, SBPalette.White);

        if( this.font != null )
        {
            vec2 tsize = font.measure(team.name);
            vec2 pos = vec2.rmake(clipRect.pos().x, clipRect.pos().y);
            // The name is centred when it fits and left-aligned otherwise; e.g. a clip 200 wide
            // and text 120 wide put the text 40 in from the left.
            if (tsize.x < clipRect.w) pos.x += (clipRect.w - tsize.x) * 0.5f;
            pos.y = clipRect.y2() - tsize.y;
            SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
            SBDraw.drawRect(SBRect.rmake( clipRect.x, pos.y, clipRect.w, tsize.y), vec4.rmake(0,0,0, 0.5f));
            font.draw(pos, SBPalette.White, team.name);
        }
    }

    /**
     * A null team restores the button's original label and removes its image.
     */
    void setTeam( Team t )
    {
        team = t;
        if( t == null )
        {
            imageTex = null;
            setText(originalText);
        }
        else
        {
            imageTex = t.image;
            setText(t.name);
        }
    }

    @Override
    public void onSetState()
    {
        super.onSetState();
        if( team == null ) return;
        // Both a team and the editor flag are needed; otherwise the press acts as a plain button.
        if( !bStartPlayerEditorOnPress ) return;

        Log.w(TAG, " need to start TEAM editor now!");
        GadgetEdit teamName = (GadgetEdit) owner.windowNameMap.get("teamEditName");
        GadgetButton teamImage = (GadgetButton) owner.windowNameMap.get("teamEditImage");

        teamName.setText(team.name);
        teamImage.imageTex = team.image;
        teamName.onUIEvent(UIEvent.EV_OnResize);
        teamImage.onUIEvent(UIEvent.EV_OnResize);

        GadgetPlayerSelGrid pgrid = (GadgetPlayerSelGrid) owner.windowNameMap.get("teamPlayers");
        int idx = 0;
        // Forces exactly two empty slots (one pair) and makes that grid KickerUI's current
        // selection grid, before they are filled below.
        pgrid.buildChildren(2);
        Log.e(TAG, " pgrid.childwindows == " + pgrid.childWindows.size() );
        for( GadgetWindow w : pgrid.childWindows )
        {
            if( !(w instanceof GadgetPlayerButton) ) continue;
            GadgetPlayerButton pb = (GadgetPlayerButton)w;
            pb.player = idx == 0 ? team.p1 : team.p2;
            idx++;

            Log.d( TAG, " Setting player button " +idx+ "  player=" + (pb.player != null ? pb.player.name : "null") );
            // Both slots must end up with a player, since the editor expects a complete team.
            if( pb.player == null ) KickerUI.fatalError("SANITY: team has bad player?");
        }

        GadgetWindow teamEd = owner.windowNameMap.get("teamEditor");
        GadgetWindow content = owner.windowNameMap.get("mainContent");
        content.pushContent(teamEd);
        KickerUI.instance.curEditTeam = team;
        // Copies the current team image file before editing starts so the image can later be
        // restored.
        SBUtil.copyFile( PlayerDatabase.teamImageNameFromUUID(KickerUI.instance.curEditTeam.uuid), "teamEditorBackup.png");

        GadgetWindow killButton = owner.windowNameMap.get("teamDeleteButton");
        GadgetWindow optPanel = owner.windowNameMap.get("teamEditOptionsPanel");
        optPanel.resetContent(killButton);
        owner.dispatchGlobalEvent(this, globalEvent);
    }
}
