/*
 * Lets the user pick an auction category by drilling through a tree of string-table entries spread
 * over swipeable pages, and returns the chosen class id and display name as the activity result.
 * categories holds one entry list per page, and pageCount is the number of pages the adapter
 * reports; page 0 lists the entries with an empty parent id. auctionMoreCallback puts the children
 * of the tapped entry on the next page, drops any pages after it and scrolls there, while
 * auctionFilterCallback or setDefaultCategoryCallback sets the result and finishes.
 * ItemSwipeAdapter builds each page on request through inflateList.
 */
package com.norrinor.eu.virtualtycoon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.norrinor.eu.virtualtycoon.R;
import com.norrinor.eu.virtualtycoon.adapters.AuctionFilterListAdapter;
import com.norrinor.eu.virtualtycoon.models.database.StringTable;
import com.norrinor.eu.virtualtycoon.models.database.StringTableEntry;
import com.norrinor.eu.virtualtycoon.utils.Log;

import greendroid.widget.PageIndicator;
import greendroid.widget.PagedAdapter;
import greendroid.widget.PagedView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;

public class AuctionFilterActivity extends CustomActivity {
    /**
     * Index is the page number; auctionMoreCallback keeps its size equal to pageCount.
     */
    private ArrayList<ArrayList<StringTableEntry>> categories;

    private StringTable auctionStringTable;

    private LayoutInflater inflater;
    private int pageCount = 1;
    private PageIndicator pageIndicator;
    private PagedAdapter pagedAdapter;
    /**
     * Name of the last entry expanded with auctionMoreCallback, used as a prefix for the "Male"
     * and "Female" entries.
     */
    private String previousCatName = "";

    /**
     * Keeps the active dot in step with swipes.
     */
    private PagedView.OnPagedViewChangeListener onPagedViewChangedListener = new PagedView.OnPagedViewChangeListener() {
        @Override
        public void onStopTracking(PagedView pagedView) {
        }

        @Override
        public void onStartTracking(PagedView pagedView) {
        }

        @Override
        public void onPageChanged(PagedView pagedView, int previousIndex, int newIndex) {
            Log.d(TAG, "Moved from " + previousIndex + " to " + newIndex);
            setActivePage(newIndex);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.auction_filter);

        categories = new ArrayList<ArrayList<StringTableEntry>>();

        ArrayList<StringTableEntry> mainCats = new ArrayList<StringTableEntry>();

        auctionStringTable = new StringTable(this, "auction");

        // Top-level entries are the ones whose parent id is empty; they are all marked as having
        // children without checking.
        Hashtable<String, StringTableEntry> table = getAllEntriesWithParent("");

        mainCats.addAll(table.values());
        for(StringTableEntry entry : mainCats) {
            entry.hasChildren(true);
        }
        categories.add(mainCats);

        PagedView pagedView = (PagedView) findViewById(R.id.pagedview);
        pagedView.setOnPageChangeListener(onPagedViewChangedListener);

        pagedAdapter = new ItemSwipeAdapter();
        pagedView.setAdapter(pagedAdapter);
        pageIndicator = (PageIndicator) findViewById(R.id.pageindicator);
        pageIndicator.setDotCount(pageCount);
        pageIndicator.setDotDrawable(getResources().getDrawable(R.drawable.dot));
        pageIndicator.setDotType(0);

        inflater = LayoutInflater.from(this);
    }

    private void setActivePage(int index) {
        pageIndicator.setActiveDot(index);
    }

    /**
     * Sorts the page's list in place by the entries' natural order and tags the ListView with its
     * page index.
     */
    private View inflateList(int index, ArrayList<StringTableEntry> leftCategories) {

        ListView list = (ListView) inflater.inflate(R.layout.auction_filter_lists, null);

        Collections.sort(leftCategories);

        list.setAdapter(new AuctionFilterListAdapter(this, R.layout.auction_filter_list_item, leftCategories));
        list.setTag(Integer.valueOf(index));

        return list;
    }

    @Override
    public void settingsCallback(View v) {
        Intent i = new Intent(this, AuctionSettingsActivity.class);
        startActivity(i);
    }

    /**
     * Returns category "0" with no "catName". When the activity runs inside a parent activity, the
     * result is set on the parent so the parent's caller receives it.
     */
    public void setDefaultCategoryCallback(View v) {
        Intent i = new Intent();

        i.putExtra("category", "0");
        if(getParent() == null) {
            setResult(RESULT_OK, i);
        } else {
            getParent().setResult(RESULT_OK, i);
        }

        finish();
    }

