/*
 * Robolectric tests of SDKHelper's static login state, fed through sCallbacks, and of pay and
 * openHyperlink. A renlong activity is set up before each test, so the checks on started
 * activities read from that activity.
 */
package com.velrora.renlong.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.velrora.renlong.renlong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKHelperTest {
    private renlong game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(renlong.class).setup().get();
    }

    @Test
    public void loginResultsAreReportedAndCleared() {
        // Reports a successful login, then idles the looper before the getters are read.
        SDKHelper.sCallbacks.loginFinish(true, "42", "Ann", "token");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42", SDKHelper.userId());
        assertEquals("Ann", SDKHelper.nickName());
        assertTrue(SDKHelper.isLogined());

        // No idle follows, so the test expects a failed login to clear the state at once.
        SDKHelper.sCallbacks.loginFinish(false, "42", "Ann", "token");
        assertFalse(SDKHelper.isLogined());
        assertEquals("", SDKHelper.userId());

        SDKHelper.sCallbacks.loginFinish(true, "42", "Ann", "token");
        // Logout after a fresh login must clear the nickname once the looper has run.
        SDKHelper.sCallbacks.loginOutFinish();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SDKHelper.isLogined());
        assertEquals("", SDKHelper.nickName());
    }

    @Test
    public void payStartsNothing() {
        // Even with a price and amount given, the test expects no activity to start.
        SDKHelper.pay("order", "gold", "100 gold", "p1", "", 0.99f, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void openHyperlinkStartsTheBrowser() {
        SDKHelper.openHyperlink("https://example.com/news");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/news", intent.getDataString());

        // A null link is expected to start nothing rather than launch an empty view intent.
        SDKHelper.openHyperlink(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
