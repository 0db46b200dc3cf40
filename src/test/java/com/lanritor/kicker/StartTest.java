/*
 * Checks start-up: KickerHost.start reaches the main menu with all six buttons and menu music that
 * loops. An intro video that the media player cannot open still leads to the menu, with no
 * fullscreen video and bFirstFrame cleared.
 */
package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
  @Test
  public void introEndsInMainMenuWithMusic()
  {
    KickerHost host = KickerHost.start();

    assertFalse( host.ui.bFullscreenVideo );
    for( String button : new String[] { "Quick match", "Match", "League", "Players", "Teams", "Settings" } )
      assertTrue( button, host.isShown( button ) );
    assertEquals( "sfx/01_Background_music_game_menues_new.mp3", KickerUI.lastPlayingFilename );
    // Running three times the media length shows that the menu music starts again after it ends.
    host.run( 3 * com.lanritor.stubs.MediaStandIn.DURATION_MILLIS );
    assertTrue( "menu music loops", KickerUI.mp.isPlaying() );
  }

  @Test
  public void anIntroThatCannotBePlayedGivesWayToTheMenu()
  {
    final int[] sources = { 0 };   // the first source asked for, the intro, cannot be played
    // The provider counts requests: the first gets no media info, so that source cannot play, and
    // later ones get a 1000 ms length.
    ShadowMediaPlayer.setMediaInfoProvider( source -> sources[0]++ == 0 ? null : new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );
    Robolectric.buildActivity( FullscreenActivity.class ).setup();
    // One second of main-looper time lets the failed intro be handled before the flags are
    // checked.
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
    assertFalse( KickerUI.instance.bFullscreenVideo );
    assertFalse( KickerUI.instance.bFirstFrame );
  }
}
