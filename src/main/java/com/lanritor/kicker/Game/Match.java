/*
 * Pairs two league teams with their scores and rules; swapSides exchanges the teams and their
 * scores together, so each score stays with its own team.
 */
package com.lanritor.kicker.Game;

public class Match {

    public MatchRules rules;

    public LeagueTeam teamA;
    public int teamAScore;
    
    public LeagueTeam teamB;
    public int teamBScore;

    public Match() {
        rules = new MatchRules();
    }
    
    public void swapSides() {
        LeagueTeam  tmp = teamA;        
        teamA = teamB;
        teamB = tmp;
        
        int t = teamAScore;
        teamAScore = teamBScore;
        teamBScore = t;
    }
}
