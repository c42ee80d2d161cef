/*
 * Sends the user to LoginActivity when CacheManager holds no login response, and to MainActivity
 * otherwise.
 */
package com.jaldevan.secure.email.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jaldevan.secure.email.core.CacheManager;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Redirects User to corresponding Activity
 */
public class DispatcherActivity extends Activity {

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if(CacheManager.getInstance().getLoginResponse() == null){
            openActivity(LoginActivity.class);

        }else{
            openActivity(MainActivity.class);
        }
        // Finishing right after the start takes the dispatcher off the back stack, so Back from
        // the opened screen does not return here.
        finish();
    }

    private void openActivity(Class<? extends Activity> activity) {
        startActivity(new Intent(getApplicationContext(), activity));
    }
}
