/*
 * Stand-in for the GCM client library's registrar. The push service is not rebuilt: registering
 * answers at once with a registration id made on the device, sent to the app's service as the
 * push service's REGISTRATION intent would be.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String REGISTRATION_ID = "registration_id";

	public static void register(Context context, String... senderIds) {
		SharedPreferences prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		String regId = prefs.getString(REGISTRATION_ID, null);
		if (regId == null) {
			regId = UUID.randomUUID().toString();
			prefs.edit().putString(REGISTRATION_ID, regId).commit();
		}
		answer(context, new Intent(GCMBaseIntentService.REGISTRATION).putExtra(REGISTRATION_ID, regId));
	}

	public static void unregister(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
		prefs.edit().remove(REGISTRATION_ID).commit();
		answer(context, new Intent(GCMBaseIntentService.REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	private static void answer(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}
}
