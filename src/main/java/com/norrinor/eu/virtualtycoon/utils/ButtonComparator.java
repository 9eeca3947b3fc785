package com.norrinor.eu.virtualtycoon.utils;

import android.widget.Button;

import java.util.Comparator;

public class ButtonComparator implements Comparator<Button> {
    /**
     * <p/>
     * Compares its two buttons for order.  Returns a negative integer,
     * zero, or a positive integer as the first argument is less than, equal
     * to, or greater than the second.<p>
     * <p/>
     * <p/>
     * <p/>
     * The implementor must ensure that {@code signum(compare(x, y)) ==
     * -signum(compare(y, x))} for all {@code x} and {@code y}.  (This
     * implies that {@code compare(x, y)} must throw an exception if and only
     * if {@code compare(y, x)} throws an exception.)<p>
     * <p/>
     * <p/>
     * The implementor must also ensure that the relation is transitive:
     * {@code ((compare(x, y)>0) && (compare(y, z)>0))} implies
     * {@code compare(x, z)>0}.<p>
     *
     * @param button1 the first button to be compared.
     * @param button2 the second button to be compared.
     * @return a negative integer, zero, or a positive integer as the
     * first button is less than, equal to, or greater than the
     * second.
     * @throws ClassCastException if the arguments' types prevent them from
     *                            being compared by this Comparator.
     */
    @Override
    public int compare(Button button1, Button button2)
    {
        // Orders buttons by label text using String's natural order. That order compares UTF-16
        // code units and is case-sensitive, so "Zoo" sorts before "apple" ('Z' is 90, 'a' is 97).
        // Equal labels compare as 0.
        return button1.getText().toString().compareTo(button2.getText().toString());
    }
}
