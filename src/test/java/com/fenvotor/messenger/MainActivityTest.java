/*
 * Covers MainActivity's own startup and back-button handling through TestHost. The back tests rely
 * on pressBack, which answers the popstate script and returns that script plus the next one
 * evaluated. With history, the activity goes back in the WebView; without it, the first press only
 * shows a hint, and a second press within 2000 ms finishes the activity.
 */
package com.fenvotor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchRegistersPluginsLoadsAppAndStartsService() {
    MainActivity activity = TestHost.launch().get();

    assertNotNull(activity.getBridge().getPlugin("CallNotifier"));
    assertNotNull(activity.getBridge().getPlugin("Permissions"));
    // The Bridge loads its start URL at launch; another host or scheme would change the origin the
    // web app runs under.
    assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    Intent service = shadowOf(activity).getNextStartedService();
    assertEquals(SJForegroundService.class.getName(), service.getComponent().getClassName());
  }

  @Test
  public void backDispatchesPopstateThenGoesBackInHistory() {
    MainActivity activity = TestHost.launch().get();
    WebView webView = activity.getBridge().getWebView();
    // The shadow has no history by default, so it is set here to take the history branch.
    shadowOf(webView).setCanGoBack(true);

    String js = TestHost.pressBack(activity);

    assertTrue(js, js.contains("new PopStateEvent('popstate'"));
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void backWithoutHistoryExitsOnlyOnSecondPressWithin2000ms() throws Exception {
    MainActivity activity = TestHost.launch().get();

    assertTrue(TestHost.pressBack(activity).contains("Nochmal drücken zum Beenden"));
    assertFalse(activity.isFinishing());
    // Waiting past 2000 ms makes the next press count as a new first press, not as the second.
    Thread.sleep(2100); // MainActivity reads the real wall clock
    assertTrue(TestHost.pressBack(activity).contains("Nochmal drücken zum Beenden"));
    assertFalse(activity.isFinishing());
    // This press falls within 2000 ms of the previous one, so the activity finishes.
    TestHost.pressBack(activity);
    assertTrue(activity.isFinishing());
  }
}
