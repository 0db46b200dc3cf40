/*
 * Plays a quick match from the main menu, with goals coming from the goal counter, which the host
 * reports as connected after start. The match runs to 6:4 and shows the summary with the
 * after-match music. Play again then resets the same Match to the countdown, and Exit returns to
 * the menu music.
 */
package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanritor.kicker.Game.Match;
import com.lanritor.kicker.KickerGadgets.GadgetMatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickMatchTest
{
  @Test
  public void quickMatchToSixFromTheGoalCounter()
  {
    KickerHost host = KickerHost.start();
    assertEquals( GoalCounterBT.DeviceState.S_Connected, host.ui.goalCounterBT.devState );
    host.tap( "Quick match" );
    host.run( 3500 );
    assertTrue( host.isShown( "matchPauseBtn" ) );

    // The goals alternate up to 4:4, then side 0 scores twice to reach 6 and end the match.
    int[] sides = { 0, 1, 0, 1, 0, 1, 0, 1, 0, 0 };
    for( int side : sides )
    {
      host.goal( side );
      host.run( 2500 );
    }
    Match m = ( (GadgetMatch)host.find( "matchWin" ) ).m;
    assertEquals( 6, m.teamAScore );
    assertEquals( 4, m.teamBScore );
    assertTrue( host.shownText( host.find( "matchWin" ) ).startsWith( "S_Summary" ) );
    assertEquals( "sfx/08_After_match_music.mp3", KickerUI.lastPlayingFilename );

    host.tap( "Play again" );
    // Play again reuses the same Match object, reset to 0:0 in countdown, which is why the score
    // is then read from m.
    assertTrue( host.shownText( host.find( "matchWin" ) ).startsWith( "S_Countdown Home Player 1 0:0" ) );
    host.run( 3500 );
    host.goal( 1 );
    assertEquals( 1, m.teamBScore );
    host.run( 2500 );
    for( int i = 0; i < 5; i++ ) { host.goal( 1 ); host.run( 2500 ); }
    host.tap( "Exit" );
    assertTrue( host.isShown( "mainMenu" ) );
    assertEquals( "sfx/01_Background_music_game_menues_new.mp3", KickerUI.lastPlayingFilename );
  }
}
