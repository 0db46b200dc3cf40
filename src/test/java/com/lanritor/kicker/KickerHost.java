package com.lanritor.kicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lanritor.SBGL.SBRect;
import com.lanritor.SBGL.SBTextureFileCache;
import com.lanritor.kicker.BaseGadgets.GadgetText;
import com.lanritor.kicker.BaseGadgets.GadgetWheel;
import com.lanritor.kicker.BaseGadgets.GadgetWindow;
import com.lanritor.kicker.Game.LeagueTeam;
import com.lanritor.kicker.Game.Match;
import com.lanritor.kicker.KickerGadgets.GadgetLeagueTable;
import com.lanritor.kicker.KickerGadgets.GadgetLeagueTeam;
import com.lanritor.kicker.KickerGadgets.GadgetMatchSummary;
import com.lanritor.kicker.KickerGadgets.GadgetMatch;
import com.lanritor.kicker.KickerGadgets.GadgetPlayerButton;
import com.lanritor.kicker.KickerGadgets.GadgetTeamButton;
import com.lanritor.stubs.GalleryStandIn;
import com.lanritor.stubs.GoalCounterDevice;
import com.lanritor.stubs.MediaStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Boots FullscreenActivity under Robolectric with the stand-ins and drives it as a user would:
 * touches and keys go to the activity, text goes to the text-entry dialog. Used by the launcher
 * (KickerRun) and the tests.
 */
public class KickerHost
{
  /** Time given to the app after each input: enough for a segue to end. */
  static final long SETTLE_MILLIS = 400;

  /**
   * The activity built by the constructor; touches and keys are dispatched to it.
   */
  public final FullscreenActivity activity;
  /**
   * Read from the static KickerUI.instance that the activity sets during setup.
   */
  public final KickerUI ui;
  public final GoalCounterDevice device;

  KickerHost()
  {
    MediaStandIn.install();
    device = GoalCounterDevice.install( RuntimeEnvironment.getApplication() );
    activity = Robolectric.buildActivity( FullscreenActivity.class ).setup().get();
    ui = KickerUI.instance;
  }

  /** Boots the app and runs frames until the intro video has ended and the menu is up. */
  public static KickerHost start()
  {
    KickerHost host = new KickerHost();
    // Runs 16 ms frames, at most 1000 of them, while the first frame is pending or the intro
    // cross-fade is still above 0.
    for( int i = 0; i < 1000 && ( host.ui.bFirstFrame || host.ui.introXFade > 0 ); i++ )
      host.run( 16 );
    host.run( SETTLE_MILLIS );
    return host;
  }

  public void run( long millis )
  {
    // Advances the main looper's clock by the given time and runs every task due within it.
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
  }

  /** Stores players as the player editor would, with the guest image, for tests that need some. */
  public void addPlayers( String... names )
  {
    for( String name : names )
      ui.playerData.addPlayer( SBTextureFileCache.get( "gfx/Button_Player Guest_.png" ), name );
    // The database write follows the additions, as it does when players are stored through the
    // editor.
    ui.playerData.writeDatabase();
  }

  // ---- input ----

  public void tap( String name )
  {
    SBRect r = find( name ).computeScreenPos();
    // Touches the centre of the gadget's screen rectangle; the 50 ms gap keeps the down and the up
    // as separate events.
    touch( MotionEvent.ACTION_DOWN, r.x + r.w / 2, r.y + r.h / 2 );
    run( 50 );
    touch( MotionEvent.ACTION_UP, r.x + r.w / 2, r.y + r.h / 2 );
    run( SETTLE_MILLIS );
  }

  public void drag( String name, float dx, float dy )
  {
    SBRect r = find( name ).computeScreenPos();
    float x = r.x + r.w / 2, y = r.y + r.h / 2;
    touch( MotionEvent.ACTION_DOWN, x, y );
    // Ten moves, 16 ms apart, each adding a tenth of the offset: with dx 100 the pointer passes
    // x+10, x+20 and so on up to x+100.
    for( int i = 1; i <= 10; i++ )
    {
      run( 16 );
      touch( MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10 );
    }
    run( 16 );
    touch( MotionEvent.ACTION_UP, x + dx, y + dy );
    // Three settle periods, 1200 ms, give the drag's follow-up movement time to finish.
    run( SETTLE_MILLIS * 3 );
  }

  void touch( int action, float x, float y )
  {
    long now = SystemClock.uptimeMillis();
    // Uses the same time for down time and event time, with no meta keys.
    MotionEvent ev = MotionEvent.obtain( now, now, action, x, y, 0 );
    activity.dispatchTouchEvent( ev );
    // The event is recycled once it has been dispatched, since it came from obtain().
    ev.recycle();
  }

