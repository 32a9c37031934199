/*
 * Forwards each finished swipe to the SwipeListener given at construction. The drag and swipe
 * directions given there go straight to SimpleCallback.
 */
package com.welvanex.bible_memory.view_controllers;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes swipes on to a SwipeListener together with the row's adapter position; rows never move.
 */
public class SwipeItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    private SwipeListener mListener;

    public SwipeItemTouchHelper(int dragDirs, int swipeDirs, SwipeListener listener) {
        super(dragDirs, swipeDirs);
        mListener = listener;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Refusing every move keeps rows in place even when drag directions were passed.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mListener.onSwiped(viewHolder, direction, viewHolder.getAdapterPosition());
    }
}
