/*
 * Stand-in for GreenDroid's PagedAdapter (no registry serves GreenDroid): the adapter that a
 * PagedView asks for its pages. notifyDataSetChanged tells the PagedView to build them again.
 */
package greendroid.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.widget.Adapter;

public abstract class PagedAdapter implements Adapter {

    private final DataSetObservable observable = new DataSetObservable();

    public void notifyDataSetChanged() {
        observable.notifyChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }
}
