/*
 * Chooses the backend endpoint from the installed package's debuggable flag: debuggable builds get
 * the development URL, others the production URL, and both share one fixed port. The flag is read
 * from the package manager through the application's current context on every call.
 */
package com.norrinor.eu.virtualtycoon.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.norrinor.eu.virtualtycoon.application.VirtualTycoon;

/**
 * Configuration
 *
 */
public class Config {
    public static final String TAG = Config.class.getSimpleName();

    private static final String DEV_URL = "https://api-dev.example";
    private static final String PROD_URL = "https://api.example";
    private static final int PORT = 6080;


    public static boolean isDebuggable() {
        Context context = VirtualTycoon.getCurrentContext();
        PackageInfo info;
        boolean isDebuggable;
        try {
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            isDebuggable = (0 != (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            // Any failure in the lookup counts as a non-debuggable build.
            isDebuggable = false;
        }
        return isDebuggable;
    }

    public static String getApiUrl() {
        return Config.isDebuggable() ? DEV_URL : PROD_URL;
    }

    public static int getPort() {
        return PORT;
    }
}
