/*
 * Holds the rule settings for a match: singles or doubles, goal and time limits, number of halves,
 * coin toss and how a draw is settled. The defaults are singles, zero limits, one half, a coin
 * toss and no draw rule.
 */
package com.lanritor.kicker.Game;

import android.util.Log;

public class MatchRules {
    private static final String TAG = "ZZ." + MatchRules.class.getName();

    public enum DrawRule {
        D_None,
        D_GoldenGoal,
        D_ExtraTime
    };

    public boolean haveCoinToss;
    public boolean bIsDoubles;
    public int goalLimit;
    public int timeLimit;
    public int numHalves;
    public DrawRule drawRule;

    public MatchRules() {
        bIsDoubles = false;
        goalLimit = 0;
        timeLimit = 0;
        numHalves = 1;
        haveCoinToss = true;
        drawRule = DrawRule.D_None;
    }

    /**
     * Logs every setting except haveCoinToss.
     */
    public void dump() {
        Log.d(TAG,"Match Rules dump");
        Log.d(TAG,"----------------");
        Log.d(TAG,"bIsDoubles: " + this.bIsDoubles);
        Log.d(TAG," goalLimit: " + this.goalLimit);
        Log.d(TAG," timeLimit: " + this.timeLimit);
        Log.d(TAG," numHalves: " + this.numHalves);
        Log.d(TAG,"  drawRule: " + this.drawRule);
    }
}
