/*
 * Stand-in for the DragNDrop list's DropListener (no registry serves it).
 */
package com.galsaren.DragNDrop;

public interface DropListener {
    void onDrop(int from, int to);
}
