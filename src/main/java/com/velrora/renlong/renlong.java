/*
 * Cocos2d-x activity that loads the native "game" library when the class loads. On create it
 * stores login-type preferences, creates a shared Handler and initializes app info, the device ID,
 * the update manager, dialogs and the SDK. Each lifecycle and activity-result callback calls the
 * superclass first and then forwards to SDKHelper. runOnMainThread posts work through the shared
 * Handler, and isAppOnForeground checks the running processes.
 */
package com.velrora.renlong;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.velrora.renlong.sdk.SDKHelper;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class renlong extends Cocos2dxActivity {
    /**
     * Every method ignores its event, so UpdateManager receives a callback that handles nothing.
     */
    private final static UpdateManager.UpdateCallback noopUpdateCallback = new UpdateManager.UpdateCallback() {
        public void downloadProgressChanged(int percent) {}
        public void downloadCompleted(Boolean updateRequired, Boolean forceUpdate, CharSequence message) {}
        public void downloadCanceled() {}
        public void checkUpdateCompleted(Boolean hasUpdate, CharSequence message) {}
    };
    /**
     * Static, so it is shared by all instances. It is created once, on the first onCreate, and
     * bound to that thread's looper.
     */
    protected static Handler sMainThreadHandler;
    static {
        // Loads libgame.so when the class is first loaded, before onCreate runs.
        System.loadLibrary("game");
    }

    private UpdateManager updateMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores login type 1 under two key spellings on every creation.
        Cocos2dxHelper.setIntegerForKey("lastLoginType", 1);
        Cocos2dxHelper.setIntegerForKey("last_login_type", 1);

        if (sMainThreadHandler == null) {
            sMainThreadHandler = new Handler();
        }
        AppInfo.init(this);
        // UUIDHelper keeps only the application context, so passing the activity here does not tie
        // the helper to this activity's lifetime.
        UUIDHelper.init(this);
        // The constructor also registers this manager as UpdateManager.getInstance().
        updateMgr = new UpdateManager(this, noopUpdateCallback);
        CustomDialog.init();
        SDKHelper.setGLSurfaceView(Cocos2dxGLSurfaceView.getInstance());
        SDKHelper.initSDK(this);
    }
    /**
     * Does nothing if the runnable is null or no activity has been created yet. Otherwise it
     * queues the runnable on the handler and returns at once.
     */
    public static void runOnMainThread(Runnable r){
        if( sMainThreadHandler !=null &&  r != null)
            sMainThreadHandler.post(r);
    }
    @Override
    public void onStart() {
        super.onStart();
        SDKHelper.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();
        SDKHelper.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        SDKHelper.onPause(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        SDKHelper.onDestroy();
    }
    @Override
    public void onStop(){
        super.onStop();
        SDKHelper.onStop();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded, whatever its requestCode.
        SDKHelper.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Returns true only if a running process named after this package reports
     * IMPORTANCE_FOREGROUND. A missing ActivityManager or a null process list gives false.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager != null
                ? activityManager.getRunningAppProcesses() : null;
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
