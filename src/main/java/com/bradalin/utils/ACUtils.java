/*
 * Queries system services through AC.context for the state of the Wi-Fi network and of the app's
 * process.
 */
package com.bradalin.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradalin.cloudservice.AC;

import java.util.List;

public class ACUtils {
    /**
     * @return whether the Wi-Fi network is connected
     */
    public static boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) AC.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // May be null on a device without Wi-Fi, which counts as not connected.
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /**
     * @return whether this app's process is in the foreground
     */
    public static boolean isAppOnForeground() {
        ActivityManager manager = (ActivityManager) AC.context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only the process named after the package is checked; another process of the app does
            // not count.
            if (process.processName.equals(AC.context.getPackageName())) {
                // Only IMPORTANCE_FOREGROUND counts, so a process that is visible but not in the
                // foreground gives false.
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
