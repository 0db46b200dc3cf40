/*
 * Drives the debug controls through KickerHost as a user would: key presses that resize the
 * display and toggle developer mode and the debug overlay, then the debug buttons on the Settings
 * screen that count and reset goals, dump the gadget tree, start a mock league and run the league
 * tester. Each step checks what the screen shows or what the UI state holds.
 */
package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.lanritor.SBGL.SBTextureFileCache;
import com.lanritor.kicker.Game.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DebugControlsTest
{
  @Test
  public void keysResizeAndToggleAndTheDebugButtonsWork()
  {
    KickerHost host = KickerHost.start();
    float menuX = host.find( "Players" ).computeScreenPos().x;
    host.key( "DPAD_LEFT" );
    host.key( "DPAD_LEFT" );
    host.key( "DPAD_UP" );
    assertEquals( 1900, host.ui.wm.displayWidth );
    assertEquals( 1070, host.ui.wm.displayHeight );
    // The menu button must move once the display size changes, so layout has to follow the new
    // size.
    assertNotEquals( menuX, host.find( "Players" ).computeScreenPos().x, 0.01f );

    // SPACE toggles developer mode and ENTER toggles the debug overlay; pressing each a second
    // time turns both off again.
    host.key( "SPACE" );
    assertTrue( host.ui.wm.bDeveloperMode );
    host.key( "ENTER" );
    assertTrue( host.ui.bDebugOverlay );
    host.key( "SPACE" );
    host.key( "ENTER" );
    assertFalse( host.ui.wm.bDeveloperMode || host.ui.bDebugOverlay );

    host.addPlayers( "Alice", "Bob", "Carol", "Dave" );
    List<Player> p = host.ui.playerData.playerList;
    // Pairs players 0 with 1 and 2 with 3, giving two teams named T0 and T2, each pointing back
    // from both of its players.
    for( int i = 0; i < 4; i += 2 )
      p.get( i ).team = p.get( i + 1 ).team = host.ui.playerData.addTeam(
          SBTextureFileCache.get( "gfx/Button_Player Guest_.png" ), p.get( i ), p.get( i + 1 ), "T" + i );
    host.tap( "Settings" );
    // Two goals on side 0 and one on side 1 show as "2 : 1".
    for( int side : new int[]{ 0, 0, 1 } ) host.goal( side );
    assertEquals( "2 : 1", host.shownText( host.find( "debugGoalCount" ) ) );
    host.tap( "resetGoalCount" );
    host.goal( 1 );
    // After the reset only the single later goal on side 1 counts.
    assertEquals( "0 : 1", host.shownText( host.find( "debugGoalCount" ) ) );
    host.tap( "dumpWM" );
    boolean dumped = false;
    // Searches every captured log line for the exact header that the tree dump writes.
    for( ShadowLog.LogItem item : ShadowLog.getLogs() ) dumped |= "Gadget tree dump:".equals( item.msg );
    assertTrue( dumped );
    host.tap( "mockLeague" );
    assertTrue( host.isShown( "coinTossStart" ) );
    // Two teams over two legs plan one match per leg.
    assertEquals( "two teams over two legs", 2, host.ui.leagueState.matchPlan.size() );
  }

  @Test
  public void leagueTesterPlansOneMatchOfEveryPlayer()
  {
    KickerHost host = KickerHost.start();
    host.addPlayers( "Alice", "Bob" );
    host.tap( "Settings" );
    host.tap( "leagueTester" );
    assertTrue( host.isShown( "leagueProgressOverview" ) );
    assertEquals( 1, host.ui.leagueState.matchPlan.size() );
    // With only two players the tester plans one match, with Bob on the first side.
    assertEquals( "Bob vs Alice", host.shownText( host.find( "nextMatchSummary" ) ) );
  }
}
