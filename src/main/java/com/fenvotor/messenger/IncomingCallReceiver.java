/*
 * Builds, shows and dismisses the app's incoming-call notification, and routes its answer buttons.
 * An ACTION_INCOMING broadcast posts one ongoing full-screen notification under the fixed
 * NOTIFICATION_ID, carrying three pending intents. The full-screen and accept intents open
 * MainActivity with sj_ extras, while the reject intent comes back to this receiver as
 * ACTION_REJECT. The ACTION_ACCEPT and ACTION_REJECT branches both end by cancelling that same ID,
 * as does CallNotifierPlugin.cancelIncomingCall.
 */
package com.fenvotor.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

/**
 * Eingehender Anruf — Native Full-Screen-Notification mit 2 Aktionen:
 *  - Annehmen
 *  - Ablehnen
 *
 * Wird ausgeloest:
 *  1. Von CallNotifierPlugin.java (wenn JS den Anruf signalisiert)
 *  2. Von MainActivity (Intent mit sj_action "show_incoming_call")
 *
 * Zeigt die Notification als Full-Screen-Intent ueber der Lockscreen.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    private static final String TAG = "IncomingCallReceiver";
    /**
     * A channel's sound, vibration and importance are fixed once it exists on a device. Recreating
     * it under the same ID only updates its name and description, so changing those settings needs
     * a new ID.
     */
    public static final String CHANNEL_ID = "sj_messenger_calls";
    /**
     * With one fixed ID, a second incoming call replaces the first notification instead of
     * stacking, and any cancel of this ID removes whichever call is showing.
     */
    public static final int NOTIFICATION_ID = 8888;

    public static final String ACTION_ACCEPT = "com.fenvotor.messenger.CALL_ACCEPT";
    public static final String ACTION_REJECT = "com.fenvotor.messenger.CALL_REJECT";
    /**
     * These three actions select the branch in onReceive; an intent with any other action, or
     * none, does nothing.
     */
    public static final String ACTION_INCOMING = "com.fenvotor.messenger.INCOMING_CALL";

    /**
     * These keys are shared with CallNotifierPlugin and MainActivity, which fill them when they
     * build ACTION_INCOMING intents.
     */
    public static final String EXTRA_CALLER_ID = "callerId";
    public static final String EXTRA_CALLER_NAME = "callerName";
    public static final String EXTRA_CALL_TYPE = "callType"; // "voice" | "video"
    public static final String EXTRA_IS_GROUP = "isGroup";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_INCOMING.equals(action)) {
            // Eingehender Anruf — full-screen notification zeigen
            String callerId = intent.getStringExtra(EXTRA_CALLER_ID);
            String callerName = intent.getStringExtra(EXTRA_CALLER_NAME);
            String callType = intent.getStringExtra(EXTRA_CALL_TYPE);
            // isGroup only changes the content text and the full-screen extras. It defaults to
            // false when absent.
            boolean isGroup = intent.getBooleanExtra(EXTRA_IS_GROUP, false);
            Log.d(TAG, "Incoming call: " + callerName + " (" + callType + ")");
            showFullScreenCallNotification(context, callerId, callerName, callType, isGroup);

        } else if (ACTION_ACCEPT.equals(action)) {
            // ACTION_ACCEPT — Intent an MainActivity weiterreichen (die Annehmen-Aktion der
            // Notification oeffnet MainActivity selbst)
            String callerId = intent.getStringExtra(EXTRA_CALLER_ID);
            String callerName = intent.getStringExtra(EXTRA_CALLER_NAME);
            String callType = intent.getStringExtra(EXTRA_CALL_TYPE);

            // FLAG_ACTIVITY_NEW_TASK is required here because a receiver's context is not an
            // activity.
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.putExtra("sj_action", "accept_call");
            mainIntent.putExtra("sj_callerId", callerId);
            mainIntent.putExtra("sj_callerName", callerName);
            mainIntent.putExtra("sj_callType", callType);
            context.startActivity(mainIntent);

            // Notification schliessen
            NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFICATION_ID);

        } else if (ACTION_REJECT.equals(action)) {
            // User hat "Ablehnen" gedrueckt — per Broadcast weitermelden
            String callerId = intent.getStringExtra(EXTRA_CALLER_ID);

            // Reflection looks up the Capacitor Bridge class and a static getInstance method. If
            // the lookup or the call throws, the CALL_REJECT_FROM_NATIVE broadcast is skipped and
            // only a warning is logged, but the notification below is still cancelled.
            try {
                // Versuche Bridge-Verbindung zur WebView
                Class<?> bridgeClass = Class.forName("com.getcapacitor.Bridge");
                bridgeClass.getMethod("getInstance").invoke(null);
                // Only the caller ID is passed on; this branch does not read the name or type.
                Intent pluginIntent = new Intent("com.fenvotor.messenger.CALL_REJECT_FROM_NATIVE");
                pluginIntent.putExtra("callerId", callerId);
                context.sendBroadcast(pluginIntent);
            } catch (Throwable t) {
                Log.w(TAG, "Could not reach bridge: " + t.getMessage());
            }

            // Notification schliessen
            NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFICATION_ID);
        }
    }

    private void showFullScreenCallNotification(Context context, String callerId,
            String callerName, String callType, boolean isGroup) {
        NotificationManager nm = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing is shown, and no error reaches the sender of the
        // broadcast.
        if (nm == null) return;

        // Channel anlegen (8.0+) mit HOCHPRIO + Vibration + Sound
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Anrufe (SJ-Messenger)",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Eingehende Audio/Video-Anrufe");
            // Anrufer-Ton als Default-Sound
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
            // Vibration-Pattern: 3x 500ms an, dazwischen 200ms aus
            channel.enableVibration(true);
            // The first value is the delay before vibration starts, here zero. The same pattern is
            // set on the builder for devices below Android 8.0, which have no channels.
            channel.setVibrationPattern(new long[] { 0, 500, 200, 500, 200, 500 });
            channel.setBypassDnd(true);
            channel.setShowBadge(true);
            nm.createNotificationChannel(channel);
        }

        // "Annehmen"-Aktion
        // Opens MainActivity itself, with the sj_ keys that MainActivity.handleIntent reads: from
        // Android 12 an activity that a receiver starts for a notification action is blocked.
        // MainActivity cancels the notification.
        Intent acceptIntent = new Intent(context, MainActivity.class);
        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        acceptIntent.putExtra("sj_action", "accept_call");
        // Accept and reject carry the same three values. isGroup is passed to neither action.
        acceptIntent.putExtra("sj_callerId", callerId);
        acceptIntent.putExtra("sj_callerName", callerName);
        acceptIntent.putExtra("sj_callType", callType);
        // Request codes 0, 1 and 2 keep the three pending intents distinct. The accept and
        // full-screen intents both target MainActivity with no action, and extras do not count
        // when Android matches pending intents, so a shared code would merge them.
        // FLAG_UPDATE_CURRENT then refreshes the extras for each new call.
        PendingIntent acceptPi = PendingIntent.getActivity(
            context, 1, acceptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // "Ablehnen"-Aktion
        Intent rejectIntent = new Intent(context, IncomingCallReceiver.class);
        rejectIntent.setAction(ACTION_REJECT);
        rejectIntent.putExtra(EXTRA_CALLER_ID, callerId);
        rejectIntent.putExtra(EXTRA_CALLER_NAME, callerName);
        rejectIntent.putExtra(EXTRA_CALL_TYPE, callType);
        // The reject intent is explicit and carries ACTION_REJECT, so tapping Ablehnen lands in
        // the reject branch of onReceive.
        PendingIntent rejectPi = PendingIntent.getBroadcast(
            context, 2, rejectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Full-Screen-Intent zum Anruf-Screen (oeffnet MainActivity)
        Intent fullScreenIntent = new Intent(context, MainActivity.class);
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        fullScreenIntent.putExtra("sj_action", "show_incoming_call");
        fullScreenIntent.putExtra("sj_callerId", callerId);
        fullScreenIntent.putExtra("sj_callerName", callerName);
        fullScreenIntent.putExtra("sj_callType", callType);
        fullScreenIntent.putExtra("sj_isGroup", isGroup);
        // One intent serves as both the tap target and the full-screen intent. Its sj_action
        // "show_incoming_call" makes MainActivity.handleIntent send a fresh ACTION_INCOMING
        // broadcast, which posts the notification again under the same ID.
        PendingIntent fullScreenPi = PendingIntent.getActivity(
            context, 0, fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Notification bauen
        Notification.Builder b = new Notification.Builder(context)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("📞 " + (callType.equals("video") ? "Videoanruf" : "Sprachanruf") + " - " + callerName)
            .setContentText(isGroup ? "Gruppenanruf" : "Eingehender Anruf")
            .setPriority(Notification.PRIORITY_MAX)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setVibrate(new long[] { 0, 500, 200, 500, 200, 500 })
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            .setContentIntent(fullScreenPi)
            .setFullScreenIntent(fullScreenPi, true)  // ueber Lockscreen
            .addAction(
                android.R.drawable.ic_menu_call,
                "Annehmen",
                acceptPi
            )
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Ablehnen",
                rejectPi
            );

        // From Android 8.0 the channel decides sound, vibration and importance, so the priority,
        // vibrate and sound set on the builder only take effect on older versions. The title reads
        // Videoanruf only when callType is exactly "video"; any other value gives Sprachanruf.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.setChannelId(CHANNEL_ID);
        }

        // The notification is ongoing and not auto-cancelled, so it stays until NOTIFICATION_ID is
        // cancelled: by the accept or reject branch, by MainActivity's accept path, or by
        // CallNotifierPlugin.cancelIncomingCall.
        nm.notify(NOTIFICATION_ID, b.build());
    }
}
