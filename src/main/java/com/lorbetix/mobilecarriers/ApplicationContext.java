package com.lorbetix.mobilecarriers;

import android.app.Application;
import android.content.Context;

/**
 * The application class: keeps the application context for code that has no other context at
 * hand.
 */
public class ApplicationContext extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}
