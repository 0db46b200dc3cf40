package com.lanritor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Gallery stand-in: answers the image request the app started with startActivityForResult with a
 * content Uri whose stream, through Robolectric's content resolver, is the given file.
 */
public class GalleryStandIn
{
  public static final String AUTHORITY = "com.lanritor.stubs.gallery";

  public static void pick( Activity activity, File file ) throws FileNotFoundException
  {
    ShadowActivity.IntentForResult request = shadowOf( activity ).getNextStartedActivityForResult();
    if( request == null )
      throw new IllegalStateException( "the app asked for no image" );
    Uri uri = new Uri.Builder().scheme( "content" ).authority( AUTHORITY ).path( file.getName() ).build();
    shadowOf( activity.getContentResolver() ).registerInputStream( uri, new FileInputStream( file ) );
    shadowOf( activity ).receiveResult( request.intent, Activity.RESULT_OK, new Intent().setData( uri ) );
  }
}
