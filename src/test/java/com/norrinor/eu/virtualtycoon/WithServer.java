/*
 * Gives each test a fresh app state and a fresh server, and routes every AsyncTask the app starts
 * into a queue instead of running it at once. waitUntil alternates between idling the main looper
 * and handing queued requests to one worker thread, until a condition holds or ten seconds pass.
 * waitForRequests builds on it to let every request and its answer finish. The remaining helpers
 * drive screens: logging in, taking the next started activity, reading the context menu, typing
 * into fields and turning the number picker's wheels.
 */
package com.norrinor.eu.virtualtycoon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.norrinor.eu.virtualtycoon.activities.LoginActivity;
import com.norrinor.eu.virtualtycoon.widgets.ClearableEditText;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;
import kankan.wheel.widget.WheelView;
import gameserver.World;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Base of the tests that run the app against the stand-in game server on this machine: a device
 * with an id, the server started on the app's port with a fresh world, and the app's host setting
 * pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {

    /**
     * Protected, so subclasses can reach the running server.
     */
    protected GameServer server;
    /**
     * The app's requests run one at a time here, as AsyncTask runs them on a device, and are counted
     * so that a test can wait for them. Like a real network they answer only after the screen that
     * sent them is shown: they start when the test waits.
     */
    private ExecutorService requests;
    /**
     * Counts requests that have passed through the executor override and not yet finished, whether
     * still queued or running.
     */
    private final AtomicInteger running = new AtomicInteger();
    /**
     * Requests waiting for the next round of waitUntil to hand them to the worker thread.
     */
    private final Queue<Runnable> sent = new ConcurrentLinkedQueue<Runnable>();
    /**
     * The same World the server serves, so a test can check directly what a request changed.
     */
    protected World world;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test is a fresh start of the app: no account held over from the one before.
        java.lang.reflect.Field account = com.norrinor.eu.virtualtycoon.models.Account.class.getDeclaredField("acc");
        account.setAccessible(true);
        account.set(null, null);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        requests = Executors.newSingleThreadExecutor();
        // Every AsyncTask executes through here: it is counted at once, queued, and uncounted when
        // done, even if it throws, so waitForRequests sees it from the moment it is submitted.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            sent.add(() -> {
                try {
                    task.run();
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        // A new sample world for each test, so changes one test makes to offers or balances never
        // reach another.
        world = World.sample();
        server = new GameServer(world);
        Start.Host.joinPushes(server, context);
        server.start(GameServer.DEFAULT_PORT);
        pointAtServer();
    }

    @After
    public void stopServer() {
        // Waits first, so that no request is still talking to the server when it stops.
        waitForRequests();
        requests.shutdown();
        server.stop();
    }

    protected void pointAtServer() {
        context.getSharedPreferences("com.norrinor.entropiamobile.settings", 0).edit().putString("host", "http://localhost").commit();
    }

    /**
     * Lets the main looper and the app's requests run until the condition holds.
     */
    protected void waitUntil(BooleanSupplier condition) {
        // The ten-second limit covers the whole wait and is checked after each round.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first delivers answers and lets screens send their next requests before the
            // queue is drained.
            shadowOf(Looper.getMainLooper()).idle();
            for (Runnable request = sent.poll(); request != null; request = sent.poll()) {
                // Everything runs on the single worker, so requests run one at a time in the order
                // they were sent.
                requests.execute(request);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            // The check comes after the condition, so a condition met on the last round still
            // passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // A short pause gives the worker thread time to run before the next round.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The activity that the given one started last, created and resumed.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // Consumes the started intent, so the same one is never returned twice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        // Compares class names, so a wrong screen fails with the name of the component that
        // actually started.
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        // Built from the very intent the app sent, so its extras reach the new screen; idle then
        // runs what it posted while starting.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    /**
     * Lets the app's requests run to their end and their answers reach the screens.
     */
    protected void waitForRequests() {
        // An answer delivered by idle can start a new request, so the wait repeats until a full
        // round ends with none counted.
        do {
            waitUntil(() -> running.get() == 0);
            idle();
        } while (running.get() > 0);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the activity has started another one, and returns it.
     */
    protected <T extends Activity> T waitForNext(Activity from, Class<T> type) {
        final Intent[] started = new Intent[1];
        // peek leaves the intent in place, so next can take it afterwards.
        waitUntil(() -> (started[0] = shadowOf(from).peekNextStartedActivity()) != null);
        return next(from, type);
    }

    /**
     * Logs in on the login screen and returns the screen that follows.
     */
    protected <T extends Activity> T logIn(String name, String password, Class<T> type) {
        return waitForNext(submitLogin(name, password), type);
    }

    /**
     * Fills in the login form and presses the login button; returns the login screen.
     */
    protected static LoginActivity submitLogin(String name, String password) {
        // A new login screen every time, not one left from an earlier step.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, name);
        type(login, R.id.password, password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /**
     * The context menu that the screen shows now; performIdentifierAction on it picks an entry as
     * a tap would, and only when the entry is enabled.
     */
    protected static Menu contextMenu(Activity activity) {
        try {
            // Reads a private field of the window class by reflection; if the window class has no
            // mContextMenu, the test fails with an AssertionError.
            java.lang.reflect.Field field = activity.getWindow().getClass().getDeclaredField("mContextMenu");
            field.setAccessible(true);
            return (Menu) field.get(activity.getWindow());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The content of the popup shown last.
     */
    protected static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Turns the number picker's wheels to the digits given, one a wheel, and presses Set.
     */
    protected static void pick(String digits) {
        // Only WheelView children take a digit and other children are skipped; for example
        // "0000015" needs seven wheels and sets them to 0, 0, 0, 0, 0, 1 and 5.
        ViewGroup wheels = (ViewGroup) popup().findViewById(R.id.popup_content);
        int digit = 0;
        for (int i = 0; i < wheels.getChildCount(); i++) {
            // A character minus '0' gives the wheel's item, so only digit characters are
            // meaningful; more wheels than digits makes charAt throw.
            if (wheels.getChildAt(i) instanceof WheelView) {
                ((WheelView) wheels.getChildAt(i)).setCurrentItem(digits.charAt(digit++) - '0');
            }
        }
        // Catches the opposite case, where digits are left over after the last wheel.
        assertTrue("wheels left over", digit == digits.length());
        popup().findViewById(R.id.set).performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        View field = activity.findViewById(id);
        // ClearableEditText is checked first and gets its own setText; any other id must be an
        // EditText, or the cast fails.
        if (field instanceof ClearableEditText) {
            ((ClearableEditText) field).setText(text);
        } else {
            ((EditText) field).setText(text);
        }
    }
}
