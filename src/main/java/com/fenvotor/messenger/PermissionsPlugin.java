/*
 * Asks for the app's camera, microphone, location and version-dependent permissions in one system
 * prompt, and reports their state to the WebView. requestAll collects only the ones not yet
 * granted and resolves at once if none remain. Otherwise it saves the PluginCall with the bridge,
 * stores its callback ID in currentCallId and opens the dialog.
 * MainActivity.onRequestPermissionsResult later fetches the saved call by that ID, clears the
 * field and resolves it.
 */
package com.fenvotor.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission-Plugin — fordert ALLE benötigten Berechtigungen auf einmal an.
 * Aufrufbar von der WebView per JS-Brücke.
 */
@CapacitorPlugin(name = "Permissions")
public class PermissionsPlugin extends Plugin {

    private static final String TAG = "PermissionsPlugin";
    /**
     * MainActivity compares a result's request code with this value to tell this plugin's dialog
     * apart from other permission requests.
     */
    public static final int PERM_REQUEST_CODE = 9001;
    /**
     * Holds the callback ID of the pending requestAll call between saving it and the result. It is
     * static so MainActivity can read it and reset it to null.
     */
    public static String currentCallId = null;

    @PluginMethod
    public void requestAll(PluginCall call) {
        Activity activity = getActivity();
        // Without an activity there is no window for the permission dialog, so the call is
        // rejected.
        if (activity == null) {
            call.reject("Activity not available");
            return;
        }

        // A permission is added only when it is not yet granted, so the dialog does not ask again
        // for ones already given.
        List<String> needed = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.CAMERA);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.RECORD_AUDIO);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        // POST_NOTIFICATIONS and READ_MEDIA_IMAGES exist only from Android 13, and
        // BLUETOOTH_CONNECT only from Android 12. On older versions they are not requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.POST_NOTIFICATIONS);
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.READ_MEDIA_IMAGES);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        // With nothing to ask, the call resolves right away with requested 0. This reply carries
        // no denied count, unlike the one MainActivity builds.
        if (needed.isEmpty()) {
            JSObject res = new JSObject();
            res.put("ok", true);
            res.put("granted", true);
            res.put("requested", 0);
            res.put("details", getCurrentStatus(activity));
            call.resolve(res);
            return;
        }

        Log.d(TAG, "Requesting " + needed.size() + " permissions: " + needed);
        // The ID and the saved call must be in place before the dialog opens, because the result
        // callback looks the call up by this ID. Saving keeps the call alive after this method
        // returns.
        currentCallId = call.getCallbackId();
        getBridge().saveCall(call);

        // The dialog is started on the UI thread with exactly the missing permissions.
        activity.runOnUiThread(() -> {
            ActivityCompat.requestPermissions(
                activity,
                needed.toArray(new String[0]),
                PERM_REQUEST_CODE
            );
        });
    }

    @PluginMethod
    public void checkAll(PluginCall call) {
        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("details", getCurrentStatus(getActivity()));
        call.resolve(res);
    }

    /**
     * Permissions that do not exist on the running Android version report true, so the map always
     * has the same seven keys. On Android 11, for example, bluetooth_connect, notifications and
     * read_media_images are all true whatever the user chose.
     */
    public static JSObject getCurrentStatus(Activity activity) {
        JSObject d = new JSObject();
        d.put("camera", ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED);
        d.put("microphone", ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED);
        d.put("location", ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED);
        d.put("coarse_location", ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            d.put("bluetooth_connect", ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED);
        } else {
            d.put("bluetooth_connect", true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            d.put("notifications", ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
            d.put("read_media_images", ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)
                == PackageManager.PERMISSION_GRANTED);
        } else {
            d.put("notifications", true);
            d.put("read_media_images", true);
        }
        return d;
    }
}
