/*
 * Calls the CallNotifier and Permissions plugins as the web app would, through TestHost.call with
 * callbackId 1. Each test checks both the JSON answer evaluated back into the WebView and the side
 * effects on notifications and permission requests. ALL lists the permissions that requestAll asks
 * for, and the counts in its answers follow from its length of seven. Each test starts from a
 * freshly launched activity, and grants are set on the application shadow before the plugin reads
 * them.
 */
package com.fenvotor.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

  /**
   * The order matters: assertArrayEquals compares this array position by position with what the
   * plugin requested.
   */
  private static final String[] ALL = {
      Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES,
      Manifest.permission.BLUETOOTH_CONNECT};

  private MainActivity activity;

  @Before
  public void launch() {
    activity = TestHost.launch().get();
  }

  @Test
  public void showIncomingCallPostsCallNotification() {
    // isGroup true selects the group text for the body, and callType video selects the video
    // title.
    String answer = TestHost.call(activity, "CallNotifier", "showIncomingCall",
        "{\"callerId\":\"u7\",\"callerName\":\"O'Neil\",\"callType\":\"video\",\"isGroup\":true}");

    assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"data\":{\"ok\":true}"));
    Notification n = TestHost.callNotification();
    assertEquals("📞 Videoanruf - O'Neil", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Gruppenanruf", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(IncomingCallReceiver.CHANNEL_ID, n.getChannelId());
    assertEquals("Annehmen", n.actions[0].title);
    assertEquals("Ablehnen", n.actions[1].title);
  }

  @Test
  public void showIncomingCallWithoutOptionsUsesDefaults() {
    // With empty options, the plugin must fall back to the default title and body asserted below.
    TestHost.call(activity, "CallNotifier", "showIncomingCall", "{}");

    Notification n = TestHost.callNotification();
    assertEquals("📞 Sprachanruf - Unbekannt", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Eingehender Anruf", n.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void cancelIncomingCallRemovesNotification() {
    TestHost.call(activity, "CallNotifier", "showIncomingCall", "{}");
    String answer = TestHost.call(activity, "CallNotifier", "cancelIncomingCall", "{}");

    assertTrue(answer, answer.contains("\"data\":{\"ok\":true}"));
    assertNull(TestHost.callNotification());
  }

  @Test
  public void requestAllAsksForMissingAndResolvesWithResult() {
    // Nothing is granted yet, so all seven permissions are requested and the answer waits for the
    // result.
    TestHost.call(activity, "Permissions", "requestAll", "{}");
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(PermissionsPlugin.PERM_REQUEST_CODE, request.requestCode);
    assertArrayEquals(ALL, request.requestedPermissions);

    // Granting CAMERA on the application as well as in the results keeps both sources of the grant
    // in agreement.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    int[] results = new int[ALL.length];
    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    results[0] = PackageManager.PERMISSION_GRANTED;
    // The activity forwards the result to the plugin; settle waits for the plugin thread and runs
    // the answer it posted.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    TestHost.settle(activity);

    String answer = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // Only CAMERA is granted: 7 requested and 6 denied, so granted is false overall; camera stands
    // for CAMERA and microphone for RECORD_AUDIO.
    assertTrue(answer, answer.contains("\"callbackId\":\"1\"") && answer.contains("\"granted\":false")
        && answer.contains("\"denied\":6") && answer.contains("\"requested\":7")
        && answer.contains("\"camera\":true") && answer.contains("\"microphone\":false"));
  }

  @Test
  public void requestAllWithAllGrantedResolvesAtOnce() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);

    // With nothing missing, the call resolves within the same post and no dialog is requested.
    String answer = TestHost.call(activity, "Permissions", "requestAll", "{}");

    assertTrue(answer, answer.contains("\"granted\":true") && answer.contains("\"requested\":0"));
    assertNull(shadowOf(activity).getLastRequestedPermission());
  }

  @Test
  public void checkAllReportsGrantedPermissions() {
    // Only RECORD_AUDIO is granted, so checkAll must report microphone true and camera false
    // without requesting anything.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

    String answer = TestHost.call(activity, "Permissions", "checkAll", "{}");

    assertTrue(answer, answer.contains("\"ok\":true") && answer.contains("\"microphone\":true")
        && answer.contains("\"camera\":false"));
  }
}
