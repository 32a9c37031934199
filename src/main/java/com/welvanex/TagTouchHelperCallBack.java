/*
 * Drives drag-to-reorder for the tag list: an ItemTouchHelper calls this callback to move rows of
 * the adapter's Recordset as the user drags them. Dragging starts on long press only after
 * enableDrag(true) is called. Swiping is declared in the movement flags but switched off, so it
 * never begins. Each onMove shifts the dragged record within the adapter's Rows list and notifies
 * the adapter, so the list and the views stay in the same order.
 */
package com.welvanex;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.bible_memory.view_controllers.BibleTagsFragment;
import com.welvanex.fenvomex.Record;
import com.welvanex.fenvomex.Recordset;

import java.util.ArrayList;
import java.util.Collections;

public class TagTouchHelperCallBack extends ItemTouchHelper.Callback {

    private static final int ACTION_NOTHING = -1;
    private static final int ACTION_MOVE_VERSES_TO_FOLDER = 1;
    private static final int ACTION_SORT_VERSES = 2;
    private static final int ACTION_SORT_FOLDERS = 3;
    private static final int ACTION_MOVE_FOLDER_TO_PARENT = 4;
    private static final int ACTION_MOVE_VERSES_TO_PARENT = 5;
    private Context mContext;
    private int mPrevIndex = -1;
    private int mDragType;
    private BibleTagsFragment.TagsAdapter mAdapter;
    private String mParentCategoryGUID;
    private final String mCategoryGUID;
    private int mFromPosition, mToPosition;
    private int mActionType;
    private boolean mIsDraggable;


    /**
     * Leaves the context and the category GUID null and keeps only the drag type.
     */
    public TagTouchHelperCallBack(int DragType)
    {
        mDragType = DragType;
        mCategoryGUID = null;
    }

    public TagTouchHelperCallBack(Context context, int DragType, String currentCategoryGUID) {
        mContext = context;
        mDragType = DragType;
        mCategoryGUID = currentCategoryGUID;
    }

    /**
     * Up/down drag and start/end swipe are declared, but because isItemViewSwipeEnabled returns
     * false, only the drag has any effect.
     */
    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    /**
     * Assumes the RecyclerView's adapter is a TagsAdapter. The row moves by adjacent swaps, so the
     * records in between slide by one and keep their order. Moving from 1 to 4 swaps (1,2), (2,3)
     * and (3,4), which leaves the dragged record at 4 and the old rows 2..4 at 1..3. Only the
     * in-memory Rows list changes. The adapter is also kept in mAdapter, and the action is
     * recorded as folder sorting.
     */
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder targetViewHolder) {
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = targetViewHolder.getAdapterPosition();

        BibleTagsFragment.TagsAdapter adapter = (BibleTagsFragment.TagsAdapter) recyclerView.getAdapter();
        mAdapter = (BibleTagsFragment.TagsAdapter) recyclerView.getAdapter();
        Recordset tagsTable = adapter.getItemList();

        ArrayList<Record> listOfRecords = adapter.getItemList().Rows;
        Record orderByRow = listOfRecords.get(toPosition);

        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(tagsTable.Rows, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(tagsTable.Rows, i, i - 1);
            }
        }
        recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
        mActionType = ACTION_SORT_FOLDERS;
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public boolean canDropOver(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder current, @NonNull RecyclerView.ViewHolder target) {
        return super.canDropOver(recyclerView, current, target);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Stays false until enableDrag(true) is called, so long press does nothing by default.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return mIsDraggable;
    }

    public void enableDrag(boolean bDrag)
    {
        mIsDraggable =  bDrag;
    }
    private void sort()
    {
        ArrayList<Record> listOfRecords;
        if(mAdapter.getItemList().recordCount > 0)
            listOfRecords  = mAdapter.getItemList().Rows;
        else
            listOfRecords  = new ArrayList<>();
    }
}
