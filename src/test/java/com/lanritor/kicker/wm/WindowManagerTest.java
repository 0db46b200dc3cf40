/*
 * Tests the window manager and the layout parser on their own. The tests cover fitting the UI
 * aspect into the display, running named actions, parsing layout sizes, positions and hex colours,
 * radio sets, showing content through a segue, and a dialog template that cannot be loaded.
 * Gadgets are built straight from JSON with a ParserState pointing at this test's WindowManager,
 * under plain GadgetWindow parents whose ncPos sizes are set by hand.
 */
package com.lanritor.kicker.wm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.vec4;
import com.lanritor.kicker.BaseGadgets.GadgetButton;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WindowManagerTest
{
  WindowManager wm = new WindowManager();

  @Test
  public void displaySizeFitsTheUiAspectInsideWideAndTallDisplays()
  {
    wm.uiAspect = 16f / 9f;
    // 2400x900 is wider than 16:9, so the height of 900 is kept and the width becomes 900*16/9 =
    // 1600. The 800 left over is split evenly, giving x = 400.
    wm.setDisplaySize( 2400, 900 );
    assertEquals( 1600, wm.aspectRect.w, 0.01f );
    assertEquals( 900, wm.aspectRect.h, 0.01f );
    assertEquals( 400, wm.aspectRect.x, 0.01f );
    assertEquals( 0, wm.aspectRect.y, 0.01f );

    // 1600x1200 is taller than 16:9, so the width of 1600 is kept and the height becomes 1600*9/16
    // = 900, with y = (1200-900)/2 = 150.
    wm.setDisplaySize( 1600, 1200 );
    assertEquals( 1600, wm.aspectRect.w, 0.01f );
    assertEquals( 900, wm.aspectRect.h, 0.01f );
    assertEquals( 0, wm.aspectRect.x, 0.01f );
    assertEquals( 150, wm.aspectRect.y, 0.01f );
  }

  @Test
  public void actionsGetTheirArgumentsAndUnknownOnesFail()
  {
    final String[][] got = new String[1][];
    wm.userActions.put( "echo", ( owner, args ) -> { got[0] = args; return true; } );
    // The first word names the action, and the rest are split on spaces and passed on unchanged,
    // so $(b) is not resolved here.
    assertTrue( wm.runAction( null, "echo a $(b) c" ) );
    assertArrayEquals( new String[] { "a", "$(b)", "c" }, got[0] );
    // With no words after the name, the handler receives null rather than an empty array.
    assertTrue( wm.runAction( null, "echo" ) );
    assertNull( got[0] );
    // An unknown action name makes runAction return false.
    assertFalse( wm.runAction( null, "nothing here" ) );
  }

  @Test
  public void layoutSizesAndPositionsAreThousandthsOrShareTheParent() throws Exception
  {
    wm.uiAspect = 16f / 9f;
    GadgetWindow parent = new GadgetWindow();
    parent.owner = wm;
    parent.ncPos.w = 0.8f;
    parent.ncPos.h = 0.5f;
    LayoutParser.ParserState state = new LayoutParser.ParserState();
    state.wm = wm;

    // Plain numbers are thousandths, so 500 gives a width of 0.5 and 100 gives x 0.1. The
    // percentage is taken from the parent, so 50% of its 0.5 height gives y 0.25.
    GadgetWindow a = LayoutParser.parseGadget( state, parent, new JSONObject( "{type:window,size:'500x?',pos:'100,50%'}" ), new LayoutPlacer() );
    assertEquals( 0.5f, a.ncPos.w, 1e-6 );
    assertEquals( 0.5f, a.ncPos.h, 1e-6 );
    assertEquals( 0.1f, a.ncPos.x, 1e-6 );
    assertEquals( 0.25f, a.ncPos.y, 1e-6 );

    // 50% of the parent's 0.8 width is 0.4. The '*' height stays -1 until a placer fills it, and
    // apply on a default LayoutPlacer then sets it to the parent's 0.5.
    GadgetWindow b = LayoutParser.parseGadget( state, parent, new JSONObject( "{type:window,size:'50%x*',pos:'?,*'}" ), new LayoutPlacer() );
    assertEquals( 0.4f, b.ncPos.w, 1e-6 );
    assertEquals( -1f, b.ncPos.h, 1e-6 );
    assertEquals( 0f, b.ncPos.x + b.ncPos.y, 1e-6 );
    LayoutPlacer fill = new LayoutPlacer();
    fill.apply( b );
    assertEquals( 0.5f, b.ncPos.h, 1e-6 );

    LayoutPlacer stack = new LayoutPlacer();
    // In a vertical stack, each row's '*' width fills the parent's full 0.8.
    stack.fromJSON( new JSONObject( "{layout:vert}" ) );
    for( int i = 0; i < 2; i++ )
    {
      GadgetWindow row = LayoutParser.parseGadget( state, parent, new JSONObject( "{type:window,size:'*x100'}" ), new LayoutPlacer() );
      stack.apply( row );
      assertEquals( "a stacked row fills the width", 0.8f, row.ncPos.w, 1e-6 );
    }

    // Each hex pair is divided by 255, so ff gives 1 and 80 gives 128/255. Six digits leave alpha
    // at 1, and with eight digits the last pair is the alpha.
    vec4 orange = LayoutParser.parseHexColour( "ff8000" );
    assertEquals( 1f, orange.x, 1e-6 );
    assertEquals( 128 / 255f, orange.y, 1e-6 );
    assertEquals( 1f, orange.w, 1e-6 );
    assertEquals( 0x80 / 255f, LayoutParser.parseHexColour( "00000080" ).w, 1e-6 );
  }

  @Test
  public void aRadioSetStartsAtItsDefaultAndKeepsOneButtonOn() throws Exception
  {
    GadgetWindow parent = new GadgetWindow();
    parent.owner = wm;
    LayoutParser.ParserState state = new LayoutParser.ParserState();
    state.wm = wm;
    // The default index 1 takes effect only when the pre-update runnables run, after all three
    // buttons exist.
    GadgetWindow set = LayoutParser.parseGadget( state, parent, new JSONObject( "{type:radioSet,default:'1'}" ), new LayoutPlacer() );
    GadgetButton[] buttons = new GadgetButton[3];
    for( int i = 0; i < 3; i++ )
      buttons[i] = (GadgetButton)LayoutParser.parseGadget( state, set, new JSONObject( "{type:button}" ), new LayoutPlacer() );
    for( Runnable r : wm.preUpdateRunList ) r.run();
    assertTrue( buttons[1].bState );

    // Turning one button of the set on turns the previously active one off.
    buttons[0].onSetState();
    assertTrue( buttons[0].bState );
    assertFalse( buttons[1].bState );
  }

  @Test
  public void contentSwitchedOrPushedThroughASegueIsShownOnce()
  {
    final int[] shown = new int[1];
    GadgetWindow frame = new GadgetWindow();
    frame.owner = wm;
    // A segue controller that does nothing is enough to send switchContent and pushContent through
    // the segue path. Each screen must receive EV_OnShow exactly once.
    frame.segueController = ( window, phase, activated ) -> { };
    GadgetWindow[] screens = new GadgetWindow[2];
    for( int i = 0; i < 2; i++ )
    {
      screens[i] = new GadgetWindow() {
        @Override public void onUIEvent( UIEvent e ) { if( e == UIEvent.EV_OnShow ) shown[0]++; }
      };
      screens[i].owner = wm;
    }
    frame.switchContent( screens[0] );
    assertEquals( 1, shown[0] );
    frame.pushContent( screens[1] );
    assertEquals( 2, shown[0] );
  }

  @Test
  public void aDialogTemplateThatFailsToLoadLeavesTheRootItsWindows()
  {
    SBDraw.context = RuntimeEnvironment.getApplication();
    GadgetWindow screen = new GadgetWindow();
    wm.root.childWindows.add( screen );
    // The named template file does not exist, so loading it must leave the root's children as just
    // the one screen.
    wm.loadDefaultDialogTemplate( new JSONObject( java.util.Map.of( "defaultOKDialog", "missing.json" ) ) );
    assertEquals( java.util.List.of( screen ), wm.root.childWindows );
  }
}
