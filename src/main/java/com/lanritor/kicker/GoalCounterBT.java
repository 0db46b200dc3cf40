/*
 * Connects to a Bluetooth LE goal-counting device and turns its counter notifications into goal
 * events. A scan result with the beacon name starts a GATT connection, and service discovery finds
 * two counter characteristics whose notifications are enabled one after the other. Each
 * notification carries a one-byte running count; the change since the previous count is reported
 * unless counting is paused or the counter is still starting. Listener events are queued under
 * this object's lock and delivered only when another thread calls refreshListeners. After a
 * disconnection the client is closed and scanning starts again.
 */
package com.lanritor.kicker;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class GoalCounterBT
{
	///e.g. ZZ.com.lanritor.kicker.GoalCounterBT
	private static final String TAG = "ZZ." + GoalCounterBT.class.getName();

	public enum DeviceState
	{
		S_NotInit,
		S_NoBluetooth,
		S_NoPermission,
		S_Scanning,
		S_Connecting,
		S_Connected
	}

	private LinkedList<GoalCounterListener> listeners = new LinkedList<>();

	private LinkedList<ListenerDispatch> dispatchQueue = new LinkedList<>();
	private interface ListenerDispatch { public void dispatch(GoalCounterListener listener); }
	/**
	 * Bluetooth callbacks only queue events here; listener code runs later on whichever thread
	 * calls refreshListeners.
	 */
	private synchronized void dispatchListener(ListenerDispatch lambda)
	{
		// serialize onto dispatch queue, "other thread" will call refreshListeners()
		dispatchQueue.add(lambda);
	}

	public synchronized void addListener(GoalCounterListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Delivers each queued event to every listener in queue order, then empties the queue. Both
	 * this and dispatchListener hold the object's lock, so events queued meanwhile wait until the
	 * flush ends.
	 */
	public synchronized void refreshListeners()
	{
		for (ListenerDispatch d : dispatchQueue)
		{
			for (GoalCounterListener gcl : listeners)
			{
				d.dispatch(gcl);
			}
		}
		dispatchQueue.clear();

	}

	/**
	 * Goes from S_NotInit to S_Scanning in startBTScan, to S_Connecting on a matching scan result
	 * and to S_Connected once both counters have reported; onPause returns a running scan to
	 * S_NotInit.
	 */
	public  DeviceState devState = DeviceState.S_NotInit;
	/**
	 * Also gates the disconnection event, which is sent only after a connection event.
	 */
	boolean bConnectSent = false;	// a connection event was sent
	/**
	 * Set as soon as a connection is attempted, so repeated scan results for the device start only
	 * one; cleared on disconnection.
	 */
	boolean bConnected = false;

	/**
	 * Index 0 follows chGoal1 and index 1 chGoal2.
	 */
	GoalCount[] goalCounters = {new GoalCount(), new GoalCount()};
	boolean bResetGoalCountOnConnect = false;
	boolean bPausedCounting = false;

	// Bluetooth
	BluetoothAdapter btAdapter;
	BluetoothLeScanner btScanner;

	private BluetoothGatt btGatt;

	BluetoothGatt _gatt;


	/**
	 * Returns false without LE support or an adapter; btAdapter then stays null and onResume does
	 * nothing.
	 */
	public boolean onCreate(Activity activity)
	{
		if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			return false;
		}

		final BluetoothManager bluetoothManager =
				(BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = bluetoothManager.getAdapter();

		if (btAdapter == null)
		{
			return false;
		}

		btScanner = btAdapter.getBluetoothLeScanner();

		FullscreenActivity.instance.checkBluetoothPermissions();

		return true;
	}

	/**
	 * Called from onResume and after each disconnection.
	 */
	void startBTScan()
	{
		// already scanning?
		if (devState == DeviceState.S_Scanning)
		{
			Log.e(TAG, "startBTScan : already scanning?!");
			return;
		}

		// The scanner is null while Bluetooth is off, so it is fetched at each start; with none,
		// the next resume tries again.
		btScanner = btAdapter.getBluetoothLeScanner();
		if (btScanner == null)
		{
			return;
		}

		// Set before the scan is started, so a second call while this one is pending returns
		// early.
		devState = DeviceState.S_Scanning;	// scanning

		// startScan runs on AsyncTask's shared background executor, not on the caller's thread.
		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Log.d(TAG, "LE (new) Scan started");
				btScanner.startScan(scanCallback);
			}
		});
	}

	public void onResume(Activity activity)
	{
		if (btAdapter == null)
		{
			return;
		}

		// Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
		// fire an intent to display a dialog asking the user to grant permission to enable it.
		if (!btAdapter.isEnabled())
		{
			// The enable dialog's answer is not awaited before the scan attempt below.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}

		//
		// scan only when disconnected
		//
		if (devState != DeviceState.S_Connected)
		{
			startBTScan();
		}
	}

	public void onPause()
	{
		// Only a running scan is stopped; resetting to S_NotInit lets the next onResume pass
		// startBTScan's check. Connections are left open.
		if (btAdapter != null && btAdapter.isEnabled() && devState == DeviceState.S_Scanning)
		{
			Log.d("zz.bt", "LE (new) Scan STOPPED");
			btScanner.stopScan(scanCallback);
			// onResume scans again
			devState = DeviceState.S_NotInit;
		}
	}

	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Matches devices by exact advertised name; results without a device or a name are skipped.
	 */
	private ScanCallback scanCallback = new ScanCallback()
	{
		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			BluetoothDevice device = result.getDevice();
   			if (device == null)
			{
   				return;
			}

   			String name = device.getName();
			if (name == null)
			{
				return;
			}

			if (name.equals(BT_BEACON_NAME))
			{
				devState = DeviceState.S_Connecting;
				connectDevice(device);
			}
		}
	};


	public void onDestroy()
	{
		Log.d(TAG, "onDestroy > disconnecting..");
		if (btGatt != null)
		{
			btGatt.disconnect();
			btGatt.close();
		}
	}

	/**
	 * autoConnect is false, so this is a direct connection attempt. Scanning stops once the
	 * attempt has begun.
	 */
	void connectDevice(BluetoothDevice device)
	{
		if (bConnected)
			return;

		bConnected = true;

		Log.d(TAG, "Attempting GATT connect");
		btGatt = device.connectGatt(FullscreenActivity.instance, false, mGattCallback);
		btScanner.stopScan(scanCallback);
	}

	/**
	 * When connected, each side's current count becomes its game start and its discount is
	 * cleared, so later reports count from here: a side at 7 reports 1 when it reaches 8.
	 * Otherwise the reset is deferred until both counters have reported after connecting.
	 */
	public void resetGoalCounter()
	{
		if (devState != DeviceState.S_Connected)
		{
			// reset at connect
			bResetGoalCountOnConnect = true;
		}
		else
		{
			Log.d(TAG, "Goal counter starting: base " + goalCounters[0] + ", " + goalCounters[1]);
			for (int i = 0; i < 2; i++)
			{
				GoalCount goal = goalCounters[i];
				goal.gameStartCount = goal.curCount;
				goal.totalDiscount = 0;
			}
		}
	}

	/**
	 * While paused, count changes are added to each side's discount and never reported.
	 */
	public void pauseGoalCounting()
	{
		bPausedCounting = true;
	}

	public void resumeGoalCounting()
	{
		bPausedCounting = false;
	}

	class GoalCount
	{
		/**
		 * Raw count from the last notification, sign-extended from a Java byte, so it lies between
		 * -128 and 127.
		 */
		int curCount;
		int oldCount;

		/**
		 * Base set by resetGoalCounter; totalDiscount holds the counts already reported or skipped
		 * since then.
		 */
		int gameStartCount;
		int totalDiscount;

		/**
		 * Notifications since the last connection; onConnected resets it.
		 */
		int numUpdates = 0;
	}

	private static final String BT_BEACON_NAME = "SmartGoal1";

	public final static String SMARTNESS_KEYS_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb";
	public final static String LGOAL_COUNTER_NOTIFICATION_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
	public final static String RGOAL_COUNTER_NOTIFICATION_UUID = "0000ffe2-0000-1000-8000-00805f9b34fb";

	public final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

	BluetoothGattCharacteristic chGoal1;
	BluetoothGattCharacteristic chGoal2;

	/**
	 * Android runs these callbacks on a Binder thread, not on the UI thread.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
	{
		Semaphore sem = new Semaphore(0);

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			Log.d(TAG, "onConnectionStateChange: status = " + status);

			// onConnected runs directly on this callback thread, not through the handler.
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				onConnected.run();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				Log.i(TAG, "Disconnected from GATT server." );


					if (bConnectSent)
					{
						dispatchListener(new ListenerDispatch()
						{
							@Override
							public void dispatch(GoalCounterListener listener)
							{
								listener.onDisconnection();
							}
						});
					}

				bConnected = false;

				gatt.disconnect();
				// A reconnect opens a new client, so this one is closed.
				gatt.close();

				// Scanning resumes so the device can be found and connected again.
				startBTScan();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status)
		{
			Log.d(TAG, "onDescriptorWrite: chr > " + desc.getCharacteristic().getUuid() + " status " + status);

			// goal 2 is set up, enable the other goal after a delay
			if (desc.getCharacteristic().equals(chGoal2))
			{
				// Notifications for chGoal2 are enabled first; when its descriptor write
				// completes, chGoal1 follows after START_GATT_DELAY. Android's GATT client handles
				// one outstanding operation at a time, so the two writes are not issued together.
				mStartGattHandler.postDelayed(enableGoal2, START_GATT_DELAY);
			}
		}

		//
		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status)
		{
			Log.w(TAG, "onServicesDiscovered received: " + status);

			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				// Blocks this callback thread for half a second before reading services.
				try
				{
					// short pause before querying services
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else return;


			// service list
			{
				BluetoothGattService service = gatt.getService(UUID.fromString(SMARTNESS_KEYS_SERVICE_UUID));
				if (service == null)
				{
					Log.d(TAG, " no services?!\n");
					// Leads to the disconnected branch above, which closes this client and scans
					// again.
					gatt.disconnect();
					return;
				}

				Log.d(TAG, "service = " + service);

				chGoal1 = service.getCharacteristic(UUID.fromString(LGOAL_COUNTER_NOTIFICATION_UUID));
				chGoal2 = service.getCharacteristic(UUID.fromString(RGOAL_COUNTER_NOTIFICATION_UUID));
			}

			Log.d(TAG, "onServicesDiscovered: chGoal1 = " + chGoal1);
			Log.d(TAG, "onServicesDiscovered: chGoal2 = " + chGoal2);

			// Kept for enableGoal2, which runs later from the handler without a gatt parameter.
			_gatt = gatt;
			enableCharacteristicNotifications(gatt, chGoal2);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic,
										 int status)
		{
			Log.w(TAG, "onCharacteristicRead received: " + status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
										 final BluetoothGattCharacteristic characteristic)
		{
			final byte[] data = characteristic.getValue();
			// Any characteristic other than chGoal1 counts as side 1.
			final int goalIdx = characteristic.equals(chGoal1) ? 0 : 1;

			GoalCount goal = goalCounters[goalIdx];
			goal.numUpdates++;
			goal.oldCount = goal.curCount;
			goal.curCount = data[0];

			if (!bConnectSent)
			{
				// wait for both to report in
				int connectedGoals = 0;
				// Both sides must have notified since onConnected reset numUpdates before the
				// connection is announced, which happens once per connection.
				for (int i = 0; i < 2; i++)
				{
					if (goalCounters[i].numUpdates > 0)
					{
						connectedGoals++;
					}
				}
				if (connectedGoals == 2)
				{
					bConnectSent = true;
					devState = DeviceState.S_Connected;

					if (bResetGoalCountOnConnect)
					{
						// zero for this new game
						bResetGoalCountOnConnect = false;
						// devState is now S_Connected, so this takes the immediate branch and each
						// side's current count becomes its base.
						resetGoalCounter();
					}
					dispatchListener(new ListenerDispatch()
					{
						@Override
						public void dispatch(GoalCounterListener listener)
						{
							listener.onConnection();
						}
					});
				}
			}

			// Worked example: old 127 and new -128 give -255, plus 256 makes 1; old 5 and new 5
			// give 0, which does nothing.
			int quantCounts = goal.curCount - goal.oldCount;
			if (goal.oldCount > goal.curCount)
				quantCounts += 256;	// wrapover in 1-byte range

			if (quantCounts != 0)
			{
				Log.w(TAG, "onCharacteristicRead changed: " + " = " + data[0] + "   as " + quantCounts);

				if (bPausedCounting)
				{
					// goals seen while paused are discounted
					goal.totalDiscount += quantCounts;
				}
				else if (!bConnectSent || goal.numUpdates == 1)
				{
					// A side's count before the connection is announced, and its first report
					// after connecting, are where its counting starts: nothing is reported.
					goal.totalDiscount = goal.curCount - goal.gameStartCount;
				}
				else
				{
					// totalDiscount then grows by the reported value, so each report counts from
					// the previous one. With start 10 and discount 1, a count of 14 reports 3 and
					// the discount becomes 4; a count of 15 then reports 1. The mask keeps a report
					// across the 1-byte wrap positive, as quantCounts is.
					final int goalCountSinceStart = (goal.curCount - goal.gameStartCount - goal.totalDiscount) & 0xff;
					goal.totalDiscount += goalCountSinceStart;


					Log.d(TAG, "Seen goal >> Updating listener > goal count = " + goalCountSinceStart + "  (" + goal.totalDiscount + " subtracted because of pause)");
					// synced will avoid races with UI callbacks
					dispatchListener(new ListenerDispatch()
					{
						@Override
						public void dispatch(GoalCounterListener listener)
						{
							listener.onGoalScored(goalIdx, goalCountSinceStart);
						}
					});
				}
			}
		}
	};

	private static final long START_GATT_DELAY = 500L;
	/**
	 * Handler() binds to the looper of the thread that constructs this object.
	 */
	private final Handler mStartGattHandler = new Handler();
	Runnable onConnected = new Runnable()
	{
		@Override
		public void run()
		{
			Log.i(TAG, "Connected to GATT server.");
			// Service discovery is asynchronous; its result arrives in onServicesDiscovered.
			boolean success = btGatt.discoverServices();
			Log.i(TAG, "Attempting to start service discovery:" + success);
			bConnectSent = false;	// supposed to report counts for all goals before calling UI back
			goalCounters[0].numUpdates = 0;
			goalCounters[1].numUpdates = 0;
		}
	};

	// wait for characteristic notification write to recover
	Runnable enableGoal2 = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d(TAG, "trampoline to goal 2!");
			// Second step of the enable chain; its descriptor write ends the chain because chGoal1
			// is not chGoal2.
			enableCharacteristicNotifications(_gatt, chGoal1);
		}
	};

	/**
	 * Enables delivery locally, then writes the notification-enable value to the characteristic's
	 * configuration descriptor so the device starts sending; completion arrives in
	 * onDescriptorWrite. A write that is not issued is only logged.
	 */
	void enableCharacteristicNotifications(BluetoothGatt gatt,
										   BluetoothGattCharacteristic ch)
	{

		gatt.setCharacteristicNotification(ch, true);
		BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		boolean bIssued = gatt.writeDescriptor(descriptor);

		Log.d(TAG, "notify write desc " + descriptor.getCharacteristic().getUuid() + ": " + bIssued);
	}
}
