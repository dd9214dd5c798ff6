/*
 * Static bridge between the Android activity and the SDK layer. initSDK records the context and
 * activity, creates a fresh SDKCallbacks and creates the main-thread Handler, and the other
 * methods depend on that state. Account queries read the callbacks' fields and fall back to an
 * empty string, and pay reports an unsuccessful result immediately. Most lifecycle and platform
 * hooks are empty.
 */
package com.velrora.renlong.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;

public class SDKHelper {
	protected static Context sContext;
	protected static Activity sActivity;
	protected static GLSurfaceView sGLSurfaceView;
	protected static Handler sMainThreadHandler;
	protected static SDKCallbacks sCallbacks;
	protected static String sharecode ="0";
	/**
	 * Without a GL view, the runnable runs synchronously on the caller's thread instead of being
	 * queued, and a null runnable is ignored.
	 */
	public static void runOnGLThread(Runnable r) {
		if (sGLSurfaceView != null) {
			sGLSurfaceView.queueEvent(r);
		} else {
			if(r!=null)
				r.run();
		}
	}
	/**
	 * Before initSDK creates the handler, runnables are silently dropped, so SDKCallbacks
	 * notifications issued that early never reach native code.
	 */
	public static void runOnMainThread(Runnable r) {
		if (sMainThreadHandler != null && r != null) {
			sMainThreadHandler.post(r);
		}
	}
	public static void onDestroy() {
	}
	public static boolean onExit() {
		return false;
	}
	public static void onPause(Context context) {
	}
	public static void onResume(Context context) {
	}
	public static void onStart() {
	}
	public static void onStop() {
	}
	public static void sdklogoutCallBack(){
	}
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	/**
	 * The context must be an Activity or the cast throws. new Handler() binds to the calling
	 * thread's looper, so this must be called on the main thread. Each call replaces the
	 * callbacks, which discards any stored login.
	 */
	public static void initSDK(Context context){
		sContext = context.getApplicationContext();
		sActivity = (Activity)context;
		sCallbacks = new SDKCallbacks();
		if(sMainThreadHandler == null)
			sMainThreadHandler = new Handler();
	}
	public static void setGLSurfaceView(GLSurfaceView glView) {
		sGLSurfaceView = glView;
	}
	public static void login(){
	}
	/** 返回用户昵称 **/
	public static String nickName(){
		if(sCallbacks!=null){
			if(sCallbacks.mAccountName!=null){
				return sCallbacks.mAccountName;
			}
		}
		return "";
	}
	/** 返回用户ID **/
	public static String userId(){
		if(sCallbacks!=null){
			if(sCallbacks.mAccountID!=null){
				return sCallbacks.mAccountID;
			}
		}
		return "";
	}
	/** 返回当前session **/
	public static String session(){
		if(sCallbacks!=null){
			if(sCallbacks.mToken!=null){
				return sCallbacks.mToken;
			}
		}
		return "";
	}
	
	/** 判断是是否登陆 **/
	public static boolean isLogined(){
		// Login state is inferred from a non-empty token, so a login that stored a null or empty
		// token reads as logged out.
		return session().length() > 0;
	}
	public static void logout(){
	}
	public static void showInterstitialAd(){
	}

	/** 订单号 产品名称 产品描述 平台产品id XX:无联动参数,则传空字符串   金额 游戏数量 **/
	public static void pay(String orderID,String productName,String productDesc,String productID,String developID,float price,int quantity){
		// No payment takes place. The callback reports failure straight away, which reaches native
		// code as didPayFinish(false) on the main thread.
		if(sCallbacks!=null){
		   sCallbacks.payFinish(false);
		}
	}
	
	public static void onLevelUp(int level){
	}

	public static void openUserCenter(){
		
	}
	/** url **/
	public static void openHyperlink(String url){
		if(sActivity!=null && url!=null){
			// The link runnable is executed on the activity's UI thread.
			sActivity.runOnUiThread(new SDKHelperOpenLink(sActivity, url));
		}
	}
	
	public static void setDataeyeEvent(String jID,String jGameServer){
		
	}
	public static void setRoleInfo(String jRoleid,String jRolename){
	}
	public static void doPromoter(){
	}
	public static String getCountryCode(){
		return "0";
	}
	public static void FacebookShare(String title,String desc,String linkUrl){
		
	}
	public static String getSharecode(){
		return sharecode;
	}


}
