/*
 * Shared by all the tests and by Launcher. launch is start followed by loadPage; start installs a
 * WebView package and then builds MainActivity through setup. post and call push JSON into the
 * bridge's androidBridge interface and then settle the plugin thread and the main looper.
 * ShadowLoadedWebView.scripts is one static list for every WebView and test, so callers clear it
 * when they need a clean record. Most helpers return the last evaluated script, which is how
 * plugin answers and page events are read back.
 */
package com.fenvotor.messenger;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test-side host under Robolectric: what Capacitor's Bridge needs from a device that Robolectric
 * lacks, the launcher's start of MainActivity, and calls into the plugins as the web app's
 * Capacitor JS makes them.
 */
public final class TestHost {

  private TestHost() {}

  /** Robolectric has no WebView provider; the Bridge gets a service worker controller that keeps nothing. */
  @Implements(ServiceWorkerController.class)
  public static class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Each getInstance call returns a new controller that ignores the client it is given.
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /**
   * A WebView whose page has loaded (Capacitor's WebView client checks for progress 100), keeping
   * every script it is asked to evaluate.
   */
  @Implements(WebView.class)
  public static class ShadowLoadedWebView extends ShadowWebView {
    /**
     * Static, so it is shared by every WebView and kept across tests until a caller clears it.
     */
    static final List<String> scripts = new ArrayList<>();

    @Implementation
    protected int getProgress() {
      // Always 100, so any loaded page counts as finished.
      return 100;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      // The super call keeps the base shadow's record of the last script and callback, which post
      // and pressBack read.
      super.evaluateJavascript(script, callback);
    }
  }

  /** Starts MainActivity as the launcher does, and lets the WebView finish loading the page. */
  public static ActivityController<MainActivity> launch() {
    Context app = RuntimeEnvironment.getApplication();
    // The intent comes from the package manager, so it follows whatever the manifest declares as
    // the launcher activity.
    ActivityController<MainActivity> controller =
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    // Reporting the load at once lets work that waits for a finished page run before launch
    // returns.
    loadPage(controller.get());
    return controller;
  }

  /** Starts MainActivity with the intent, with a WebView version that the Bridge accepts. */
  public static ActivityController<MainActivity> start(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    // Set before the build, because setup runs onCreate, where the Bridge looks at the WebView
    // package.
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup drives create, start, postCreate, resume and visible, leaving the activity in front.
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** Reports the end of the page load to Capacitor's WebView client, as the WebView does. */
  public static void loadPage(MainActivity activity) {
    WebView webView = activity.getBridge().getWebView();
    // Passing the last loaded URL reports the finish for the page that the Bridge itself loaded.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Posts a message to the androidBridge interface, as native-bridge.js does; returns the last script evaluated. */
  public static String post(MainActivity activity, String json) {
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(json);
    settle(activity);
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  public static String call(MainActivity activity, String plugin, String method, String options) {
    // plugin and method are inserted without escaping, and options must already be JSON object
    // text; callbackId is always 1, so every answer can be recognised by it.
    return post(activity, "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + plugin
        + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  public static Notification callNotification() {
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    // Returns null when no notification with that id is posted, which the tests use to detect a
    // cancel.
    return shadowOf(nm).getNotification(IncomingCallReceiver.NOTIFICATION_ID);
  }

  /** Waits for Capacitor's plugin thread, then runs what it handed to the main looper. */
  public static void settle(MainActivity activity) {
    CountDownLatch done = new CountDownLatch(1);
    // The countdown is queued behind the plugin work already queued, so it runs only after that
    // work has finished.
    activity.getBridge().execute(done::countDown);
    try {
      // The result is ignored: after 10 seconds the method goes on to idle even if the plugin
      // thread is still busy.
      done.await(10, SECONDS);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
    // Idling comes after the latch, since work that the plugin thread posts would otherwise not
    // yet be queued.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses back, answers the popstate script as the WebView would, and returns the scripts evaluated for it. */
  public static String pressBack(MainActivity activity) {
    ShadowWebView web = shadowOf(activity.getBridge().getWebView());
    activity.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    String popstate = web.getLastEvaluatedJavascript();
    // evaluateJavascript callbacks receive JSON values, so the reply is a quoted string; it lets
    // the activity go on to go back, warn or finish.
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
    shadowOf(Looper.getMainLooper()).idle();
    // If the callback evaluates no further script, the popstate script appears twice.
    return popstate + "\n" + web.getLastEvaluatedJavascript();
  }
}
