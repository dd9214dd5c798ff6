/*
 * Fetches a remote file into a sibling ".tmp" file through HTTP Range requests. A ".tmp.version"
 * file records the size and MD5 the partial bytes belong to, so a changed manifest restarts the
 * download from zero. Progress is reported by calling the caller's setUi method through
 * reflection. IOExceptions are retried with backoff, while PermanentFailure aborts at once. Once
 * all bytes have arrived, the MD5 is checked and the new file is swapped in, with the old file
 * kept as ".previous" until the swap succeeds.
 */
package com.velrora.renlong;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/** Downloads a file in ranged chunks, resuming from a partial ".tmp" file. */
public final class ResumableDownload {
  /**
   * Each request asks for at most 2 MB. The last request is shorter when total is not a multiple
   * of this.
   */
  private static final int CHUNK = 2 * 1024 * 1024;
  /**
   * Limit on consecutive failed attempts; each completed chunk sets the count back to zero.
   */
  private static final int RETRIES = 12;

  /**
   * Marks errors that a retry cannot cure. It is caught separately, so it escapes the retry loop.
   */
  private static final class PermanentFailure extends IOException {
    PermanentFailure(String message) { super(message); }
  }

  public static void download(Object activity, String uri, File file, long total, String md5)
      throws Exception {
    // Rejects a non-positive size, or a checksum that is not exactly 32 hex digits, before any
    // file is touched.
    if (total <= 0 || md5 == null || !md5.matches("[a-fA-F0-9]{32}"))
      throw new IOException("Resource manifest must contain size and checksum.");
    File directory = file.getParentFile();
    if (directory != null && !directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Cannot create resource folder.");
    File partFile = new File(file.getPath() + ".tmp");
    File versionFile = new File(file.getPath() + ".tmp.version");
    File backup = new File(file.getPath() + ".previous");
    // If an earlier install stopped after the old file was moved aside, that file is put back
    // first.
    if (!file.exists() && backup.exists() && !backup.renameTo(file))
      throw new IOException("Cannot restore previous game data.");
    // Identity of the expected content: total 5000 with checksum "AB…" gives "5000:ab…". The
    // checksum is lowercased so a difference in case alone does not force a restart.
    String version = total + ":" + md5.toLowerCase(Locale.US);
    String oldVersion = "";
    // A missing or unreadable version file leaves oldVersion empty, which forces the reset below.
    try (DataInputStream in = new DataInputStream(new FileInputStream(versionFile))) {
      oldVersion = in.readUTF();
    } catch (IOException ignored) {}
    // Partial data for another size or checksum, or longer than total, is truncated to zero and
    // the new version is recorded before downloading.
    if (!version.equals(oldVersion) || partFile.length() > total) {
      try (RandomAccessFile reset = new RandomAccessFile(partFile, "rw")) {
        reset.setLength(0);
      }
      try (DataOutputStream out = new DataOutputStream(new FileOutputStream(versionFile))) {
        out.writeUTF(version);
      }
    }

    // The activity must declare setUi(String, String, String, int, boolean), or the lookup throws
    // before any download.
    Method setUi = activity.getClass().getDeclaredMethod("setUi",
        String.class, String.class, String.class, int.class, boolean.class);
    setUi.setAccessible(true);
    byte[] data = new byte[128 * 1024];
    int attempts = 0;
    // The partial file's length is the resume point, so only bytes already written count as done.
    while (partFile.length() < total) {
      long start = partFile.length();
      // Inclusive end of the range. With total 5,000,000 and start 4,194,304, start+CHUNK-1 is
      // 6,291,455, so end becomes 4,999,999.
      long end = Math.min(total - 1, start + CHUNK - 1);
      HttpURLConnection connection = null;
      try {
        show(setUi, activity, "Downloading", "", start, total);
        connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setRequestProperty("Range", "bytes=" + start + "-" + end);
        // Asking for identity encoding keeps the body byte-for-byte equal to the requested range.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setUseCaches(false);
        int status = connection.getResponseCode();
        // Only 206 is accepted. Client errors other than 408 and 429 are permanent. A plain 200
        // means the server ignored Range. Other statuses, such as 5xx, are retried.
        if (status != HttpURLConnection.HTTP_PARTIAL) {
          if (status >= 400 && status < 500 && status != 408 && status != 429)
            throw new PermanentFailure("Resource download HTTP " + status);
          if (status == HttpURLConnection.HTTP_OK)
            throw new PermanentFailure("Resource server does not support resumable downloads.");
          throw new IOException("Resource download HTTP " + status);
        }
        // Must match exactly, for example "bytes 0-2097151/5000000", so a change in the remote
        // size aborts instead of mixing data from two files.
        String expectedRange = "bytes " + start + "-" + end + "/" + total;
        if (!expectedRange.equals(connection.getHeaderField("Content-Range")))
          throw new PermanentFailure("Resource version/range changed. Please retry update.");
        long speedStart = System.nanoTime(), speedBytes = start;
        try (InputStream in = new BufferedInputStream(connection.getInputStream());
            RandomAccessFile out = new RandomAccessFile(partFile, "rw")) {
          out.seek(start);
          // count is the next file offset. Each read is capped at end-count+1 bytes, so the loop
          // never writes past end.
          for (long count = start; count <= end;) {
            int read = in.read(data, 0,
                (int) Math.min(data.length, end - count + 1));
            // An early end of stream is an IOException, so it is retried from the bytes already
            // written.
            if (read < 0) throw new EOFException("Resource connection interrupted.");
            out.write(data, 0, read);
            count += read;
            long now = System.nanoTime();
            // Speed is refreshed at most every 0.3 s. For example, 153,600 bytes in 0.3 s shows
            // 500 KB/s.
            if (now - speedStart >= 300_000_000L) {
              double kbps = (count - speedBytes) * 1_000_000_000.0 / (now - speedStart) / 1024;
              show(setUi, activity, "Downloading", String.format(Locale.US,"%.0f KB/s", kbps), count, total);
              speedStart = now;
              speedBytes = count;
            }
          }
        }
        // Resetting here means RETRIES limits only consecutive failures.
        attempts = 0;
        show(setUi, activity, "Downloading", "", partFile.length(), total);
      } catch (PermanentFailure e) {
        throw e;
      } catch (IOException e) {
        System.err.println("Beast resource resume at " + partFile.length() + ": " + e);
        // Keep the partial file; the next attempt resumes from its current length.
        if (++attempts >= RETRIES)
          throw new IOException("Connection interrupted. Progress saved; tap Retry to continue.", e);
        show(setUi, activity, "Reconnecting (" + attempts + "/" + RETRIES + ")",
            "Progress saved", partFile.length(), total);
        // Waits 1, 2, 4 and then 8 s for attempts 1, 2, 3 and every later one.
        Thread.sleep(Math.min(10000, 1000L << Math.min(attempts - 1, 3)));
      } finally {
        // Runs on every path, including rethrown failures.
        if (connection != null) connection.disconnect();
      }
    }
    show(setUi, activity, "Verifying resources", "", total, total);
    // On a mismatch only the partial file is deleted. The version file stays, so the next call
    // starts again from offset 0.
    if (!md5.equalsIgnoreCase(checksum(partFile))) {
      if (!partFile.delete()) throw new IOException("Cannot discard invalid resource download.");
      throw new IOException("Resource checksum changed. Old game data preserved; retry update.");
    }
    // A stale backup is removed so the current file can take the ".previous" name.
    if (backup.exists() && !backup.delete())
      throw new IOException("Cannot prepare resource replacement.");
    boolean hadOldData = file.exists();
    if (hadOldData && !file.renameTo(backup))
      throw new IOException("Cannot preserve old game data.");
    // If installing fails, the old data is moved back. If that also fails, it stays in
    // ".previous", which the next call restores first.
    if (!partFile.renameTo(file)) {
      boolean restored = !hadOldData || backup.renameTo(file);
      throw new IOException(restored ? "Cannot install resource. Old game data preserved."
          : "Cannot install resource; old data retained in .previous file.");
    }
    versionFile.delete();
    backup.delete();
  }

  /**
   * Passes title, detail, an "x.x / y.y MB" label and a value from 0 to 1000 to setUi. For
   * example, 2.5 MB of 10 MB gives 250. total is positive because of the earlier check.
   */
  private static void show(Method setUi, Object activity, String title,
      String description, long done, long total) throws Exception {
    setUi.invoke(activity, title, description,
        String.format(Locale.US,"%.1f / %.1f MB", done / 1048576.0, total / 1048576.0),
        (int) Math.min(1000, 1000 * done / total), false);
  }

  /**
   * Streams the file through MD5 and returns 32 lowercase hex digits. The "& 0xFF" stops negative
   * bytes from printing as sign-extended values.
   */
  private static String checksum(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("MD5");
    byte[] data = new byte[128 * 1024];
    try (InputStream in = new FileInputStream(file)) {
      int read;
      while ((read = in.read(data)) >= 0) digest.update(data, 0, read);
    }
    StringBuilder hex = new StringBuilder();
    for (byte value : digest.digest()) hex.append(String.format(Locale.US,"%02x", value & 0xFF));
    return hex.toString();
  }
}
