/*
 * Checks the settings screen and two pieces behind it. The first test switches the language to
 * German and back, mutes and unmutes the music, opens the instructions in a dialog's WebView, and
 * follows the shop link as a view intent. The second plays UI sounds through SoundManager while
 * muted and unmuted. The third builds a Locale by hand and resolves $(key) placeholders.
 */
package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.lanritor.kicker.wm.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
  @Test
  public void languageMusicInstructionsAndLinks()
  {
    KickerHost host = KickerHost.start();
    host.tap( "Settings" );
    host.tap( "switchLanguage" );
    // The settings title is the first child of the window that holds the back button.
    assertEquals( "Einstellungen", host.shownText( host.find( "settingsBack" ).parentWindow.childWindows.getFirst() ) );
    assertEquals( "Musik: an", host.shownText( host.find( "toggleAudio" ) ) );
    host.tap( "switchLanguage" );
    assertEquals( "Music: on", host.shownText( host.find( "toggleAudio" ) ) );

    host.tap( "toggleAudio" );
    assertEquals( "Music: off", host.shownText( host.find( "toggleAudio" ) ) );
    assertFalse( KickerUI.mp.isPlaying() );
    host.tap( "toggleAudio" );
    assertTrue( KickerUI.mp.isPlaying() );
    assertEquals( "sfx/01_Background_music_game_menues_new.mp3", KickerUI.lastPlayingFilename );

    host.tap( "instructions" );
    WebView page = KickerHost.findView( ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class );
    assertEquals( "https://brand.example/instructions", shadowOf( page ).getLastLoadedUrl() );
    ShadowDialog.getLatestDialog().dismiss();

    host.tap( "shopLink" );
    Intent intent = shadowOf( host.activity ).getNextStartedActivity();
    while( !Intent.ACTION_VIEW.equals( intent.getAction() ) ) intent = shadowOf( host.activity ).getNextStartedActivity();
    assertEquals( "https://store.example/", intent.getDataString() );
  }

  @Test
  public void uiSoundsAreDroppedWhileMuted() throws Exception
  {
    KickerHost host = KickerHost.start();
    SoundManager sounds = host.ui.soundMgr;
    host.tap( "Settings" );
    host.tap( "toggleAudio" );
    sounds.playSound( 1 );
    // The test waits before checking, then confirms that a sound played while muted left stream id
    // -1.
    Thread.sleep( 200 );
    assertEquals( -1, sounds.streamID[1] );
    host.tap( "toggleAudio" );
    // The unloaded index is played first to show that it does not stop the valid sound played
    // after it.
    sounds.playSound( 2 );   // never loaded
    sounds.playSound( 1 );
    // Polls up to 50 times, 20 ms apart, for the stream id to leave -1.
    for( int i = 0; i < 50 && sounds.streamID[1] == -1; i++ ) Thread.sleep( 20 );
    assertTrue( sounds.streamID[1] != -1 );
  }

  @Test
  public void localeFallsBackToEnglishAndKeepsItsLanguagesInOrder()
  {
    Locale locale = new Locale();
    locale.add( "en", "hello", "Hello" );
    locale.add( "en", "onlyEnglish", "English" );
    locale.add( "de", "hello", "Hallo" );
    locale.add( "fr", "hello", "Bonjour" );
    locale.setCountryCode( "de" );
    // onlyEnglish has no German entry, so resolve falls back to the English text for it.
    assertEquals( "Hallo, English!", locale.resolve( "$(hello), $(onlyEnglish)!" ) );
    // Each language is counted once and kept in the order it was first added, so de is at index 1
    // and fr at index 2.
    assertEquals( 3, locale.numLocales() );
    assertEquals( "de", locale.getCountryCode( 1 ) );
    assertEquals( "fr", locale.getCountryCode( 2 ) );
  }
}
