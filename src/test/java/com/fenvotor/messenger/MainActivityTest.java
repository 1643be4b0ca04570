package com.fenvotor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
    assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
    Intent service = shadowOf(activity).getNextStartedService();
    assertEquals(SJForegroundService.class.getName(), service.getComponent().getClassName());
  }
}
