/*
 * Hands each cloud messaging broadcast to JaldevanService. It retargets the same intent at the
 * service, marks it with EXTRA_IS_GCM set to true, and starts it through startWakefulService,
 * which holds a wake lock while the service runs. It then reports RESULT_OK back to the broadcast.
 */
package com.jaldevan.secure.email.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.jaldevan.secure.email.services.JaldevanService;

/**
 * Receiver for Google Cloud Messaging that forwards the Intent to {@link JaldevanService}.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {


    public static final String EXTRA_IS_GCM = "GcmBroadcastReceiver.EXTRA_IS_GCM";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("JALDEVAN_DEBUG", "GcmBroadcastReceiver onReceive");
        intent.setComponent(new ComponentName(context.getPackageName(),
                JaldevanService.class.getName()));
        // Lets the service tell these intents apart from ones started by other paths.
        intent.putExtra(EXTRA_IS_GCM, true);
        WakefulBroadcastReceiver.startWakefulService(context, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
