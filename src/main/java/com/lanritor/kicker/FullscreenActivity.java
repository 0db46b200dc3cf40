/*
 * Hosts the app as one full-screen activity. It sets up the GL surface with a KickerUI handler and
 * turns touches into queued window-manager input events. It also forwards resume, pause and
 * destroy to KickerUI and its Bluetooth goal counter. The static instance lets other classes reach
 * it, as GoalCounterBT does for the permission prompt and its GATT connection. Accelerometer
 * readings are copied into one shared vector. Activity results are matched to callbacks stored by
 * request code, and each callback is removed once it has fired.
 */
package com.lanritor.kicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.lanritor.SBGL.GLView;
import com.lanritor.SBGL.SBDraw;
import com.lanritor.SBGL.vec3;
import com.lanritor.kicker.wm.WindowManager;

import java.util.HashMap;

public class FullscreenActivity extends Activity implements SensorEventListener
{
	/**
	 * Assigned at the start of onCreate, so it is null before the first onCreate; GoalCounterBT
	 * relies on it being set.
	 */
	public static FullscreenActivity instance;

	private SensorManager sensorManager;

	// Intents & image picker
	public static final int PICK_IMAGE = 1;

	/**
	 * Pending result callbacks by request code; registering under a code that is still pending
	 * replaces the earlier callback.
	 */
	private HashMap<Integer, CompletionCallback<Uri>> intentCompletionMap = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first so that code reached from KickerUI.onCreate below can already use it.
		instance = this;

		// Window features must be requested before setContentView adds content, so these calls
		// come first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
									  android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_fullscreen);

		// initialize SBDraw
		SBDraw.context = this;

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		GLView glview = findViewById(R.id.opengl_surface);
		glview.requestFocus();
		glview.setViewHandler(new KickerUI());

		getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Readings arrive in onSensorChanged; onResume registers again, and onPause removes every
		// registration for this listener.
		sensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);

		// volume keys control the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		KickerUI.instance.onCreate(this);
	}



	/**
	 * Permission results arrive in onRequestPermissionsResult, not onActivityResult, so this
	 * shares its value with PICK_IMAGE without the two meeting.
	 */
	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_COARSE_LOCATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// nothing further to do once granted
				}
			}
		}
	}

	/**
	 * Does nothing when coarse location is already granted; otherwise shows an explanation dialog
	 * first.
	 */
	void checkBluetoothPermissions()
	{
		if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
					PackageManager.PERMISSION_GRANTED)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("This app needs location access");
			builder.setMessage("Please grant location access so this app can detect peripherals.");
			builder.setPositiveButton(android.R.string.ok, null);
			// The request is made from the dismiss listener, so OK, which has no listener of its
			// own, and any other way of closing the dialog both lead to it.
			builder.setOnDismissListener(new DialogInterface.OnDismissListener()
			{

				@Override
				public void onDismiss(DialogInterface dialog)
				{
					requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
											   PERMISSION_REQUEST_COARSE_LOCATION);
				}

			});
			builder.show();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Reapplied every time the window regains focus, for example after a dialog closes, so the
		// bars are hidden again.
		if (hasFocus)
		{
			// Hide system UI
			getWindow().getDecorView()
					.setSystemUiVisibility(
							// lay out the app behind system bars
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
									View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
									View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
									// hide nav bar
									View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
									// hide status bar
									View.SYSTEM_UI_FLAG_FULLSCREEN |
									// bars reappear only transiently on interaction
									View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	// simulated display size for debugging
	int dbgDispW = 1920, dbgDispH = 1080;

	/**
	 * Handled keys return true to consume the event. The arrow keys step the simulated display
	 * size by 10 pixels: from 1920x1080, two presses of left give 1900x1080.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_ENTER:	// DEBUG ONLY: show/hide debug console
				KickerUI.dbgCons.clear();
				KickerUI.instance.bDebugOverlay = !KickerUI.instance.bDebugOverlay;
				return true;
			case KeyEvent.KEYCODE_SPACE:
				KickerUI.instance.wm.bDeveloperMode = !KickerUI.instance.wm.bDeveloperMode;
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				dbgDispW -= 10;
				KickerUI.instance.simulateDisplayChange(dbgDispW, dbgDispH);
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				dbgDispW += 10;
				KickerUI.instance.simulateDisplayChange(dbgDispW, dbgDispH);
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				dbgDispH -= 10;
				KickerUI.instance.simulateDisplayChange(dbgDispW, dbgDispH);
				return true;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				dbgDispH += 10;
				KickerUI.instance.simulateDisplayChange(dbgDispW, dbgDispH);
				return true;

			default: // forward unknown keydowns to parent
				return super.onKeyDown(keyCode, event);
		}
	}

	// touch
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the primary pointer's actions are mapped; extra fingers going down or up arrive as
		// other masked actions and fall to default. getX and getY without an index give the
		// position of pointer index 0.
		int pointerId, action, actionIndex;

		actionIndex = event.getActionIndex();
		action = event.getActionMasked();
		pointerId = event.getPointerId(actionIndex);

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				KickerUI.instance.wm.queueInputEvent(WindowManager.EventType.EV_TouchDown,
													 (int) event.getX(),
													 (int) event.getY());
				break;

			// Cancel is reported as a touch up so a gesture cut off by the system does not leave a
			// press open.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				KickerUI.instance.wm.queueInputEvent(WindowManager.EventType.EV_TouchUp,
													 (int) event.getX(),
													 (int) event.getY());
				break;

			case MotionEvent.ACTION_MOVE:
				KickerUI.instance.wm.queueInputEvent(WindowManager.EventType.EV_TouchDrag,
													 (int) event.getX(),
													 (int) event.getY());
				break;

			default:
				break;
		}
		// Returning true for every event keeps the rest of each gesture coming to this method.
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The accelerometer is only listened to while the activity is in front.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		KickerUI.instance.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		sensorManager.unregisterListener(this);
		KickerUI.instance.onPause();
	}

	@Override
	public void onDestroy()
	{
		KickerUI.instance.goalCounterBT.onDestroy();
		super.onDestroy();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// INTENT RESULTS //

	// image picker
	void pickImageFromGallery(CompletionCallback<Uri> gotImageCallback)
	{
		intentCompletionMap.put(PICK_IMAGE, gotImageCallback);

		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(i, "Select Picture"), PICK_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Looked up by request code alone; the result code is not examined.
		CompletionCallback<Uri> c = intentCompletionMap.get(requestCode);
		if (c != null)
		{
			// Removed before calling, so each callback fires at most once and may register a new
			// pick from inside onComplete.
			intentCompletionMap.remove(requestCode);
			// If data is null, as it may be when the user cancels, the callback receives null.
			c.onComplete(data != null ? data.getData() : null);
		}
		else
		{
			Log.d("zz.activity", "onActivityResult(): not associated with any completion handler?");
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// SENSORS //

	public vec3 accelerometerVec = new vec3(0, 0, 1);

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// not used
	}


	@Override
	public void onSensorChanged(SensorEvent event)
	{
		Sensor sensor = event.sensor;

		int t = sensor.getType();

		if (t == Sensor.TYPE_ACCELEROMETER)
		{
			// accelerometerVec is updated field by field, so anyone holding the reference sees the
			// new values; until the first reading it stays (0, 0, 1).
			accelerometerVec.x = event.values[0];
			accelerometerVec.y = event.values[1];
			accelerometerVec.z = event.values[2];
		}
	}
}
