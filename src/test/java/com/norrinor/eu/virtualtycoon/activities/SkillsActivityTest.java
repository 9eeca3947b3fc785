/*
 * Robolectric tests of the skills and professions lists that the server fills after login. The
 * skills test reaches its screen through the menu slider and next, then checks a row's text and
 * progress, the category filter, the search box, sorting by value and the detail popup. The
 * professions test builds its screen directly and checks the achieved and unachieved counts, a
 * row, the filter and its popup. Every filter, search or sort is followed by waitForRequests,
 * because the list is refilled from server replies.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.models.Profession;
import com.norrinor.eu.virtualtycoon.models.Skill;

import org.junit.Test;
import org.robolectric.Robolectric;


public class SkillsActivityTest extends WithServer {


    @Test
    public void skillsListFilterSortAndShowTheirText() {
        MainMenuActivity menu = logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        menu.findViewById(R.id.menuslider).findViewWithTag("skills").performClick();
        // next returns the skills activity the menu click started.
        SkillsActivity skills = next(menu, SkillsActivity.class);
        waitForRequests();
        ListView list = (ListView) skills.findViewById(R.id.itemlist);
        assertEquals(3, list.getAdapter().getCount());
        // getView with a null convertView builds a fresh row, so the check does not depend on the
        // list having laid out.
        View aim = list.getAdapter().getView(0, null, list);
        assertEquals("Aim", ((TextView) aim.findViewById(R.id.title)).getText().toString());
        assertEquals("1234", ((TextView) aim.findViewById(R.id.pointslabel)).getText().toString());
        assertEquals("Skilled", ((TextView) aim.findViewById(R.id.ranklabel)).getText().toString());
        // The bar's progress for this skill must be 45.
        assertEquals(45, ((android.widget.ProgressBar) aim.findViewById(R.id.pointsprogress)).getProgress());

        skills.findViewById(R.id.filter).performClick();
        ((LinearLayout) skills.findViewById(R.id.scroll_categories)).findViewWithTag("2").performClick();
        waitForRequests();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Mining", ((Skill) list.getAdapter().getItem(0)).getName());

        skills.findViewById(R.id.filter).performClick();
        ((LinearLayout) skills.findViewById(R.id.scroll_categories)).findViewWithTag("0").performClick();
        waitForRequests();
        type(skills, R.id.search, "han");
        waitForRequests();
        assertEquals("Handgun", ((Skill) list.getAdapter().getItem(0)).getName());
        // With the search cleared, sorting by value puts Mining first.
        type(skills, R.id.search, "");
        skills.findViewById(android.R.id.content).findViewWithTag("value").performClick();
        waitForRequests();
        assertEquals("Mining", ((Skill) list.getAdapter().getItem(0)).getName());

        // Clicking the first row opens a popup with the skill's name and description.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Mining", ((TextView) popup().findViewById(R.id.title)).getText().toString());
        assertEquals("Improves with every use of mining.", ((TextView) popup().findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void professionsShowTheirCountsAndPopup() {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        ProfessionsActivity professions = Robolectric.buildActivity(ProfessionsActivity.class).setup().get();
        waitForRequests();
        ListView list = (ListView) professions.findViewById(R.id.itemlist);

        // The counts of achieved and unachieved professions are shown as text.
        assertEquals("3", ((TextView) professions.findViewById(R.id.achievedprofs)).getText().toString());
        assertEquals("2", ((TextView) professions.findViewById(R.id.unachievedprofs)).getText().toString());
        View marksman = list.getAdapter().getView(0, null, list);
        assertEquals("Marksman", ((TextView) marksman.findViewById(R.id.title)).getText().toString());
        // The row joins rank and level with a comma.
        assertEquals("Novice, 12", ((TextView) marksman.findViewById(R.id.ranklevel)).getText().toString());

        professions.findViewById(R.id.filter).performClick();
        ((LinearLayout) professions.findViewById(R.id.scroll_categories)).findViewWithTag("2").performClick();
        waitForRequests();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Miner", ((Profession) list.getAdapter().getItem(0)).getName());

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("Miner", ((TextView) popup().findViewById(R.id.title)).getText().toString());
        assertEquals("The miner profession.", ((TextView) popup().findViewById(R.id.description)).getText().toString());
    }
}
