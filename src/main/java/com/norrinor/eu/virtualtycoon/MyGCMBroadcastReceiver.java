/*
 * Routes GCM broadcasts to GCMIntentService by returning its fully qualified class name, which
 * must match that class's package.
 */
package com.norrinor.eu.virtualtycoon;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver {
    @Override
    public String getGCMIntentServiceClassName(Context context) {
        return "com.norrinor.eu.virtualtycoon.GCMIntentService";
    }
}
