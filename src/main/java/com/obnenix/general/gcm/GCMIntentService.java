/*
 * Handles push messages: when Main is in front the message body shows as a toast, otherwise a
 * notification is posted whose tap opens Main with the message's url and tabCode extras.
 * Registration only logs the new id, and errors are ignored.
 */
package com.obnenix.general.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.obnenix.general.Main;
import com.obnenix.general.R;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Android creates the service through this no-argument constructor, which passes the sender id
	 * to the base class.
	 */
	public GCMIntentService(){
		super(SENDER_ID);
	}

	@Override
	protected void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// Returning the base class answer keeps its default retry decision.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		
		Log.d("GCM","Message Received: " + intent);
		
		for(String key : intent.getExtras().keySet()){
			Log.d("GCM","Extra: " + key + " => " + intent.getExtras().get(key));
		}
		
		if(Main.isInFront()){
			// Concatenating with "" turns a missing extra into the text "null", here and in the
			// notification below.
			Toast.makeText(this, "" + intent.getExtras().getString("body"), Toast.LENGTH_SHORT).show();
		}
		else{
			Intent notificationIntent = new Intent(this, Main.class);
			notificationIntent.putExtra("url", "" + intent.getExtras().getString("url"));
			notificationIntent.putExtra("tabCode", "" + intent.getExtras().getString("tabCode"));
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a
			// tap carries the latest url and tabCode.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
			        notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			
			builder.setContentIntent(contentIntent)
		            .setSmallIcon(R.drawable.ic_stat_notification)
		            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_stat_notification))
		            .setTicker("" + intent.getExtras().getString("subject"))
		            .setWhen(System.currentTimeMillis())
		            .setAutoCancel(true)
		            .setSound(uri)
		            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
		            .setStyle(new NotificationCompat.BigTextStyle().bigText(""+ intent.getExtras().getString("body")))
		            .setContentTitle("" + intent.getExtras().getString("subject"))
		            .setContentText(""+ intent.getExtras().getString("body"));
		    Notification n = builder.build();

		    // A fixed id makes each new notification replace the previous one rather than stack.
		    nm.notify(123765, n);
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.d("GCM","New regId: " + regId);
		
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		
	}

}
