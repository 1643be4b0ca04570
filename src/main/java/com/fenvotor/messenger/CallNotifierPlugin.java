/*
 * Lets the WebView's JavaScript raise and clear the native incoming-call notification.
 * showIncomingCall packs the caller fields into a broadcast for IncomingCallReceiver, which builds
 * and posts the notification. cancelIncomingCall removes it through the receiver's
 * NOTIFICATION_ID.
 */
package com.fenvotor.messenger;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * CallNotifier — Capacitor-Plugin
 *
 * Ueber dieses Plugin kann JS im WebView der Msg-App eine Full-Screen-
 * Incoming-Call-Notification ausloesen, die auch aus dem Hintergrund
 * kommt (genau wie beim Telefonanruf).
 */
@CapacitorPlugin(name = "CallNotifier")
public class CallNotifierPlugin extends Plugin {

  private static final String TAG = "CallNotifierPlugin";

  @PluginMethod
  public void showIncomingCall(PluginCall call) {
    // Missing keys fall back to defaults, so this path always hands the receiver non-null strings.
    // Only a callType of "video" later selects the video title.
    String callerId   = call.getString("callerId", "");
    String callerName = call.getString("callerName", "Unbekannt");
    String callType   = call.getString("callType", "voice");
    boolean isGroup   = call.getBoolean("isGroup", false);

    Log.d(TAG, "showIncomingCall: " + callerName + " (" + callType + ")");

    // The explicit component targets IncomingCallReceiver directly. Without ACTION_INCOMING
    // onReceive ignores the intent.
    Intent i = new Intent(getContext(), IncomingCallReceiver.class);
    i.setAction(IncomingCallReceiver.ACTION_INCOMING);
    i.putExtra(IncomingCallReceiver.EXTRA_CALLER_ID, callerId);
    i.putExtra(IncomingCallReceiver.EXTRA_CALLER_NAME, callerName);
    i.putExtra(IncomingCallReceiver.EXTRA_CALL_TYPE, callType);
    i.putExtra(IncomingCallReceiver.EXTRA_IS_GROUP, isGroup);
    // The broadcast is delivered asynchronously, so the call below resolves before the
    // notification is actually posted.
    getContext().sendBroadcast(i);

    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }

  @PluginMethod
  public void cancelIncomingCall(PluginCall call) {
    NotificationManager nm = (NotificationManager)
        getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    // Cancelling an ID that has no notification showing does nothing, so this resolves with ok
    // either way.
    if (nm != null) {
      nm.cancel(IncomingCallReceiver.NOTIFICATION_ID);
    }
    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }
}
