/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (no registry serves it): hands every
 * broadcast it gets from the push service on to the application's intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        // Starts the service without the wake lock that GCM's own receiver takes first.
        context.startService(service);
    }

    /**
     * The intent service that handles the broadcasts: by default the package's GCMIntentService.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
