package com.lanritor.kicker;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.lanritor.SBGL.SBDraw;

/**
 * Shows a web page in an Android dialog with a title. Callers run on the GL thread, so the dialog
 * and its WebView are built on the main looper.
 */
public class WebViewDialog
{
  public static void start( final String title, final String url )
  {
    new Handler( Looper.getMainLooper() ).post( new Runnable() {
      @Override public void run()
      {
        WebView webView = new WebView( SBDraw.context );
        webView.loadUrl( url );

        AlertDialog.Builder m = new AlertDialog.Builder( SBDraw.context );
        m.setTitle( title );
        m.setView( webView );
        m.setPositiveButton( android.R.string.ok, null );
        m.create().show();
      } } );
  }
}
