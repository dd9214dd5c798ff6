/*
 * Supplies a device identifier from Settings.Secure.ANDROID_ID using the application context
 * stored by init, and both public getters return that same value. Before init, or when the ID is
 * null, empty or unreadable, they return the fixed string "local-device".
 */
package com.velrora.renlong;

import android.content.Context;
import android.provider.Settings;

public class UUIDHelper {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static String getMachineKey() {
        return androidId();
    }

    public static String getPlatformKey() {
        return androidId();
    }

    private static String androidId() {
        if (sContext == null) {
            return "local-device";
        }
        try {
            String value = Settings.Secure.getString(
                    sContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return value == null || value.isEmpty() ? "local-device" : value;
        } catch (Exception exception) {
            return "local-device";
        }
    }
}
