import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melsarix.world.R;
import com.sun.net.httpserver.HttpServer;
import com.velrora.renlong.DownloadActivity;
import com.velrora.renlong.renlong;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    /**
     * Each test gets a fresh directory, deleted afterwards, so OBBs made by makeObb never collide
     * between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null in a test that never starts a server, which is why stopServer checks it.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges and frees port 8080, so the
        // next GameServer.start can bind it again.
        if (server != null) server.stop(0);
    }

    /**
     * The OBB is a zip with two entries under sound/, one of them nested in sound/ui, and one
     * script entry, which the first test expects to stay packed.
     */
    private File makeObb() throws Exception {
        File obb = folder.newFile("game.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("sound/bgm.ogg"));
            // 3 * 1024 * 1024 = 3,145,728 zero bytes; the length check on the unpacked bgm.ogg
            // proves a large entry is copied in full.
            zip.write(new byte[3 * 1024 * 1024]);
            zip.putNextEntry(new ZipEntry("sound/ui/click.ogg"));
            zip.write(new byte[] {1, 2, 3});
            zip.putNextEntry(new ZipEntry("script/main.lua"));
            zip.write(new byte[] {4});
        }
        return obb;
    }

    /**
     * At most 600 rounds: 600 × 20 ms is about 12 s of real sleep, and 600 × 50 ms is 30 s of
     * simulated main-looper time.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Rechecks after the loop so a timeout fails with this message instead of returning
        // quietly.
        assertTrue("the screen did not get there", done.getAsBoolean());
    }

    /** Runs the launcher until it starts the next screen, and answers that screen's intent. */
    private static Intent launch() throws InterruptedException {
        // setup() runs create, start, resume and visible, so the screen begins from a fully shown
        // state.
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(DownloadActivity.class).setup().get());
        // peek leaves the intent queued; getNextStartedActivity then removes it, so a later peek
        // sees only newer starts.
        runUntil(() -> screen.peekNextStartedActivity() != null);
        return screen.getNextStartedActivity();
    }

    private static String text(DownloadActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadsInstallsUnpacksAndStartsTheGame() throws Exception {
        File obb = makeObb();
        server = GameServer.start(obb, "7");
        Intent next = launch();
        assertEquals(renlong.class.getName(), next.getComponent().getClassName());
        // Creating renlong runs Cocos2dxActivity.onCreate, which stores the context that
        // getObbPath reads; without this step getObbPath returns null.
        Robolectric.buildActivity(renlong.class, next).setup();

        File installed = new File(Cocos2dxHelper.getObbPath());
        assertArrayEquals(Files.readAllBytes(obb.toPath()), Files.readAllBytes(installed.toPath()));
        Context context = RuntimeEnvironment.getApplication();
        // The unpacked audio lives under the app's files directory, keeping each entry's path
        // inside the zip.
        File audio = new File(context.getFilesDir(), "obb_audio_cache");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(audio, "sound/ui/click.ogg").toPath()));
        assertEquals(3 * 1024 * 1024, new File(audio, "sound/bgm.ogg").length());
        assertFalse(new File(audio, "script/main.lua").exists());
        // "7" is the resourceVersion GameServer put in its manifest, so this proves the manifest
        // value was stored.
        assertEquals("7", context.getSharedPreferences("Cocos2dxPrefsFile", 0).getString("cdn_resource_version", ""));

        // Same file, new version: the OBB stays as it is and only the audio is unpacked again.
        installed.setLastModified(1000);
        // Deleting one unpacked file lets the check below show that audio is unpacked again when
        // the version changes.
        new File(audio, "sound/ui/click.ogg").delete();
        server.stop(0);
        // The same file is served again, so its size and MD5 are unchanged; only the version
        // differs.
        server = GameServer.start(obb, "8");
        assertEquals(renlong.class.getName(), launch().getComponent().getClassName());
        // A modification time still at 1000 shows the installed OBB was not rewritten.
        assertEquals(1000, installed.lastModified());
        assertTrue(new File(audio, "sound/ui/click.ogg").exists());
        assertEquals("8", context.getSharedPreferences("Cocos2dxPrefsFile", 0).getString("cdn_resource_version", ""));
    }

    @Test
    public void withNoServerRetryShowsAndATapFinishesTheJob() throws Exception {
        // No server is running yet, so the first attempt can only fail.
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        View retry = screen.findViewById(R.id.download_retry);
        runUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("Please check your connection and try again.", text(screen, R.id.download_detail));

        // The server must be up before the tap, so that the retried attempt succeeds.
        server = GameServer.start(makeObb(), "1");
        retry.performClick();
        runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(renlong.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void onAndroid9ADeniedStoragePermissionShowsRetry() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a JVM-wide static set to 28, so the screen takes the path that asks for
        // WRITE_EXTERNAL_STORAGE; finally restores it so later tests are not affected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class).setup().get();
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

            // Feeds back the screen's own request code with a denial, as the system would after
            // the user refuses.
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            // Runs the main-thread tasks the denial posted before the texts are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Storage permission is required to download game data.", text(screen, R.id.download_detail));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.download_retry).getVisibility());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
