/*
 * Holds a player's or team's win, loss, title, streak and hat-trick counters, all starting at
 * zero, and can log them.
 */
package com.lanritor.kicker.Game;

import android.util.Log;

public class CareerStats {
    private static final String TAG = "ZZ." + CareerStats.class.getName();

    public int numWins;
    public int numLosses;
    public int titlesWon;
    public int bestWinningStreak;
    public int numHatTricks;
    public int curWinStreak;

    public CareerStats() {
        numWins = 0;
        numLosses = 0;
        titlesWon = 0;
        bestWinningStreak = 0;
        numHatTricks = 0;
        curWinStreak = 0;
    }

    /**
     * Logs every counter except curWinStreak.
     */
    public void dump() {
        Log.i(TAG, " wins " + numWins + " losses " + numLosses +
                " titlesWon " + titlesWon +
                " winStreak " + bestWinningStreak + " hatTricks " +
                numHatTricks);
    }

}
