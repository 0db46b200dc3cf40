package com.lanritor.kicker.KickerGadgets;

import static org.junit.Assert.assertEquals;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.kicker.Game.Match;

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
    SBDraw.context = RuntimeEnvironment.getApplication();
    g = new GadgetMatch();
    g.m = new Match();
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
    assertEquals( -2, g.isGameWon() );
    score( 3, 1 );
    assertEquals( 0, g.isGameWon() );
    score( 2, 3 );
    assertEquals( 1, g.isGameWon() );
  }
}
