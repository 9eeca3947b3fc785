/*
 * Tests the blueprint list reached from the construction menu entry. They cover paging, search,
 * sorting, category filtering and the limited and unlimited settings. The filter screen returns
 * its choice as an activity result that is handed back by hand. The settings screen is changed
 * while the list is paused, and the list is then resumed so that it requests again with the new
 * choices.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.models.Blueprint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BlueprintsActivityTest extends WithServer {

    private ActivityController<BlueprintsActivity> blueprints;
    private ListView list;

    @Before
    public void openBlueprints() {
        MainMenuActivity menu = logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        // The construction entry is found by tag. The intent it starts is reused to build the
        // list, keeping its extras.
        menu.findViewById(R.id.menuslider).findViewWithTag("construction").performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        blueprints = Robolectric.buildActivity(BlueprintsActivity.class, intent).setup();
        waitForRequests();
        list = (ListView) blueprints.get().findViewById(R.id.itemlist);
    }

    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Blueprint) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void blueprintsListSearchSortAndPage() {
        // The first page holds 20 blueprints and loadMore adds one more.
        assertEquals(20, list.getAdapter().getCount());
        View pistol = list.getAdapter().getView(names().indexOf("Sollomate Pistol Blueprint"), null, list);
        assertEquals("12", ((TextView) pistol.findViewById(R.id.attempts)).getText().toString());
        blueprints.get().loadMore();
        waitForRequests();
        assertEquals(21, list.getAdapter().getCount());

        // Searching "Refining Blueprint 1" leaves 9.
        type(blueprints.get(), R.id.search, "Refining Blueprint 1");
        waitForRequests();
        assertEquals(9, list.getAdapter().getCount());

        type(blueprints.get(), R.id.search, "");
        waitForRequests();
        // The header tagged level is clicked twice, with a single wait after both clicks; Chip
        // Rifle Blueprint then comes first.
        blueprints.get().findViewById(android.R.id.content).findViewWithTag("level").performClick();
        blueprints.get().findViewById(android.R.id.content).findViewWithTag("level").performClick();
        waitForRequests();
        assertEquals("Chip Rifle Blueprint", names().get(0));
    }

    @Test
    public void categoryFilterKeepsOnlyThatCategory() {
        blueprints.get().findViewById(R.id.filter).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(blueprints.get()).getNextStartedActivityForResult();
        BlueprintsFilterActivity filter = Robolectric.buildActivity(BlueprintsFilterActivity.class, request.intent).setup().get();
        LinearLayout categories = (LinearLayout) filter.findViewById(R.id.construction_filter_list);
        // The button tagged 0 is disabled on the filter screen.
        assertFalse(categories.findViewWithTag("0").isEnabled());
        Button armor = (Button) categories.findViewWithTag("2");
        assertEquals("Armor blueprints", armor.getText().toString());
        armor.performClick();
        assertTrue(filter.isFinishing());

        // The result is handed back, then pause and resume make the list request again with the
        // Armor category. The header label becomes misc_filtering followed by the category name.
        shadowOf(blueprints.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        blueprints.pause().resume();
        waitForRequests();
        assertEquals(List.of("Iron Helmet Blueprint"), names());
        assertEquals(blueprints.get().getString(R.string.misc_filtering) + "Armor blueprints",
                ((TextView) blueprints.get().findViewById(R.id.filter_name)).getText().toString());
    }

    @Test
    public void settingsShowOnlyLimitedBlueprintsAndSurviveACategoryPick() {
        blueprints.get().findViewById(R.id.filter).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(blueprints.get()).getNextStartedActivityForResult();
        // The list is paused before the settings change so that its resume picks the change up.
        blueprints.pause();
        BlueprintsFilterActivity filter = Robolectric.buildActivity(BlueprintsFilterActivity.class, request.intent).setup().get();
        BlueprintsSettingsActivity settings = Robolectric.buildActivity(BlueprintsSettingsActivity.class).setup().get();
        // After blueprint_unlimited is clicked and category 1 is picked, the list comes back
        // empty.
        settings.findViewById(R.id.blueprint_unlimited).performClick();
        ((LinearLayout) filter.findViewById(R.id.construction_filter_list)).findViewWithTag("1").performClick();
        shadowOf(blueprints.get()).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        blueprints.resume();
        waitForRequests();
        // Every weapon blueprint is limited.
        assertTrue(names().isEmpty());

        blueprints.pause();
        // Clicking blueprint_limited as well while paused brings back the two weapon blueprints in
        // this order.
        settings.findViewById(R.id.blueprint_limited).performClick();
        blueprints.resume();
        waitForRequests();
        assertEquals(List.of("Sollomate Pistol Blueprint", "Chip Rifle Blueprint"), names());
    }
}
