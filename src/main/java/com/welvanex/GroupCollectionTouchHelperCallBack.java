/*
 * Lets the user drag a group's collection rows up or down to reorder them, and changes the
 * adapter's Recordset in place on each move. Long-press dragging stays off until enableDrag(true)
 * is called, and swiping is never enabled.
 */
package com.welvanex;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.fenvomex.FragGroupCollectionsNew;
import com.welvanex.fenvomex.Recordset;

import java.util.Collections;

/**
 * Reorders a group's collections by long-press drag once enableDrag(true) is set; no swipe.
 */
public class GroupCollectionTouchHelperCallBack extends ItemTouchHelper.Callback {

    private boolean mIsDraggable;

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder first, RecyclerView.ViewHolder second) {
        int firstPos = first.getAdapterPosition();
        int secondPos = second.getAdapterPosition();
        // Only rows of the same view type may swap places
        if (first.getItemViewType() != second.getItemViewType())
            return false;
        // The adapter must be a FragGroupCollectionsNew.GroupVerseCollAdapter, or this cast
        // throws.
        Recordset rs = ((FragGroupCollectionsNew.GroupVerseCollAdapter) recyclerView.getAdapter()).getList();
        Collections.swap(rs.Rows, firstPos, secondPos);
        // The data is swapped before the view is notified, using positions read before the swap.
        // Dragging row 2 onto row 3 swaps Rows[2] and Rows[3], then moves view 2 to position 3.
        recyclerView.getAdapter().notifyItemMoved(firstPos, secondPos);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return mIsDraggable;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    public void enableDrag(boolean enable) {
        mIsDraggable = enable;
    }
}
