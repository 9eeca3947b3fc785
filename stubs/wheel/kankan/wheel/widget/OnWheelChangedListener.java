/*
 * Stand-in for android-wheel's OnWheelChangedListener (no registry serves android-wheel).
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
