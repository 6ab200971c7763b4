package org.evdemex.workbench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startsAndServesTheBundledPage() throws Exception {
    Workbench app = new Workbench();
    assertEquals("https://workbench.example/m/", shadowOf(app.web).getLastLoadedUrl());
    assertTrue(app.web.getSettings().getJavaScriptEnabled());
    assertTrue(app.activity.trustedPage());
    WebResourceResponse page = app.get("GET", "/m/");
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("FB.nativeMedia"));
  }
  @Test public void refusesEscapesOtherMethodsAndUnknownAssets() {
    Workbench app = new Workbench();
    assertEquals(404, app.get("GET", "/m/../public/index.html").getStatusCode());
    assertEquals(404, app.get("GET", "/m/a%5Cb.js").getStatusCode());
    assertEquals(404, app.get("POST", "/m/").getStatusCode());
    assertEquals(404, app.get("GET", "/m/missing.js").getStatusCode());
  }
}
