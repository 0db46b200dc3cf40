/*
 * Wraps a Team with per-league tallies (games played, goals for and against, wins, points), which
 * LeagueState.update fills in. Each league win or loss is also passed on to the career stats of
 * both players, and of the linked persistent team when there is one.
 */
package com.lanritor.kicker.Game;

import android.util.Log;

public class LeagueTeam extends Team {
    private static final String TAG = "ZZ." + LeagueTeam.class.getName();

    public int gamesPlayed;
    public int goalsFor;
    public int goalsAgainst;
    public int numLeagueWins;
    public int totalPoints;

    public Team realTeam;   // can be null for single players
    
    public LeagueTeam() {       
        gamesPlayed = 0;
        goalsFor = 0;
        goalsAgainst = 0;
        numLeagueWins = 0;
        totalPoints = 0;
        realTeam = null;
    }

    /**
     * Credits the win to each non-null player and to realTeam, so a doubles win with a real team
     * raises three separate numWins counters.
     */
    void incNumWins() {
        if (p1 != null) p1.careerStats.numWins++;
        if (p2 != null) p2.careerStats.numWins++;
        if (realTeam != null) realTeam.careerStats.numWins++; 
    }

    void incNumLosses() {
        if (p1 != null) p1.careerStats.numLosses++;
        if (p2 != null) p2.careerStats.numLosses++;
        if (realTeam != null) realTeam.careerStats.numLosses++;     
    }

    /**
     * Requires p1 to be non-null; p2 and realTeam are optional and are only logged when present.
     */
    void dump() {
        Log.d(TAG," Player 1: ");
        p1.dump();
        if (p2 != null) {
            Log.d(TAG," Player 2: ");
            p2.dump();
        }
        if (realTeam != null) {
            Log.d(TAG," Real Team stats: ");
            realTeam.careerStats.dump();
        } else {
            Log.d(TAG," !! No real team, this is a temporary (singles) team !!");
        }
    }

    /**
     * Example: players named Ann and Bo give "(Ann&Bo)", while a singles team gives just the one
     * name.
     */
    @Override
    public String toString() {
        String s = "";
        if (p2 != null) {
            s = "(" + p1.name + "&" + p2.name + ")";            
        } else {
            s = p1.name;
        }
        return s;
    }
}
