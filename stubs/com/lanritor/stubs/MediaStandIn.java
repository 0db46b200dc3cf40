package com.lanritor.stubs;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Media stand-in: Robolectric's MediaPlayer plays a source only once it is told how long the
 * source lasts. Every source gets the same short duration, so the intro video completes and the
 * music plays and loops.
 */
public class MediaStandIn
{
  public static final int DURATION_MILLIS = 1000;

  public static void install()
  {
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
  }
}
