package com.norrinor.eu.virtualtycoon;

import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

/**
 * What a real device has before the app starts.
 */
public final class Device {

    private Device() {
    }

    public static void prepare() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
    }
}
