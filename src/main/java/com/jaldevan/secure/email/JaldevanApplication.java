/*
 * Keeps the application context in a static field at startup and sets up the image loader with its
 * default configuration; getContext returns null until onCreate has run.
 */
package com.jaldevan.secure.email;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class JaldevanApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
    }

    public static Context getContext() {
        return context;
    }
}
