/*
 * Declares an IntentService whose onHandleIntent does nothing with incoming intents, plus a
 * private helper that posts a notification. The helper builds a NotificationCompat notification
 * with fixed text and a tap action, and posts it through NotificationManager.
 */
package com.jaldevan.secure.email.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.jaldevan.secure.email.R;
import com.jaldevan.secure.email.ui.activities.DispatcherActivity;

public class GcmIntentService extends IntentService {

	/**
	 * One fixed ID, so each new post replaces the previous notification rather than adding
	 * another.
	 */
	public static final int NOTIFICATION_ID = 20140625;

	public GcmIntentService() {
		super("GcmIntentService");
		Log.d("JALDEVAN_DEBUG", "GcmIntentService constructor");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}

	// Posts a fixed notification that opens the dispatcher activity.
	private void sendNotification(Bundle extras) {
		NotificationManager mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, DispatcherActivity.class), 0);

		// The title and the expanded big text are the same fixed string; the collapsed content
		// text is a separate fixed string.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this).setContentTitle("Jaldevan")
				.setSmallIcon(R.drawable.ic_launcher)
				.setStyle(new NotificationCompat.BigTextStyle().bigText("Jaldevan"))
				.setContentText("aa");

		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
