/*
 * Checks a handful of SBGL behaviours under Robolectric: font loading and word wrapping, per-axis
 * scaling of an SBRect, line trimming in SBTextConsole, and re-creation of released textures and
 * shaders. Font tests go through the helpers below, which set the shared SBDraw context and then
 * force every glyph to a fixed width so that expected line breaks can be worked out by counting
 * characters.
 */
package com.lanritor.SBGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SBGLTest
{
  /**
   * Sets SBDraw.context before asking SBFontCache for the font, so the cache has the application
   * context available when it loads it; the size is always 30.
   */
  SBFont font( String name )
  {
    SBDraw.context = RuntimeEnvironment.getApplication();
    return SBFontCache.get( name, 30 );
  }

  /** The default graphics mode measures every glyph as 0: here each one is 10 x 10. */
  SBFont monoFont()
  {
    SBFont f = font( "fonts/RobotoCondensed-Regular.ttf?minCh=33" );
    f.lazyLoad();
    // Null slots in the glyph array are skipped; every loaded glyph gets an advance of 10, so a
    // word of n letters is 10 * n wide.
    for( SBFont.Glyph g : f.glyph ) if( g != null ) g.advanceX = 10;
    f.spaceWidth = f.fontHeight = 10;
    return f;
  }

  @Test
  public void aMissingFontFailsToLoadAndMeasuresNothing()
  {
    SBFont missing = font( "fonts/none.ttf" );
    assertFalse( missing.lazyLoad() );
    assertNull( missing.measure( "abc" ) );
  }

  @Test
  public void wrappingBreaksEveryLineAtTheLastSpaceThatFits()
  {
    SBFont f = monoFont();
    // With 10-wide glyphs and 10-wide spaces, a width of 101 fits at most 10 characters: "aaaaaa
    // bb" is 90, and adding " cccccccc" would make 180.
    vec2 bounds = new vec2( 101, 1000 );
    assertEquals( "aaaaaa bb\ncccccccc\nddddddddd\nee", f.wordWrap( "aaaaaa bb cccccccc ddddddddd ee", bounds ) );
    // "bbbbbbbbbbbbb" is 130 wide but has no space to break at, so it stays whole on its own line;
    // the explicit newline before it is kept as a break.
    assertEquals( "aaaaaaaa\nbbbbbbbbbbbbb\ncc dd", f.wordWrap( "aaaaaaaa\nbbbbbbbbbbbbb cc dd", bounds ) );
  }

  @Test
  public void scalingPerAxisKeepsTheCentre()
  {
    SBRect r = new SBRect( 10, 20, 100, 40 );
    r.mul( new vec2( 1, 1 ) );
    assertEquals( "10.00,20.00 100.00x40.00", r.toString() );
    r.mul( new vec2( 2, 0.5f ) );
    // The centre 60,40 stays put: width 100*2 = 200 gives x = 60 - 100 = -40, and height 40*0.5 =
    // 20 gives y = 40 - 10 = 30.
    assertEquals( "-40.00,30.00 200.00x20.00", r.toString() );
  }

  @Test
  public void aConsoleTooSmallForTenLinesKeepsTheNewestLine()
  {
    SBTextConsole console = new SBTextConsole( new SBRect( 0, 0, 100, 30 ), SBPalette.White, null, monoFont(), false );
    console.print( "one\ntwo\n" );
    console.print( "three\n" );
    // The console's line list is private, so it is read by reflection.
    java.util.List<String> lines = ReflectionHelpers.getField( console, "strings" );
    assertEquals( java.util.List.of( "three" ), lines );
  }

  @Test
  public void aReleasedTextureIsMadeAgainOnItsNextBind()
  {
    SBTexture t = new SBTexture( 4, 4, SBTexture.Format.RGBA8888 );
    t.bind();
    t.release();
    t.bind();
    // The second bind after release must produce a real handle again, not the GL_INVALID_VALUE
    // marker.
    assertNotEquals( GLES20.GL_INVALID_VALUE, t.mHandle );
  }

  @Test
  public void aShaderLoadsFromTheGivenResourceAndBindsAgainAfterDisable()
  {
    SBDraw.context = RuntimeEnvironment.getApplication();
    SBShader s = new SBShader( "shaders/solidcol.shader" );
    assertTrue( s.loadFromResource( com.lanritor.kicker.R.layout.activity_fullscreen ) );
    assertTrue( s.enable() );
    // Disable is static and applies to whichever shader is active; enable must still succeed on
    // the same object afterwards.
    SBShader.Disable();
    assertTrue( s.enable() );
  }
}
