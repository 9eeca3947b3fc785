package com.norrinor.eu.virtualtycoon.application;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.activities.LoginActivity;

import greendroid.app.GDApplication;

public class VirtualTycoon extends GDApplication{
    
    /**
     * Shared by every activity. They hold only what activities report through applicationResumed
     * and applicationPaused.
     */
    private static boolean activityVisible;
    private static Context currentContext;
    
    @Override
    public Class<?> getHomeActivityClass() {
        /*
         * The class of the activity that should be created first upon loading up the app.
         */
        return LoginActivity.class;
    }
    
    @Override
    public Intent getMainApplicationIntent() {
        // Intent that views the URL stored in the app_url string resource.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_url)));
    }
    
    public static boolean isInForeground() {
        return activityVisible;
    }
    
    public static void applicationResumed(Context context) {
        /**
         * Marks the application as visible and remembers the context of the foreground activity.
         */
        activityVisible = true;
        // applicationPaused does not clear this, so it keeps the last resumed context.
        // ClientExecuteWrapper uses it for its dialogs and toasts.
        currentContext = context;
    }
    
    public static void applicationPaused() {
        activityVisible = false;
    }
    
    public static Context getCurrentContext() {
        return currentContext;
    }
}
