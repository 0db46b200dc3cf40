package com.lanritor.kicker.Game;

import android.util.Log;

import com.lanritor.kicker.KickerUI;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * One league: its teams, the order in which matches are to be played, and the sorted standings
 * table.
 */
public class LeagueState {
    private static final String TAG = "ZZ." + LeagueState.class.getName();

    public int gotFlags;

    public MatchRules config;

    public int numLegs;

    public LeagueTeam [] teams;

    // filled in with all matches, in the order they are to be played
    public LinkedList<Match> matchPlan;

    public LinkedList<LeagueTeam> teamTable;

    public LeagueState() {
        gotFlags = 0;
        config = new MatchRules();
        numLegs = 1;
        matchPlan = new LinkedList<Match>();
        teamTable = new LinkedList<LeagueTeam>();
    }

    /**
     * True if any player appears in both teams. p1 must be non-null on both; p2 is null for
     * singles and is skipped.
     */
    private boolean hasSamePlayer( LeagueTeam t1, LeagueTeam t2 ) {
        if (t1.p1.equals(t2.p1)) return true;
        if ((t2.p2) != null && (t1.p1.equals(t2.p2))) return true;
        if (t1.p2 != null) {
            if (t1.p2.equals(t2.p1)) return true;
            if ((t2.p2) != null && (t1.p2.equals(t2.p2))) return true;
        }
        return false;
    }

    // check if two matches have a same player in
    private boolean hasSamePlayer(Match m1, Match m2) {
        // These four pairings cover every team-to-team combination across the two matches.
        if (hasSamePlayer(m1.teamA , m2.teamA)) return true;
        if (hasSamePlayer(m1.teamA , m2.teamB)) return true;
        if (hasSamePlayer(m1.teamB , m2.teamA)) return true;
        if (hasSamePlayer(m1.teamB , m2.teamB)) return true;
        return false;
    }

    // count how far the proposed match is from the last time a player in the match just played
    // match_d is the number of 'match days' to consider player waiting time by
    private int computeDistanceFromTail( LinkedList<Match> list, Match m, int match_d ) {
        int idx, n;
        int nmin = (list.size() - match_d + 1);
        // Clamp so that a short list is scanned from its start.
        if (nmin < 0) nmin = 0;
        for( idx = list.size() - 1, n = 0 ;  idx >= nmin; idx--, n++) {
            Match c = list.get(idx);
            if (hasSamePlayer(c,m)) return n;
        }
        return -1;
    }

    public void buildMatchList() {
        Log.d(TAG,"numLegs = " + numLegs);
        LinkedList<Match> unsorted_matches = new LinkedList<Match>(); 

        // Each leg adds every unordered pair once, giving n*(n-1)/2 matches per leg. For example,
        // 4 teams over 2 legs give 12 matches.
        for(int leg_idx = 0; leg_idx < numLegs; leg_idx++) {
            for(int ta = 0; ta < teams.length; ta++) {
                for(int tb = ta+1; tb < teams.length; tb++) {
                    Match m = new Match();
                    // on even legs the first team as Team B
                    // on odd legs, the first team is Team A
                    if ((leg_idx & 1) == 0) {
                        m.teamA = teams[tb];
                        m.teamB = teams[ta];
                    } else {
                        m.teamA = teams[ta];
                        m.teamB = teams[tb];
                    }
                    // Every match shares this one config object, so changing config afterwards
                    // changes every planned match.
                    m.rules = config;
                    unsorted_matches.add(m);
                }
            }
        }

        // now order the match list so that players avoid playing games in a row:
        // always pick the match whose players last played the longest time ago
        int matchDaySize = (teams.length + 1) / 2;
        // With 5 teams matchDaySize is 3, so only the last 2 planned matches are checked for
        // shared players.
        Log.d(TAG, "matchDaySize = " + matchDaySize);

        matchPlan.clear();
        // Each pass moves exactly one match into matchPlan. A candidate with no recent shared
        // player is taken at once, in list order. Otherwise the largest distance wins, and ties
        // keep the earliest candidate.
        while(unsorted_matches.size() > 0) {
            int curMaxDist = -1;
            Match curBest = null;
            for(Match m : unsorted_matches) {
                int dist = computeDistanceFromTail( matchPlan, m, matchDaySize);
                if (dist == -1) {
                    // use this one, no same players within the recent games considered
                    curBest = m;
                    curMaxDist = dist;
                    break;
                }
                if (dist > curMaxDist) {
                    curMaxDist = dist;
                    curBest = m;
                }
            }

            // Any candidate beats the starting -1, so curBest is set whenever unsorted_matches is
            // non-empty.
            if (curBest != null) {
                unsorted_matches.remove(curBest);
                matchPlan.add(curBest);
                Log.d(TAG, "ADD: " + curBest.teamA + " vs " + curBest.teamB + "  score = " + curMaxDist);
            }
        }
    }

