package com.lanritor.kicker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoalCounterTest
{
  final List<String> reports = new ArrayList<>();

  final GoalCounterListener recorder = new GoalCounterListener() {
    @Override public void onConnection() { reports.add( "connected" ); }
    @Override public void onDisconnection() { reports.add( "disconnected" ); }
    @Override public void onGoalScored( int which, int total ) { reports.add( which + "+" + total ); }
  };

  @Test
  public void connectionIsReportedOnlyOnceBothSidesHaveReported()
  {
    KickerHost host = new KickerHost();
    GoalCounterBT bt = host.ui.goalCounterBT;
    bt.addListener( recorder );
    for( int i = 0; i < 100 && bt.goalCounters[1].numUpdates == 0; i++ ) host.run( 10 );
    host.run( 20 );
    assertEquals( GoalCounterBT.DeviceState.S_Connecting, bt.devState );
    assertEquals( 0, reports.size() );

    host.run( 1000 );
    assertEquals( GoalCounterBT.DeviceState.S_Connected, bt.devState );
    assertEquals( List.of( "connected" ), reports );
  }

  @Test
  public void countsFromTheResetBaselineAcrossTheByteWrapAndDiscountsPausedGoals()
  {
    KickerHost host = KickerHost.start();
    GoalCounterBT bt = host.ui.goalCounterBT;
    bt.addListener( recorder );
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

    assertEquals( List.of( "0+1", "0+1", "0+1", "1+1" ), reports );
  }
}
