/*
 * Stand-in for the Facebook Android SDK's sign-in, which no registry reached here serves. Only the
 * members the app calls: authorize starts SignInActivity for result (request code 32665) and
 * authorizeCallback completes the listener from that result.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public static final int AUTHORIZE_REQUEST_CODE = 32665;

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onCancel();
	}

	private final String appId;
	private String accessToken;
	private DialogListener pendingListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, DialogListener listener) {
		pendingListener = listener;
		Intent intent = new Intent(activity, SignInActivity.class);
		intent.putExtra("app_id", appId);
		activity.startActivityForResult(intent, AUTHORIZE_REQUEST_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		DialogListener listener = pendingListener;
		pendingListener = null;
		if (listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			accessToken = data.getStringExtra(SignInActivity.ACCESS_TOKEN);
			listener.onComplete(data.getExtras());
		} else {
			listener.onCancel();
		}
	}

	/** The stand-in's tokens do not expire, so there is nothing to extend. */
	public void extendAccessTokenIfNeeded(Context context, DialogListener listener) {
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
