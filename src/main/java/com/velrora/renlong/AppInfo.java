/*
 * Keeps the application context captured by init and reads the app's package name, version name
 * and version code through the PackageManager. Every getter returns an empty string or 0 until
 * init has run, and the version getters return the same fallback if the package lookup fails.
 */
package com.velrora.renlong;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfo {

    private static Context sContext;

    public static void init(Context context) {
        // Stores the application context rather than the passed one, so a short-lived Activity
        // passed in is not held by the static field.
        sContext = context.getApplicationContext();
    }

    public static String getVersionName() {
        if (sContext == null) return "";
        try {
            PackageManager pm = sContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getVersionCode() {
        if (sContext == null) return 0;
        try {
            PackageManager pm = sContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getPackageName() {
        if (sContext == null) return "";
        return sContext.getPackageName();
    }
}
