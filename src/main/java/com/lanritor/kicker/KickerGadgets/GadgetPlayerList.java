/*
 * Builds a grid of GadgetPlayerButton children, one per player in KickerUI's player database.
 * populate first detaches the old children. It then creates each button from the "playerButton"
 * template and places it in cells a quarter of the window's width and height. onUIEvent
 * repopulates on show only when the database's stateUID differs from the one last built from.
 */
package com.lanritor.kicker.KickerGadgets;

import android.util.Log;

import com.lanritor.SBGL.SBRect;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.Game.Player;
import com.lanritor.kicker.Game.PlayerDatabase;
import com.lanritor.kicker.KickerUI;

// shows all known players as buttons, four per row
public class GadgetPlayerList extends GadgetWindow {
    private static final String TAG = "ZZ." + GadgetPlayerList.class.getName();
    /**
     * Starting at -1 makes the first show populate, unless stateUID is itself -1.
     */
    int lastPopulateStateUID = -1;
    public void populate() {
        PlayerDatabase pdb = KickerUI.instance.playerData;
        detachChildren();
        SBRect defChildRc = new SBRect();
        int buttonsX = 4;
        // This value only sets the cell height. Rows continue below the window after 16 players.
        int buttonsY = 4;
        defChildRc.w = ncPos.w / buttonsX;
        defChildRc.h = ncPos.h / buttonsY;
        defChildRc.y = 0.0f;
        defChildRc.x = 0.0f;
        try {
            int column = 0;
            for (Player plyr : pdb.playerList) {
                GadgetPlayerButton btn = (GadgetPlayerButton) owner.newGadgetFromString("playerButton");
                btn.player = plyr;
                btn.setText(plyr.name);
                btn.fontEntry = owner.fontAtlas.get("namePlate");
                btn.internalName = "PlayerUID" + plyr.uuid;
                attachChild(btn);
                // A copy is needed because defChildRc keeps moving for the next button.
                btn.ncPos = new SBRect(defChildRc);
                btn.imageTex = plyr.image;
                btn.onUIEvent(UIEvent.EV_OnResize);
                // The list's globalEvent is handed on, so a pressed button dispatches it from
                // onSetState.
                btn.globalEvent = globalEvent;

                // For example, with ncPos.w = 400, cells are 100 wide. The fifth player wraps to x
                // = 0, one cell height down.
                defChildRc.x += defChildRc.w;
                column++;
                if (column == buttonsX) {
                    column = 0;
                    defChildRc.x = 0.0f;
                    defChildRc.y += defChildRc.h;
                }
            }
        }
        catch (Exception ex) {
            // An exception stops the loop. Buttons already attached stay in place.
            Log.e(TAG, "EXCEPTION!", ex);
        }
    }
    @Override
    public void onUIEvent(UIEvent ev) {
        super.onUIEvent(ev);
        if (ev == UIEvent.EV_OnShow && lastPopulateStateUID != KickerUI.instance.playerData.stateUID) {
            lastPopulateStateUID = KickerUI.instance.playerData.stateUID;
            populate();
        }
    }
}
