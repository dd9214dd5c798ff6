/*
 * Offers an update-manager interface in which update, cancelDownload, downloadPackage and
 * updateNewVersion have empty bodies. The constructor ignores its context and callback and only
 * records itself for getInstance. UpdateCallback lists progress, completion, cancel and check
 * notifications.
 */
package com.velrora.renlong;

import android.content.Context;

public class UpdateManager {
    public interface UpdateCallback {
        void downloadProgressChanged(int percent);
        void downloadCompleted(Boolean updateRequired, Boolean forceUpdate, CharSequence message);
        void downloadCanceled();
        void checkUpdateCompleted(Boolean hasUpdate, CharSequence message);
    }

    /**
     * The most recently constructed manager; null until one is created.
     */
    private static UpdateManager instance;

    public UpdateManager(Context context, UpdateCallback callback) {
        instance = this;
    }

    public static UpdateManager getInstance() {
        return instance;
    }

    public void update() {
    }

    public void cancelDownload() {
    }

    public void downloadPackage() {
    }

    public static void updateNewVersion(String new_version, String version_desc, boolean force_update) {
    }
}
