/*
 * Tests the login screen against the test server. It covers the empty form on first launch, the
 * jump to the main menu when a session is already stored, password login, and a wrong password. It
 * also covers logins that need one or two security-card codes and the links that open the server's
 * account web pages. Card codes are found by reading the cell names out of the help text and
 * looking them up in the fixture account's card.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.models.Account;

import gameserver.World;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends WithServer {

    @Test
    public void launcherShowsTheLoginForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password).getVisibility());
        Button login = (Button) activity.findViewById(R.id.login);
        assertEquals(activity.getString(R.string.general_login), login.getText().toString());
        assertTrue(login.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedSessionGoesStraightToTheMainMenu() {
        // With both a session key and an account id stored, the screen starts the main menu and
        // finishes without waiting for input.
        Account.getInstance(context).setsKey("stored");
        Account.getInstance(context).setAid("42");

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertEquals(MainMenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void passwordLoginOpensTheMainMenu() {
        MainMenuActivity menu = logIn("jane", "secret", MainMenuActivity.class);

        assertEquals("Jane Doe", ((TextView) menu.findViewById(R.id.mainmenu_names)).getText().toString());
        assertEquals("1234.56", ((TextView) menu.findViewById(R.id.mainmenu_balance)).getText().toString());
        // The key the app keeps is the only session the server created.
        assertEquals(world.sessions.keySet().iterator().next(), Account.getInstance(context).getsKey());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndKeepsTheForm() {
        LoginActivity login = submitLogin("jane", "wrong");

        // The toast comes after a background request, so the test polls for it; its text is the
        // server's own message.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong username or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.login).isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
        assertFalse(Account.getInstance(context).isLoggedIn());
    }

    @Test
    public void oneSecurityCodeCompletesTheLogin() {
        LoginActivity login = submitLogin("carl", "card");
        // This account needs one card code; the form swaps the password field for one code field.
        waitUntil(() -> login.findViewById(R.id.confirmation1_form).getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, login.findViewById(R.id.confirmation2_form).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.password).getVisibility());
        assertEquals(login.getString(R.string.login_securitycode), ((TextView) login.findViewById(R.id.confirmation1_label)).getText().toString());
        String help = ((TextView) login.findViewById(R.id.helptext)).getText().toString();
        World.Account carl = world.account("carl");
        // The help text ends with a two-character cell name, which is used as the key into the
        // card: a text ending in "C4" gives cell "C4".
        String cell = help.substring(help.length() - 2);

        type(login, R.id.confirmation1, carl.card.get(cell));
        login.findViewById(R.id.login).performClick();

        // Waits for the menu to be started and then builds it.
        MainMenuActivity menu = waitForNext(login, MainMenuActivity.class);
        assertEquals("Carl Card", ((TextView) menu.findViewById(R.id.mainmenu_names)).getText().toString());
    }

    @Test
    public void twoConfirmationCodesCompleteTheLogin() {
        LoginActivity login = submitLogin("dora@example.org", "twice");
        waitUntil(() -> login.findViewById(R.id.confirmation2_form).getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, login.findViewById(R.id.confirmation1_form).getVisibility());
        // The greedy ".* at " strips everything up to the last " at ", and the rest is split on "
        // and ": "... at A1 and B2" gives A1 and B2.
        String[] cells = ((TextView) login.findViewById(R.id.helptext)).getText().toString().replaceAll(".* at ", "").split(" and ");
        World.Account dora = world.account("dora@example.org");
        type(login, R.id.confirmation1, dora.card.get(cells[0]));
        type(login, R.id.confirmation2, dora.card.get(cells[1]));
        login.findViewById(R.id.login).performClick();

        MainMenuActivity menu = waitForNext(login, MainMenuActivity.class);
        assertEquals("Dora Double", ((TextView) menu.findViewById(R.id.mainmenu_names)).getText().toString());
    }

    @Test
    public void createAccountOpensTheServersPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.createaccount).performClick();
        // The page screen is built from the intent the login screen started.
        CreateAccountActivity page = next(login, CreateAccountActivity.class);

        WebView webView = (WebView) page.findViewById(R.id.webview);
        // The WebView loads its page asynchronously, so the test polls until a URL has been
        // recorded.
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals("http://localhost:6080/web/create_account", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void forgotPasswordOpensTheServersPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotpassword).performClick();
        ForgotPasswordActivity page = next(login, ForgotPasswordActivity.class);

        WebView webView = (WebView) page.findViewById(R.id.webview);
        waitUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals("http://localhost:6080/web/forgot_password", shadowOf(webView).getLastLoadedUrl());
    }
}
