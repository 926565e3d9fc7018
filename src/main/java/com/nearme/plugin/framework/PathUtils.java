package com.nearme.plugin.framework;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Where plugin files live, all under the app's own files directory: plugin/install, temp, update,
 * lib and odex.
 */
public final class PathUtils {
    /** The installed version of each plugin, as last moved into place. */
    private static final Map<String, Integer> versionCache = new HashMap<String, Integer>();

    /**
     * Matches a plugin file name, pluginName_version.apk: group 1 is the name, group 2 the version.
     */
    public static Pattern createPluginPattern(String pluginName) {
        return Pattern.compile("(" + Pattern.quote(pluginName) + ")_(\\d+)\\.apk");
    }

    public static String getPluginInstallPath(Context context, String pluginName, int version) throws IOException {
        return new File(dir(context, "install"), pluginName + "_" + version + ".apk").getCanonicalPath();
    }

    public static String getPluginTempPath(Context context, String pluginName, int version) {
        return new File(dir(context, "temp"), pluginName + "_" + version + ".apk").getPath();
    }

    /**
     * "" when no update version is recorded.
     */
    public static String getPluginUpdatePath(Context context, String pluginName, int version) {
        if (Integer.MIN_VALUE == version) {
            return "";
        }
        return new File(dir(context, "update"), pluginName + "_" + version + ".apk").getPath();
    }

    public static String getLibPath(Context context) {
        return dir(context, "lib").getPath();
    }

    public static String getOptimizedDexPath(Context context) {
        return dir(context, "odex").getPath();
    }

    public static void updateVersionCache(String pluginName, int versionCode) {
        synchronized (versionCache) {
            versionCache.put(pluginName, versionCode);
        }
    }

    private static File dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), "plugin" + File.separator + name);
        dir.mkdirs();
        return dir;
    }
}
