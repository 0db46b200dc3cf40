/*
 * Launches the app through KickerHost, runs the intro out, then plays a text script one command
 * per line, printing the screen and any started intents and fatal log lines after each. Each
 * command maps straight onto one KickerHost call; unknown commands stop the run with an exception.
 */
package com.lanritor.kicker;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: boots the app under Robolectric, runs the intro out, then plays the script named
 * by -Dkicker.script (optional), printing the screen after each line.
 * Run with: mvn -q test -Dtest=KickerRun -Dkicker.script=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class KickerRun
{
  @Test
  public void run() throws Exception
  {
    KickerHost host = KickerHost.start();
    String script = System.getProperty( "kicker.script" );
    // Without the property, or with it set to an empty value, the script is empty and only the
    // start screen is printed.
    List<String> lines = script == null || script.isEmpty() ? Collections.emptyList() : Files.readAllLines( Paths.get( script ) );
    print( host, "(start)" );
    for( String line : lines )
    {
      line = line.trim();
      // Blank lines and lines starting with # are skipped without printing.
      if( line.isEmpty() || line.startsWith( "#" ) ) continue;
      // Splits off the command at the first run of spaces: "drag Players 0 200" becomes "drag" and
      // "Players 0 200".
      String[] w = line.split( " +", 2 );
      String arg = w.length > 1 ? w[1] : "";
      switch( w[0] )
      {
        case "tap":    host.tap( arg ); break;
        // The drag argument is a name followed by dx and dy, so gadget names used here cannot
        // contain spaces.
        case "drag":   { String[] a = arg.split( " +" ); host.drag( a[0], Float.parseFloat( a[1] ), Float.parseFloat( a[2] ) ); } break;
        case "type":   host.type( arg ); break;
        case "ok":     host.dialogButton( DialogInterface.BUTTON_POSITIVE ); break;
        case "cancel": host.dialogButton( DialogInterface.BUTTON_NEGATIVE ); break;
        case "pick":   host.pick( arg ); break;
        case "goal":   host.goal( Integer.parseInt( arg ) ); break;
        case "key":    host.key( arg ); break;
        case "wait":   host.run( Long.parseLong( arg ) ); break;
        // show changes nothing; it only makes the screen be printed again.
        case "show":   break;
        default: throw new IllegalArgumentException( "unknown script line: " + line );
      }
      print( host, line );
    }
  }

  static void print( KickerHost host, String line )
  {
    System.out.println( "=== " + line );
    System.out.print( host.screen() );
    Intent intent;
    // Drains the intents started since the last print, so each one is printed once.
    while( ( intent = shadowOf( host.activity ).getNextStartedActivity() ) != null )
      System.out.println( "[intent] " + intent.getAction() + " " + intent.getDataString() );
    // Reports every log message so far that starts with "FATAL ERROR".
    for( ShadowLog.LogItem item : ShadowLog.getLogs() )
      if( item.msg != null && item.msg.startsWith( "FATAL ERROR" ) ) System.out.println( "[fatal] " + item.msg );
  }
}
