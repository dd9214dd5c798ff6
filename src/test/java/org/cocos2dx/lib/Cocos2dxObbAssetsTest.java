/*
 * Writes a one-entry zip at the path Cocos2dxHelper reports, then checks that extractToCache
 * copies that entry to filesDir/obb_audio_cache under its own path and returns null for an entry
 * the zip lacks.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.velrora.renlong.renlong;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxObbAssetsTest {
    @Test
    public void extractsEntriesOfTheInstalledObb() throws Exception {
        // Setting up renlong stores the context getObbPath needs; before that it returns null.
        renlong game = Robolectric.buildActivity(renlong.class).setup().get();
        File obb = new File(Cocos2dxHelper.getObbPath());
        // The OBB folder may not exist yet, so FileOutputStream would fail without it.
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("sound/click.ogg"));
            zip.write(new byte[] {1, 2, 3});
        }

        File click = Cocos2dxObbAssets.extractToCache(game, "sound/click.ogg");
        assertEquals(new File(game.getFilesDir(), "obb_audio_cache/sound/click.ogg"), click);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(click.toPath()));
        assertNull(Cocos2dxObbAssets.extractToCache(game, "sound/missing.ogg"));
    }
}