  public void key( String keyName )
  {
    // The name is given without its prefix: "DPAD_LEFT" looks up KEYCODE_DPAD_LEFT; a down and an
    // up are sent as one press.
    int code = KeyEvent.keyCodeFromString( "KEYCODE_" + keyName );
    activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, code ) );
    activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, code ) );
    run( SETTLE_MILLIS );
  }

  /** Types text into the open text-entry dialog and presses Done. */
  public void type( String text )
  {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Looks for the first EditText in the most recent dialog's view tree; a missing dialog, a
    // missing field or a dialog that is no longer showing all end in the exception.
    EditText edit = dialog == null ? null : findView( dialog.getWindow().getDecorView(), EditText.class );
    if( edit == null || !dialog.isShowing() )
      throw new IllegalStateException( "no text-entry dialog is open" );
    edit.setText( text );
    // Acts as if the keyboard's Done action had been pressed, which is what submits the text.
    edit.onEditorAction( EditorInfo.IME_ACTION_DONE );
    run( SETTLE_MILLIS );
  }

  /** The goal counter counts a goal on side 0 or 1. */
  public void goal( int side )
  {
    device.goal( side );
    run( SETTLE_MILLIS );
  }

  /** Answers the pending gallery pick with the image file. */
  public void pick( String file ) throws Exception
  {
    GalleryStandIn.pick( activity, new java.io.File( file ) );
    run( SETTLE_MILLIS );
  }

  /** Presses a button of the Android dialog that is showing. */
  public void dialogButton( int which )
  {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Only a showing AlertDialog has buttons to press; `which` is one of the DialogInterface
    // BUTTON_ constants.
    if( !( dialog instanceof AlertDialog ) || !dialog.isShowing() )
      throw new IllegalStateException( "no dialog is showing" );
    ( (AlertDialog)dialog ).getButton( which ).performClick();
    run( SETTLE_MILLIS );
  }

  /** The first view of the class in the tree, or null. */
  static <T extends View> T findView( View v, Class<T> cls )
  {
    // Collects every match and keeps the first, in depth-first order.
    List<T> found = views( v, cls, new ArrayList<>() );
    return found.isEmpty() ? null : found.get( 0 );
  }

  /** Every view of the class in the tree, in order. */
  static <T extends View> List<T> views( View v, Class<T> cls, List<T> out )
  {
    // Depth-first, parent before children, so the order follows the view tree.
    if( cls.isInstance( v ) ) out.add( cls.cast( v ) );
    if( v instanceof ViewGroup )
      for( int i = 0; i < ( (ViewGroup)v ).getChildCount(); i++ ) views( ( (ViewGroup)v ).getChildAt( i ), cls, out );
    return out;
  }

  // ---- the screen ----

  /** The visible windows: the root's tree, then the dialog stack's. */
  public List<GadgetWindow> visible()
  {
    List<GadgetWindow> out = new ArrayList<>();
    collect( ui.wm.root, out );
    // The dialog stack is private to the window manager, so it is read by reflection; its windows
    // are listed after the root's, which puts them later than, and above, the main screen.
    List<GadgetWindow> dialogs = ReflectionHelpers.getField( ui.wm, "dialogStack" );
    for( GadgetWindow d : dialogs ) collect( d, out );
    return out;
  }

  void collect( GadgetWindow w, List<GadgetWindow> out )
  {
    // A disabled window is left out together with its whole subtree.
    if( ( w.windowFlags & GadgetWindow.F_Disabled ) != 0 ) return;
    out.add( w );
    for( GadgetWindow c : w.childWindows ) collect( c, out );
  }

  /** A visible gadget by name, or else by the text it shows; the last one found wins (topmost). */
  public GadgetWindow find( String name )
  {
    GadgetWindow found = null;
    for( GadgetWindow w : visible() )
      if( name.equals( w.internalName ) || name.equals( shownText( w ) ) ) found = w;
    if( found == null )
      throw new IllegalArgumentException( "nothing named '" + name + "' on screen" );
    return found;
  }

  public boolean isShown( String name )
  {
    // Turns find's not-found exception into false.
    try { find( name ); return true; }
    catch( IllegalArgumentException e ) { return false; }
  }

  /** What a gadget shows: its own content, or its text resolved and without formatting codes. */
  public String shownText( GadgetWindow w )
  {
    // Player and team buttons show the name of the player or team they hold.
    if( w instanceof GadgetPlayerButton && ( (GadgetPlayerButton)w ).player != null ) return ( (GadgetPlayerButton)w ).player.name;
    if( w instanceof GadgetTeamButton && ( (GadgetTeamButton)w ).team != null ) return ( (GadgetTeamButton)w ).team.name;
    if( w instanceof GadgetWheel )
    {
      GadgetWheel wheel = (GadgetWheel)w;
      // A wheel without item windows shows the text of its selected item; with item windows it
      // shows the selected one's text in brackets, or null if the selection is out of range.
      if( wheel.enumWindows == null ) return wheel.textForItem( wheel.curSel );
      return wheel.curSel >= 0 && wheel.curSel < wheel.enumWindows.length ? "[" + shownText( wheel.enumWindows[wheel.curSel] ) + "]" : null;
    }
    if( w instanceof GadgetMatch && ( (GadgetMatch)w ).m != null )
    {
      Match m = ( (GadgetMatch)w ).m;
      // The private time getter returns milliseconds; for example 75000 ms becomes 75 seconds,
      // which prints as "1:15".
      int seconds = ReflectionHelpers.<Integer>callInstanceMethod( w, "getMatchTimeMS" ) / 1000;
      // Reads as stage, first side, score, second side and time, for example "<stage> A 2:1 B
      // 1:15".
      return ReflectionHelpers.getField( w, "stage" ) + " " + side( m.teamA ) + " " + m.teamAScore + ":" + m.teamBScore + " " + side( m.teamB )
          + String.format( " %d:%02d", seconds / 60, seconds % 60 );
    }
    if( w instanceof GadgetMatchSummary )
    {
      GadgetLeagueTeam[] t = ( (GadgetMatchSummary)w ).leagueTeam;
      // An empty first slot means no match is set, so nothing is shown.
      return t[0].team == null ? null : side( t[0].team ) + " vs " + side( t[1].team );
    }
    if( w instanceof GadgetLeagueTable )
    {
      GadgetWindow[] rows = ReflectionHelpers.getField( w, "views" );
      if( rows == null ) return null;
      StringBuilder sb = new StringBuilder();
      // Each row gives its first child's text followed by its own text, with a leading number
      // turned into " #n"; rows are joined with " / ".
      for( GadgetWindow row : rows )
        sb.append( sb.length() > 0 ? " / " : "" ).append( shownText( row.childWindows.getFirst() ) )
          .append( shownText( row ).replaceAll( "^(\\d+)", " #$1" ) );
      return sb.toString();
    }
    if( w instanceof GadgetLeagueTeam ) return ( (GadgetLeagueTeam)w ).team == null ? null : side( ( (GadgetLeagueTeam)w ).team );
    if( !( w instanceof GadgetText ) || ( (GadgetText)w ).text == null ) return null;
    // Formatting codes between bars that start with % or & become a space, and those that start
    // with *, ^, #, $ or @ are dropped; newlines become spaces and the result is trimmed.
    return ui.locale.resolve( ( (GadgetText)w ).text ).replaceAll( "\\|[%&][^|]*\\|", " " ).replaceAll( "\\|[*^#$@][^|]*\\|", "" ).replace( '\n', ' ' ).trim();
  }

  static String side( LeagueTeam t )
  {
    // A linked real team's name takes precedence over the league team's own name; the team's own
    // toString is always appended.
    String name = t.realTeam != null ? t.realTeam.name : t.name;
    return ( name != null ? name + " " : "" ) + t;
  }

  public String screen()
  {
    StringBuilder sb = new StringBuilder();
    for( GadgetWindow w : visible() )
    {
      // Indents two spaces for each level below depth 1, so top-level windows start at the margin.
      for( int d = 1; d < w.computeTreeDepth(); d++ ) sb.append( "  " );
      // Unnamed gadgets are listed by their class name.
      sb.append( w.internalName != null ? w.internalName : w.getClass().getSimpleName() );
      String text = shownText( w );
      if( text != null && !text.isEmpty() ) sb.append( " \"" ).append( text ).append( '"' );
      sb.append( '\n' );
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Only a dialog that is still showing is printed: its visible, non-empty texts and the URL
    // last loaded into a WebView inside it.
    if( dialog != null && dialog.isShowing() )
    {
      sb.append( "[android dialog]" );
      for( TextView t : views( dialog.getWindow().getDecorView(), TextView.class, new ArrayList<>() ) )
        if( t.getVisibility() == View.VISIBLE && t.getText().length() > 0 ) sb.append( " \"" ).append( t.getText() ).append( '"' );
      WebView page = findView( dialog.getWindow().getDecorView(), WebView.class );
      if( page != null ) sb.append( " [web page] " ).append( shadowOf( page ).getLastLoadedUrl() );
      sb.append( '\n' );
    }
    return sb.toString();
  }
}
