/*
 * Checks how the incoming-call notification and the background service behave after the web app
 * asks CallNotifier to show a call. Before each test, showCall launches MainActivity and posts a
 * video call from caller u7. Then tap fires a notification PendingIntent and collects the activity
 * it started, and deliver hands that intent to the running activity and returns the last script
 * the WebView evaluated. Together they follow one path: plugin call, notification, tap, intent
 * back into MainActivity, and JavaScript into the page.
 */
package com.fenvotor.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The call notification's taps and the background service, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Used to look up the service's channel and to cancel the posted call notification by its id.
   */
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private ActivityController<MainActivity> controller;

  @Before
  public void showCall() {
    // launch also reports the page load, so the plugin call below reaches a bridge whose page is
    // ready.
    controller = TestHost.launch();
    // The caller name holds an apostrophe so the accept test can check that it comes back escaped
    // inside a JavaScript string.
    TestHost.call(controller.get(), "CallNotifier", "showIncomingCall",
        "{\"callerId\":\"u7\",\"callerName\":\"O'Neil\",\"callType\":\"video\"}");
  }

  /** Sends a PendingIntent as a tap does, and returns the activity it started, if any. */
  private Intent tap(PendingIntent pi) throws Exception {
    pi.send();
    // Idling runs the broadcast or start that send queued; getNextStartedActivity removes what it
    // returns and gives null when nothing was started.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(app).getNextStartedActivity();
  }

  private String deliver(Intent intent) {
    // newIntent hands the intent to the existing activity instead of creating one; idling then
    // runs its posted work before the last script is read.
    controller.newIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(controller.get().getBridge().getWebView()).getLastEvaluatedJavascript();
  }

  @Test
  public void serviceGoesForegroundWithTapToOpenApp() throws Exception {
    // The launch in showCall started the service; its intent is taken from the queue so the
    // service is built with exactly what MainActivity sent.
    Intent started = shadowOf(app).getNextStartedService();
    SJForegroundService service = Robolectric.buildService(SJForegroundService.class, started).create().get();

    // START_STICKY asks the system to recreate the service if it is killed; startId 1 stands for
    // the first start.
    assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));
    assertEquals(7777, shadowOf(service).getLastForegroundNotificationId());
    Notification n = shadowOf(service).getLastForegroundNotification();
    assertEquals("sj_messenger_bg", n.getChannelId());
    // The channel must already be registered with minimum importance, so the ongoing service
    // notification stays silent and low in the shade.
    assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("sj_messenger_bg").getImportance());
    Intent opened = tap(n.contentIntent);
    // A launcher-category intent for MainActivity brings the app forward as its icon would.
    assertTrue(opened.hasCategory(Intent.CATEGORY_LAUNCHER));
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
  }

  @Test
  public void acceptOpensAppWithEscapedCallerAndCancels() throws Exception {
    // Action 0 is accept and action 1 is reject, matching the titles checked in PluginsTest.
    PendingIntent accept = TestHost.callNotification().actions[0].actionIntent;
    Intent opened = tap(accept);
    String js = deliver(opened);

    assertTrue(shadowOf(accept).isActivityIntent()); // from Android 12 a receiver may not open it
    // The tap alone must have removed the call notification.
    assertNull(TestHost.callNotification());
    assertEquals("accept_call", opened.getStringExtra("sj_action"));
    // Inside the single-quoted JS string the apostrophe must arrive as \', otherwise the script
    // would end early at the caller name.
    assertTrue(js, js.contains("'sj_native_call_accept'")
        && js.contains("callerId: 'u7', callerName: 'O\\'Neil', callType: 'video'"));
  }

  @Test
  public void acceptWhileAppIsNotRunningFiresOnceThePageHasLoaded() throws Exception {
    Intent opened = tap(TestHost.callNotification().actions[0].actionIntent);
    // A new activity built from the accept intent stands for a cold start; its page has not
    // reported loading yet.
    MainActivity started = TestHost.start(opened).get();
    List<String> scripts = TestHost.ShadowLoadedWebView.scripts;
    // scripts is static and shared across activities and tests, so it is cleared to see only what
    // the page load brings.
    scripts.clear();

    TestHost.loadPage(started);

    assertTrue(String.valueOf(scripts), scripts.stream().anyMatch(s -> s.contains("'sj_native_call_accept'")));
  }

  @Test
  public void rejectCancelsNotification() throws Exception {
    tap(TestHost.callNotification().actions[1].actionIntent);

    assertNull(TestHost.callNotification());
  }

  @Test
  public void tapOnCallReopensAppAndPostsNotificationAgain() throws Exception {
    Intent opened = tap(TestHost.callNotification().contentIntent);
    // Cancelling first proves that delivering the show_incoming_call intent posts the notification
    // again, rather than it having survived the tap.
    nm.cancel(IncomingCallReceiver.NOTIFICATION_ID);

    deliver(opened);

    assertEquals("show_incoming_call", opened.getStringExtra("sj_action"));
    assertNotNull(TestHost.callNotification());
    assertEquals("📞 Videoanruf - O'Neil", TestHost.callNotification().extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void rejectCallIntentEmitsOverSocket() {
    // Built by hand, as a reject intent carrying the caller id would arrive, without going through
    // the notification.
    Intent reject = new Intent(app, MainActivity.class)
        .putExtra("sj_action", "reject_call").putExtra("sj_callerId", "u7");

    String js = deliver(reject);

    assertTrue(js, js.contains("window.app.socket.emit('call:reject', { callerId: 'u7' })"));
  }
}
