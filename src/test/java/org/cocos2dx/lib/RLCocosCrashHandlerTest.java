/*
 * Robolectric tests of RLCocosCrashHandler, which is expected to read the log, store it under
 * "creshdata" in crash_state prefs, and finish. runUntilFinished polls until the activity is
 * finishing.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RLCocosCrashHandlerTest {
    @Test
    public void storesTheLogAndFinishes() throws Exception {
        // The marker must reach the stored text, which proves the log was actually read.
        Log.e("Game", "native crash marker");
        RLCocosCrashHandler screen = runUntilFinished();
        assertTrue(screen.getSharedPreferences("crash_state", 0).getString("creshdata", "")
                .contains("native crash marker"));
    }

    @Test
    public void storesAnEmptyLogWhenLogcatCannotStart() throws Exception {
        // Path relative to the working directory; clearing the execute bit for all users makes
        // starting it fail.
        File logcat = new File("stubs/bin/logcat");
        assertTrue(logcat.setExecutable(false, false));
        try {
            RLCocosCrashHandler screen = runUntilFinished();
            // With logcat unable to start, the test expects an empty string to be stored rather
            // than no value, and a toast naming IOException.
            assertEquals("", screen.getSharedPreferences("crash_state", 0).getString("creshdata", null));
            assertTrue(ShadowToast.getTextOfLatestToast().contains("IOException"));
        } finally {
            logcat.setExecutable(true, false);
        }
    }

    /**
     * Up to 200 rounds × 50 ms, about 10 s of real time, idling the main looper each round.
     */
    private RLCocosCrashHandler runUntilFinished() throws InterruptedException {
        RLCocosCrashHandler screen = Robolectric.buildActivity(RLCocosCrashHandler.class).setup().get();
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.isFinishing());
        return screen;
    }
}
