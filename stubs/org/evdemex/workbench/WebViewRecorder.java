package org.evdemex.workbench;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Stand-in for the WebView's script engine: keeps every script the app evaluates, in order. */
@Implements(WebView.class)
public class WebViewRecorder extends ShadowWebView {
  public static final List<String> scripts = new CopyOnWriteArrayList<>();
  @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) { scripts.add(script); super.evaluateJavascript(script, callback); }
}
