package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.lanritor.stubs.GoalCounterDevice;
import com.lanritor.stubs.MediaStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoalCounterTest
{
  /**
   * Events in arrival order: "connected", "disconnected", or "side+total" for a goal.
   */
  final List<String> reports = new ArrayList<>();

  final GoalCounterListener recorder = new GoalCounterListener() {
    @Override public void onConnection() { reports.add( "connected" ); }
    @Override public void onDisconnection() { reports.add( "disconnected" ); }
    @Override public void onGoalScored( int which, int total ) { reports.add( which + "+" + total ); }
  };

  @Test
  public void connectionIsReportedOnlyOnceBothSidesHaveReported()
  {
    // A bare host is used so the test can act before the intro is run out.
    KickerHost host = new KickerHost();
    GoalCounterBT bt = host.ui.goalCounterBT;
    bt.addListener( recorder );
    host.device.goal( 0 );   // goals counted before the app connects are not reported
    host.device.goal( 1 );
    // Advances time in 10 ms steps, at most 100 of them, until side 1's counter has had an update.
    for( int i = 0; i < 100 && bt.goalCounters[1].numUpdates == 0; i++ ) host.run( 10 );
    host.run( 20 );
    // Twenty more milliseconds is not enough to reach S_Connected, and nothing has been reported
    // yet.
    assertEquals( GoalCounterBT.DeviceState.S_Connecting, bt.devState );
    assertEquals( 0, reports.size() );

    host.run( 1000 );
    assertEquals( GoalCounterBT.DeviceState.S_Connected, bt.devState );
    assertEquals( List.of( "connected" ), reports );
    host.device.goal( 0 );
    host.run( 50 );
    // A goal after connecting is reported as side 0 with a total of 1; the two goals scored before
    // connecting are not counted.
    assertEquals( List.of( "connected", "0+1" ), reports );
  }

  @Test
  public void countsFromTheResetBaselineAcrossTheByteWrapAndDiscountsPausedGoals()
  {
    KickerHost host = KickerHost.start();
    GoalCounterBT bt = host.ui.goalCounterBT;
    bt.addListener( recorder );
    // 126 goals take the device's counter to 126 before the reset, so the next two goals reach 127
    // and then wrap to -128.
    for( int i = 0; i < 126; i++ ) host.device.goal( 0 );
    bt.resetGoalCounter();
    host.run( 50 );
    reports.clear();

    host.device.goal( 0 );   // 127
    host.device.goal( 0 );   // wraps to -128
    bt.pauseGoalCounting();
    host.device.goal( 0 );
    host.device.goal( 1 );
    bt.resumeGoalCounting();
    host.device.goal( 0 );
    host.device.goal( 1 );
    host.run( 50 );

    // Each of the two goals across the wrap, and each goal after resuming, adds 1; the two goals
    // scored while paused are missing.
    assertEquals( List.of( "0+1", "0+1", "0+1", "1+1" ), reports );
  }

  @Test
  public void scanningStartsAgainWhenTheAppResumes() throws Exception
  {
    KickerHost host = new KickerHost();
    GoalCounterBT bt = host.ui.goalCounterBT;
    awaitScan( bt );
    // Pauses while the scan started in the constructor is still running.
    bt.onPause();
    bt.onResume( host.activity );
    awaitScan( bt );
    host.run( 1000 );
    // The message names the case under test: a pause that came during the scan.
    assertEquals( "paused while scanning", GoalCounterBT.DeviceState.S_Connected, bt.devState );
  }

  /** Waits for the scan that the app starts on a background thread. */
  static void awaitScan( GoalCounterBT bt ) throws InterruptedException
  {
    // Polls every 5 ms, up to 200 times, until the scanner exists and has a registered scan
    // callback.
    for( int i = 0; i < 200 && ( bt.btScanner == null || shadowOf( bt.btScanner ).getScanCallbacks().isEmpty() ); i++ ) Thread.sleep( 5 );
  }

  @Test
  public void anAppStartedWithBluetoothOffScansOnceItIsOn() throws Exception
  {
    MediaStandIn.install();
    GoalCounterDevice.install( RuntimeEnvironment.getApplication() );
    BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService( BluetoothManager.class ).getAdapter();
    // Bluetooth is switched off before the activity starts, so the app cannot scan at launch.
    shadowOf( adapter ).setEnabled( false );
    ActivityController<FullscreenActivity> app = Robolectric.buildActivity( FullscreenActivity.class ).setup();
    shadowOf( adapter ).setEnabled( true );
    // The pause and resume after switching Bluetooth back on are what should start the scan.
    app.pause().resume();
    awaitScan( KickerUI.instance.goalCounterBT );
    // One second of main-looper time lets the connection finish.
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
    assertEquals( GoalCounterBT.DeviceState.S_Connected, KickerUI.instance.goalCounterBT.devState );
  }
}
