/*
 * Holds the logged-in account ID, name and token, and forwards login, logout, payment and
 * platform-leave outcomes to native methods by posting them through SDKHelper.runOnMainThread. On
 * login success or logout the fields are updated before the native notification is queued, so
 * readers such as SDKHelper.userId already see the new state when native code is told.
 */
package com.velrora.renlong.sdk;

public class SDKCallbacks {
	
	static native void StartGetGoldFromKingNet(final String strID, final String str91ID, final String strSessionID, final String strPkg, final String strSignStr, final String strTimeStamp);

	private static native void didLogined();
	private static native void didLogouted();
	private static native void loginError(String error);
	private static native void didPayFinish(boolean success);
	private static native void didLeavePlatform();

	public String mAccountID;
	// 账号名称
	public String mAccountName;
	// 钥匙
	public String mToken;

	public void loginFinish(final Boolean loginRet, String accountID, String accountName, String token){
		// A null Boolean counts as a failed login. The fields are cleared so SDKHelper.isLogined
		// returns false, and loginError receives an empty message.
		if(loginRet == null || !loginRet){
			mAccountID = null;
			mAccountName = null;
			mToken = null;

			SDKHelper.runOnMainThread(new Runnable(){
				@Override
				public void run() {
					loginError("");
				}
			});
		}else{
			mAccountID = accountID;
			mAccountName = accountName;
			mToken = token;

			SDKHelper.runOnMainThread(new Runnable(){
				@Override
				public void run() {
					didLogined();
				}
			});
		}
	}

	public void loginOutFinish(){
		mAccountID = null;
		mAccountName = null;
		mToken = null;

		SDKHelper.runOnMainThread(new Runnable(){
			@Override
			public void run() {
				didLogouted();
			}
		});
	}

	/**
	 * Forwards the flag unchanged. SDKHelper.pay always passes false here.
	 */
	public void payFinish(final boolean hasGoods){
		SDKHelper.runOnMainThread(new Runnable(){
			@Override
			public void run() {
				didPayFinish(hasGoods);
			}
		});

	}
	
	/**
	 * Exit, exit-cancel and animation notifications have no effect here.
	 */
	public void exitGameFinish(){
	}
	
	public void exitGameCancle(){
	}

	public void animationFinish(){
	}

	public void webviewFinish(){
		SDKHelper.runOnMainThread(new Runnable(){
			@Override
			public void run() {
				didLeavePlatform();
			}
		});
	}
}
