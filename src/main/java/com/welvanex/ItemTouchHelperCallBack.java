/*
 * Handles drag-and-drop for a RecyclerView of ListModel rows. While a row is dragged, onMove picks
 * a handler by mDragType. The handler reorders the adapter list or highlights the row under the
 * drag, and records an action code plus the from/to positions. When the drag ends,
 * onSelectedChanged sees the idle state and runs the recorded action. That action saves the change
 * on a background DbHandlerTask and clears the highlight. The drop-time code reads mAdapter and
 * the positions, so it relies on onMove having run earlier in the same drag.
 */
package com.welvanex;

import android.content.Context;
import android.text.TextUtils;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.dal.Category;
import com.welvanex.fenvomex.Query;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;
import com.welvanex.fenvomex.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemTouchHelperCallBack extends ItemTouchHelper.Callback {
    /**
     * Defaults to false, so long-press dragging stays off until enableDrag(true) is called.
     */
    private boolean mIsDraggable;

    /**
     * Action codes kept in mActionType during a drag and carried out at drop; ACTION_NOTHING and
     * the field's initial 0 match no case in onSelectedChanged, so nothing is saved.
     */
    private static final int ACTION_NOTHING = -1;
    private static final int ACTION_MOVE_VERSES_TO_FOLDER = 1;
    private static final int ACTION_SORT_VERSES = 2;
    private static final int ACTION_SORT_FOLDERS = 3;
    private static final int ACTION_MOVE_FOLDER_TO_PARENT = 4;
    private static final int ACTION_MOVE_VERSES_TO_PARENT = 5;

    /**
     * Reassigned on every onMove call; the drop handlers and background helpers read the list
     * through it.
     */
    private RecyclerAdapter mAdapter;
    /**
     * Destination category for ACTION_MOVE_VERSES_TO_PARENT; stays null unless setParentGUID is
     * called.
     */
    private String mParentCategoryGUID;
    /**
     * Written only by collectionViewerDrag; collectionDrag leaves them untouched.
     */
    private int mFromPosition, mToPosition;
    private int mActionType;
    private int mPrevIndex = -1; //Index of the view holder whose background has been changed due to the dragged view.

    private int mDragType; //Collection or verse
    /**
     * The category currently being shown; it is null when the single-argument constructor is used,
     * and that constructor also leaves mContext null.
     */
    private final String mCategoryGUID;
    private Context mContext;

    public ItemTouchHelperCallBack(int dragType) {
        mDragType = dragType;
        mCategoryGUID = null;
    }

    public ItemTouchHelperCallBack(Context context, int dragType, String guid) {
        mContext = context;
        mDragType = dragType;
        mCategoryGUID = guid;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

        final int dragFlags, swipeFlags;

        // View types 3 and 4 can't be moved.
        if (viewHolder.getItemViewType() == 3 ||
                viewHolder.getItemViewType() == 4){
            dragFlags = 0;
            swipeFlags = 0;
        }else {
            dragFlags = (ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        }

    return makeMovementFlags(dragFlags, swipeFlags);
 }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {

        if (mDragType == 1){ //Sort folders
            return collectionDrag(recyclerView, source, target);
        }
        return collectionViewerDrag(recyclerView, source, target);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // outside view types 2 and 3, only folders (1) and the parent title (5) accept drops.
        if (mDragType == 2 && target.getItemViewType() != 2
                && target.getItemViewType() != 3) {
            return target.getItemViewType() == 1 || target.getItemViewType() == 5;
        }
        // Every other combination uses ItemTouchHelper's default rule.
        return super.canDropOver(recyclerView, current, target);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return mIsDraggable;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    public void enableDrag(boolean drag){ mIsDraggable = drag; }

    public void setParentGUID(String guid){ mParentCategoryGUID = guid; }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        // Only the transition back to idle, when the finger lifts, triggers the save; drag-start
        // calls fall through.
        if (actionState==ItemTouchHelper.ACTION_STATE_IDLE){
            switch (mActionType){ //Perform action depending on what typed action was performed.
                case ACTION_MOVE_VERSES_TO_FOLDER:
                    // Move-to-folder never reorders the list, so mFromPosition is still the
                    // dragged verse and mToPosition is still the folder it was dropped on.
                    dropVerseInFolder(mAdapter.getItemsList().get(mFromPosition).getId(), mAdapter.getItemsList().get(mToPosition).getId());
                    break;
                case ACTION_SORT_VERSES:
                    sortVerses();
                    break;
                case ACTION_SORT_FOLDERS:
                    if (mDragType == 1){
                        sortMyVersesFolders();
                    }else{
                        sortFolders();
                    }
                    break;
                case ACTION_MOVE_FOLDER_TO_PARENT:
                    moveFolderUp();
                    break;
                case ACTION_MOVE_VERSES_TO_PARENT:
                    dropVerseInFolder(mAdapter.getItemsList().get(mFromPosition).getId(), mParentCategoryGUID);
                    break;
            }
            // The reset stops a later drop from repeating this action, and the "keep sort" checks
            // in collectionViewerDrag start fresh on the next drag.
            mActionType = -1; //Reset action type
            clearBackground();
            Logger.log("Drag End/Start","State"+ actionState);
        }
    }

    /**
     * Used when mDragType is 1: every accepted move counts as folder sorting. For example, moving
     * from 1 to 4 swaps (1,2), (2,3) and (3,4), so the item lands at 4 and rows 2 to 4 shift up
     * one.
     */
    private boolean collectionDrag(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target){
        //If target view holder is not a Title, move the current to the given index
        int currentPosition = current.getAdapterPosition();
        int targetPosition = target.getAdapterPosition();
        RecyclerAdapter adapter = (RecyclerAdapter)recyclerView.getAdapter();

        mAdapter = (RecyclerAdapter)recyclerView.getAdapter();
        List<ListModel> list = adapter.getItemsList();
        ListModel targetModel =  adapter.getItemsList().get(targetPosition);

        if (list.get(currentPosition).getType() == 3
                || targetModel.getType() == 3
                || targetModel.getType() == 4){
            return false; //not allowed to reorder titles or Bindings.
        }
        if(currentPosition < targetPosition){
            for(int i=currentPosition; i<targetPosition; i++){
                Collections.swap(list, i, i + 1);
            }
        }
        else{
            for(int i=currentPosition; i>targetPosition; i--){
                Collections.swap(list, i, i-1);
            }
        }
        // Any accepted move marks the drag as a folder sort, so the drop saves the whole list
        // order through sortMyVersesFolders.
        recyclerView.getAdapter().notifyItemMoved(currentPosition, targetPosition);
        mActionType = ACTION_SORT_FOLDERS;
        return true;
    }

    /**
     * Decides, from the dragged row type and the hovered row type, whether the list is reordered,
     * whether the hovered row is highlighted as a drop target, and which action the drop will
     * perform.
     */
    private boolean collectionViewerDrag(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target){
        mFromPosition = current.getAdapterPosition();
        mToPosition = target.getAdapterPosition();
        RecyclerAdapter recyclerAdapter = (RecyclerAdapter)recyclerView.getAdapter();
        mAdapter = recyclerAdapter;
        List<ListModel> list = recyclerAdapter.getItemsList();
        ListModel listModel = recyclerAdapter.getItemsList().get(mToPosition); //the item which it is being placed.
        ListModel fromModel = recyclerAdapter.getItemsList().get(mFromPosition);

        // Types: 1 folder, 2 verse, 3 title, 5 parent title.
        if ((listModel.getType() == 3 || listModel.getType() == 2)
                && fromModel.getType() == 1) {
            // If earlier moves in this drag already reordered folders, ACTION_SORT_FOLDERS is kept
            // so that order is still saved; otherwise any pending drop is cancelled.
            if (mActionType != ACTION_SORT_FOLDERS) mActionType = ACTION_NOTHING;
            clearBackground();
            return false; // folders can't be dropped on titles or verses.
        }
        else if (listModel.getType() == 1 && fromModel.getType() == 2) {
            // update adapter with verse/collection pairing
            mActionType = ACTION_MOVE_VERSES_TO_FOLDER;
            // The list is not reordered here; only the hovered folder is highlighted, so both
            // positions still identify the verse and the folder at drop time.
            setBackground();
        }
        else if (listModel.getType() == 3 && fromModel.getType() == 2){ //hovering over title
            // Keeps a pending verse sort from earlier moves in this drag; any other pending drop
            // is cancelled.
            if (mActionType != ACTION_SORT_VERSES) mActionType = ACTION_NOTHING;
            clearBackground();
        }else if (listModel.getType() == 2 && fromModel.getType() == 2){
            mActionType = ACTION_SORT_VERSES;
            // Moves the dragged row to the target, shifting the rows between them.
            swap(list);
        }else if (listModel.getType() == 5 && fromModel.getType() == 2){
            mActionType = ACTION_MOVE_VERSES_TO_PARENT;
            setBackground();
        }else if (listModel.getType() == 1 && fromModel.getType() == 1){
            mActionType = ACTION_SORT_FOLDERS;
            clearBackground();
            swap(list);
        }else if (listModel.getType() == 5 && fromModel.getType() == 1){
            mActionType = ACTION_MOVE_FOLDER_TO_PARENT;
            setBackground();
        }else {
            // Any other pairing rejects the move and the row stays where it is.
            return false;
        }
        return true;
    }

    /**
     * Flips the flag instead of setting it, so the callers must pair each highlight with exactly
     * one un-highlight.
     */
    private void changeViewHolderBackground(int listIndex){
        ListModel model = mAdapter.getItemsList().get(listIndex);
        model.enableParentBackground(!model.hasBackgroundChanged());
        mAdapter.notifyItemChanged(listIndex);
    }

    /**
     * Moves the single highlight to mToPosition. Hovering at 5 first toggles row 5 on; hovering
     * next at 7 toggles 5 off and 7 on and stores 7. Hovering at 5 twice toggles it off and back
     * on, so it stays lit.
     */
    private void setBackground(){
        if (mPrevIndex == -1){
            mPrevIndex = mToPosition;
            changeViewHolderBackground(mPrevIndex);
        }else{
            changeViewHolderBackground(mPrevIndex);
            changeViewHolderBackground(mToPosition);
            mPrevIndex = mToPosition;
        }
    }

    /**
     * Toggles the last highlighted row back and forgets it; it does nothing when no row is
     * highlighted.
     */
    private void clearBackground(){
        if (mPrevIndex != -1) {
            changeViewHolderBackground(mPrevIndex);
            mPrevIndex = -1;
        }
    }

    /**
     * Remove then insert: moving from 2 to 5 takes row 2 out and puts it at 5, and rows 3 to 5
     * each shift up one place. The following onMove sees the updated positions.
     */
    private void swap(List<ListModel> list){
        list.add(mToPosition, list.remove(mFromPosition));
        mAdapter.notifyItemMoved(mFromPosition, mToPosition);
    }

    /**
     * Reassigns the verse from the shown category to the new one in the background. The row is
     * removed from the list right away, without waiting for the task.
     */
    private void dropVerseInFolder(final String verseID, final String newCategoryGuid) {
        new DbHandlerTask<>(new DbHandlerTask.CallBacks<String>() {
            @Override
            public String doInBackGround() {
                ScriptureBrain scriptureBrain = ScriptureBrain.getInstance(null);
                scriptureBrain.unassignVerse(verseID, mCategoryGUID);
                scriptureBrain.assignVerse(verseID, newCategoryGuid);
                return null;
            }

            @Override
            public void onResultReceived(String result) {}
        }).execute();
        mAdapter.getItemsList().remove(mFromPosition);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true only for a non-empty string that Utilities.isGuid accepts.
     */
    private boolean isValidId(String id) {
        if (TextUtils.isEmpty(id) || !Utilities.isGuid(id)) {
            return false;
        }
        return true;
    }

    /**
     * Re-sort verses in collection based on list movements and start updating other verses sort order.
     */
    private void sortVerses() {
        // Finds where verse rows begin. With 4 collections, verses start at 4 + 3 = 7. With none,
        // they start at 0 for the empty-GUID category and at 1 for any other category.
        int startIndex = mAdapter.getCollectionsList().size();
        List<ListModel> list = mAdapter.getItemsList();
        // +3 if there are collections because the adapter knows they exist.
        startIndex += startIndex > 0 ? 3 : mCategoryGUID.equalsIgnoreCase(Utilities.getEmptyGuid()) ? 0 : 1;
        // The verses are copied, so later changes to the adapter list do not affect the background
        // task.
        final List<ListModel> verses = new ArrayList<>(list.subList(startIndex, mAdapter.getItemsList().size()));

        new DbHandlerTask<>(new DbHandlerTask.CallBacks<String>() {
            @Override
            public String doInBackGround() {
                ScriptureBrain scriptureBrain = ScriptureBrain.getInstance(null);
                //Reindex all verses in the category. Database error if one is left out
                scriptureBrain.reIndexCollectionVerses(verses, mCategoryGUID);
                return null;
            }

            @Override
            public void onResultReceived(String result) {}
        }).execute();
    }

    /**
     * In the background, gives the dragged folder the shown category's own parent, so it moves up
     * one level. A null lookup result is stored as "". The row is removed from the list at once.
     */
    private void moveFolderUp(){
        final ListModel item = mAdapter.getItemsList().get(mFromPosition);
        DbHandlerTask<String> task = new DbHandlerTask<>(new DbHandlerTask.CallBacks<String>() {
            @Override
            public String doInBackGround() {
                Category category = new Category(mContext, item.getId());
                String parentGUID = Query.SELECT("ParentCategoryGuid").FROM("Categories")
                        .WHERE("CategoryGuid", mCategoryGUID)
                        .ExecuteString(mContext);
                category.ParentCategoryGUID = parentGUID == null ? "" : parentGUID;
                category.update();
                return null;
            }

            @Override
            public void onResultReceived(String result) {}
        });
        task.execute();

        mAdapter.getItemsList().remove(mFromPosition);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Re-sort categories in collection based on list movements and start updating db folders sort order.
     */
    private void sortFolders() {
        // When verses are present, folders sit at indices 2 to n+1 for n collections (for example,
        // 3 folders span 2 to 4). Otherwise every row after index 0 is taken. Unlike sortVerses,
        // this passes a subList view of the adapter list, not a copy.
        final List<ListModel> collections = !mAdapter.getVersesList().isEmpty() ? mAdapter.getItemsList()
                .subList(2, mAdapter.getCollectionsList().size() + 2)
                : mAdapter.getItemsList().subList(1, mAdapter.getItemsList().size());

        new DbHandlerTask<>(new DbHandlerTask.CallBacks<String>() {
            @Override
            public String doInBackGround() {
                ScriptureBrain scriptureBrain = ScriptureBrain.getInstance(null);
                scriptureBrain.reIndexCollections(collections);
                return null;
            }
            @Override
            public void onResultReceived(String result) {}
        }).execute();
    }

    private void sortMyVersesFolders(){
        // Hands every row of the adapter list to reIndexCollections; it is the same list object
        // unless that list is empty.
        final List<ListModel> collections = !mAdapter.getItemsList().isEmpty() ? mAdapter.getItemsList(): new ArrayList<>();
        new DbHandlerTask<>(new DbHandlerTask.CallBacks<String>() {
            @Override
            public String doInBackGround() {
                ScriptureBrain scriptureBrain = ScriptureBrain.getInstance(null);
                //Reindex all folders in the list.
                scriptureBrain.reIndexCollections(collections);
                return null;
            }

            @Override
            public void onResultReceived(String result) {}
        }).execute();
    }

}
