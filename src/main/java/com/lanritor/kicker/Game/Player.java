package com.lanritor.kicker.Game;

import android.util.Log;

import com.lanritor.SBGL.SBTexture;

/**
 * A stored player. uuid names its image file and is what teams use in the saved JSON to refer to
 * it.
 */
public class Player {
    private static final String TAG = "ZZ." + Player.class.getName();

    public int uuid;
    public SBTexture image;
    public String name;
    public boolean bImageDirty;
    /**
     * Cleared by PlayerDatabase.writePlayer when the player is serialised.
     */
    public boolean bDirty;          // bDirty = TRUE --> needs to be written to the internal storage JSON file
    public Team team;           // null if player is not formed up into a team

    public CareerStats careerStats;

    public Player() {
        bImageDirty = false;
        bDirty = false;
        team = null;
        careerStats = new CareerStats();
    }

    public void dump() {
        Log.i(TAG, "Player Name: " + name);
        careerStats.dump();
    }

}
