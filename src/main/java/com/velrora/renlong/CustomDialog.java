package com.velrora.renlong;

import android.os.Handler;

public class CustomDialog {

    protected static Handler sMainThreadHandler;

    public static void init() {
        if (sMainThreadHandler == null) {
            sMainThreadHandler = new Handler();
        }
    }

    public static void showNoticeDialog(String content) {
        renlong.runOnMainThread(NoticeView::noticeDialogClose);
    }

}
