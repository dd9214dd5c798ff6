/*
 * Prepares game data before the game starts. It fetches a version manifest over HTTP and works out
 * the expansion file's URL. When the local copy is missing or invalid, it downloads and verifies
 * that file, then extracts its sound entries into an app-private cache. Finally it records the
 * resource version in shared preferences and launches the renlong activity. All of this runs on
 * one background thread started by startCheck and guarded by the volatile isRunning flag, while
 * every view change is posted to the main-thread handler through setUi. Any exception ends the run
 * with a user-facing message and a retry control that restarts the check.
 */
package com.velrora.renlong;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsarix.world.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadActivity extends Activity
{
    private static final String TAG = "DownloadActivity";
    private static final String DEFAULT_VERSION_ENDPOINT = "http://192.168.0.37:8080/game/version";
    /**
     * Preferences file holding the last applied resource version under PREF_RESOURCE_VERSION.
     */
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static final String PREF_RESOURCE_VERSION = "cdn_resource_version";
    private static final String STATUS_LOADING = "Loading...";
    private static final String STATUS_DOWNLOADING = "Downloading";
    /**
     * Matched in onRequestPermissionsResult so results of other requests are ignored.
     */
    private static final int PERMISSION_REQUEST_STORAGE = 1001;

    /**
     * Bound to the main looper so the worker thread can post view updates and the game launch.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private TextView statusText;
    private TextView speedText;
    private TextView detailText;
    private ProgressBar progressBar;
    private TextView retryView;
    /**
     * Set on the UI thread in startCheck and cleared by the worker in its finally block, hence
     * volatile; it keeps retry taps from starting a second worker while one runs.
     */
    private volatile boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        buildUi();
        // When the prompt is shown, onCreate returns here and the check starts later from
        // onRequestPermissionsResult instead.
        if (needsStoragePermission()) {
            PermissionHelper.requestPermission(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_STORAGE);
            return;
        }
        startCheck();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_STORAGE) return;
        // An empty grantResults array, as when the request is cancelled, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCheck();
        } else {
            showError("Storage permission is required to download game data.", true);
        }
    }

    private boolean needsStoragePermission()
    {
        // Only API 28 and lower are checked; on newer versions this always returns false and no
        // prompt is shown.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && PermissionHelper.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
    }

    private void buildUi()
    {
        setContentView(R.layout.activity_download);
        statusText = findViewById(R.id.download_status);
        speedText = findViewById(R.id.download_speed);
        detailText = findViewById(R.id.download_detail);
        progressBar = findViewById(R.id.download_progress);
        retryView = findViewById(R.id.download_retry);
        retryView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startCheck();
            }
        });
        // A tap anywhere on the root view also retries, but only while the retry control is
        // visible, which happens only after an error.
        findViewById(R.id.download_root).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (retryView.getVisibility() == View.VISIBLE)
                    startCheck();
            }
        });
        showLoading();
    }

    private void startCheck()
    {
        // Re-entry guard: a retry tap while a worker is running does nothing.
        if (isRunning) return;
        isRunning = true;
        showLoading();
        // Network and file work run off the UI thread; each step throws on failure so the single
        // catch below reports it.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ManifestInfo manifest = fetchManifest();
                    ObbInfo obb = resolveObbInfo(manifest);
                    File obbFile = getObbFile(obb.name);
                    // When needsDownload returns false it may already have re-extracted the audio
                    // cache for a changed resource version.
                    if (needsDownload(obbFile, obb, manifest.resourceVersion))
                    {
                        downloadObb(obb, obbFile);
                        if (!isFileValid(obbFile, obb))
                        {
                            throw new IllegalStateException("Downloaded file verification failed.");
                        }
                        // Audio is extracted only after verification, so the cache always comes
                        // from a file that passed the size and MD5 checks.
                        extractAudioCache(obbFile);
                        // The version is saved only after extraction succeeds, so a failed run
                        // keeps the old value and the next run compares against it again.
                        saveResourceVersion(manifest.resourceVersion);
                        startGame();
                    }
                    else
                    {
                        saveResourceVersion(manifest.resourceVersion);
                        startGame();
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Cannot prepare game data", e);
                    showError(toUserErrorMessage(e), true);
                }
                finally
                {
                    // Cleared even on failure so the retry control can start a new run.
                    isRunning = false;
                }
            }
        }).start();
    }

    /**
     * The error stream is read on a non-2xx status too, so the body is consumed before
     * disconnecting. The status check then throws with the "Version API failed" prefix that
     * toUserErrorMessage maps, and malformed JSON throws from the JSONObject constructor.
     */
    private ManifestInfo fetchManifest() throws Exception
    {
        String versionUrl = resolveVersionEndpoint();
        HttpURLConnection connection = (HttpURLConnection) new URL(versionUrl).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("GET");
        int status = connection.getResponseCode();
        InputStream input = status >= 200 && status < 300 ?
                connection.getInputStream() :
                connection.getErrorStream();
        String body = readString(input);
        connection.disconnect();
        if (status < 200 || status >= 300)
        {
            throw new IllegalStateException("Version API failed: HTTP " + status);
        }
        return ManifestInfo.fromJson(new JSONObject(body));
    }

    /**
     * Uses the manifest's obb entry when its URL is non-empty. Otherwise it builds a fallback URL
     * from the assets base URL or, failing that, from the default endpoint with its /game/version
     * suffix cut off. Trailing slashes are stripped first so the join has one slash. The fallback
     * has size 0 and an empty md5, so isFileValid then only checks that the file exists.
     */
    private ObbInfo resolveObbInfo(ManifestInfo manifest)
    {
        if (manifest.obb != null && manifest.obb.url.length() > 0)
        {
            return manifest.obb;
        }
        String obbName = getDefaultObbName();
        String baseUrl = trimTrailingSlash(readBaseUrlFromAssets());
        if (baseUrl.length() == 0)
        {
            baseUrl = trimTrailingSlash(DEFAULT_VERSION_ENDPOINT);
            int index = baseUrl.indexOf("/game/version");
            if (index >= 0)
            {
                baseUrl = baseUrl.substring(0, index);
            }
        }
        String fallback = baseUrl + "/download/main.1.com.ninja.world.obb#" + obbName;
        return new ObbInfo(obbName, 0, "", fallback);
    }

    /**
     * Lookup order: server.url from baseconfig.json plus /game/version, then the game_version_url
     * string resource used as a full URL, then the built-in default.
     */
    private String resolveVersionEndpoint()
    {
        String base = readBaseUrlFromAssets();
        if (base.length() > 0)
        {
            return trimTrailingSlash(base) + "/game/version";
        }
        String url = getStringResource("game_version_url");
        if (url.length() > 0)
        {
            return url;
        }
        return DEFAULT_VERSION_ENDPOINT;
    }

    private String getStringResource(String name)
    {
        // Looked up by name at run time so the resource is optional; id 0 means it is not defined
        // and yields an empty string.
        int id = getResources().getIdentifier(name, "string", getPackageName());
        if (id == 0) return "";
        return getString(id).trim();
    }

    /**
     * Expects a JSON array whose first element holds a server object with a url; a missing asset,
     * missing key or parse error yields an empty string, which callers treat as not configured.
     */
    private String readBaseUrlFromAssets()
    {
        try
        {
            InputStream input = getAssets().open("baseconfig.json");
            JSONArray array = new JSONArray(readString(input));
            if (array.length() == 0) return "";
            JSONObject first = array.getJSONObject(0);
            if (!first.has("server")) return "";
            return first.getJSONObject("server").optString("url", "");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    private void downloadObb(ObbInfo obb, File target) throws Exception
    {
        ResumableDownload.download(this, obb.url, target, obb.size, obb.md5);
    }

    private void downloadObbLegacy(ObbInfo obb, File target) throws Exception
    {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs())
        {
            throw new IllegalStateException("Cannot create OBB folder: " + dir.getAbsolutePath());
        }

        File temp = new File(target.getAbsolutePath() + ".tmp");
        if (temp.exists() && !temp.delete())
        {
            throw new IllegalStateException("Cannot replace temp file.");
        }

        setUi(STATUS_DOWNLOADING, "", "", 0, false);

        HttpURLConnection connection = (HttpURLConnection) new URL(obb.url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("GET");
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300)
        {
            throw new IllegalStateException("Download failed: HTTP " + status);
        }

        long total = obb.size > 0 ? obb.size : connection.getContentLength();
        long current = 0;
        byte[] buffer = new byte[128 * 1024];
        InputStream input = new BufferedInputStream(connection.getInputStream());
        OutputStream output = new BufferedOutputStream(new FileOutputStream(temp));
        long lastTime = SystemClock.elapsedRealtime();
        long lastBytes = 0;
        double speed = -1;
        String speedText = "";
        try
        {
            while (true)
            {
                int read = input.read(buffer);
                if (read < 0) break;
                output.write(buffer, 0, read);
                current += read;
                long now = SystemClock.elapsedRealtime();
                long elapsed = now - lastTime;
                if (elapsed >= 300)
                {
                    if (elapsed > 0)
                    {
                        // Smoothed speed estimate
                        double instant = (current - lastBytes) * 1000.0 / elapsed;
                        speed = speed < 0 ? instant : speed * 0.65 + instant * 0.35;
                        speedText = formatSpeed(speed);
                    }
                    lastTime = now;
                    lastBytes = current;
                }
                int progress = total > 0 ?
                        (int) Math.min(1000, current * 1000 / total) :
                        0;
                String detail = formatBytes(current) + " / " + formatBytes(total);
                setUi(STATUS_DOWNLOADING, speedText, detail, progress, false);
            }
        }
        finally
        {
            output.close();
            input.close();
            connection.disconnect();
        }

        if (target.exists() && !target.delete())
        {
            throw new IllegalStateException("Cannot replace old OBB file.");
        }
        if (!temp.renameTo(target))
        {
            throw new IllegalStateException("Cannot save downloaded OBB file.");
        }
    }

    /**
     * Rebuilds the cache from scratch: the old folder is deleted first so sound files absent from
     * a new OBB do not linger.
     */
    private void extractAudioCache(File obbFile) throws Exception
    {
        setUi(STATUS_LOADING, "", "", 0, false);

        File cacheRoot = new File(getFilesDir(), "obb_audio_cache");
        deleteRecursively(cacheRoot);
        if (!cacheRoot.exists() && !cacheRoot.mkdirs())
        {
            throw new IllegalStateException("Cannot create audio cache folder.");
        }

        ZipFile zip = new ZipFile(obbFile);
        try
        {
            // First pass collects the sound/ entries and sums their declared sizes for byte-based
            // progress; entries of unknown size (-1) are left out of the sum.
            List<ZipEntry> soundEntries = new ArrayList<>();
            long totalBytes = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Skips directories, entries outside sound/ and names rejected by isSafeZipPath
                // before any of them is joined to cacheRoot.
                if (entry.isDirectory() || !name.startsWith("sound/") || !isSafeZipPath(name))
                {
                    continue;
                }
                soundEntries.add(entry);
                if (entry.getSize() > 0)
                {
                    totalBytes += entry.getSize();
                }
            }

            // With no sound entries the bar is set full and nothing is extracted, leaving an empty
            // cache folder.
            if (soundEntries.isEmpty())
            {
                setUi(STATUS_LOADING, "", "", 1000, false);
                return;
            }

            long current = 0;
            int total = soundEntries.size();
            int index = 0;
            byte[] buffer = new byte[128 * 1024];
            for (ZipEntry entry : soundEntries)
            {
                File target = new File(cacheRoot, entry.getName());
                File dir = target.getParentFile();
                if (dir != null && !dir.exists() && !dir.mkdirs())
                {
                    throw new IllegalStateException("Cannot create audio cache folder.");
                }

                InputStream input = new BufferedInputStream(zip.getInputStream(entry));
                OutputStream output = new BufferedOutputStream(new FileOutputStream(target));
                try
                {
                    while (true)
                    {
                        int read = input.read(buffer);
                        if (read < 0) break;
                        output.write(buffer, 0, read);
                        current += read;
                        // Progress is in tenths of a percent, 0 to 1000. Example: 30 MB written of
                        // 120 MB gives 250, shown as 25%. With no known sizes it uses finished
                        // entries instead, so entry index 2 of 8 gives 250. The cap keeps entries
                        // larger than declared from exceeding 1000.
                        int progress = (int) (totalBytes > 0 ?
                                Math.min(1000, current * 1000 / totalBytes) :
                                Math.min(1000, index * 1000L / total));
                        setUi(STATUS_LOADING, "", formatPercent(progress), progress, false);
                    }
                }
                finally
                {
                    output.close();
                    input.close();
                }
                index++;
            }
            setUi(STATUS_LOADING, "", formatPercent(1000), 1000, false);
        }
        finally
        {
            zip.close();
        }
    }

    private boolean needsDownloadLegacy(File file, ObbInfo obb, String resourceVersion)
            throws Exception
    {
        if (!isFileValid(file, obb))
        {
            return true;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedVersion = prefs.getString(PREF_RESOURCE_VERSION, "");
        return resourceVersion.length() > 0 && !resourceVersion.equals(savedVersion);
    }

    /**
     * Returns true only when the file is missing, has the wrong size or fails the MD5 check.
     * Otherwise it returns false, first re-extracting audio when the saved version differs; an
     * empty manifest version still differs from a stored non-empty one.
     */
    private boolean needsDownload(File file, ObbInfo obb, String resourceVersion)
            throws Exception
    {
        if (!isFileValid(file, obb))
        {
            return true;
        }
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String savedVersion = prefs.getString(PREF_RESOURCE_VERSION, "");
        // A valid OBB with a changed resource version only needs its audio re-extracted
        if (!resourceVersion.equals(savedVersion))
        {
            extractAudioCache(file);
        }
        return false;
    }

    /**
     * Each check applies only when the manifest supplied its value: size when positive, MD5 as
     * case-insensitive hex when non-empty. With neither, being an existing regular file is enough.
     * The MD5 pass reads the whole file, which is why this runs on the worker thread.
     */
    private boolean isFileValid(File file, ObbInfo obb) throws Exception
    {
        if (!file.exists() || !file.isFile()) return false;
        if (obb.size > 0 && file.length() != obb.size) return false;
        if (obb.md5.length() > 0)
        {
            return obb.md5.equalsIgnoreCase(md5(file));
        }
        return true;
    }

    /**
     * Uses the platform OBB directory, falling back to Android/obb/<package> on external storage
     * when getObbDir returns null; the file name comes from getDefaultObbName.
     */
    private File getObbFile(String obbName)
    {
        String fileName = getDefaultObbName();
        File dir = getObbDir();
        if (dir == null)
        {
            dir = new File(new File(Environment.getExternalStorageDirectory(), "Android/obb"), getPackageName());
        }
        return new File(dir, fileName);
    }

    private String getDefaultObbName()
    {
        // Example: version code 12 in package p gives main.12.p.obb.
        return "main." + getVersionCode() + "." + getPackageName() + ".obb";
    }

    private int getVersionCode()
    {
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // API 28 and later read the long version code and narrow it to int; older versions
            // read the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                return (int) info.getLongVersionCode();
            }
            return info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Falls back to 1 if the app's own package cannot be found.
            return 1;
        }
    }

    private void saveResourceVersion(String version)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_RESOURCE_VERSION, version);
        // apply() writes to disk asynchronously, but later reads in this process see the new value
        // at once.
        editor.apply();
    }

    private void startGame()
    {
        // Posted to the main thread because the worker calls it; finish() removes this screen so
        // Back does not return to it.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(DownloadActivity.this, renlong.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Callable from any thread: each update is posted to the main handler, so views are touched
     * only on the UI thread and updates apply in call order. Progress is clamped to 0 to 1000, and
     * a null or empty detail hides the detail line while keeping its space.
     */
    private void setUi(final String status, final String speed, final String detail,
            final int progress, final boolean showRetry)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                statusText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText(status);
                speedText.setText(speed == null ? "" : speed);
                detailText.setText(detail != null ? detail : "");
                detailText.setVisibility(detail != null && detail.length() > 0 ?
                        View.VISIBLE : View.INVISIBLE);
                progressBar.setProgress(Math.max(0, Math.min(1000, progress)));
                retryView.setVisibility(showRetry ?
                        View.VISIBLE : View.GONE);
            }
        });
    }

    private void showLoading()
    {
        setUi(STATUS_LOADING, "", "", 0, false);
    }

    private void showError(String message, boolean showRetry)
    {
        // Errors keep the Loading status and show the message in the detail line with the bar
        // reset to 0.
        setUi(STATUS_LOADING, "", message, 0, showRetry);
    }

    /**
     * Matches exception messages by prefix, so changing a thrown message's text changes which user
     * message appears; anything unmatched, such as timeouts or JSON errors, gets the generic
     * connection message.
     */
    private String toUserErrorMessage(Exception error)
    {
        String message = error.getMessage() != null ? error.getMessage() : "";
        if (message.startsWith("Version API failed"))
        {
            return "Cannot connect to the version server.";
        }
        if (message.startsWith("Download failed"))
        {
            return "Cannot download game data.";
        }
        if (message.startsWith("Downloaded file verification failed"))
        {
            return "Downloaded game data is invalid.";
        }
        if (message.startsWith("Cannot create OBB folder") ||
                message.startsWith("Cannot replace temp file") ||
                message.startsWith("Cannot replace old OBB file") ||
                message.startsWith("Cannot save downloaded OBB file") ||
                message.startsWith("Cannot create audio cache folder") ||
                message.startsWith("Cannot clear old audio cache"))
        {
            return "Cannot write game data to storage.";
        }
        return "Please check your connection and try again.";
    }

    private String formatPercent(int progress)
    {
        // Converts tenths of a percent to a whole percent, e.g. 875 becomes 87%.
        int percent = Math.max(0, Math.min(100, progress / 10));
        return String.format(Locale.US, "%d%%", percent);
    }

    /**
     * Uses binary units: 1,572,864 B/s prints as 1.5 MB/s and 2048 B/s as 2 KB/s; negative input
     * prints as 0 B/s.
     */
    private String formatSpeed(double bytesPerSecond)
    {
        if (bytesPerSecond >= 1024 * 1024)
        {
            return String.format(Locale.US, "%.1f MB/s", bytesPerSecond / 1024 / 1024);
        }
        if (bytesPerSecond >= 1024)
        {
            return String.format(Locale.US, "%.0f KB/s", bytesPerSecond / 1024);
        }
        return String.format(Locale.US, "%.0f B/s", Math.max(0, bytesPerSecond));
    }

    /**
     * Rejects empty and absolute names, backslashes and '..' path segments before a name is joined
     * to the cache folder.
     */
    private boolean isSafeZipPath(String path)
    {
        return path.length() > 0 &&
                !path.startsWith("/") &&
                !path.contains("\\") &&
                !path.contains("../") &&
                !path.equals("..") &&
                !path.contains("/../");
    }

    /**
     * Depth-first: children are deleted before their directory, since File.delete fails on a
     * non-empty directory. Any failed delete throws the message that toUserErrorMessage maps to a
     * storage error.
     */
    private void deleteRecursively(File file) throws Exception
    {
        if (file == null || !file.exists()) return;
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete())
        {
            throw new IllegalStateException("Cannot clear old audio cache.");
        }
    }

    /**
     * A null stream, as getErrorStream can return, yields an empty string; otherwise the whole
     * body is buffered in memory, decoded as UTF-8, and the stream is closed either way.
     */
    private String readString(InputStream input) throws Exception
    {
        if (input == null) return "";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try
        {
            while (true)
            {
                int read = input.read(buffer);
                if (read < 0) break;
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        }
        finally
        {
            input.close();
        }
    }

    /**
     * Streams the file in 128 KB chunks and returns lowercase hex, two digits per byte; b & 0xff
     * keeps bytes above 0x7f positive, so -1 prints as ff.
     */
    private String md5(File file) throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        byte[] buffer = new byte[128 * 1024];
        try
        {
            while (true)
            {
                int read = input.read(buffer);
                if (read < 0) break;
                digest.update(buffer, 0, read);
            }
        }
        finally
        {
            input.close();
        }
        byte[] bytes = digest.digest();
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            builder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Prints megabytes with one decimal, e.g. 5,242,880 bytes gives 5.0 MB; zero or a negative
     * unknown length gives 0 MB.
     */
    private String formatBytes(long bytes)
    {
        if (bytes <= 0) return "0 MB";
        return String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0);
    }

    /**
     * Removes every trailing slash, not just the last one.
     */
    private String trimTrailingSlash(String value)
    {
        while (value.endsWith("/"))
        {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    private void sleepQuietly(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ignored)
        {
        }
    }

    private static class ManifestInfo
    {
        final String resourceVersion;
        final ObbInfo obb;

        ManifestInfo(String resourceVersion, ObbInfo obb)
        {
            this.resourceVersion = resourceVersion;
            this.obb = obb;
        }

        /**
         * Accepts fields at the top level or inside a data object. The version is the first
         * non-empty value of resourceVersion, updateVersion and version, else empty. A missing obb
         * object leaves obb null, which resolveObbInfo handles.
         */
        static ManifestInfo fromJson(JSONObject json)
        {
            JSONObject data = json.optJSONObject("data");
            if (data != null)
            {
                json = data;
            }
            String version = json.optString("resourceVersion", "");
            if (version.length() == 0)
            {
                version = json.optString("updateVersion", "");
            }
            if (version.length() == 0)
            {
                version = json.optString("version", "");
            }
            JSONObject obbJson = json.optJSONObject("obb");
            return new ManifestInfo(version, obbJson != null ? ObbInfo.fromJson(obbJson) : null);
        }
    }

    /**
     * A size of 0 or an empty md5 means the value was not supplied, and isFileValid skips that
     * check.
     */
    private static class ObbInfo
    {
        final String name;
        final long size;
        final String md5;
        final String url;

        ObbInfo(String name, long size, String md5, String url)
        {
            this.name = name;
            this.size = size;
            this.md5 = md5;
            this.url = url;
        }

        /**
         * Missing fields default to empty strings or 0.
         */
        static ObbInfo fromJson(JSONObject json)
        {
            return new ObbInfo(
                    json.optString("name", ""),
                    json.optLong("size", 0),
                    json.optString("md5", ""),
                    json.optString("url", ""));
        }
    }
}
