/*
 * Runs the app once with no device: main runs the single JUnit test in Host, which Robolectric
 * hosts. That test fixes the device id and starts the sample world's server with its pushes wired
 * to the push service. It then points the host setting at the server, launches the launcher
 * activity, and prints and draws what is shown before stopping the server. Failures print their
 * traces and set the exit code.
 */
package com.norrinor.eu.virtualtycoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import gameserver.GameServer;
import gameserver.World;
import gcmservice.PushService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the stand-in game server on this machine, points the app's host setting at it and starts
 * the app in Robolectric, its host here: the manifest's launcher activity runs, the main
 * looper runs until it is idle, the texts on the screen are printed and a picture of the screen is
 * written to target/screen.png. Run it with the README's start command; it is not a test.
 */
public class Start {

    public static void main(String[] args) {
        // Runs through JUnitCore because Robolectric's runner sets up its Android environment only
        // for a test class.
        Result result = JUnitCore.runClasses(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when the test passed, so a calling script can tell the two outcomes
        // apart.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-hdpi")
    public static class Host {

        @Test
        public void run() throws Exception {
            android.content.Context context = RuntimeEnvironment.getApplication();
            // A device has an id of its own; the app hashes it into its login.
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
            GameServer server = new GameServer(World.sample());
            // Set before the server starts, so the pusher is in place from its first request on.
            joinPushes(server, context);
            server.start(GameServer.DEFAULT_PORT);
            // The same preferences file and key that WithServer writes; commit is synchronous, so
            // the value is stored before the activity reads it.
            context.getSharedPreferences("com.norrinor.entropiamobile.settings", 0).edit().putString("host", "http://localhost").commit();

            // Finds the launcher activity from the manifest instead of naming it, so the run
            // starts where a device's launcher would.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
            launcher.setClassName(context, info.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            // setup takes the activity through create, start, post-create and resume, up to its
            // first visible layout.
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            // Runs what the app posted to the main looper while starting; requests still running
            // on other threads are not awaited.
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            printTexts(screen);

            // Sized from the decor view as setup laid it out; a zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new android.graphics.Canvas(bitmap));
            // A path relative to the working directory, so a target directory must exist where the
            // command runs.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + png.getAbsolutePath());
            server.stop();
        }

        /**
         * Joins the server's pushes to the push service stand-in, delivered on the main looper as
         * the device would receive them.
         */
        public static void joinPushes(GameServer server, android.content.Context context) {
            // Each push is posted to the main looper from whatever thread the server sends on, and
            // its data map becomes the string extras of a Bundle, as a device receives them.
            server.pusher = (registrationId, data) -> new Handler(Looper.getMainLooper()).post(() -> {
                Bundle extras = new Bundle();
                data.forEach(extras::putString);
                PushService.send(context, registrationId, extras);
            });
        }

        private static void printTexts(View view) {
            // A hidden view hides its whole subtree, so returning here skips all of its children
            // too.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // Prints the text when there is some and otherwise the hint in brackets, so empty
                // inputs still show what they ask for; a view with neither prints nothing.
                if (text.getText().length() > 0) {
                    System.out.println("  " + text.getText());
                } else if (text.getHint() != null) {
                    System.out.println("  [" + text.getHint() + "]");
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printTexts(group.getChildAt(i));
                }
            }
        }
    }
}
