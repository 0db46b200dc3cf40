/*
 * Shows a player's picture as a button, with the name on a translucent strip at one edge. Without
 * a player it renders as a plain button. When pressed, onSetState copies the player's name,
 * picture and team into shared editor widgets looked up by name in owner.windowNameMap. It then
 * pushes the editor window into mainContent, records the player as KickerUI's current edit player,
 * and copies the player's image file to a backup name. Finally it dispatches this button's
 * globalEvent.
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
import com.lanritor.kicker.Game.Player;
import com.lanritor.kicker.Game.PlayerDatabase;
import com.lanritor.kicker.KickerUI;

// button with a picture of a players with a name chyron.
// therefor .name, .image and a .player to fill in.
public class GadgetPlayerButton extends GadgetButton {
    private static final String TAG = "ZZ." + GadgetPlayerButton.class.getName();
    public Player player = null;
    final boolean bClipDraw = false;
    /**
     * When false, pressing the button only does the base state change and opens no editor.
     */
    boolean bStartPlayerEditorOnPress = true;

    public GadgetPlayerButton() {
        super();
        imageScale = ImageScale.I_FitInside;
    }

    @Override
    public void render(SBRect clipRc) {
        // A button with no player falls back to GadgetButton's own rendering.
        if (player == null) {
            super.render(clipRc);
            return;
        }
        SBDraw.blendMode(SBDraw.BlendMode.GL_Decal);
        SBRect imgRc = SBUtil.aspectCorrectTextureRect(this.player.image, clipRc.size());
        imgRc.addPos(clipRc.pos());
        SBDraw.drawTexture(imgRc, player.image, SBPalette.White);
        drawNamePlate(player.name, clipRc, true);
    }

    /**
     * With bUp set, the strip lies on the crc.y2() edge. Otherwise it lies on crc.y. Text narrower
     * than crc is centred horizontally.
     */
    public void drawNamePlate(String plyr, SBRect crc, boolean bUp) {
        vec2 txtSize = font.measure(plyr);
        vec2 txtPos = vec2.rmake(crc.pos().x, crc.pos().y);
        if (txtSize.x < crc.w)
            txtPos.x += (crc.w - txtSize.x) * 0.5f;

        if (bUp)
            txtPos.y = crc.y2() - txtSize.y;
        else
            txtPos.y = crc.y;

        SBDraw.blendMode(SBDraw.BlendMode.GL_Alpha);
        SBDraw.drawRect(SBRect.rmake(crc.x, txtPos.y, crc.w, txtSize.y), vec4.rmake(0.0f, 0.0f, 0.0f, 0.5f));
        font.draw(txtPos, SBPalette.White, plyr);
    }

    // this is the code which sets up the player editor when a victim player is selected.
    // since that editor window is used by all buttons, this data transfer is necessary.
    @Override
    public void onSetState() {
        super.onSetState();
        // The base state change has already run by this point, so these early returns only skip
        // the editor setup.
        if (player == null)
            return;
        if (!bStartPlayerEditorOnPress)
            return;
        Log.w(TAG, " need to start player editor now!");
        // These lookups are cast to GadgetEdit and GadgetButton, so the named windows must be of
        // those types.
        GadgetEdit edit = (GadgetEdit) owner.windowNameMap.get("playerEditName");
        GadgetButton img = (GadgetButton) owner.windowNameMap.get("playerEditImage");
        edit.setText(player.name);
        img.imageTex = player.image;
        edit.onUIEvent(UIEvent.EV_OnResize);
        img.onUIEvent(UIEvent.EV_OnResize);

        GadgetButton teamNameEdit = (GadgetButton) owner.windowNameMap.get("playerTeamName");
        GadgetButton teamImage = (GadgetButton) owner.windowNameMap.get("playerTeamImage");
        // Both team widgets stop taking touches before they are filled.
        teamNameEdit.windowFlags &= ~F_Touchable;
        teamImage.windowFlags &= ~F_Touchable;

        // A player without a team gets the widget's original text and no team image.
        if (player.team != null) {
            teamNameEdit.setText(player.team.name);
            teamImage.imageTex = player.team.image;
        } else {
            teamNameEdit.setText(teamNameEdit.originalText); // reset to default
            teamImage.imageTex = null;
        }

        teamNameEdit.onUIEvent(UIEvent.EV_OnResize);
        teamImage.onUIEvent(UIEvent.EV_OnResize);

        GadgetWindow gadgetWin = owner.windowNameMap.get("playerEditor");
        GadgetWindow gadgetEditMainWin = owner.windowNameMap.get("mainContent");
        // All buttons share one editor window, which is shown by pushing it into the main content
        // area.
        gadgetEditMainWin.pushContent(gadgetWin);
        KickerUI.instance.curEditPlayer = player;

        // The player's current image file is copied to playerEditorBackup.png before any edit
        // begins.
        SBUtil.copyFile(PlayerDatabase.playerImageNameFromUUID(player.uuid), "playerEditorBackup.png");

        GadgetWindow deleteDummy = owner.windowNameMap.get("playerDeleteButton");
        GadgetWindow content = owner.windowNameMap.get("playerEditContentHolder");
        // The content holder is reset so that it shows the delete button.
        content.resetContent(deleteDummy);

        owner.dispatchGlobalEvent(this, globalEvent);
    }
}
