/*
 * Tests the market-value screen for an item class. The first page shows the header and summary
 * figures and the second page shows the chart. The period and tier pickers reload the chart data,
 * and the chosen period and tier must survive the screen being paused and resumed. Chart points
 * are float arrays whose index 1 holds the markup.
 */
package com.norrinor.eu.virtualtycoon.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.WithServer;
import com.norrinor.eu.virtualtycoon.views.ChartImageView;

import greendroid.widget.PageIndicator;
import greendroid.widget.PagedView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ItemGraphActivityTest extends WithServer {

    @Test
    public void marketValueShowsTheOverviewAndTheGraphForAChosenPeriodAndTier() {
        logIn("jane", "secret", MainMenuActivity.class);
        waitForRequests();
        ActivityController<ItemGraphActivity> screen = Robolectric.buildActivity(ItemGraphActivity.class, new Intent().putExtra("class", "5001")).setup();
        ItemGraphActivity graph = screen.get();
        waitForRequests();

        assertEquals("Sollomate Pistol", ((TextView) graph.findViewById(R.id.header_text)).getText().toString());
        assertEquals("103.0 %", ((TextView) graph.findViewById(R.id.itemvalue_daymarkup)).getText().toString());
        assertEquals("3750 PED", ((TextView) graph.findViewById(R.id.itemvalue_monthsale)).getText().toString());

        PagedView pages = (PagedView) graph.findViewById(R.id.itemvalue_pagedview);
        pages.scrollToPage(1);
        // Scrolling the PagedView also moves the page indicator's active dot.
        assertEquals(1, ((PageIndicator) graph.findViewById(R.id.page_indicator)).getActiveDot());
        ChartImageView chart = (ChartImageView) graph.findViewById(R.id.graphpanel);
        // The period shown before any choice gives 30 points.
        assertEquals(30, chart.getMarkupValuesList().size());
        float firstMarkup = chart.getMarkupValuesList().get(0)[1];

        graph.findViewById(R.id.btnperiod).performClick();
        LinearLayout choices = (LinearLayout) graph.findViewById(R.id.scroll_categories);
        // Period choices are found by tag in scroll_categories; tag "8" is disabled, and choosing
        // "7" reloads the chart with 7 points.
        assertFalse(choices.findViewWithTag("8").isEnabled());
        choices.findViewWithTag("7").performClick();
        waitForRequests();
        assertEquals(7, chart.getMarkupValuesList().size());

        // The tier picker is offered for this class.
        assertEquals(View.VISIBLE, graph.findViewById(R.id.btntierlevel).getVisibility());
        graph.findViewById(R.id.btntierlevel).performClick();
        ((LinearLayout) graph.findViewById(R.id.scroll_categories)).findViewWithTag("3").performClick();
        waitForRequests();
        assertEquals(7, chart.getMarkupValuesList().size());
        float chosenMarkup = chart.getMarkupValuesList().get(0)[1];
        // A different tier gives a different markup for the first point while the period stays the
        // same.
        assertNotEquals(firstMarkup, chosenMarkup, 0.0001);

        // The choice outlasts leaving the screen, and the item detail settings saved meanwhile.
        screen.pause();
        // The settings screen is opened and paused while the graph is paused; afterwards both the
        // point count and the markup must be unchanged.
        Robolectric.buildActivity(ItemDetailedSettingsActivity.class).setup().pause();
        screen.resume();
        waitForRequests();
        assertEquals(7, chart.getMarkupValuesList().size());
        assertEquals(chosenMarkup, chart.getMarkupValuesList().get(0)[1], 0.0001);
    }
}