    /**
     * Loads every entry, collects the ids whose parent differs, and removes them only after the
     * loop, because removing while iterating the Hashtable's values would throw
     * ConcurrentModificationException. Example: parent "7" keeps only the entries whose parent id
     * is "7".
     */
    private Hashtable<String, StringTableEntry> getAllEntriesWithParent(String parentId) {
        Hashtable<String, StringTableEntry> table = auctionStringTable.getAllStringEntries();
        Collection<StringTableEntry> c = table.values();
        ArrayList<String> removeThese = new ArrayList<String>();
        for(StringTableEntry entry : c) {
            if(!entry.getParentId().equals(parentId)) {
                removeThese.add(entry.getClassId());
            }
        }
        for(String id : removeThese) {
            table.remove(id);
        }
        return table;
    }

    /**
     * Each call reloads and scans the whole table, so expanding a category costs one full scan per
     * child.
     */
    private boolean hasChildren(StringTableEntry entry) {
        return !getAllEntriesWithParent(entry.getClassId()).isEmpty();
    }

    public void auctionFilterCallback(View v) {
        // List items carry their StringTableEntry as the view tag.
        StringTableEntry entry = ((StringTableEntry) v.getTag());
        if (entry == null) {
            Log.d(TAG, "StringTableEntry is null, bailing out.");
        } else {
            Intent i = new Intent();

            i.putExtra("category", entry.getClassId());
            // "Male" and "Female" alone don't say which category they belong to, so they get the
            // last expanded name as a prefix, e.g. "Coats - Male".
            if(!entry.getString().equals("Male") && !entry.getString().equals("Female")) {
                i.putExtra("catName", entry.getString());
            } else {
                i.putExtra("catName", previousCatName + " - " + entry.getString());
            }

            if(getParent() == null) {
                setResult(RESULT_OK, i);
            } else {
                getParent().setResult(RESULT_OK, i);
            }

            Log.d(TAG, "Returning with category: " + entry.getClassId());
            Log.d(TAG, "Returning with category: " + entry.getString());

            finish();
        }
    }

    /**
     * Example: with one page and page 0 shown, the children are appended and pageCount becomes 2.
     * Later, with three pages and page 0 shown, page 1 is replaced, then pages from index 2 onward
     * are dropped so pageCount is 2 again, and the view scrolls to page 1.
     */
    public void auctionMoreCallback(View v) {
        PagedView pagedView = (PagedView) findViewById(R.id.pagedview);
        int currentPage = pagedView.getCurrentPage();

        StringTableEntry entry = ((StringTableEntry) v.getTag());
        if(entry != null) {
            previousCatName = entry.getString();
            Hashtable<String, StringTableEntry> table = getAllEntriesWithParent(entry.getClassId());
            ArrayList<StringTableEntry> list = new ArrayList<StringTableEntry>();
            list.addAll(table.values());

            // Works out for each child whether it has children of its own.
            for(int i = 0; i < list.size(); i++) {
                StringTableEntry e = list.get(i);
                boolean hasChildren = hasChildren(e);
                e.hasChildren(hasChildren);
                if(hasChildren) {
                    Log.d(TAG, "Cat " + e + " have children.");
                } else {
                    Log.d(TAG, "Cat " + e + " does not have any children.");
                }
            }

            // The shown page is the last one, so the children become a new page.
            if(currentPage + 1 == pageCount) {
                categories.add(list);
                pageCount++;
                pageIndicator.setDotCount(pageCount);
                pagedAdapter.notifyDataSetChanged();
            } else {
                // A new list, so the shown page's adapter keeps its own until the pages are built
                // again from this one.
                categories.set(currentPage + 1, list);
                pagedAdapter.notifyDataSetChanged();
            }

            // Pages beyond the new one belonged to the previous path through the tree, so they are
            // cut off, keeping categories and the dot count in step with pageCount.
            if(currentPage + 2 < pageCount && pageCount > 1) {
                pageCount = currentPage + 2;
                categories.subList(pageCount, categories.size()).clear();
                pageIndicator.setDotCount(pageCount);
                pagedAdapter.notifyDataSetChanged();
            }

            pagedView.smoothScrollToNext();
            setActivePage(pagedView.getCurrentPage());
        } else {
            Log.d(TAG, "StringTableEntry is null, bailing out.");
        }
    }

    /**
     * The page count comes from pageCount; getItem and getItemId return fixed placeholders.
     */
    private class ItemSwipeAdapter extends PagedAdapter {
        public int getCount() {
            return pageCount;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds a new ListView for each request from categories at that position, without reusing
         * convertView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d(TAG, "Inflating position " + position + " " + categories.size());
            return inflateList(position, categories.get(position));
        }
    }
}
