/*
 * Checks GadgetMatch's match rules and statistics directly, without the full app. isGameWon
 * returns -2 while play goes on, -1 for a draw that stands, and 0 or 1 for the winning side; the
 * helpers set a goal limit or a timed section and a score before each check. The statistic tests
 * feed goals or results one at a time and read the players' career stats, and the last test
 * renders a team pair inside the booted app.
 */
package com.lanritor.kicker.KickerGadgets;

import static org.junit.Assert.assertEquals;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBTextureFileCache;
import com.lanritor.kicker.KickerHost;
import com.lanritor.kicker.Game.LeagueTeam;
import com.lanritor.kicker.Game.Match;
import com.lanritor.kicker.Game.MatchRules;
import com.lanritor.kicker.Game.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GadgetMatchTest
{
  GadgetMatch g;

  @Before
  public void setUp()
  {
    // The shared context is set before the gadget is built.
    SBDraw.context = RuntimeEnvironment.getApplication();
    g = new GadgetMatch();
    g.m = new Match();
    g.m.teamA = new LeagueTeam();
    g.m.teamA.p1 = new Player();
    g.m.teamB = new LeagueTeam();
    g.m.teamB.p1 = new Player();
    g.bPaused = true;
  }

  /** A timed match whose current section has run for the given seconds. */
  void timed( MatchRules.DrawRule rule, int halvesLeft, int seconds )
  {
    // Every timed case runs sections of 60 seconds; elapsedMS is the time already run in the
    // current section.
    g.m.rules.timeLimit = 60;
    g.m.rules.drawRule = rule;
    g.sectionTime = 60;
    g.halvesLeft = halvesLeft;
    g.elapsedMS = seconds * 1000L;
  }

  void score( int a, int b )
  {
    g.m.teamAScore = a;
    g.m.teamBScore = b;
  }

  @Test
  public void goalLimitDecidesTheWinner()
  {
    g.m.rules.goalLimit = 3;
    score( 2, 2 );
    // With a limit of 3, 2:2 plays on; 3:1 is a win for side 0 and 2:3 a win for side 1.
    assertEquals( -2, g.isGameWon() );
    score( 3, 1 );
    assertEquals( 0, g.isGameWon() );
    score( 2, 3 );
    assertEquals( 1, g.isGameWon() );
  }

  @Test
  public void fullTimeDecidesUnlessADrawGoesToExtraTime()
  {
    timed( MatchRules.DrawRule.D_None, 0, 59 );
    score( 1, 0 );
    // At 59 of 60 seconds a lead of 1:0 does not end the match; at exactly 60000 ms it does.
    assertEquals( -2, g.isGameWon() );
    g.elapsedMS = 60000;
    assertEquals( 0, g.isGameWon() );
    score( 1, 1 );
    assertEquals( "a draw stands", -1, g.isGameWon() );

    timed( MatchRules.DrawRule.D_ExtraTime, 0, 60 );
    // The same level score at full time carries on when the draw rule is extra time.
    assertEquals( "a draw plays on", -2, g.isGameWon() );
    score( 1, 2 );
    assertEquals( 1, g.isGameWon() );
  }

  @Test
  public void halfTimeDecidesNothing()
  {
    timed( MatchRules.DrawRule.D_None, 1, 30 );
    // With one half left and the 30-second section over, a 2:0 lead still plays on.
    g.sectionTime = 30;
    score( 2, 0 );
    assertEquals( -2, g.isGameWon() );
  }

  @Test
  public void goldenGoalInExtraTimeWinsAtOnce()
  {
    timed( MatchRules.DrawRule.D_GoldenGoal, 0, 5 );
    g.bExtraTime = true;
    score( 1, 1 );
    assertEquals( -2, g.isGameWon() );
    score( 1, 2 );
    // In extra time with golden goal, the flag is what ends the match at once for the side that is
    // ahead.
    g.bGoldenGoalFlag = true;
    assertEquals( 1, g.isGameWon() );
  }

  @Test
  public void threeGoalsInARowAreAHatTrick()
  {
    // Side 0 scores twice, side 1 three times in a row, then side 0 once: only side 1's player
    // reaches a hat trick.
    int[] scorers = { 0, 0, 1, 1, 1, 0 };
    for( int side : scorers )
    {
      g.teamScoringGoal = side;
      g.updatePerGoalPlayerStats();
    }
    assertEquals( 0, g.m.teamA.p1.careerStats.numHatTricks );
    assertEquals( 1, g.m.teamB.p1.careerStats.numHatTricks );
  }

  @Test
  public void winsExtendTheStreakAndALossEndsIt()
  {
    Player a = g.m.teamA.p1, b = g.m.teamB.p1;
    g.updatePerMatchPlayerStats( 0 );
    g.updatePerMatchPlayerStats( 0 );
    // Side 0 wins twice, giving a streak and best of 2; the loss then sets its current streak to
    // 0, and side 1 starts a streak of 1.
    g.updatePerMatchPlayerStats( 1 );
    assertEquals( 0, a.careerStats.curWinStreak );
    assertEquals( 2, a.careerStats.bestWinningStreak );
    assertEquals( 1, b.careerStats.curWinStreak );
    assertEquals( 1, b.careerStats.bestWinningStreak );
  }

  @Test
  public void aPairOfPlayersIsLabelledEachUnderItsOwnPicture()
  {
    KickerHost host = KickerHost.start();
    GadgetLeagueTeam side = (GadgetLeagueTeam)host.ui.wm.windowNameMap.get( "coinTossTeamAContainer" );
    side.team = new LeagueTeam();
    side.team.p1 = new Player();
    side.team.p2 = new Player();
    side.team.p1.name = "Ann";
    side.team.p2.name = "Ben";
    side.team.p1.image = side.team.p2.image = SBTextureFileCache.get( "gfx/Button_Player Guest_.png" );
    // Rendering into 200 wide splits the width in two, so the labels start at x 0 and x 100.
    side.render( new SBRect( 0, 0, 200, 100 ) );
    assertEquals( 0, side.imageSlot[0].labelRc.x, 0.01 );
    assertEquals( 100, side.imageSlot[1].labelRc.x, 0.01 );
  }
}
