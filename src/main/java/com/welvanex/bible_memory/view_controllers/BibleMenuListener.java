/*
 * Callback that reports a chosen Bible menu entry as an int.
 */
package com.welvanex.bible_memory.view_controllers;

public interface BibleMenuListener {

    void onBibleMenuSelected(int selection);
}
