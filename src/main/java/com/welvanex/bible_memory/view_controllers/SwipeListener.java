/*
 * Callback that reports a swiped RecyclerView row together with its swipe direction and its
 * position.
 */
package com.welvanex.bible_memory.view_controllers;

import androidx.recyclerview.widget.RecyclerView;

public interface SwipeListener {

    void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir, int position);
}
