/*
 * Checks match mode: a goal-limited singles match stored to the player database, the rules that
 * make goal and time limits exclude each other and gate the Start button, and a timed match with
 * half time and a draw. The static helpers here are also used by the league and team tests.
 * singles fills the options screen, and startMatch taps through the coin toss, waits out the
 * countdown and returns the Match held by the matchWin gadget.
 */
package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanritor.kicker.Game.Match;
import com.lanritor.kicker.Game.Player;
import com.lanritor.kicker.KickerGadgets.GadgetMatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchTest
{
  static void tap( KickerHost host, String... names )
  {
    for( String name : names ) host.tap( name );
  }

  /** Options screen: singles with the first two stored players. */
  static void singles( KickerHost host )
  {
    tap( host, "Match", "matchSetMode", "selSingles", "PlayerPicker0", "PlayerPicker1" );
  }

  static Match startMatch( KickerHost host )
  {
    tap( host, "matchStart", "coinTossButton" );
    // The match is read from the window registered as matchWin, so the caller holds the same
    // object the UI scores into.
    Match m = ( (GadgetMatch)host.ui.wm.windowNameMap.get( "matchWin" ) ).m;
    // The coin-toss container names team A, which fixes that goals from side 0 count for team A.
    assertEquals( host.shownText( host.find( "coinTossTeamAContainer" ) ), m.teamA.toString() );
    host.tap( "coinTossRevealContinueButton" );
    // 3500 ms covers the countdown, after which goals are counted.
    host.run( 3500 );
    return m;
  }

  @Test
  public void singlesMatchToThreeSavesTheCareerStats() throws Exception
  {
    KickerHost host = KickerHost.start();
    host.addPlayers( "Alice", "Bob" );
    singles( host );
    host.tap( "matchSetGoalLim" );
    host.drag( "leagueOptGoalLimitWheel", 0, 60 );
    assertEquals( "First to 3", host.shownText( host.find( "leagueOptGoalLimitWheel" ) ) );
    host.tap( "goalLimitSet" );
    Match m = startMatch( host );
    // Three goals for side 0 reach the limit of 3 and end the match, so the window text then
    // starts with the summary state.
    for( int i = 0; i < 3; i++ ) { host.goal( 0 ); host.run( 2500 ); }

    assertTrue( host.shownText( host.find( "matchWin" ) ).startsWith( "S_Summary" ) );
    assertEquals( 3, m.teamAScore );
    JSONObject winner = null, loser = null;
    for( int i = 0; i < 2; i++ )
    {
      JSONObject p = PlayersTest.database( host ).getJSONArray( "players" ).getJSONObject( i );
      // With two stored players, whichever one is team A's player won and the other lost.
      if( p.getString( "name" ).equals( m.teamA.p1.name ) ) winner = p; else loser = p;
    }
    assertEquals( 1, winner.getInt( "numWins" ) );
    // A single three-goal win leaves a best streak of 1 and one hat trick.
    assertEquals( 1, winner.getInt( "bestWinStreak" ) );
    assertEquals( 1, winner.getInt( "numHatTricks" ) );
    assertEquals( 1, loser.getInt( "numLosses" ) );
    assertEquals( 0, loser.getInt( "curWinStreak" ) );
  }

  @Test
  public void goalAndTimeLimitsExcludeEachOtherAndStartNeedsACompleteSet()
  {
    KickerHost host = KickerHost.start();
    KickerUI ui = host.ui;
    // The first two masks count as complete and the last three do not.
    assertTrue( ui.matchHaveFlags( 0x07 ) );
    assertTrue( ui.matchHaveFlags( 0x3B ) );
    assertFalse( ui.matchHaveFlags( 0x03 ) );
    assertFalse( ui.matchHaveFlags( 0x1B ) );
    assertFalse( ui.matchHaveFlags( 0x3A ) );

    host.addPlayers( "Alice", "Bob" );
    tap( host, "Match", "matchSetGoalLim", "goalLimitSet" );
    assertFalse( "no players yet", host.isShown( "matchStart" ) );
    // Choosing a time limit after a goal limit resets the goal limit to 0 and its label to the
    // plain caption. It also shows the halves and draw-rule options, which appear only with a time
    // limit.
    tap( host, "matchSetTimeLim", "timeLimitSet" );
    assertEquals( "Goal limit", host.shownText( host.find( "matchSetGoalLim" ) ) );
    assertEquals( 0, ui.matchRules.goalLimit );
    assertEquals( 300, ui.matchRules.timeLimit );
    assertTrue( host.isShown( "matchSetHalves" ) && host.isShown( "matchSetDrawRule" ) );

    // Going the other way, a goal limit clears the time limit, hides those two options and leaves
    // matchOptionGotFlags at 0x04.
    tap( host, "matchSetGoalLim", "goalLimitSet" );
    assertEquals( "Time limit", host.shownText( host.find( "matchSetTimeLim" ) ) );
    assertEquals( 0, ui.matchRules.timeLimit );
    assertFalse( host.isShown( "matchSetHalves" ) || host.isShown( "matchSetDrawRule" ) );
    assertEquals( 0x04, ui.matchOptionGotFlags );

    tap( host, "matchSetMode", "selSingles", "PlayerPicker0", "PlayerPicker1", "matchSetGoalLim", "goalLimitSet" );
    assertTrue( host.isShown( "matchStart" ) );
    host.tap( "PlayerPicker1" );
    assertFalse( "an emptied slot takes Start away", host.isShown( "matchStart" ) );
    // After the slot is refilled, time limit and then goal limit are chosen, and goal limit is
    // pressed a second time; the repeat must not clear the chosen option.
    tap( host, "PlayerPicker1", "matchSetTimeLim", "matchSetGoalLim", "goalLimitSet", "matchSetGoalLim" );
    assertTrue( "the chosen option pressed again keeps Start", host.isShown( "matchStart" ) );
    startMatch( host );
  }

  @Test
  public void timedMatchHasHalfTimeSwitchesSidesAndEndsInADraw()
  {
    KickerHost host = KickerHost.start();
    host.addPlayers( "Alice", "Bob" );
    singles( host );
    host.tap( "matchSetTimeLim" );
    host.drag( "leagueOptTimeLimitWheel", 0, 300 );
    // Two halves and no draw rule; the 30000 ms runs below are long enough to reach half time and
    // then full time.
    tap( host, "timeLimitSet", "matchSetHalves", "sel2Half", "matchSetDrawRule", "selDrawNone" );
    Match m = startMatch( host );
    Player home = m.teamA.p1;
    host.goal( 0 );
    host.run( 2500 );

    host.run( 30000 );
    assertEquals( "Half time", host.shownText( host.find( "matchIntermissionButton" ) ) );
    // Switching sides swaps the teams: the home player who scored now sits in team B with that
    // goal, and the clock text restarts at 0:00.
    host.tap( "matchSwitchSidesButton" );
    host.tap( "matchSwitchSidesContinue" );
    assertEquals( home, m.teamB.p1 );
    assertEquals( 1, m.teamBScore );
    assertTrue( host.shownText( host.find( "matchWin" ) ).endsWith( " 0:00" ) );

    // A side-0 goal in the second half now scores for the other player, so time runs out at 1:1.
    // With no draw rule, nobody gets a win or a loss and no streak is left.
    host.goal( 0 );
    host.run( 2500 );
    host.run( 30000 );
    assertTrue( host.shownText( host.find( "matchWin" ) ).startsWith( "S_Summary" ) );
    for( Player p : host.ui.playerData.playerList )
    {
      assertEquals( 0, p.careerStats.numWins + p.careerStats.numLosses );
      assertEquals( 0, p.careerStats.curWinStreak );
    }
  }
}
