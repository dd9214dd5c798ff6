/*
 * Polls in an open loop with no time limit. launcher registers lifecycle callbacks first, so watch
 * hooks every DownloadActivity right after it is created. It then stops on the first state it
 * meets: Retry visible, reported with the detail text, or a started activity, which it builds from
 * its class name; otherwise it sleeps 10 ms and advances the looper 10 ms. watch folds each burst
 * of text changes into one print, and shown holds the last printed line, so unchanged states are
 * not printed twice.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsarix.world.R;
import com.velrora.renlong.DownloadActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start. Robolectric, the Android host here, runs only inside JUnit, so this class
 * does the system's part: it launches DownloadActivity, runs the main looper, its clock moving in
 * small steps while the work goes on, prints each change of the screen and launches the activity
 * that the screen starts.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Starts empty so the first real screen state always prints.
     */
    private String shown = "";

    @Test
    public void launcher() throws Exception {
        // Registered before buildActivity, so the very first DownloadActivity is watched too;
        // onActivityPostCreated fires after that activity's onCreate.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Screens() {
            @Override
            public void onActivityPostCreated(Activity screen, Bundle state) {
                if (screen instanceof DownloadActivity) watch(screen);
            }
        });
        Activity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        while (true) {
            // Retry is checked before the started activity, so a failure ends the run even if an
            // intent was also queued.
            if (screen.findViewById(R.id.download_retry).getVisibility() == View.VISIBLE) {
                System.out.println("Stopped: " + text(screen, R.id.download_detail));
                return;
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // asSubclass throws ClassCastException if the named class is not an Activity;
                // setup() then runs it through create to visible.
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup();
                System.out.println("Game started: " + next.getComponent().getClassName());
                return;
            }
            // Real sleep lets other threads progress, and idleFor moves the paused looper's clock
            // by the same 10 ms.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Prints the screen once each update of its texts has run. */
    private void watch(Activity screen) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable print = () -> {
            // Progress is per mille, so dividing by 10.0 prints a percent: 333 shows as " 33.3%".
            String now = String.format("%-20s %-10s %-22s %5.1f%%%s",
                    text(screen, R.id.download_status), text(screen, R.id.download_speed),
                    text(screen, R.id.download_detail),
                    ((ProgressBar) screen.findViewById(R.id.download_progress)).getProgress() / 10.0,
                    screen.findViewById(R.id.download_retry).getVisibility() == View.VISIBLE ? "  [Retry]" : "");
            // Assigns and prints in one step, and only when the line differs from the last one.
            if (!now.equals(shown)) System.out.println(shown = now);
        };
        TextWatcher changed = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Removing and reposting keeps at most one pending print, so setting status, speed
                // and detail in a row prints once, after the current task has set all three.
                handler.removeCallbacks(print);
                handler.postAtFrontOfQueue(print);
            }
        };
        // The progress bar and Retry are not watched, so their changes show only with the next
        // text change.
        for (int id : new int[] {R.id.download_status, R.id.download_speed, R.id.download_detail}) {
            ((TextView) screen.findViewById(id)).addTextChangedListener(changed);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The seven methods that have no default in the interface get empty bodies here, so the
     * anonymous subclass can override only onActivityPostCreated.
     */
    private abstract static class Screens implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle state) {}
        public void onActivityStarted(Activity activity) {}
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        public void onActivityDestroyed(Activity activity) {}
    }
}
