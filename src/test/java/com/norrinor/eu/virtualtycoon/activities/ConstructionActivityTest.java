/*
 * Runs the construction screen that opens when a blueprint is picked from jane's list. Tests
 * change jane's server-side blueprint record, or world timing, before clicking construct. They
 * then check the session attempts on the server, jane's storage and the screen's labels and pages.
 * The construction field is set by open and read by the helpers, so open must run first in every
 * test except the residue-only one. Each click on construct is followed by a wait that also covers
 * every attempt of an auto run.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.models.Blueprint;
import com.norrinor.eu.virtualtycoon.widgets.ClearableEditText;

import gameserver.World;

import java.util.List;

import greendroid.widget.PagedView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConstructionActivityTest extends WithServer {

    private ConstructionActivity construction;

    /**
     * Opens the blueprint from the blueprint list, as the user does.
     */
    private ConstructionActivity open(String name) {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        BlueprintsActivity blueprints = Robolectric.buildActivity(BlueprintsActivity.class).setup().get();
        waitForRequests();
        ListView list = (ListView) blueprints.findViewById(R.id.itemlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Blueprint) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        construction = Robolectric.buildActivity(ConstructionActivity.class, shadowOf(blueprints).getNextStartedActivity()).setup().get();
        waitForRequests();
        return construction;
    }

    private String text(int id) {
        return ((TextView) construction.findViewById(id)).getText().toString();
    }

    /**
     * Returns jane's blueprint record from the server world by id, or throws with the id. Tests
     * set fields on it before constructing, and those values shape the server's next answers.
     */
    private World.Blueprint server(String id) {
        for (World.Blueprint bp : world.account("jane").blueprints) {
            if (bp.id.equals(id)) {
                return bp;
            }
        }
        throw new AssertionError(id);
    }

    private void construct() {
        construction.findViewById(R.id.construct).performClick();
        waitForRequests();
    }

    private PagedView pages() {
        return (PagedView) construction.findViewById(R.id.item_pagedview);
    }

    @Test
    public void blueprintShowsItsDetailsAndTheQualitySliderMovesTheSuccessBar() {
        open("Sollomate Pistol Blueprint");

        assertEquals("Sollomate Pistol Blueprint", text(R.id.item_title));
        assertEquals("12", text(R.id.construction_maxattempts));
        ViewGroup ingredients = (ViewGroup) construction.findViewById(R.id.ingredients_list);
        // The first number matches what jane holds of item 9004: 1200 here, 1180 after one attempt
        // that uses 20.
        assertEquals("Lysterium Ingot (1200/20)", ((TextView) ingredients.getChildAt(0)).getText().toString());
        assertEquals(construction.getString(R.string.construction_result_item) + " Sollomate Pistol",
                ((TextView) ((ViewGroup) construction.findViewById(R.id.blueprintinfo_resultitem)).getChildAt(0)).getText().toString());
        assertEquals(View.GONE, construction.findViewById(R.id.gender_select).getVisibility());
        assertTrue(construction.findViewById(R.id.construct).isEnabled());

        SeekBar quality = (SeekBar) construction.findViewById(R.id.quality_slider);
        // The progress value is read from a private field by reflection, since it is read straight
        // from the widget.
        com.norrinor.eu.virtualtycoon.widgets.ProgressBar success = (com.norrinor.eu.virtualtycoon.widgets.ProgressBar) construction.findViewById(R.id.successrate);
        quality.setProgress(50);
        // Raising quality lowers the success bar: quality 50 gives 59, quality 100 gives 45.
        assertEquals(59, (int) org.robolectric.util.ReflectionHelpers.getField(success, "progress"));
        quality.setProgress(100);
        assertEquals(45, (int) org.robolectric.util.ReflectionHelpers.getField(success, "progress"));
    }

    @Test
    public void missingIngredientDisablesConstruction() {
        open("Chip Rifle Blueprint");

        TextView ore = (TextView) ((ViewGroup) construction.findViewById(R.id.ingredients_list)).getChildAt(0);
        // 200 held against 500 needed, so construct is disabled and the line uses the red_text
        // default color.
        assertEquals("Ore Sample 20 (200/500)", ore.getText().toString());
        assertFalse(construction.findViewById(R.id.construct).isEnabled());
        assertEquals(construction.getResources().getColorStateList(R.drawable.red_text).getDefaultColor(), ore.getCurrentTextColor());
    }

    @Test
    public void singleAttemptConstructsAndCountsDown() {
        open("Sollomate Pistol Blueprint");
        // success is set on the server record before the attempt; the session entry then records
        // success 2.
        server("8801").success = 1;
        construct();

        assertEquals(construction.getString(R.string.construction_done), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server("8801").session.size());
        assertEquals(2, server("8801").session.get(0).success);
        // One attempt lowers the remaining count from 12 to 11, and the button reverts to its
        // construct label.
        assertEquals("11", text(R.id.construction_maxattempts));
        assertEquals(construction.getString(R.string.crafting_construct), text(R.id.construct));
        assertEquals(1180, world.account("jane").storage.stream().filter(item -> item.id.equals("9004")).findFirst().get().quantity);
        // The attempt adds a new type 5001 item beside the existing 9001.
        assertTrue(world.account("jane").storage.stream().anyMatch(item -> item.type.id == 5001 && !item.id.equals("9001")));
    }

    @Test
    public void autoRunStopsWhenTheAttemptsRunOut() {
        open("Sollomate Pistol Blueprint");
        // With only 2 attempts left on the server, an auto run asking for 5 stops after 2 and
        // leaves 0.
        server("8801").attempts = 2;
        ((ToggleButton) construction.findViewById(R.id.auto_mode)).performClick();
        ((ClearableEditText) construction.findViewById(R.id.max_attempts)).setText("5");
        construct();

        assertEquals(2, server("8801").session.size());
        assertEquals(0, server("8801").attempts);
        assertEquals(construction.getString(R.string.crafting_construct), text(R.id.construct));
    }

    @Test
    public void stopBeforeThePrepareAnswerMakesNoConstruction() {
        open("Sollomate Pistol Blueprint");
        // The second click comes before any answer is processed, so the run stops with no attempt
        // recorded.
        construction.findViewById(R.id.construct).performClick();
        construction.findViewById(R.id.construct).performClick();
        waitForRequests();

        assertEquals(0, server("8801").session.size());
        assertEquals(construction.getString(R.string.crafting_construct), text(R.id.construct));
    }

    @Test
    public void residuePickerWithoutABlueprintReturnsNoResidues() {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        // Built with no blueprint intent, accepting returns the empty JSON-style array "[]".
        ConstructionResidueActivity residues = Robolectric.buildActivity(ConstructionResidueActivity.class).setup().get();
        residues.findViewById(R.id.accept).performClick();
        assertEquals("[]", shadowOf(residues).getResultIntent().getStringExtra("residues"));
    }

    @Test
    public void autoRunStopsWhenTheChosenResiduesRunOut() {
        // use_residue and stop_residue are both on, and one residue is chosen on its screen. An
        // auto run of 5 then ends after 2 attempts with the no-residue toast, and item 9202 is
        // used up.
        open("Iron Helmet Blueprint");
        ((ToggleButton) construction.findViewById(R.id.use_residue)).performClick();
        ((ToggleButton) construction.findViewById(R.id.stop_residue)).performClick();
        construction.findViewById(R.id.choose_residue).performClick();
        Intent choose = shadowOf(construction).getNextStartedActivityForResult().intent;
        ConstructionResidueActivity residues = Robolectric.buildActivity(ConstructionResidueActivity.class, choose).setup().get();
        ListView list = (ListView) residues.findViewById(android.R.id.list);
        list.getChildAt(1).findViewById(R.id.use_residue).performClick();
        residues.findViewById(R.id.accept).performClick();
        shadowOf(construction).receiveResult(choose, android.app.Activity.RESULT_OK, shadowOf(residues).getResultIntent());
        ((ToggleButton) construction.findViewById(R.id.auto_mode)).performClick();
        ((ClearableEditText) construction.findViewById(R.id.max_attempts)).setText("5");
        construct();

        assertEquals(2, server("8802").session.size());
        assertEquals(construction.getString(R.string.construction_done_no_residue), ShadowToast.getTextOfLatestToast());
        assertFalse(world.account("jane").storage.stream().anyMatch(item -> item.id.equals("9202")));

        // A single construct after the run that stopped early makes one attempt.
        pages().scrollToPage(0);
        ((ToggleButton) construction.findViewById(R.id.stop_residue)).performClick();
        ((ToggleButton) construction.findViewById(R.id.auto_mode)).performClick();
        construct();
        // The session grows from 2 to 3.
        assertEquals(3, server("8802").session.size());
    }

    @Test
    public void chosenGenderAndResidueOrderReachTheConstruction() {
        open("Iron Helmet Blueprint");
        server("8802").success = 1;
        assertEquals(View.VISIBLE, construction.findViewById(R.id.gender_select).getVisibility());
        long now = SystemClock.uptimeMillis();
        // A tap at 10,10 on the paged view; now is reused as the start time for the drag events
        // below.
        pages().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pages().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        construction.findViewById(R.id.gender_female).performClick();

        ((ToggleButton) construction.findViewById(R.id.use_residue)).performClick();
        construction.findViewById(R.id.choose_residue).performClick();
        Intent choose = shadowOf(construction).getNextStartedActivityForResult().intent;
        ConstructionResidueActivity residues = Robolectric.buildActivity(ConstructionResidueActivity.class, choose).setup().get();
        com.galsaren.DragNDrop.DragNDropListView list = (com.galsaren.DragNDrop.DragNDropListView) residues.findViewById(android.R.id.list);
        assertEquals("Metal Residue / 3", ((TextView) list.getChildAt(0).findViewById(R.id.residue_title)).getText().toString());
        // Drag the second residue by its handle above the first.
        View handle = list.getChildAt(1).findViewById(R.id.arrows);
        // The drag starts at the horizontal middle of the handle and the vertical middle of row 1.
        // It ends 2 pixels below the top of row 0, so the drop lands on the first row.
        int x = handle.getLeft() + handle.getWidth() / 2;
        int from = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2;
        int to = list.getChildAt(0).getTop() + 2;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, from, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, to, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, to, 0));
        // idle lets the list apply the drop before row 0 is read; it now shows Energy Residue / 2.
        idle();
        assertEquals("Energy Residue / 2", ((TextView) list.getChildAt(0).findViewById(R.id.residue_title)).getText().toString());
        list.getChildAt(0).findViewById(R.id.use_residue).performClick();
        list.getChildAt(1).findViewById(R.id.use_residue).performClick();
        residues.findViewById(R.id.accept).performClick();
        // Both residues are selected, and the result lists their ids in the new list order, 5202
        // before 5201.
        assertEquals("[5202,5201]", shadowOf(residues).getResultIntent().getStringExtra("residues"));
        shadowOf(construction).receiveResult(choose, android.app.Activity.RESULT_OK, shadowOf(residues).getResultIntent());

        construct();
        // The server records the residues in that same order; item 9202 falls to 1, and an item of
        // type 5008 appears.
        assertEquals(List.of("5202", "5201"), server("8802").residuesUsed.get(0));
        assertEquals(1, world.account("jane").storage.stream().filter(item -> item.id.equals("9202")).findFirst().get().quantity);
        assertTrue(world.account("jane").storage.stream().anyMatch(item -> item.type.id == 5008));

        // The page shows the default gender again, and that is what is built next; with "Use
        // residue" off no residues go out.
        ((ToggleButton) construction.findViewById(R.id.use_residue)).performClick();
        // With use_residue off the second attempt sends an empty residue list, and a second item
        // of type 5003 appears.
        construct();
        assertEquals(List.of(), server("8802").residuesUsed.get(1));
        assertEquals(2, world.account("jane").storage.stream().filter(item -> item.type.id == 5003).count());
    }

    @Test
    public void sessionPagesListAttemptsTheirDetailsAndTheSummary() {
        open("Sollomate Pistol Blueprint");
        server("8801").success = 1;
        ((SeekBar) construction.findViewById(R.id.quality_slider)).setProgress(60);
        ((ToggleButton) construction.findViewById(R.id.auto_mode)).performClick();
        ((ClearableEditText) construction.findViewById(R.id.max_attempts)).setText("3");
        construct();

        // Page 1 lists the session's attempts; they may not be in number order, so attempt 3 is
        // looked up by its number.
        pages().scrollToPage(1);
        waitForRequests();
        ListView attempts = (ListView) construction.findViewById(R.id.itemlist);
        assertEquals(3, attempts.getAdapter().getCount());
        int third = -1;
        for (int i = 0; i < attempts.getAdapter().getCount(); i++) {
            if (((com.norrinor.eu.virtualtycoon.models.ConstructionAttempt) attempts.getAdapter().getItem(i)).getNumber() == 3) {
                third = i;
            }
        }
        View row = attempts.getAdapter().getView(third, null, attempts);
        // Success, HOF, blueprint, QR and skill.
        assertEquals(5, ((LinearLayout) row.findViewById(R.id.symbols)).getChildCount());
        // Tapping the row fills the detail table, which must show icons for Global and Blueprint
        // found.
        attempts.performItemClick(row, third, third);
        TableLayout rows = (TableLayout) construction.findViewById(R.id.rows);
        assertNotNull(rowIcon(rows, "Global"));
        assertNotNull(rowIcon(rows, "Blueprint found"));

        // Page 2 is the summary, whose first row counts the 3 attempts.
        pages().scrollToPage(2);
        waitForRequests();
        rows = (TableLayout) construction.findViewById(R.id.rows);
        assertEquals("Attempts", ((TextView) ((TableRow) rows.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("3", ((TextView) ((TableRow) rows.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    /**
     * Returns the icon drawable of the row whose value_label equals title, so assertNotNull checks
     * that an icon is set. It throws when no row has that title.
     */
    private static Object rowIcon(TableLayout rows, String title) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TableRow row = (TableRow) rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.value_label)).getText().toString().equals(title)) {
                return ((ImageView) row.findViewById(R.id.icon)).getDrawable();
            }
        }
        throw new AssertionError(title + " not shown");
    }

    @Test
    public void ingredientAndBlueprintMenusOpenTheirScreens() {
        open("Sollomate Pistol Blueprint");
        construction.findViewById(R.id.blueprintinfo_container).performClick();
        // From the blueprint's context menu, item info starts a screen with class extra "6001".
        contextMenu(construction).performIdentifierAction(R.id.item_info, 0);
        assertEquals("6001", shadowOf(construction).getNextStartedActivity().getStringExtra("class"));
        // The blueprint's context has no "O"; the result item's own has.
        ((ViewGroup) construction.findViewById(R.id.blueprintinfo_resultitem)).getChildAt(0).performClick();
        assertTrue(contextMenu(construction).findItem(R.id.auction_order).isEnabled());

        ((ViewGroup) construction.findViewById(R.id.ingredients_list)).getChildAt(0).performClick();
        Menu ingredient = contextMenu(construction);
        assertTrue(ingredient.findItem(R.id.auction_order).isEnabled());
        // Buying sends the ingredient class as the string extra searchItemClass. Ordering sends it
        // as the long extra itemClass, so each is read with its own type.
        ingredient.performIdentifierAction(R.id.auction_buy, 0);
        assertEquals("5004", shadowOf(construction).getNextStartedActivity().getStringExtra("searchItemClass"));
        ((ViewGroup) construction.findViewById(R.id.ingredients_list)).getChildAt(0).performClick();
        contextMenu(construction).performIdentifierAction(R.id.auction_order, 0);
        assertEquals(5004L, shadowOf(construction).getNextStartedActivity().getLongExtra("itemClass", 0));

        construction.findViewById(R.id.blueprintinfo_container).performClick();
        // Selling at auction opens AuctionAddOfferActivity for blueprint 8801.
        contextMenu(construction).performIdentifierAction(R.id.sell_auction, 0);
        Intent offer = shadowOf(construction).getNextStartedActivity();
        assertEquals(AuctionAddOfferActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("8801", offer.getStringExtra("id"));

        construction.findViewById(R.id.blueprintinfo_container).performClick();
        contextMenu(construction).performIdentifierAction(R.id.sell_item, 0);
        // After confirming the sale, blueprint 8801 is gone from the server and the screen
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRequests();
        assertEquals(construction.getString(R.string.item_sellsuccess), ShadowToast.getTextOfLatestToast());
        assertTrue(construction.isFinishing());
        assertFalse(world.account("jane").blueprints.stream().anyMatch(bp -> bp.id.equals("8801")));
    }

    @Test
    public void leavingDuringARunAsksFirst() {
        open("Iron Helmet Blueprint");
        // A long construction delay keeps the run going, so the button still shows its stop label
        // when back is pressed.
        world.constructionDelay = 30;
        construction.findViewById(R.id.construct).performClick();
        idle();
        assertEquals(construction.getString(R.string.crafting_stop), text(R.id.construct));

        // Back during a run shows the exit alert instead of finishing; only its positive button
        // closes the screen.
        construction.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(construction.getString(R.string.construction_exit_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(construction.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(construction.isFinishing());
        // The delay goes back to 0.2 for later tests; this line runs only when every assertion
        // above passes.
        world.constructionDelay = 0.2;
    }
}
