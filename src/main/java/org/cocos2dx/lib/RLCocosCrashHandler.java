/*
 * Activity that shows a non-cancelable progress dialog, dumps the current logcat buffer in the
 * background, and stores the text in the crash_state preferences under the key creshdata before
 * closing itself. The dump runs in an AsyncTask so the UI thread is not blocked. onPostExecute
 * runs on the UI thread and is the only place that saves the result, dismisses the dialog and
 * finishes.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class RLCocosCrashHandler extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("异常退出处理中...");
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();

        new AsyncTask<Void,Void,Void>() {
            String log = "";
            Process process;

            @Override
            public Void doInBackground(Void... voids)
            {
                try {
                    // -d makes logcat print the buffered log and exit instead of streaming, so the
                    // read below reaches end of stream. threadtime prefixes each line with date,
                    // time, process and thread IDs.
                    process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "threadtime"});
                    log = readAllOf(process.getInputStream());
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    // On failure log stays empty, so an empty string is still saved afterwards.
                    // The Toast has to be shown from the UI thread.
                    runOnUiThread(() -> Toast.makeText(RLCocosCrashHandler.this, ex.toString(), Toast.LENGTH_LONG).show());
                }
                finally {
                    if (process != null) process.destroy();
                }
                return null;
            }

            @Override
            protected void onCancelled()
            {
                process.destroy();
            }

            @Override
            public void onPostExecute(Void voids)
            {
                SharedPreferences sp = getSharedPreferences("crash_state", 0);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("creshdata",log);
                // commit writes synchronously, so the dump is persisted before finish closes the
                // activity.
                editor.commit();
                progress.setMessage("处理完成");
                progress.dismiss();
                finish();
            }
        }.execute();
    }

    String readAllOf(InputStream inputStream)throws IOException
    {
        // Each line is re-terminated with a newline character, including the last one, whatever
        // line ending logcat produced.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream), 8096);
        StringBuilder builder = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            builder.append(line);
            builder.append("\n");
        }
        return builder.toString();
    }
}
