package com.velrora.renlong.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Opens a url in the browser; SDKHelper.openHyperlink runs it on the UI thread. */
public class SDKHelperOpenLink implements Runnable {
	protected Activity mActivity;
	protected String mUrl;

	public SDKHelperOpenLink(Activity activity, String url){
		mActivity = activity;
		mUrl = url;
	}

	@Override
	public void run() {
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
	}
}
