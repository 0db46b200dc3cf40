/*
 * Shows one button per team from the player database in a grid of four columns, and rebuilds the
 * buttons on show only when the database's stateUID has changed since the last build.
 */
package com.lanritor.kicker.KickerGadgets;

import android.util.Log;

import com.lanritor.SBGL.SBRect;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.Game.PlayerDatabase;
import com.lanritor.kicker.Game.Team;
import com.lanritor.kicker.KickerUI;

public class GadgetTeamList extends GadgetWindow {
    private static final String TAG = "ZZ."+GadgetTeamList.class.getName();
    /**
     * The stateUID seen at the last populate. The -1 start value makes the first show rebuild,
     * unless stateUID also equals -1.
     */
    int lastPopulateStateUID = -1;

    public void populate() {
        detachChildren();
        PlayerDatabase pdb = KickerUI.instance.playerData;
        SBRect rc = new SBRect();
        final int buttonsPerRow = 4;
        // Each cell is a quarter of the window's width and height, so 16 teams fill the grid and a
        // fifth row starts at y equal to ncPos.h.
        rc.w = ncPos.w / buttonsPerRow;
        rc.h = ncPos.h / buttonsPerRow;
        rc.y = 0.0f;
        rc.x = 0.0f;
        try {
            int i=0;
            for (Team team: pdb.teamList) {
                GadgetTeamButton button = (GadgetTeamButton)owner.newGadgetFromString("teamButton");
                button.team = team;
                button.setText(team.name);
                button.globalEvent = globalEvent;
                button.ncPos = new SBRect(rc);
                button.fontEntry = owner.fontAtlas.get("namePlate");
                button.internalName = "teamUID"+team.uuid;
                button.imageTex = team.image;
                attachChild(button);
                button.onUIEvent(UIEvent.EV_OnResize);
                rc.x += rc.w;
                ++i;
                // start a new row once the current one is full
                if (i==buttonsPerRow) {
                    // With 6 teams, the first four fill row 0 and the last two sit at y = rc.h, at
                    // x = 0 and x = rc.w.
                    i = 0;
                    rc.x = 0.0f;
                    rc.y += rc.h;
                }
            }
        } catch (Exception e) {
            // An exception ends the loop and is only logged, so the buttons added before it stay
            // attached.
            Log.e(TAG,"EXCEPTION!",e);
        }
    }

    @Override
    public void onUIEvent(UIEvent ev) {
        super.onUIEvent(ev);
        if (ev == UIEvent.EV_OnShow) {
            if (lastPopulateStateUID != KickerUI.instance.playerData.stateUID) {
                lastPopulateStateUID = KickerUI.instance.playerData.stateUID;
                populate();
            }
        }
    }
}
