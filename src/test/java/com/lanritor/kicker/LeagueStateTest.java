/*
 * Checks LeagueState's match planning and table sorting on teams built through LeagueTest.team.
 * The planning tests count how often each pairing occurs and check that back-to-back matches with
 * a common team happen only when they cannot be avoided; the table test sets points and goals by
 * hand and checks the order.
 */
package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanritor.kicker.Game.LeagueState;
import com.lanritor.kicker.Game.LeagueTeam;
import com.lanritor.kicker.Game.Match;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeagueStateTest
{
  /**
   * JUnit makes a new test object for each test, so each test starts from a fresh LeagueState.
   */
  LeagueState league = new LeagueState();

  void teams( int n )
  {
    league.teams = new LeagueTeam[n];
    for( int i = 0; i < n; i++ ) league.teams[i] = LeagueTest.team( "T" + i );
  }

  @Test
  public void matchPlanPairsEveryTeamOnceALegWithSidesSwappedOnTheSecond()
  {
    teams( 4 );
    league.numLegs = 2;
    league.buildMatchList();
    List<Match> plan = new ArrayList<>( league.matchPlan );
    // Four teams make 6 pairings; two legs give 12 matches.
    assertEquals( 12, plan.size() );
    for( Match m : plan )
    {
      int home = 0, away = 0;
      for( Match o : plan )
      {
        // Each pairing must occur once in each orientation, which is what two legs with sides
        // swapped give.
        if( o.teamA == m.teamA && o.teamB == m.teamB ) home++;
        if( o.teamA == m.teamB && o.teamB == m.teamA ) away++;
      }
      assertEquals( 1, home );
      assertEquals( 1, away );
    }
  }

  static boolean share( Match a, Match b )
  {
    // True when the two matches have any team in common, on either side.
    return a.teamA == b.teamA || a.teamA == b.teamB || a.teamB == b.teamA || a.teamB == b.teamB;
  }

  @Test
  public void aTeamPlaysTwiceInARowOnlyWhenEveryMatchLeftWouldMakeItSo()
  {
    teams( 5 );
    league.buildMatchList();
    List<Match> plan = new ArrayList<>( league.matchPlan );
    // Five teams make 10 pairings in a single leg.
    assertEquals( 10, plan.size() );
    // When two consecutive matches share a team, every match from that point on must also share a
    // team with the earlier one; otherwise the repeat could have been avoided.
    for( int i = 1; i < plan.size(); i++ )
      if( share( plan.get( i - 1 ), plan.get( i ) ) )
        for( Match later : plan.subList( i, plan.size() ) )
          assertTrue( "match " + i + " could have been avoided", share( plan.get( i - 1 ), later ) );
  }

  @Test
  public void tableSortsByPointsThenGoalDifference()
  {
    teams( 3 );
    LeagueTeam[] t = league.teams;
    t[0].totalPoints = 3; t[0].goalsFor = 2; t[0].goalsAgainst = 1;
    t[1].totalPoints = 3; t[1].goalsFor = 5; t[1].goalsAgainst = 1;
    t[2].totalPoints = 4;
    league.buildLeagueTable();
    // Four points puts t[2] first; t[1] and t[0] both have 3, and t[1]'s goal difference of +4
    // beats t[0]'s +1.
    assertSame( t[2], league.teamTable.get( 0 ) );
    assertSame( t[1], league.teamTable.get( 1 ) );
    assertSame( t[0], league.teamTable.get( 2 ) );
  }
}
