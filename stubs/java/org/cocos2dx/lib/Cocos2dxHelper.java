/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper, with only the members the project calls:
 * the engine's user defaults and the path of the installed OBB.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class Cocos2dxHelper {
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";

    public static void setIntegerForKey(String key, int value) {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    /** The OBB that DownloadActivity installs: main.<versionCode>.<package>.obb in the OBB folder. */
    public static String getObbPath() {
        Context context = Cocos2dxActivity.getContext();
        if (context == null) return null;
        String packageName = context.getPackageName();
        File dir = context.getObbDir();
        if (dir == null) {
            dir = new File(new File(Environment.getExternalStorageDirectory(), "Android/obb"), packageName);
        }
        long versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 1;
        }
        return new File(dir, "main." + versionCode + "." + packageName + ".obb").getAbsolutePath();
    }
}