    /**
     * Rebuilds teamTable from teams. Teams sort by points, then by goal difference, both
     * descending. Collections.sort is stable, so fully tied teams keep their order in teams.
     */
    public void buildLeagueTable() {
        teamTable.clear();
        for(LeagueTeam t : teams) {
            teamTable.add(t);
        }

        Collections.sort(teamTable, new Comparator<LeagueTeam>() {
            @Override
            public int compare(LeagueTeam o1, LeagueTeam o2) {
                int c;
                // o1 must come before o2 if o1 has more points than o2
                c = o2.totalPoints - o1.totalPoints;
                if (c != 0) return c;

                // check goal difference
                // o1 must come before o2, if it has a greater goal difference
                int o1diff = o1.goalsFor - o1.goalsAgainst;
                int o2diff = o2.goalsFor - o2.goalsAgainst;
                return o2diff - o1diff;
            }
        });

        Log.d(TAG,"built " + teamTable.size() + " teamtable entries from " + teams.length + " teams");
    }

    public void dumpMatchList() {
        int idx = 0;
        for(Match m : matchPlan) {
            Log.d(TAG, "Match " + idx + " : " + m.teamA + " Vs " + m.teamB);
            idx++;
        }
    }

    /**
     * Records a finished match. It removes the match from the plan, adds goals and games to both
     * teams, and awards 3 points for a win or 1 each for a draw. It updates career wins and
     * losses, then saves. Draws change no career stats. Calling this twice for one match counts it
     * twice.
     */
    public void update(Match m) {
        Log.i(TAG," LEAGUE MATCH COMPLETED > scoreA = " + m.teamAScore + "   scoreB = " + m.teamBScore);
        // Match has no equals override, so this removes the match by reference.
        matchPlan.remove(m);
        Log.i(TAG,"  there are now " + matchPlan.size() + " matches remaining");

        m.teamA.gamesPlayed++;
        m.teamA.goalsFor += m.teamAScore;
        m.teamA.goalsAgainst += m.teamBScore;

        m.teamB.gamesPlayed++;
        m.teamB.goalsFor += m.teamBScore;
        m.teamB.goalsAgainst += m.teamAScore;

        // 3 points for a win, 1 point each for a draw
        if (m.teamAScore > m.teamBScore) {
            m.teamA.numLeagueWins++;
            m.teamA.totalPoints += 3;
            m.teamA.incNumWins();
            m.teamB.incNumLosses();
        } else if (m.teamBScore > m.teamAScore) {
            m.teamB.numLeagueWins++;
            m.teamB.totalPoints += 3;
            m.teamB.incNumWins();
            m.teamA.incNumLosses();
        } else {
            m.teamA.totalPoints += 1;
            m.teamB.totalPoints += 1;
        }

        Log.d(TAG, " ----- LeagueTeam A");
        m.teamA.dump();
        Log.d(TAG, " ----- LeagueTeam B");
        m.teamB.dump();

        // Saves the career stats just changed by incNumWins and incNumLosses.
        KickerUI.instance.playerData.writeDatabase();
    }
}
