/*
 * Stand-in for the DragNDrop list's RemoveListener (no registry serves it).
 */
package com.galsaren.DragNDrop;

public interface RemoveListener {
    void onRemove(int which);
}
