package com.pelvito.hangzhou.utility;

import android.app.Application;
import android.content.Context;

import io.realm.Realm;

/**
 * Application class: keeps the application context for ApiService and sets up Realm.
 */
public class MainApplication extends Application {
    /**
     * Null until Application.onCreate has run.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Must run before any Realm instance is opened.
        Realm.init(this);
    }

    public static Context getAppContext() {
        return context;
    }
}
