/*
 * Robolectric tests of the renlong game activity. After setup they expect both login-type keys
 * set, localized strings found under two key spellings with "" for unknown or empty keys, and the
 * package's name and version. A notice dialog should be showing once the main looper has idled.
 */
package com.velrora.renlong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RenlongTest {
    @Test
    public void gameScreenSetsUpWhatTheNativeGameCalls() {
        renlong game = Robolectric.buildActivity(renlong.class).setup().get();

        SharedPreferences prefs = game.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        // getInt defaults to 0 here, so reading 1 proves each spelling was written.
        assertEquals(1, prefs.getInt("lastLoginType", 0));
        assertEquals(1, prefs.getInt("last_login_type", 0));

        assertEquals("Retry", Language.getLocalizedString("downloadRetry"));
        assertEquals("Retry", Language.getLocalizedString("download_retry"));
        // Unknown and empty keys must give an empty string, not null.
        assertEquals("", Language.getLocalizedString("noSuchString"));
        assertEquals("", Language.getLocalizedString(""));

        assertEquals("com.melsarix.world", AppInfo.getPackageName());
        assertEquals("1.0", AppInfo.getVersionName());
        assertEquals(1, AppInfo.getVersionCode());
    }

    @Test
    public void noticeDialogShowsItsContent() {
        Robolectric.buildActivity(renlong.class).setup();
        CustomDialog.showNoticeDialog("Server maintenance at 10:00");
        // Runs posted main-thread tasks before looking for the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Server maintenance at 10:00",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
