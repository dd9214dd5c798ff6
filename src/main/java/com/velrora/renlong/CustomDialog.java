/*
 * Shows a one-button notice dialog on the main thread over the Cocos2dx activity and calls
 * NoticeView.noticeDialogClose when it is dismissed.
 */
package com.velrora.renlong;

import android.app.AlertDialog;
import android.os.Handler;

import org.cocos2dx.lib.Cocos2dxActivity;

public class CustomDialog {

    protected static Handler sMainThreadHandler;

    public static void init() {
        if (sMainThreadHandler == null) {
            // new Handler() binds to the calling thread's looper, so init must run on a thread
            // that has one.
            sMainThreadHandler = new Handler();
        }
    }

    public static void showNoticeDialog(String content) {
        renlong.runOnMainThread(() -> new AlertDialog.Builder(Cocos2dxActivity.getContext())
                .setMessage(content)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> NoticeView.noticeDialogClose())
                .show());
    }

}
