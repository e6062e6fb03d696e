package com.obnenix.general;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;

public class FacebookUtil {

	/**
	 * Runs onAuthorized at once when signed in already, else once sign-in completes.
	 */
	public static void authorizeFacebook(Main main, final Runnable onAuthorized) {
		if (main.facebook.isSessionValid()) {
			onAuthorized.run();
			return;
		}
		main.facebook.authorize(main, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				onAuthorized.run();
			}

			@Override
			public void onCancel() {
				Log.d("Facebook", "Sign-in cancelled");
			}
		});
	}
}
