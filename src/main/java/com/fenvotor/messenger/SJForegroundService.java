/*
 * Runs as a foreground service with an ongoing, low-importance notification, so the app's process
 * keeps running while the activity is in the background. onCreate registers the channel first, and
 * each onStartCommand then calls startForeground with a notification built for that channel.
 * onBind returns null, so the service offers no binding interface.
 */
package com.fenvotor.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * SJForegroundService — Hält die App im Hintergrund "warm", damit Push-Notifications
 * (incoming calls, DMs, etc.) zuverlässig ankommen, auch wenn die Activity pausiert ist.
 */
public class SJForegroundService extends Service {

    private static final String TAG = "SJForegroundService";
    private static final String CHANNEL_ID = "sj_messenger_bg";
    /**
     * This ID and channel differ from the call notification's, so the two notifications never
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 7777;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service onCreate");
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service onStartCommand");
        // startForeground runs on every start command. Because it reuses NOTIFICATION_ID, the
        // notification is updated in place rather than duplicated.
        startForeground(NOTIFICATION_ID, buildOngoingNotification());
        // START_STICKY asks the system to recreate the service after killing it, possibly with a
        // null intent. That is fine because the intent is never read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "SJ-Messenger Background",
                NotificationManager.IMPORTANCE_MIN  // Unsichtbar aber zaehlt als Foreground
            );
            ch.setDescription("Haelt die Verbindung fuer Push-Notifications offen");
            ch.setShowBadge(false);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private Notification buildOngoingNotification() {
        Intent launchIntent = getPackageManager().
            getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = null;
        // Tapping the notification opens the app's launcher activity. If the package has no launch
        // intent, the notification simply has no tap action.
        if (launchIntent != null) {
            pi = PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_IMMUTABLE);
        }

        Notification.Builder b = new Notification.Builder(this)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("SJ-Messenger")
            .setContentText("Laeuft im Hintergrund fuer Nachrichten + Anrufe")
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW)
            .setShowWhen(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b.setChannelId(CHANNEL_ID);
        }
        if (pi != null) b.setContentIntent(pi);
        return b.build();
    }
}
