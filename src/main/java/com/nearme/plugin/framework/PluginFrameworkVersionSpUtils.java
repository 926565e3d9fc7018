/*
 * Keeps two ints per plugin in the "plugin_framework_version" preferences file, under the plugin
 * name plus "_installed" or "_update"; a plugin named pay uses pay_installed and pay_update. Each
 * getInstance builds a new wrapper over the same file, so instances share state only through that
 * file. The Integer.MIN_VALUE default pairs with getPluginUpdatePath, which returns "" for that
 * value.
 */
package com.nearme.plugin.framework;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The installed and the downloaded update version of each plugin; Integer.MIN_VALUE when none is
 * recorded.
 */
public final class PluginFrameworkVersionSpUtils {
    private final SharedPreferences sp;

    private PluginFrameworkVersionSpUtils(Context context) {
        sp = context.getSharedPreferences("plugin_framework_version", Context.MODE_PRIVATE);
    }

    public static PluginFrameworkVersionSpUtils getInstance(Context context) {
        return new PluginFrameworkVersionSpUtils(context);
    }

    public int getCurInstalledVersion(String pluginName) {
        return sp.getInt(pluginName + "_installed", Integer.MIN_VALUE);
    }

    public void saveCurInstalledVersion(String pluginName, int version) {
        // commit writes synchronously, so a read straight after sees the saved version.
        sp.edit().putInt(pluginName + "_installed", version).commit();
    }

    public int getUpdateVersion(String pluginName) {
        return sp.getInt(pluginName + "_update", Integer.MIN_VALUE);
    }

    public void saveUpdateVersion(String pluginName, int version) {
        sp.edit().putInt(pluginName + "_update", version).commit();
    }
}
