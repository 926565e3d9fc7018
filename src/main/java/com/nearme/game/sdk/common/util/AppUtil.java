package com.nearme.game.sdk.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.Collections;
import java.util.List;

public final class AppUtil {

    /**
     * The name of the process this code runs in, or null when the system does not list it.
     */
    public static String getCurrentProcessName(Context context) {
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses(context)) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * Ends the app's other processes, where the SDK plugin runs; the main process is left alone.
     */
    public static void exitSdkPluginProcess(Context context) {
        String pluginPrefix = context.getPackageName() + ":";
        for (ActivityManager.RunningAppProcessInfo info : runningProcesses(context)) {
            if (info.processName != null && info.processName.startsWith(pluginPrefix)) {
                Process.killProcess(info.pid);
            }
        }
    }

    private static List<ActivityManager.RunningAppProcessInfo> runningProcesses(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        return processes == null ? Collections.<ActivityManager.RunningAppProcessInfo>emptyList() : processes;
    }
}
