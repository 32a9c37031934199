/*
 * Drives drag-to-reorder for the group verse list through ItemTouchHelper. Dragging starts on long
 * press only after enableDrag(true), and swiping is switched off. Each accepted move swaps two
 * rows in the adapter's Recordset and tells the adapter, so the list animates the change.
 */
package com.welvanex;

import android.content.Context;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.fenvomex.FragGroupCollectionVerses;
import com.welvanex.fenvomex.Recordset;

import java.util.Collections;

public class GroupVersesTouchHelperCallBack extends ItemTouchHelper.Callback {

    private boolean mIsDraggable;
    private int mDragType = 0;
    private Context mContext;
    private FragGroupCollectionVerses.GroupVerseCollAdapter mAdapter;
    private static final int ACTION_SORT_FOLDERS = 3;

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Rows of view type 3 get no movement flags at all, so they can be neither dragged nor
        // swiped.
        if (viewHolder.getItemViewType() == ACTION_SORT_FOLDERS) {
            return 0;
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false leaves the dragged row where it is, while ItemTouchHelper keeps offering
        // new targets as the finger moves.
        if (mDragType != 0) return false;
        return sortVerses(recyclerView, viewHolder, target);
    }

    /**
     * Left empty because isItemViewSwipeEnabled returns false.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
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

    private boolean sortVerses(RecyclerView recyclerView, RecyclerView.ViewHolder first, RecyclerView.ViewHolder second) {
        boolean moved = false;
        int firstPos = first.getAdapterPosition();
        int secondPos = second.getAdapterPosition();

        FragGroupCollectionVerses.GroupVerseCollAdapter adapter = (FragGroupCollectionVerses.GroupVerseCollAdapter) recyclerView.getAdapter();
        mAdapter = (FragGroupCollectionVerses.GroupVerseCollAdapter) recyclerView.getAdapter();
        Recordset rs = adapter.getList();
        // Only rows of the same view type may swap places
        if (first.getItemViewType() == second.getItemViewType()) {
            // The backing Rows list is swapped before notifyItemMoved, so the adapter's data
            // already matches what the animation shows; for example, dragging position 2 over 3
            // swaps Rows[2] and Rows[3].
            Collections.swap(rs.Rows, firstPos, secondPos);
            recyclerView.getAdapter().notifyItemMoved(firstPos, secondPos);
            moved = true;
        }
        return moved;
    }
}
