package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
    host.run( 3 * com.lanritor.stubs.MediaStandIn.DURATION_MILLIS );
    assertTrue( "menu music loops", KickerUI.mp.isPlaying() );
  }
}
