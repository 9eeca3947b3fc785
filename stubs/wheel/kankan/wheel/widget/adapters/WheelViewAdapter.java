/*
 * Stand-in for android-wheel's WheelViewAdapter (no registry serves android-wheel): what a
 * WheelView asks for its items.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Declares only these two methods, while android-wheel's adapter also has getEmptyItem and
 * data-set observer registration.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);
}
