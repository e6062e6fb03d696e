/*
 * Stand-in for the Facebook sign-in screen: one button that signs in with a token made on the
 * device. Back cancels.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.UUID;

public class SignInActivity extends Activity {

	public static final String ACCESS_TOKEN = "access_token";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button button = new Button(this);
		button.setText("Sign in");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent().putExtra(ACCESS_TOKEN, UUID.randomUUID().toString()));
				finish();
			}
		});
		setContentView(button);
	}
}
