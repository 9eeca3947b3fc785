/*
 * Robolectric tests that drive the main menu against the server state held in world: each test
 * logs in with logIn, drains the queued requests with waitForRequests, then acts on views and
 * checks both the screen and world. They cover paging the icon slider by touch, starting every
 * section, syncing constants and string tables, the bank link, logout, the timed hall-of-fame poll
 * and the dialog for a cut-off avatar name. Time moves only when the main looper is idled. Polls,
 * scrolling and posted work therefore run only inside idleFor calls, and every assertion comes
 * after the requests they start have been drained.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.models.Account;
import com.norrinor.eu.virtualtycoon.models.database.ChecksumTable;
import com.norrinor.eu.virtualtycoon.models.database.StringTable;
import com.norrinor.eu.virtualtycoon.widgets.MenuSlider;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import gameserver.World;
import greendroid.widget.PageIndicator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainMenuActivityTest extends WithServer {

    @Test
    public void menuPagesThroughItsIconsAndEachOpensItsSection() {
        MainMenuActivity menu = logIn("jane", "secret", MainMenuActivity.class);
        // Draining the requests the login started means the menu and its slider hold their data
        // before any view is looked up.
        waitForRequests();
        MenuSlider slider = (MenuSlider) menu.findViewById(R.id.menuslider);
        PageIndicator indicator = (PageIndicator) menu.findViewById(R.id.page_indicator);
        assertEquals(0, indicator.getActiveDot());

        // A slow drag to the left by one slot.
        int y = slider.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        // The drag starts at 80% of the slider's width. Over eight moves stamped 100 ms apart it
        // steps 5% left each time and ends at 40%. For a 1000 px slider, x goes 800, 750, 700 …
        // 400, and the final ACTION_UP is also at 400.
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, slider.getWidth() * 0.8f, y, 0));
        for (int step = 1; step <= 8; step++) {
            slider.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE, slider.getWidth() * (0.8f - step * 0.05f), y, 0));
            // Idling 20 ms after each move lets anything the slider posts during the drag run
            // before the next event.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, slider.getWidth() * 0.4f, y, 0));
        // A full second of looper time lets the slider settle on a page before the indicator is
        // compared with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The indicator must follow the slider's page, and the page must have moved off 0, so the
        // drag really paged.
        assertEquals(slider.getCurrentPage(), indicator.getActiveDot());
        assertNotEquals(0, indicator.getActiveDot());

        // A LinkedHashMap keeps the clicks in insertion order. Each key is the tag of a slider
        // icon and each value is the activity its click must start.
        Map<String, Class<?>> sections = new LinkedHashMap<String, Class<?>>();
        sections.put("storage", StorageActivity.class);
        sections.put("construction", BlueprintsActivity.class);
        sections.put("auction", AuctionActivity.class);
        sections.put("skills", SkillsActivity.class);
        sections.put("professions", ProfessionsActivity.class);
        sections.put("notifications", NotificationsActivity.class);
        sections.put("settings", SettingsActivity.class);
        for (Map.Entry<String, Class<?>> section : sections.entrySet()) {
            slider.findViewWithTag(section.getKey()).performClick();
            // getNextStartedActivity takes one intent off the queue per call, so each click is
            // checked against its own section only.
            assertEquals(section.getValue().getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void loginSyncsConstantsAndStringTables() {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();

        // The auction limits are kept as strings in shared preferences. The empty default makes a
        // missing key fail the comparison rather than throw.
        assertEquals("7", context.getSharedPreferences("com.norrinor.entropiamobile.auction", 0).getString("com.norrinor.entropiamobile.max_offer_days", ""));
        assertEquals("30", context.getSharedPreferences("com.norrinor.entropiamobile.auction", 0).getString("com.norrinor.entropiamobile.max_order_days", ""));
        assertEquals("Sollomate Pistol", new StringTable(context, "items").getAllStrings().get("5001"));
        assertEquals("Pistols", new StringTable(context, "auction").getAllStrings().get("11"));
        assertEquals("Calypso", Account.getInstance(context).getPlanetsStringTable().get("1"));
        // The stored checksums are what the second launch compares against to decide which tables
        // to fetch again.
        assertTrue(new ChecksumTable(context).hasDownloadedOnce());

        // Only the table that changed since is downloaded again.
        world.tables.get("planets").add(new World.Entry("3", "Cyrene"));
        // The extra asks a fresh menu to check the string tables again, after a planets entry was
        // added on the server side.
        MainMenuActivity again = Robolectric.buildActivity(MainMenuActivity.class, new Intent().putExtra("check_stringtables", true)).setup().get();
        waitForRequests();
        assertEquals("Cyrene", Account.getInstance(context).getPlanetsStringTable().get("3"));
        // The unchanged items table still answers from what was stored at login.
        assertEquals("Sollomate Pistol", new StringTable(context, "items").getAllStrings().get("5001"));
        // The recheck must leave the new menu running.
        assertFalse(again.isFinishing());
    }

    @Test
    public void bankingOpensTheBankPageInTheBrowser() {
        MainMenuActivity menu = logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        menu.findViewById(R.id.menuslider).findViewWithTag("banking").performClick();
        // The wait lets any request the click started finish before the browser intent is read.
        waitForRequests();

        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:6080/web/bank_42", browser.getDataString());

        // The banking screen is built directly after login and must show the account's names and
        // balance as text.
        BankingActivity banking = Robolectric.buildActivity(BankingActivity.class).setup().get();
        assertEquals("Jane Doe", ((TextView) banking.findViewById(R.id.names)).getText().toString());
        assertEquals("1234.56", ((TextView) banking.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheLoginScreen() {
        MainMenuActivity menu = logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        menu.findViewById(R.id.menuslider).findViewWithTag("logout").performClick();

        // waitForNext returns the login screen once the menu has started it.
        LoginActivity login = waitForNext(menu, LoginActivity.class);
        assertTrue(menu.isFinishing());
        // Logout must end the server session and clear the local account, including its cached
        // skills, professions and blueprints.
        assertTrue(world.sessions.isEmpty());
        assertFalse(Account.getInstance(context).isLoggedIn());
        assertNull(Account.getInstance(context).getSkill(1));
        assertNull(Account.getInstance(context).getProfession(201));
        assertNull(Account.getInstance(context).getBlueprint("8801"));
        // The login screen shows its password field, ready for a new login.
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
    }

    @Test
    public void hallOfFameMessagesArriveAfterThePollInterval() {
        MainMenuActivity menu = logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        // Five minutes of looper time reach the hall-of-fame poll, and the following wait drains
        // its request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitForRequests();

        // Messages are read from the content layout inside the bottom slide menu, which must now
        // be visible.
        LinearLayout messages = (LinearLayout) menu.findViewById(R.id.slidemenubottom).findViewById(R.id.content);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.slidemenubottom).getVisibility());
        assertEquals(2, messages.getChildCount());
        // The last message stands on top.
        assertEquals("Carl Card constructed an item worth 1024 PED", ((TextView) messages.getChildAt(0)).getText().toString());
        // The poll keeps the server time of its fetch as a string under HOF_TIME_TAG. It must lie
        // within 60 of world.now().
        String time = context.getSharedPreferences("com.norrinor.entropiamobile", 0).getString(CustomActivity.HOF_TIME_TAG, "");
        assertTrue(Math.abs(world.now() - Long.parseLong(time)) < 60);

        // The next poll sends the kept time, so only what is new since arrives.
        world.hofMessages.add(new World.HofMessage(world.now() + 1, "Dora Double found an item worth 64 PED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitForRequests();
        // The layout is refilled, not appended to, so it holds only the new message.
        assertEquals(1, messages.getChildCount());
        assertEquals("Dora Double found an item worth 64 PED", ((TextView) messages.getChildAt(0)).getText().toString());
    }

    @Test
    public void screenLeftBeforeItsPollPassesTheRestOfTheIntervalOn() {
        // timeLeft is a static shared by every CustomActivity. Ten minutes keep the poll from
        // firing while logging in.
        ReflectionHelpers.setStaticField(CustomActivity.class, "timeLeft", Duration.ofMinutes(10).toMillis());
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        // Three minutes are left of the interval when a screen opens and is left at once.
        ReflectionHelpers.setStaticField(CustomActivity.class, "timeLeft", Duration.ofMinutes(3).toMillis());
        // A screen that opens and pauses at once must pass the three minutes it has left to the
        // next screen.
        Robolectric.buildActivity(MainMenuActivity.class).setup().pause();
        MainMenuActivity next = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        waitForRequests();
        // Exactly three more minutes bring the next screen's poll. If the pause had restarted the
        // interval, no messages would be there yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        waitForRequests();

        LinearLayout messages = (LinearLayout) next.findViewById(R.id.slidemenubottom).findViewById(R.id.content);
        assertEquals(2, messages.getChildCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tapOnAnEllipsizedNameShowsItInFull() {
        String longName = "Avatar with a name far too long to fit on a single line of the main menu";
        // An extra account whose avatar name cannot fit on one line of the menu.
        world.accounts.add(new World.Account(50, "long", "name", longName, 1, World.LoginKind.PLAIN));
        MainMenuActivity menu = logIn("long", "name", MainMenuActivity.class);
        waitForRequests();

        // Tapping the cut-off name must show the whole name as a dialog message.
        menu.findViewById(R.id.mainmenu_names).performClick();
        assertEquals(longName, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
