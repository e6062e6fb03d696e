/*
 * Stand-in for the GCM client library's base service (no registry reached here serves it). It
 * hands a RECEIVE intent to onMessage and a REGISTRATION intent to onRegistered, onUnregistered or
 * onError, as the push service's answers arrive.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(context, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context, intent.getStringExtra("unregistered"));
			} else {
				onError(context, intent.getStringExtra("error"));
			}
		}
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String regId);

	protected abstract void onUnregistered(Context context, String regId);
}
