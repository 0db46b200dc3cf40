package com.lanritor.kicker;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.lanritor.SBGL.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityCreateTest
{
  @Test
  public void createsActivityWithGLViewAndKickerUI()
  {
    FullscreenActivity activity = Robolectric.buildActivity( FullscreenActivity.class ).create().get();

    GLView glView = activity.findViewById( R.id.opengl_surface );
    assertNotNull( glView );
    assertSame( activity, FullscreenActivity.instance );
    assertNotNull( KickerUI.instance );
    assertNotNull( KickerUI.instance.goalCounterBT );
  }
}
