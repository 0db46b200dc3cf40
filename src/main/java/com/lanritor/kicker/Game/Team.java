/*
 * A persistent team of two players, with its logo texture, dirty flags and career stats; both
 * players start null until set.
 */
package com.lanritor.kicker.Game;

import com.lanritor.SBGL.SBTexture;

public class Team {
    private static final String TAG = "ZZ." + Team.class.getName();

    public boolean bImageDirty;
    public boolean bDirty;
    public SBTexture image;
    public String name;
    public int  uuid;

    public Player p1;
    public Player p2;

    public CareerStats careerStats;

    public Team() {
        p1 = null;
        p2 = null;
    }

}
