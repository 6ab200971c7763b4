package org.evdemex.workbench;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView's engine: keeps every script the app evaluates, in order, and reads a
 * file chooser's result as the engine does.
 */
@Implements(WebView.class)
public class WebViewRecorder extends ShadowWebView {
  public static final List<String> scripts = new CopyOnWriteArrayList<>();
  /**
   * Scripts are recorded and passed to Robolectric's shadow, which never runs them; a real WebView
   * runs each script and hands its result to the callback.
   */
  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); super.evaluateJavascript(script, callback); }

  @Implements(WebChromeClient.FileChooserParams.class)
  public static class FileChooser {
    @Implementation public static Uri[] parseResult(int result, Intent data) {
      if (result != Activity.RESULT_OK || data == null) return null;
      if (data.getClipData() == null) return data.getData() == null ? null : new Uri[]{data.getData()};
      Uri[] picked = new Uri[data.getClipData().getItemCount()];
      for (int i = 0; i < picked.length; i++) picked[i] = data.getClipData().getItemAt(i).getUri();
      return picked;
    }
  }
}
