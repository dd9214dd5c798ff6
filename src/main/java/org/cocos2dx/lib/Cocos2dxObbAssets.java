/*
 * Copies a single entry out of the OBB expansion zip, found through Cocos2dxHelper.getObbPath,
 * into an obb_audio_cache folder under the app's files directory and returns that File. A cached
 * copy whose length matches the entry's uncompressed size is reused without rewriting. A missing
 * path, absent entry, directory failure or any exception yields null, so callers must handle a
 * null result.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 处理 OBB 扩展包的工具类
 *
 */
final class Cocos2dxObbAssets {
    private static final String TAG = "Cocos2dxObbAssets";

    private Cocos2dxObbAssets() {
    }

    /**
     * 从 OBB 包中取出指定 decompressed-relative path 的文件到应用私有目录的某处
     */
    static File extractToCache(Context context, String relativePath) {
        final String obbPath = Cocos2dxHelper.getObbPath();
        // Absolute paths are refused because the name serves both as the zip entry key and as a
        // path under the cache directory.
        if (obbPath == null
                || obbPath.length() == 0
                || relativePath == null
                || relativePath.startsWith("/")) {
            return null;
        }

        try {
            final ZipFile zipFile = new ZipFile(obbPath);
            try {
                final ZipEntry entry = zipFile.getEntry(relativePath);
                if (entry == null) {
                    return null;
                }
                // 注意：relativePath 直接用作路径拼接，因而只应用在可信的输入上
                final File cacheFile = new File(new File(context.getFilesDir(), "obb_audio_cache"), relativePath);
                // Size is the only check. getSize returns -1 when the zip does not record it,
                // which never equals a file length, so such entries are re-extracted on every
                // call.
                if (cacheFile.exists() && cacheFile.length() == entry.getSize()) {
                    // already extracted
                    return cacheFile;
                }

                final File parentDir = cacheFile.getParentFile();
                if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
                    return null;
                }

                final InputStream input = new BufferedInputStream(zipFile.getInputStream(entry));
                try {
                    final OutputStream output = new BufferedOutputStream(new FileOutputStream(cacheFile));
                    try {
                        final byte[] buffer = new byte[1024 * 64];
                        int size;
                        // read returns -1 only at end of stream, so a zero-length read just writes
                        // nothing and the loop continues.
                        while ((size = input.read(buffer)) >= 0) {
                            output.write(buffer, 0, size);
                        }
                    } finally {
                        output.close();
                    }
                } finally {
                    input.close();
                }
                return cacheFile;
            } finally {
                // The nested finally blocks close the zip even when copying throws. The outer
                // catch then logs and returns null, and a partly written file fails the size check
                // next time and is overwritten.
                zipFile.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Cannot extract " + relativePath + " from OBB", ex);
            return null;
        }
    }
}
