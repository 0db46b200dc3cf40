package com.lanritor.stubs;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Renderer stand-in: Robolectric has no GL thread, so once a renderer is set this shadow calls it
 * on the main looper instead: surface created, surface changed to 1920x1080, then a frame about
 * every 16 ms. Advancing Robolectric's clock therefore runs frames. GLES calls do nothing under
 * Robolectric, so nothing is drawn. Registered in robolectric.properties.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLRenderLoop extends ShadowGLSurfaceView
{
  public static final int WIDTH = 1920, HEIGHT = 1080;
  public static final long FRAME_MILLIS = 16;

  @Implementation
  protected void setRenderer(final GLSurfaceView.Renderer renderer)
  {
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override public void run()
      {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
      } });
    handler.post(new Runnable() {
      @Override public void run()
      {
        renderer.onDrawFrame(null);
        handler.postDelayed(this, FRAME_MILLIS);
      } });
  }
}
