package com.nearme.plugin.framework;

import android.content.Context;
import android.content.pm.PackageInfo;

public final class ApkFileParser {

    /**
     * The versionCode in the archive's manifest, or -1 when the file can't be read as an APK.
     */
    public static int getVersionCode(Context context, String apkPath) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
            return info == null ? -1 : info.versionCode;
        } catch (Exception e) {
            return -1;
        }
    }
}
