/*
 * Stores the application context in a static field during onCreate. getAppContext returns null
 * until then, and Settings reads its assets through it.
 */
package com.obvizo.v2;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application, which gives its context to classes that have none of their own.
 */
public class GBApplication extends Application {

    private static Context sAppContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sAppContext = getApplicationContext();
    }

    /**
     * @return the application context
     */
    public static Context getAppContext() { return sAppContext; }
}
