/*
 * Boots FullscreenActivity under Robolectric and checks two things: that creating it builds the GL
 * view and sets the KickerUI and activity singletons, and that the accelerometer listener follows
 * the pause and resume lifecycle.
 */
package com.lanritor.kicker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.SensorManager;

import com.lanritor.SBGL.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityCreateTest
{
  @Test
  public void createsActivityWithGLViewAndKickerUI()
  {
    // Only create() is run, so the view and the singletons must already exist after onCreate,
    // before start or resume.
    FullscreenActivity activity = Robolectric.buildActivity( FullscreenActivity.class ).create().get();

    GLView glView = activity.findViewById( R.id.opengl_surface );
    assertNotNull( glView );
    assertSame( activity, FullscreenActivity.instance );
    assertNotNull( KickerUI.instance );
    assertNotNull( KickerUI.instance.goalCounterBT );
  }

  @Test
  public void theAccelerometerIsHeardOnlyWhileTheActivityIsInFront()
  {
    // setup() takes the activity through create, start and resume, so by this point the listener
    // should be registered.
    ActivityController<FullscreenActivity> controller = Robolectric.buildActivity( FullscreenActivity.class ).setup();
    ShadowSensorManager sensors = shadowOf( controller.get().getSystemService( SensorManager.class ) );
    assertTrue( sensors.hasListener( controller.get() ) );
    // The listener must be removed on pause and registered again on resume.
    controller.pause();
    assertFalse( sensors.hasListener( controller.get() ) );
    controller.resume();
    assertTrue( sensors.hasListener( controller.get() ) );
  }
}
