package com.fenvotor.messenger;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.WebViewListener;

/**
 * FritzMessenger — Hybrid Wrapper Activity
 *
 * Capacitor-WebView-Wrapper + native Android-Features:
 *  - SJForegroundService faehrt beim Start hoch (haelt die App am Leben
 *    im Hintergrund + zeigt Notification)
 *  - CallNotifierPlugin (registriert) zeigt LOUD + VIBRATE Full-Screen
 *    Anruf-Benachrichtigungen wenn der Server einen Anruf signalisiert
 *  - BackPress: erst WebView navigieren, App nur wenn gar nichts mehr
 *  - Mic/Cam-Permissions System-seitig
 */
public class MainActivity extends BridgeActivity {

  private static final String TAG = "SJMainActivity";
  private long lastBackPressTime = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Native Capacitor-Plugins registrieren
    registerPlugin(CallNotifierPlugin.class);
    registerPlugin(PermissionsPlugin.class);

    super.onCreate(savedInstanceState);

    // Screen on + über Lockscreen für Calls (API 27+)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      // Lets this activity show over the lock screen and switch the display on, which the
      // full-screen call intent relies on. Below API 27 the window flags do the same.
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(
          WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );
    }

    // Foreground-Service starten — haelt App im Hintergrund am Leben
    Intent serviceIntent = new Intent(this, SJForegroundService.class);
    // From 8.0 a service started this way must call startForeground within a few seconds.
    // SJForegroundService does so in onStartCommand.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(serviceIntent);
    } else {
      startService(serviceIntent);
    }

    // Intent-Verarbeitung (z.B. Start aus Anruf-Notification), erst wenn die Web-App geladen ist:
    // vorher gehen die Skripte von handleIntent ins Leere. Nur fuer das erste Laden; der Listener
    // wird nach der Schleife ueber die Listener entfernt. Ohne WebView gibt es keine Bridge.
    if (getBridge() == null) return;
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        webView.post(() -> getBridge().removeWebViewListener(this));
        handleIntent(getIntent());
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent() pointing at the newest launch rather than the one the activity
    // was created with.
    setIntent(intent);
    handleIntent(intent);
  }

  /**
   * Verarbeitet native Intents (z.B. eingehender Anruf aus Notification).
   * Schickt das an die WebView damit die JS-Logik den Anruf oeffnen kann.
   */
  private void handleIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getStringExtra("sj_action");
    // Intents without sj_action, such as a normal launcher start, are ignored.
    if (action == null) return;

    Log.d(TAG, "handleIntent: action=" + action);

    if (action.equals("show_incoming_call")) {
      // Eingehender Anruf — via IncomingCallReceiver
      String callerId = intent.getStringExtra("sj_callerId");
      String callerName = intent.getStringExtra("sj_callerName");
      String callType = intent.getStringExtra("sj_callType");
      // Re-broadcasts ACTION_INCOMING so the receiver posts the call notification again under its
      // fixed id, replacing any existing one.
      Intent incoming = new Intent(this, IncomingCallReceiver.class);
      incoming.setAction(IncomingCallReceiver.ACTION_INCOMING);
      incoming.putExtra(IncomingCallReceiver.EXTRA_CALLER_ID, callerId);
      incoming.putExtra(IncomingCallReceiver.EXTRA_CALLER_NAME, callerName);
      incoming.putExtra(IncomingCallReceiver.EXTRA_CALL_TYPE, callType);
      incoming.putExtra(IncomingCallReceiver.EXTRA_IS_GROUP,
          intent.getBooleanExtra("sj_isGroup", false));
      sendBroadcast(incoming);

    } else if (action.equals("accept_call")) {
      // Anruf angenommen — an WebView weiterreichen
      String callerId = intent.getStringExtra("sj_callerId");
      String callerName = intent.getStringExtra("sj_callerName");
      String callType = intent.getStringExtra("sj_callType");
      // Every value passes through escapeJs before being spliced into a single-quoted literal. The
      // event fires only if the guarded FritzMessenger method exists; otherwise nothing happens.
      String js = "if (window.FritzMessenger && window.FritzMessenger.prototype.acceptIncomingCallById) {"
          + "  window.dispatchEvent(new CustomEvent('sj_native_call_accept', {"
          + "    detail: { callerId: '" + escapeJs(callerId) + "', callerName: '" + escapeJs(callerName)
          + "', callType: '" + escapeJs(callType) + "' }"
          + "  }));"
          + "}";
      getBridge().eval(js, null);
      // Die Annehmen-Aktion oeffnet diese Activity direkt, daher wird die Anruf-Notification hier
      // geschlossen.
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
          .cancel(IncomingCallReceiver.NOTIFICATION_ID);

    } else if (action.equals("reject_call")) {
      // Anruf abgelehnt
      String callerId = intent.getStringExtra("sj_callerId");
      String js = "if (window.app && window.app.socket) {"
          + "  window.app.socket.emit('call:reject', { callerId: '" + escapeJs(callerId) + "' });"
          + "}";
      getBridge().eval(js, null);
    }
  }

  /** Escaped einen Wert fuer ein JS-String-Literal in einfachen Anfuehrungszeichen. */
  private static String escapeJs(String value) {
    // Backslashes must be replaced first, or the ones added for quotes would be doubled. For
    // example, O'Neil becomes O\'Neil. U+2028 and U+2029 end a line inside older JavaScript string
    // literals. A null value becomes the text null via String.valueOf.
    return String.valueOf(value)
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\u2028", "\\u2028")
        .replace("\u2029", "\\u2029");
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.d(TAG, "onPause");
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
  }

  @Override
  @Deprecated
  public void onBackPressed() {
    handleBackPress();
  }

  /**
   * Back-Button:
   * - Zuerst popstate-Event in der WebView ausloesen
   * - Danach WebView-History zurueck, wenn moeglich
   * - Sonst: zweimal innerhalb von 2 Sekunden druecken beendet die App
   */
  private void handleBackPress() {
    final WebView webView = this.getBridge().getWebView();
    if (webView == null) {
      super.onBackPressed();
      return;
    }

    // JS evaluate: popstate-Event im Messenger ausloesen
    webView.post(() -> {
      // canGoBack is checked in the result callback, so it runs on the UI thread after the
      // popstate event has been dispatched.
      webView.evaluateJavascript(
          "(function(){try{window.dispatchEvent(new PopStateEvent('popstate',{state:null}));return 'ok';}catch(e){return e.message;}})();",
          result -> {
            // Wenn WebView history zurueck kann -> navigieren
            if (webView.canGoBack()) {
              webView.goBack();
            } else {
              // Sonst: beim zweiten Druck App beenden, beim ersten Hinweis zeigen
              long now = System.currentTimeMillis();
              // Two presses less than 2000 ms apart exit. Presses at 0 and 1500 ms finish the
              // activity. Presses at 0 and 2500 ms only show the hint again and restart the
              // window.
              if (now - lastBackPressTime < 2000) {
                finish();
              } else {
                lastBackPressTime = now;
                webView.post(() -> webView.evaluateJavascript(
                    "if(window.app&&window.app.showToast){window.app.showToast('\u2190 Nochmal drücken zum Beenden','info',2000);}",
                    null));
              }
            }
          });
    });
  }

  /**
   * Permission-Result — leitet das Ergebnis an den gespeicherten PluginCall weiter
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // For our PERM_REQUEST_CODE: forward the result to JS via Capacitor bridge
    if (requestCode == PermissionsPlugin.PERM_REQUEST_CODE) {
      Log.d(TAG, "onRequestPermissionsResult: " + permissions.length + " perms");

      // Get the saved Capacitor PluginCall (saved by PermissionsPlugin.requestAll)
      PluginCall savedCall =
        getBridge().getSavedCall(PermissionsPlugin.currentCallId);
      // Cleared before resolving, so a later result with this code and no new request finds no
      // call.
      PermissionsPlugin.currentCallId = null;

      if (savedCall != null) {
        JSObject result = new JSObject();
        boolean allGranted = true;
        int deniedCount = 0;
        // An empty grantResults leaves granted true and denied 0. details still reports the actual
        // permission state.
        for (int i = 0; i < grantResults.length; i++) {
          if (grantResults[i] != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            allGranted = false;
            deniedCount++;
          }
        }
        result.put("ok", true);
        result.put("granted", allGranted);
        result.put("denied", deniedCount);
        result.put("requested", permissions.length);
        result.put("details", PermissionsPlugin.getCurrentStatus(this));
        savedCall.resolve(result);
      } else {
        Log.w(TAG, "No saved call to resolve");
      }
    }
  }
}
