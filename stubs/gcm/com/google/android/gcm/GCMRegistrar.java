/*
 * Stand-in for the GCM client library's GCMRegistrar (no registry serves it): checks that the
 * device and the manifest can take pushes, keeps the registration id in prefs, and asks the push
 * service (the stand-in gcmservice.PushService) to register or unregister this package.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import gcmservice.PushService;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String GSF_PACKAGE = "com.google.android.gsf";
    static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
    public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

    private GCMRegistrar() {
    }

    /**
     * Throws UnsupportedOperationException when the device is older than API 8 or lacks the
     * package of Google's services.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /**
     * Throws IllegalStateException when the manifest lacks the package's C2D_MESSAGE permission,
     * a receiver guarded by the GCM send permission, or such a receiver for the registration and
     * message actions.
     */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        try {
            pm.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);
        }
        Set<String> allowedReceivers = new HashSet<String>();
        if (info.receivers != null) {
            for (ActivityInfo receiver : info.receivers) {
                if (PERMISSION_GCM_INTENTS.equals(receiver.permission)) {
                    allowedReceivers.add(receiver.name);
                }
            }
        }
        if (allowedReceivers.isEmpty()) {
            throw new IllegalStateException("No receiver allowed to receive " + PERMISSION_GCM_INTENTS);
        }
        checkReceiver(pm, packageName, allowedReceivers, INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        checkReceiver(pm, packageName, allowedReceivers, INTENT_FROM_GCM_MESSAGE);
    }

    private static void checkReceiver(PackageManager pm, String packageName, Set<String> allowedReceivers, String action) {
        Intent intent = new Intent(action);
        intent.setPackage(packageName);
        intent.addCategory(packageName);
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);
        for (ResolveInfo receiver : receivers) {
            if (allowedReceivers.contains(receiver.activityInfo.name)) {
                return;
            }
        }
        throw new IllegalStateException("No receivers for action " + action);
    }

    /**
     * The stored registration id, or "" when the application is not registered.
     */
    public static String getRegistrationId(Context context) {
        // Gives the stored id even after the app's version changes, whereas GCM's own registrar
        // stores the version with the id and gives "" once it differs.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    /**
     * Asks for a registration; the answer comes as the registration broadcast.
     */
    public static void register(Context context, String... senderIds) {
        // The request goes to the local PushService, which ignores senderIds, so nothing leaves
        // the device, unlike GCM's own registrar, which sends a REGISTER intent to the Google
        // services package.
        PushService.register(context, context.getPackageName(), senderIds);
    }

    /**
     * Asks for the registration's removal; the answer comes as the registration broadcast.
     */
    public static void unregister(Context context) {
        PushService.unregister(context, context.getPackageName());
    }
}
