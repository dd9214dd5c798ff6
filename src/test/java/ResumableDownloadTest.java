/*
 * Plain JUnit tests, with no Robolectric runner, of ResumableDownload.download against GameServer.
 * They cover resuming from a saved part, a server that ignores Range, a checksum mismatch, and a
 * manifest missing size or MD5. Before each test, serveObb makes fresh 3 MiB content with its MD5
 * and a target path and starts the server; stopServer frees the port afterwards. Screen is passed
 * where the activity would go and keeps only the progress values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velrora.renlong.ResumableDownload;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResumableDownloadTest {
    /**
     * Matches the /download/<name> path GameServer serves for the game.obb written in serveObb.
     */
    private static final String URL = "http://127.0.0.1:8080/download/game.obb";

    /** What DownloadActivity's screen is told: the progress of each setUi call. */
    static class Screen {
        /**
         * Progress values in call order, so index 0 is the first report.
         */
        final List<Integer> progress = new ArrayList<>();

        private void setUi(String status, String speed, String detail, int progress, boolean retry) {
            this.progress.add(progress);
        }
    }

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private byte[] content;
    private String md5;
    private File target;
    private HttpServer server;

    @Before
    public void serveObb() throws Exception {
        content = new byte[3 * 1024 * 1024];
        // The fixed seed 7 gives the same bytes, and so the same MD5, on every run.
        new Random(7).nextBytes(content);
        File obb = folder.newFile("game.obb");
        Files.write(obb.toPath(), content);
        // Signum 1 keeps the digest positive, and %032x restores leading zeros that BigInteger
        // drops; a digest starting 0x0f would otherwise print 31 digits.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
        target = new File(folder.getRoot(), "obb/main.1.com.melsarix.world.obb");
        server = GameServer.start(obb, "1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void resumesFromAPartOfTheSameSizeAndChecksum() throws Exception {
        target.getParentFile().mkdirs();
        int saved = 1024 * 1024;
        // The part file holds the first 1 MiB of the real content, so a resume must fetch only the
        // remaining 2 MiB.
        Files.write(new File(target + ".tmp").toPath(), Arrays.copyOf(content, saved));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(target + ".tmp.version"))) {
            // The .tmp.version record is "size:md5" in writeUTF form, with a two-byte length
            // before modified UTF-8; the test expects a matching record to allow resuming.
            out.writeUTF(content.length + ":" + md5);
        }
        Screen screen = new Screen();
        ResumableDownload.download(screen, URL, target, content.length, md5);
        // Progress is per mille: 1000 × 1,048,576 / 3,145,728 = 333 in integer division, so the
        // first report must reflect the saved part.
        assertEquals(1000 * saved / content.length, (int) screen.progress.get(0));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        assertFalse(new File(target + ".tmp").exists());
    }

    @Test
    public void aServerThatIgnoresRangeFailsAtOnce() {
        // The version endpoint answers 200 whatever the Range header asks.
        Screen screen = new Screen();
        // The version endpoint answers 200 with the manifest, so a Range request gets no 206; the
        // test expects failure after one progress report.
        IOException error = assertThrows(IOException.class, () -> ResumableDownload.download(
                screen, "http://127.0.0.1:8080/game/version", target, content.length, md5));
        assertEquals("Resource server does not support resumable downloads.", error.getMessage());
        assertEquals(1, screen.progress.size());
    }

    @Test
    public void aChecksumMismatchDropsThePartAndKeepsTheOldFile() throws Exception {
        target.getParentFile().mkdirs();
        // A one-byte file of value 9 plays an earlier install that must survive a failed download.
        Files.write(target.toPath(), new byte[] {9});
        IOException error = assertThrows(IOException.class, () -> ResumableDownload.download(
                new Screen(), URL, target, content.length, "0123456789abcdef0123456789abcdef"));
        assertTrue(error.getMessage().startsWith("Resource checksum changed"));
        assertFalse(new File(target + ".tmp").exists());
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aManifestWithoutSizeOrChecksumFailsBeforeAnyRequest() {
        // A size of 0 and, below, an empty MD5 must each throw, and neither may leave a part file
        // behind.
        assertThrows(IOException.class,
                () -> ResumableDownload.download(new Screen(), URL, target, 0, md5));
        assertThrows(IOException.class,
                () -> ResumableDownload.download(new Screen(), URL, target, content.length, ""));
        assertFalse(new File(target + ".tmp").exists());
    }
}
