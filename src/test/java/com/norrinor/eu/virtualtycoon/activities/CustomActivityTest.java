/*
 * Checks behaviour that every screen shares, using real activities built with Robolectric against
 * the test game server. It covers a session that expires when the account logs in elsewhere, the
 * slide-out account menu, the busy overlay while a request runs, connection failures, no network,
 * and the race between a request finishing and the delayed contacting dialog. Tests change server
 * state through world and wait for background requests to finish before asserting on toasts,
 * started activities and the stored Account.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.communication.ClientExecuteWrapper;
import com.norrinor.eu.virtualtycoon.models.Account;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class CustomActivityTest extends WithServer {

    @Test
    public void expiredSessionLogsOutToTheLoginScreen() {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        assertTrue(Account.getInstance(context).isLoggedIn());

        // The account logs in elsewhere, which ends this session; the next screen's ping finds out.
        world.startSession(world.account("jane"));
        // Building the menu after the server-side change is what sends the ping; the old key is
        // rejected, so the screen toasts, starts the login screen and clears the stored login.
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Lets the ping's reply reach the UI thread before anything is asserted.
        waitForRequests();

        assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Account.getInstance(context).isLoggedIn());
    }

    @Test
    public void slideMenuShowsTheAccountAndNavigates() {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        BankingActivity banking = Robolectric.buildActivity(BankingActivity.class).setup().get();
        // The menu button opens the right-hand slide menu over whichever screen is showing.
        banking.findViewById(R.id.menu_button).performClick();

        View menu = banking.findViewById(R.id.slidemenuright);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals("Jane Doe", ((TextView) menu.findViewById(R.id.slidemenu_names)).getText().toString());
        assertEquals("1234.56", ((TextView) menu.findViewById(R.id.slidemenu_balancevalue)).getText().toString());
        // The entry for the current screen is disabled, so the screen cannot start itself again.
        assertFalse(menu.findViewById(R.id.slidemenu_banking).isEnabled());

        menu.findViewById(R.id.slidemenu_skills).performClick();
        assertEquals(SkillsActivity.class.getName(), shadowOf(banking).getNextStartedActivity().getComponent().getClassName());
        // Moving to another screen also hides the menu.
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void busyOverlayShowsWhileARequestRuns() {
        LoginActivity login = submitLogin("jane", "secret");

        // Checked before waitForRequests while the login request is still running; the disabled
        // button blocks a second submit.
        assertEquals(View.VISIBLE, login.findViewById(R.id.progress_overlay).getVisibility());
        assertFalse(login.findViewById(R.id.login).isEnabled());
        waitForRequests();
        assertEquals(View.GONE, login.findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void failedConnectionShowsTheTimeoutMessage() {
        // With the server stopped the request cannot connect, so the form stays usable and no
        // screen is started.
        server.stop();
        LoginActivity login = submitLogin("jane", "secret");
        waitForRequests();

        assertEquals(login.getString(R.string.general_connection_timeout), ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.login).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void requestEndingJustBeforeTheContactingDialogLeavesNoDialog() throws Exception {
        Robolectric.buildActivity(LoginActivity.class).setup();
        CountDownLatch answer = new CountDownLatch(1);
        // Every call on this HttpClient blocks on the latch and returns null, so the test decides
        // exactly when the request completes.
        HttpClient client = (HttpClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpClient.class }, (proxy, method, args) -> {
            answer.await();
            return null;
        });
        // The request runs on its own thread and hands UI work to the main looper through this
        // Handler.
        Thread request = new Thread(() -> new ClientExecuteWrapper(new Handler(Looper.getMainLooper())).execute(client, new HttpGet("http://localhost/")));
        request.start();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // A ten-second real-time limit bounds both polling loops, so a hang ends the loops instead
        // of blocking the test.
        long end = System.currentTimeMillis() + 10000;
        // Waiting for its answer, the request has scheduled the dialog.
        while (request.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Ten seconds on, the dialog's thread asks the UI thread for the dialog; the answer comes
        // before the UI thread gets to it.
        main.idleFor(Duration.ofSeconds(10));
        // Polls until work has been posted to the main looper: the dialog has been asked for but
        // not yet shown.
        while (main.isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // The request now finishes before the posted dialog task gets to run.
        answer.countDown();
        request.join();
        // Running that task creates the dialog, which must not stay showing because the request
        // has already ended.
        idle();

        assertTrue(ShadowDialog.getLatestDialog() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noNetworkShowsTheConnectionError() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app reports error_connection itself, and the empty session
        // map shows that no login reached the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivity login = submitLogin("jane", "secret");
        waitForRequests();

        assertEquals(login.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(world.sessions.isEmpty());
    }
}
