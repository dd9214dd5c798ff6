/*
 * Static wrappers that check and request runtime permissions on a DownloadActivity, whose
 * onRequestPermissionsResult receives the answer.
 */
package com.velrora.renlong;

public final class PermissionHelper {

    public static int checkPermission(DownloadActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    public static void requestPermission(DownloadActivity activity, String[] permissions,
            int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
