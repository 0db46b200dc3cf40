package com.lanritor.stubs;

import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Media stand-in: Robolectric's MediaPlayer plays a source only once it is told how long the
 * source lasts. Every source gets the same short duration, so the intro video completes and the
 * music plays and loops. The end of a pass is handled here: Robolectric's own end-of-media event
 * restarts a looping player twice over, so each loop doubled the playback events.
 */
public class MediaStandIn
{
  public static final int DURATION_MILLIS = 1000;

  public static void install()
  {
    ShadowMediaPlayer.setMediaInfoProvider( dataSource -> {
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo( DURATION_MILLIS, 0 );
      info.events.clear();
      info.scheduleEventAtOffset( DURATION_MILLIS, ( player, shadow ) -> {
        shadow.doStop();
        if( player.isLooping() )
        {
          shadow.setCurrentPosition( 0 );
          shadow.getHandler().post( shadow::doStart );
        }
        else
          shadow.invokeCompletionListener();
      } );
      return info;
    } );
  }
}
