/*
 * Runs as a program that drives a single Robolectric test. main passes the script path through a
 * system property, runs start under JUnit, and exits with 0 on success and 1 otherwise. start
 * launches the app and calls report after each handled line; report drains started services and
 * activities, feeds them back, and prints the results. lastAsked carries over between report
 * calls, so each permission dialog is printed once. A line is tried first as back, then as an
 * action title, then as JSON, so a line that matches a posted action title is tapped even when it
 * is valid JSON.
 */
package com.fenvotor.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start of the app here (not a test): Robolectric plays the device, and this does the host's
 * part. It starts MainActivity with the launcher intent, then reads the file given as argument line
 * by line: a JSON message as the web app's Capacitor JS posts it to androidBridge, the title of an
 * action on a posted notification to tap it, or "back" for the back button. After each it prints the
 * scripts the WebView was asked to evaluate, the notifications posted and what was started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

  public static void main(String[] args) {
    // JUnit builds the test class itself, so the path reaches start through a system property
    // rather than a constructor.
    System.setProperty("launcher.input", args[0]);
    // Running through JUnitCore lets RobolectricTestRunner set up the simulated device around
    // start.
    Result result = new JUnitCore().run(Launcher.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private ActivityController<MainActivity> controller;
  /**
   * The permission request already printed, compared by reference so the same request object is
   * not printed twice.
   */
  private PermissionsRequest lastAsked;

  @Test
  public void start() throws Exception {
    System.out.println("start: launcher intent");
    controller = TestHost.launch();
    report();
    // The whole file is read up front as UTF-8, which is what Files.readAllLines uses.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("launcher.input")))) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      if (line.equals("back")) {
        TestHost.pressBack(controller.get());
      } else if (!tapAction(line)) {
        try {
          // The parse only checks the line; the raw line is what gets posted, so the web app's
          // exact text reaches the bridge.
          new JSONObject(line);
        } catch (JSONException e) {
          System.out.println("  skipped: neither JSON nor the title of a posted action");
          // A skipped line prints no report, since nothing ran.
          continue;
        }
        TestHost.post(controller.get(), line);
      }
      report();
    }
  }

  private boolean tapAction(String title) throws Exception {
    // The first action with a matching title, across all active notifications, wins; the loop
    // condition passes over notifications without actions.
    for (StatusBarNotification posted : nm.getActiveNotifications()) {
      Notification.Action[] actions = posted.getNotification().actions;
      for (int i = 0; actions != null && i < actions.length; i++) {
        // contentEquals compares against the CharSequence title, which need not be a String.
        if (title.contentEquals(actions[i].title)) {
          actions[i].actionIntent.send();
          // Idling runs the receiver or activity start that send queued, so report sees its
          // effects.
          shadowOf(Looper.getMainLooper()).idle();
          return true;
        }
      }
    }
    return false;
  }

  /** Prints what came back, and hands started intents on as Android would. */
  private void report() {
    // Each loop polls until null because every getNext call removes the intent it returns.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      System.out.println("  started service: " + i.getComponent().getClassName());
      // Every start builds a new service instance and runs onCreate and one onStartCommand.
      Robolectric.buildService(SJForegroundService.class, i).create().startCommand(0, 1);
    }
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      System.out.println("  started activity: " + i + " sj_action=" + i.getStringExtra("sj_action"));
      // Intents for other components are only printed.
      if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
        controller.newIntent(i); // MainActivity is singleTask: the running one gets the intent
      }
    }
    // Idling after the intents are fed back lets the work they posted run before scripts and
    // notifications are read.
    shadowOf(Looper.getMainLooper()).idle();
    PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
    if (asked != lastAsked) {
      System.out.println("  permission dialog " + asked.requestCode + ": " + String.join(", ", asked.requestedPermissions));
      lastAsked = asked;
    }
    TestHost.ShadowLoadedWebView.scripts.forEach(s -> System.out.println("  eval: " + s));
    // Clearing the shared static list limits each report to the scripts of its own step.
    TestHost.ShadowLoadedWebView.scripts.clear();
    if (controller.get().isFinishing()) System.out.println("  MainActivity finished");
    for (StatusBarNotification posted : nm.getActiveNotifications()) {
      Notification n = posted.getNotification();
      List<String> actions = new ArrayList<>();
      // toString drops any styling from the titles for printing.
      if (n.actions != null) for (Notification.Action a : n.actions) actions.add(a.title.toString());
      System.out.println("  notification " + posted.getId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
          + " | " + n.extras.getString(Notification.EXTRA_TEXT) + " | actions " + actions);
    }
  }
}
