package com.lanritor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Goal counter stand-in: a "SmartGoal1" Bluetooth LE device on Robolectric's Bluetooth shadows.
 * It advertises to the app's scan, accepts the GATT connection, offers service ffe0 with the goal
 * characteristics ffe1 (side 0) and ffe2 (side 1) and their 2902 descriptors, reports a side's
 * one-byte goal count when the app enables that side's notification, and counts and notifies a
 * goal on a side when told to. ShadowGoalCounterGatt tells it of the descriptor writes.
 */
public class GoalCounterDevice
{
  public static final String NAME = "SmartGoal1", ADDRESS = "00:11:22:33:44:55";
  static final UUID SERVICE = UUID.fromString( "0000ffe0-0000-1000-8000-00805f9b34fb" );
  static final UUID[] SIDES = { UUID.fromString( "0000ffe1-0000-1000-8000-00805f9b34fb" ),
                                UUID.fromString( "0000ffe2-0000-1000-8000-00805f9b34fb" ) };
  static final UUID CLIENT_CONFIG = UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb" );
  static final long ADVERTISE_MILLIS = 100;

  /** The device the app can see; set by install. */
  public static GoalCounterDevice current;

  final BluetoothDevice device = ShadowBluetoothDevice.newInstance( ADDRESS );
  final BluetoothGattService service = new BluetoothGattService( SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY );
  final BluetoothGattCharacteristic[] sides = new BluetoothGattCharacteristic[2];
  final byte[] counts = new byte[2];
  final Handler handler = new Handler( Looper.getMainLooper() );
  BluetoothGatt gatt;

  /** Switches Bluetooth LE on for the app and puts the device in its range. */
  public static GoalCounterDevice install( Context context )
  {
    shadowOf( context.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE, true );
    BluetoothAdapter adapter = context.getSystemService( BluetoothManager.class ).getAdapter();
    shadowOf( adapter ).setEnabled( true );
    current = new GoalCounterDevice( adapter.getBluetoothLeScanner() );
    return current;
  }

  GoalCounterDevice( final BluetoothLeScanner scanner )
  {
    shadowOf( device ).setName( NAME );
    for( int i = 0; i < 2; i++ )
    {
      sides[i] = new BluetoothGattCharacteristic( SIDES[i], BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ );
      sides[i].addDescriptor( new BluetoothGattDescriptor( CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE ) );
      service.addCharacteristic( sides[i] );
    }
    shadowOf( device ).setGattConnectionInterceptor( this::accept );
    handler.postDelayed( new Runnable() {
      @Override public void run()
      {
        for( ScanCallback callback : new ArrayList<>( shadowOf( scanner ).getScanCallbacks() ) )
          callback.onScanResult( ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult( device, null, -60, SystemClock.elapsedRealtimeNanos() ) );
        handler.postDelayed( this, ADVERTISE_MILLIS );
      } }, ADVERTISE_MILLIS );
  }

  void accept( BluetoothGatt newGatt )
  {
    gatt = newGatt;
    shadowOf( gatt ).addDiscoverableService( service );
    handler.post( () -> shadowOf( gatt ).notifyConnection( ADDRESS ) );
  }

  void onDescriptorWritten( BluetoothGattDescriptor descriptor )
  {
    int side = Arrays.asList( sides ).indexOf( descriptor.getCharacteristic() );
    if( side >= 0 ) handler.post( () -> notify( side ) );
  }

  /** Sends a side's count, if the app has enabled that side's notification. */
  void notify( int side )
  {
    BluetoothGattDescriptor clientConfig = sides[side].getDescriptor( CLIENT_CONFIG );
    if( gatt == null || !Arrays.equals( clientConfig.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE ) ) return;
    sides[side].setValue( new byte[] { counts[side] } );
    shadowOf( gatt ).getGattCallback().onCharacteristicChanged( gatt, sides[side] );
  }

  /** A goal on side 0 or 1: the one-byte count goes up (and wraps) and is notified. */
  public void goal( int side )
  {
    counts[side]++;
    notify( side );
  }
}
