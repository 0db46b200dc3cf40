/*
 * Exercises league mode through a KickerHost that taps named gadgets, drags wheels, types text and
 * feeds goals from a side while advancing simulated time with run. The main flow builds a
 * three-player singles league, plays its whole plan through playNext, and checks the table, the
 * stored titles and the return to the main menu. A second test checks when the Create button is
 * offered. A third calls LeagueState.update directly on hand-built teams to check points and goal
 * tallies, and calls leagueHaveFlags on fixed masks.
 */
package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritor.kicker.Game.LeagueState;
import com.lanritor.kicker.Game.LeagueTeam;
import com.lanritor.kicker.Game.Match;
import com.lanritor.kicker.Game.Player;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeagueTest
{
  /** Plays the next match of the plan from the overview: the given sides score, in order. */
  static void playNext( KickerHost host, int... goals )
  {
    // The coin toss is tapped through before any goal, and the 3500 ms run lets the countdown pass
    // so the goals that follow are counted.
    MatchTest.tap( host, "coinTossBtn", "coinTossButton", "coinTossRevealContinueButton" );
    host.run( 3500 );
    // Each goal is followed by 2500 ms so the match settles before the next one. With the goal
    // limit of 2, the sequence 0,1,0 ends 2:1 for side 0.
    for( int side : goals ) { host.goal( side ); host.run( 2500 ); }
    host.tap( "matchContinue" );
  }

  @Test
  public void threePlayerSinglesLeaguePlayedToItsEnd() throws Exception
  {
    // With no stored players, tapping League shows the refusal notice, which must be dismissed
    // before players are added.
    KickerHost host = KickerHost.start();
    host.tap( "League" );
    assertEquals( "A league needs at least two players.", host.shownText( host.find( "d2_body" ) ) );
    host.tap( "d2_ok" );

    host.addPlayers( "Alice", "Bob", "Carol" );
    MatchTest.tap( host, "League", "leagueNameEntry" );
    host.type( "Spring Cup" );
    MatchTest.tap( host, "leagueSetMode", "selSingles", "leaguePlayers" );
    // This drag chooses the three-player count that the three picker taps and the three-match plan
    // below depend on.
    host.drag( "leagueOptNumPlayersWheel", 0, -60 );
    MatchTest.tap( host, "leaguePlayerCountSet", "PlayerPicker0", "PlayerPicker1", "PlayerPicker2", "leagueSetGoalLim" );
    // The drag sets the goal limit to 2, as asserted on league.config below.
    host.drag( "leagueOptGoalLimitWheel", 0, 90 );
    MatchTest.tap( host, "goalLimitSet", "leagueSetLegs", "sel1Leg", "leagueCreate" );

    assertEquals( "Spring Cup", host.shownText( host.find( "leagueProgressTitle" ) ) );
    LeagueState league = host.ui.leagueState;
    // With three players and one leg, each pairing plays once, so the plan holds three matches and
    // loses one per match played.
    assertEquals( 3, league.matchPlan.size() );
    assertEquals( 2, league.config.goalLimit );
    for( LeagueTeam t : league.teams ) assertEquals( 0, t.totalPoints );
    Match first = league.matchPlan.getFirst();
    assertEquals( host.shownText( host.find( "nextMatchSummary" ) ), first.teamA + " vs " + first.teamB );

    // Side 0 wins 2:0, which puts 3 points, a win's worth, at the top of the table.
    playNext( host, 0, 0 );
    assertEquals( 2, league.matchPlan.size() );
    assertEquals( 3, league.teamTable.getFirst().totalPoints );
    assertTrue( host.isShown( "leagueProgressOverview" ) );
    // The last two matches end 0:2 and 2:1, which empties the plan and finishes the league.
    playNext( host, 1, 1 );
    playNext( host, 0, 1, 0 );

    // The run lets the end of the league settle before the summary button is tapped.
    host.run( 1000 );
    host.tap( "leagueSummaryButton" );
    LeagueTeam champion = league.teamTable.getFirst();
    assertTrue( host.shownText( host.find( "finalLeagueTable" ) ).startsWith( champion.p1.name + " #1 2 " ) );
    JSONArray players = PlayersTest.database( host ).getJSONArray( "players" );
    // Only the player leading teamTable gains a title; every other stored player keeps titlesWon
    // at 0.
    for( int i = 0; i < 3; i++ )
      assertEquals( players.getJSONObject( i ).getString( "name" ).equals( champion.p1.name ) ? 1 : 0,
                    players.getJSONObject( i ).getInt( "titlesWon" ) );
    host.tap( "leagueExitButton" );
    assertTrue( host.isShown( "mainMenu" ) );
    // Starting a quick match after leaving the league checks that league play leaves the match
    // screen usable.
    host.tap( "Quick match" );
    assertTrue( "the match screen still works", host.isShown( "matchWin" ) );
  }

  @Test
  public void createIsOfferedOnlyWhileEverySlotHoldsAPlayer() throws Exception
  {
    KickerHost host = KickerHost.start();
    host.addPlayers( "Alice", "Bob", "Carol", "Dave" );
    MatchTest.tap( host, "League", "leagueNameEntry" );
    host.type( "Winter Cup" );
    MatchTest.tap( host, "leagueSetMode", "selSingles", "leaguePlayers" );
    host.drag( "leagueOptNumPlayersWheel", 0, -60 );
    MatchTest.tap( host, "leaguePlayerCountSet", "PlayerPicker0", "PlayerPicker1", "leagueSetGoalLim", "goalLimitSet", "leagueSetLegs", "sel1Leg" );
    // Create stays hidden while any chosen slot is empty.
    assertFalse( "two slots are empty", host.isShown( "leagueCreate" ) );
    // Filling the last two slots offers Create. Tapping the last picker again empties that slot,
    // as the next assertion shows.
    MatchTest.tap( host, "PlayerPicker2", "PlayerPicker3" );
    assertTrue( host.isShown( "leagueCreate" ) );
    host.tap( "PlayerPicker3" );
    assertFalse( "the last slot was emptied again", host.isShown( "leagueCreate" ) );

    host.tap( "leaguePlayers" );
    // A new player count clears every slot, so all three pickers must be tapped again before
    // Create appears.
    host.drag( "leagueOptNumPlayersWheel", 0, 30 );
    host.tap( "leaguePlayerCountSet" );
    assertFalse( "a new number of players empties the slots", host.isShown( "leagueCreate" ) );
    MatchTest.tap( host, "PlayerPicker0", "PlayerPicker1", "PlayerPicker2", "leagueCreate" );
    assertEquals( 3, host.ui.leagueState.matchPlan.size() );
  }

  @Test
  public void completeOptionSetsAndResultsInTheTable()
  {
    KickerHost host = KickerHost.start();
    // The first two masks count as complete option sets and the last three do not.
    assertTrue( host.ui.leagueHaveFlags( 0x8F ) );
    assertTrue( host.ui.leagueHaveFlags( 0xF7 ) );
    assertFalse( host.ui.leagueHaveFlags( 0x8E ) );
    assertFalse( host.ui.leagueHaveFlags( 0x77 ) );
    assertFalse( host.ui.leagueHaveFlags( 0xD7 ) );

    LeagueTeam a = team( "A" ), b = team( "B" );
    Match m = new Match();
    m.teamA = a;
    m.teamB = b;
    LeagueState league = new LeagueState();
    league.matchPlan.add( m );
    m.teamAScore = 1;
    m.teamBScore = 3;
    // update removes the played match from the plan and credits both teams and their players'
    // career stats: the 1:3 result gives B 3 points and a win, and A none and a loss.
    league.update( m );
    assertEquals( 0, league.matchPlan.size() );
    assertEquals( 3, b.totalPoints );
    assertEquals( 0, a.totalPoints );
    assertEquals( 1, b.p1.careerStats.numWins );
    assertEquals( 1, a.p1.careerStats.numLosses );
    // The same match passed again counts as a second game. The 2:2 draw gives each side one point,
    // so the totals become 4 and 1, and A's goals sum to 1+2 for and 3+2 against.
    m.teamAScore = 2;
    m.teamBScore = 2;
    league.update( m );
    assertEquals( 4, b.totalPoints );
    assertEquals( 1, a.totalPoints );
    assertEquals( 2, a.gamesPlayed );
    assertEquals( 3, a.goalsFor );
    assertEquals( 5, a.goalsAgainst );
  }

  /**
   * Builds a LeagueTeam whose p1 is a new Player with the given name; all other fields keep their
   * defaults.
   */
  static LeagueTeam team( String name )
  {
    LeagueTeam t = new LeagueTeam();
    t.p1 = new Player();
    t.p1.name = name;
    return t;
  }
}
