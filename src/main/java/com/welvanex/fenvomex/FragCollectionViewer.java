/*
 * Shows one collection as a scrolling list: its child folders first, then its verses, with two
 * header rows between them when both exist, or every one of the user's verses when the guid is
 * "Master". Each load goes through DbHandlerTask: doInBackGround calls loadCollections, which
 * rebuilds mVerses, mCollections and mMainList from the database, and onResultReceived hands those
 * lists to the RecyclerAdapter and may then open memorizing or the frequency dialog. Sort modes
 * are kept per collection in Preferences and become SQL ORDER BY clauses or in-memory comparators.
 * Drag sorting sets mIsSorting, inserts a drop row and shows a Done item that reloads. Row
 * positions are turned into verse indexes by subtracting the folder count plus two header rows.
 */
package com.welvanex.fenvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.DbHandlerTask;
import com.welvanex.ItemChangeListener;
import com.welvanex.ItemTouchHelperCallBack;
import com.welvanex.ListModel;
import com.welvanex.RecyclerAdapter;
import com.welvanex.RecyclerItemClickListener;
import com.welvanex.RecyclerItemLongClickListener;
import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.fab_menu.FabItemClickListener;
import com.welvanex.fab_menu.FabMenu;
import com.ncapdevi.fragnav.FragNavController;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.util.FrequencyChangeUtils;
import com.welvanex.fenvomex.util.Logger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FragCollectionViewer extends STFragment implements FabItemClickListener, ItemChangeListener,
        DbHandlerTask.CallBacks<List<ListModel>>, DialogInterface.OnClickListener, RecyclerItemLongClickListener, RecyclerItemClickListener {
    /**
     * Prefix of the Preferences key for this collection's verse sort mode; the collection guid is
     * appended, so each collection keeps its own mode. Mode 1 orders by due date, 2 by Bible
     * order, and any other value, including the -1 stored for drag or stop, falls to the default
     * order in getVerseOrderByString.
     */
    private static final String KEY_CAT_VERSE_SORT = "SortCollectionVersesBy";
    /**
     * Prefix of the per-collection Preferences key for folder order: 1 due date, 2 alphabetical,
     * any other value the stored display index order.
     */
    private static final String KEY_FOLDER_SORT = "DefaultSortCollectionFoldersBy";
    /**
     * Read from the "collectionGuid" argument. "Master" means all user verses and the empty guid
     * means the top level. Many methods call equalsIgnoreCase on it, so it must be set before
     * onCreateView.
     */
    private String sCollectionGuid;
    private TextView tvCollectionName;
    /**
     * Verse rows (type 2) in display order. For a normal collection they are built from mRsVerses,
     * so index i here and row i there describe the same verse.
     */
    private List<ListModel> mVerses;
    /**
     * Set in loadCollections when the first two verses are memorized and follow each other in the
     * same book and chapter; when true, tapping a memorized verse goes through the combine dialog.
     */
    private boolean bSequentialCollection = false;
    /**
     * Child folder rows (type 1), sorted by sortFolders before they are copied into mMainList.
     */
    private List<ListModel> mCollections;
    /**
     * Each flag is read by startTypingScreen to pick which verse indexes to send to FragMemorize,
     * and is cleared there after use.
     */
    private boolean bUserRequestedCombinedVerses, bMemorizingNewVerses, bUserRequestedCombinedDueOnly;
    /**
     * mRsVerses holds this category's verses in the chosen sort order; mVersesToBeFiltered is a
     * second load of the category used to find the clicked verse inside its memorized subset.
     */
    private Recordset mRsCollections, mRsVerses, mVersesToBeFiltered;
    /**
     * True while drag sorting. It switches the options menu to a single Done item, removes the
     * long-click listener and enables drag in the touch callback. loadCollections sets it back to
     * false.
     */
    private boolean mIsSorting;
    private FabMenu mFabMenu;
    private String mCategoryName;
    /**
     * Set by getCollection when the parent guid is a real guid; it picks the fab menu layout and
     * the drop-row label in prepForDragging.
     */
    private boolean mHasParent;
    /**
     * Rows the adapter shows: a folder header at 0, folders at 1..k, a verse header at k+1 and
     * verses from k+2, when both kinds exist; otherwise only the one kind with no headers. With 3
     * folders, the verse at position 7 is verse index 7 - (3 + 2) = 2.
     */
    private List<ListModel> mMainList;

    /**
     * Labels for the sort dialog, rebuilt on every load. onClick compares the chosen label with
     * the string resources, so each label also serves as the action key.
     */
    private List<String> mDialogItems;
    /**
     * Index into mVerses and mVersesToBeFiltered of the verse being opened, after the folder rows
     * and headers are subtracted.
     */
    private int mTargetVerseIndex;
    private RecyclerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private boolean mIsReview;
    /**
     * The running load; replaced on each load and asked to cancel in onPause.
     */
    private DbHandlerTask<List<ListModel>> mTask;
    /**
     * Set by fillVerses from the row count; it decides whether headers are added, where the drop
     * row goes and whether auto-review starts.
     */
    private boolean mHasVerses = false;
    /**
     * From the "trigger_frequency_change" argument; makes the first finished load open the
     * frequency dialog, then it is cleared.
     */
    private boolean mTriggerFrequencyChange;
    /**
     * Drag and drop callback for the list; drag is enabled only while sorting, and getCollection
     * passes it the parent guid to move items up to.
     */
    private ItemTouchHelperCallBack callBack;

    /**
     * Tags and notes per verse, keyed "BookName_Chapter_Verse"; for book Genesis, chapter 1, verse
     * 1 the key is Genesis_1_1. Built by loadNotesAndTags and read by both fillVerses methods.
     */
    private HashMap<String, ArrayList<Record>> tagMap, noteMap;

    /**
     * Activity stored in onCreate; used for queries, dialogs, broadcasts and menu invalidation.
     */
    private FragmentActivity context;
    /**
     * From the "verseGuid" argument; in review mode onResultReceived opens this verse directly and
     * then clears it.
     */
    private String mVerseGUID;

    /**
     * Registers for refresh messages while visible; onPause removes the receiver, so edits made
     * elsewhere reload this list only when it is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Verse edits, verse deletes and category edits each cause a full reload through
        // startCollectionAsync. refreshCollectionView sends msg_VerseEdited, so a frequency change
        // reloads this screen as well.
        IntentFilter filter = new IntentFilter("msg_VerseEdited");
        filter.addAction("msg_VerseDeleted");
        filter.addAction("msg_CategoryEdited");

        LocalBroadcastManager.getInstance(context).registerReceiver(refreshBroadcastReceiver, filter);
        Utilities.HideKeyboard(context);
    }

    /**
     * Pairs with onResume: the receiver is removed and any running load is asked to cancel so its
     * result is not delivered while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshBroadcastReceiver);
        if (mTask != null) {
            mTask.cancel(true);
        }
    }

    /**
     * Reads the launch arguments; this must run before onCreateView, which queries by
     * sCollectionGuid using context.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored here because onCreateView and the load methods use it for database queries.
        context = getActivity();

        setHasOptionsMenu(true);
        setTitle(getString(R.string.collection_title));

        // Without arguments every field stays at its default and sCollectionGuid stays null, while
        // later methods dereference it, so callers must always pass a bundle.
        Bundle args = getArguments();
        if (args != null) {
            sCollectionGuid = args.getString("collectionGuid");
            mCategoryName = args.getString("CategoryName");
            mIsReview = args.getBoolean("is_context_review");
            // Defaults to false when the key is missing.
            mTriggerFrequencyChange = args.getBoolean("trigger_frequency_change", false);
            mVerseGUID = args.getString("verseGuid");
        }
    }

    /**
     * Rebuilt whenever invalidateOptionsMenu is called, which happens after each load and when
     * sorting starts or ends. Item ids 1 to 8 match the switch in onOptionsItemSelected; the third
     * argument sets display order.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While sorting the menu holds only the Done action, shown with its text through a custom
        // action view.
        if (mIsSorting) {
            MenuItem item = menu.add(0, 10, 0, R.string.done);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item.setActionView(R.layout.menu_item);
            TextView button = (TextView) item.getActionView();
            button.setText(item.getTitle());
            // Done starts a new load; loadCollections clears mIsSorting, so the list is rebuilt
            // from the database and the normal menu returns.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTask = new DbHandlerTask<>(FragCollectionViewer.this);
                    mTask.execute();
                }
            });
        } else {
            // Review is offered only for a real collection that has verses; review always starts
            // from the first verse, so the target index is reset.
            if (!sCollectionGuid.equalsIgnoreCase("Master") && mVerses != null && mVerses.size() > 0) {
                mTargetVerseIndex = 0;
                menu.add(0, 1, 4, R.string.collection_review);
            }

            menu.add(0, 4, 6, R.string.utilities_menu_drawing_collection)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, 3, 5, R.string.utilities_menu_cards)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            // Frequency change needs at least one verse to change.
            if (mVerses != null && mVerses.size() > 0) {
                menu.add(0, 5, 7, R.string.collection_change_review_freq)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }

            // Edit and delete apply only to a named collection, not to Master or the top level
            // with the empty guid.
            if (!sCollectionGuid.equalsIgnoreCase("Master") && !sCollectionGuid.equalsIgnoreCase(Utilities.getEmptyGuid())) {
                menu.add(0, 7, 2, R.string.collection_edit)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

                menu.add(0, 6, 8, R.string.utilities_menu_delete_collection)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            // Sort is always listed; showSortOptions shows a toast when there are no options.
            menu.add(0, 8, 3, R.string.menu_sort)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * Handles the ids added in onCreateOptionsMenu and returns true for every id, including ones
     * it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        Bundle thisBundle = new Bundle();
        Fragment shownFragment;

        switch (id) {
            case 3:
                // Flash cards are a Pro feature; when not licensed the helper shows the upgrade
                // dialog and nothing else happens.
                if (checkProLicenseOrShowUpgrade()) {
                    if (mVerses.size() > 0) {
                        shownFragment = new FragFlashCard();
                        thisBundle.putInt("iVerseIndex", 0);
                        thisBundle.putString("collectionGuid", sCollectionGuid);
                        shownFragment.setArguments(thisBundle);
                        Utilities.transact(shownFragment);
                    } else {
                        AlertStacked statement = new AlertStacked(context);
                        statement.setTitle(R.string.categories_empty)
                                .setPositiveButton(android.R.string.ok, null)
                                .setMessage(R.string.collection_empty_flash).show();
                    }
                }
                break;
            // Drawings are Pro-gated and need at least one verse; otherwise an alert explains why
            // nothing opens.
            case 4:
                if (checkProLicenseOrShowUpgrade()) {
                    if (mVerses.size() > 0) {
                        Utilities.HideKeyboard(context);
                        // The keyboard is hidden first and the transaction runs 300 ms later.
                        new Handler().postDelayed((new Runnable() {

                            @Override
                            public void run() {

                                FragIllustrationViewer newFragment = new FragIllustrationViewer();
                                Bundle args = new Bundle();
                                args.putString("collectionGuid", sCollectionGuid);
                                args.putString("categoryName", mCategoryName);
                                // A new ArrayList copy of the list is stored, so the list the
                                // bundle holds is not the one loadCollections later replaces.
                                args.putSerializable("verses", new ArrayList<>(mVerses));
                                newFragment.setArguments(args);


                                Utilities.transact(newFragment, true, true);


                            }
                        }), 300);
                    } else {
                        new AlertStacked(context)
                                .setTitle(R.string.illustrations_scrn_title)
                                .setMessage(R.string.collection_no_verses_for_drawings)
                                .setPositiveButton(android.R.string.ok, null).show();
                    }
                }
                break;
            // Review from the first verse; an empty memoryVerseGuid tells FragMemorize to start at
            // iIndex 0.
            case 1:
                shownFragment = new FragMemorize();
                thisBundle.putInt("iIndex", 0);
                thisBundle.putString("memoryVerseGuid", "");
                thisBundle.putString("collectionGuid", sCollectionGuid);
                shownFragment.setArguments(thisBundle);
                Utilities.transact(shownFragment);
                break;
            case 8:
                showSortOptions();
                break;
            case 7:
                thisBundle.putString("collectionGuid", sCollectionGuid);
                shownFragment = new FragEditCollection();
                shownFragment.setArguments(thisBundle);
                Utilities.transact(shownFragment);
                break;
            // Delete asks for confirmation first; on confirm the category is deleted, a sync
            // starts and this screen is popped off the bottom navigation stack.
            case 6:
                AlertDialog.Builder deleteBuild = new AlertDialog.Builder(context, R.style.AppAlertDialogTheme);

                deleteBuild.setTitle(R.string.delete_collection);
                deleteBuild.setMessage(R.string.edit_coll_delete_msg)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                ScriptureBrain ds = ScriptureBrain.getInstance(context);
                                ds.deleteCategory(sCollectionGuid);
                                SyncWorker.start(context);
                                FragNavController btmNav = BottomNavigationController.getInstance();
                                btmNav.popFragment();
                            }
                        }).setNeutralButton(android.R.string.cancel, null)
                        .setCancelable(true)
                        .show();
                break;
            // Frequency change is Pro-gated and asks for confirmation before any verse is updated.
            case 5:
                if (checkProLicenseOrShowUpgrade()) {
                    showCollectionFrequencyConfirmationDialog();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Builds the list and touch helper, then init triggers the first load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.frag_collection_viewer_recyc, container, false);

        tvCollectionName = rootView.findViewById(R.id.tvCollectionName);
        // The title comes straight from the Categories row; for Master no row is expected, and
        // startCollectionAsync replaces and hides it.
        tvCollectionName.setText(Query.SELECT("CategoryName")
                .FROM("Categories")
                .WHERE("CategoryGuid", sCollectionGuid)
                .ExecuteString(context));

        mRecyclerView = rootView.findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        mAdapter = new RecyclerAdapter(context);
        mAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // The callback is created before init because getCollection, called from init, sets its
        // parent guid.
        callBack = new ItemTouchHelperCallBack(context, 2, sCollectionGuid);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callBack);
        touchHelper.attachToRecyclerView(mRecyclerView);
        return init(rootView);
    }

    /**
     * Wires the fab menu and starts the first load; order matters because setUpCollectionView
     * needs mHasParent from getCollection.
     */
    private View init(View rootView) {

        mFabMenu = rootView.findViewById(R.id.fab_menu);

        // Master gets no fab and skips getCollection, so mHasParent stays false and the callback
        // gets no parent guid.
        if (!sCollectionGuid.equalsIgnoreCase("Master")) {
            mFabMenu.setVisibility(View.VISIBLE);
            mFabMenu.setFabItemClickListener(this);
            getCollection();
        }

        setUpCollectionView();
        startCollectionAsync();

        return rootView;
    }

    /**
     * Starts a full reload; used for the first load, after a sort choice and on each refresh
     * broadcast.
     */
    private void startCollectionAsync() {
        if (sCollectionGuid.equals("Master")) {
            tvCollectionName.setText(getString(R.string.collection_master));
            tvCollectionName.setVisibility(View.GONE);
        }

        // A new task each time; the earlier mTask reference is overwritten without being cancelled
        // here.
        mTask = new DbHandlerTask<>(this);
        mTask.execute();
    }

    /**
     * Fills the fab menu; labels and icons must line up one to one, so the string arrays need one
     * entry for a sub-folder and four for a top-level collection.
     */
    private void setUpCollectionView() {
        int[] iconIds;
        String[] labels;
        FabMenu.MenuEditor menuEditor = mFabMenu.getMenuEditor();
        if (mHasParent) {
            labels = getResources().getStringArray(R.array.item_collection_viewer_labels);
            iconIds = new int[]{R.drawable.ic_heart};
        } else {
            // Phones in landscape get a larger child radius for the fab menu; tablets and portrait
            // keep the default.
            if (!Utilities.isTablet(getActivity()) && getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
                mFabMenu.setChildAxisRadius(R.dimen.layout_child_offset_large_land);
            }
            labels = getResources().getStringArray(R.array.item_top_level_collection_viewer_labels);
            iconIds = new int[]{
                    R.drawable.ic_folder,
                    R.drawable.ic_bible,
                    R.drawable.ic_folder,
                    R.drawable.ic_heart};
        }
        menuEditor.setItemIcons(iconIds);
        menuEditor.setItemLabels(labels);
        menuEditor.buildMenu();
    }

    /**
     * Reads this collection's Categories row to learn its parent. With no row, mHasParent stays
     * false and the callback gets the empty guid.
     */
    private Recordset getCollection() {
        Recordset rsCollection = Query.SELECT("*")
                .FROM("Categories")
                .WHERE("CategoryGuid", sCollectionGuid)
                .ExecuteRecordset(context);
        String parentGUID = "";
        if (rsCollection.recordCount > 0) {
            parentGUID = rsCollection.getData(0, "ParentCategoryGUID");
            // An empty or malformed parent guid counts as no parent.
            mHasParent = !TextUtils.isEmpty(parentGUID) && Utilities.isGuid(parentGUID);
            Logger.log("HAS_PARENT", mHasParent ? "YE~S" : "NO");
        }
        // Drops while sorting move items to the parent, or to the empty guid when there is none.
        callBack.setParentGUID(!mHasParent ? Utilities.getEmptyGuid() : parentGUID);
        return rsCollection;
    }

    /**
     * index is a mMainList position; folder rows are read directly from it, and header rows have
     * type 3, which onItemClick ignores.
     */
    public void showSubFolderVerses(int index) {
        FragCollectionViewer collViewerFrag = new FragCollectionViewer();
        Bundle args = new Bundle();

        // When a collection is selected we want to get all of the sub-categories
        // and their verses
        args.putString("collectionGuid", mMainList.get(index).getId());
        args.putString("CategoryName", mMainList.get(index).getCategoryName());

        collViewerFrag.setArguments(args);
        Utilities.transact(collViewerFrag);
    }

    /**
     * Entry point for a tapped verse row; index is its mMainList position.
     */
    public void showParentVerseDetails(int index) {
        startMemorizeOrReview(index);
    }

    /**
     * Converts a row position into a verse index and picks how memorizing starts.
     */
    private void startMemorizeOrReview(int index) {
        if (bSequentialCollection) {
            // With 2 folders, row 5 is verse index 5 - (2 + 2) = 1. With no folders there are no
            // headers, so the position is already the index.
            mTargetVerseIndex = !mCollections.isEmpty()
                    ? index - (mCollections.size() + 2)
                    : index;
            // Only memorized verses in a sequential collection get the combine dialog; every other
            // verse opens directly.
            if (mMainList.get(index).getMemorized().equalsIgnoreCase("1")) {
                AlertStacked stacked = new AlertStacked(context);
                stacked.setTitle(R.string.collection_combine_btn);
                stacked.setMessage(R.string.collection_combine_msg);
                stacked.setPositiveButton(R.string.collection_combine_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        bUserRequestedCombinedVerses = false;
                        startTypingScreen(index, false);
                    }

                });
                stacked.setPositiveButton(R.string.collection_combine_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        bUserRequestedCombinedVerses = true;
                        startTypingScreen(index, true);
                    }

                });
                stacked.show();
            } else {
                // Unmemorized verse in a sequential collection: plain typing screen.
                startTypingScreen(index, false);
            }
        } else {
            startTypingScreen(index, false);
        }
    }

    /**
     * Receives a mMainList position, not a verse index, and converts it before use. Builds the
     * FragMemorize arguments, including the list of verse indexes to cover.
     */
    private void startTypingScreen(int i, boolean bReviewAll) {

        FragMemorize newTypeVerseFragment = new FragMemorize();
        Bundle args = new Bundle();

        // iIndex is the verse index; the combined branches below overwrite it with an index in the
        // memorized subset.
        args.putInt("iIndex", !mCollections.isEmpty() ? i - (mCollections.size() + 2) : i);
        Utilities.addCrashReportContext(context, "CollectionViewer: CollectionGUID=" + sCollectionGuid);
        // The guid comes from the row itself, so it is correct whatever the header layout.
        args.putString("memoryVerseGuid", mMainList.get(i).getId());
        args.putString("collectionGuid", sCollectionGuid);

        int iFrom, iTo;
        ArrayList<Integer> aiVerses = new ArrayList<>();

        // i becomes the verse index here and is then reused as the loop counter below.
        if (!mCollections.isEmpty()) {
            i = i - (mCollections.size() + 2);
        }
        mTargetVerseIndex = i;
        // New-verse mode collects every unmemorized verse from the clicked one to the end, reading
        // mRsVerses, whose rows match mVerses by index.
        if (bMemorizingNewVerses) {
            iFrom = i;
            iTo = mVerses.size();
            for (i = iFrom; i < iTo; i++) {
                if (mRsVerses.getData(i, "Memorized").equalsIgnoreCase("0"))
                    aiVerses.add(i);
            }
            bMemorizingNewVerses = false;
        } else if (bUserRequestedCombinedDueOnly) {
            //We need the index of the first due verse.

            Recordset filteredRS = mVersesToBeFiltered.filterOn("memorized", "1");

            // The clicked verse is located by guid so its position in the memorized subset can be
            // found.
            String memoryVerseGuidOfVerseUserClickedOn = mVersesToBeFiltered.getData(mTargetVerseIndex, "memoryverseguid");

            int indexOfDueVerse = filteredRS.getIndexForKey(memoryVerseGuidOfVerseUserClickedOn);
            // getIndexForKey returns -1 when the clicked verse is not in the subset; the loop then
            // starts at 0, but iIndex below still receives -1.
            iFrom = indexOfDueVerse == -1 ? 0 : indexOfDueVerse;
            iTo = filteredRS.recordCount;
            String memorized;
            for (i = iFrom; i < iTo; i++) {
                memorized = filteredRS.getData(i, "Memorized") == null ? "0" : filteredRS.getData(i, "Memorized");
                // A missing Priority counts as 0, which is below the 0.8 limit, so such a verse is
                // included.
                Float overdue = filteredRS.getData(i, "Priority") == null ? 0 : Float.valueOf(filteredRS.getData(i, "Priority"));
                // Collects memorized verses from the clicked one onward whose Priority is below
                // 0.8.
                if (memorized.equalsIgnoreCase("1") && overdue < 0.8) {
                    aiVerses.add(i);
                }
            }

            // FragMemorize gets the filtered subset, so ai_verses and iIndex refer to rows of this
            // subset, not of mVerses.
            args.putSerializable("record_set", filteredRS);
            args.putInt("iIndex", indexOfDueVerse);
            // Cleared so the next tap uses the default path.
            bUserRequestedCombinedDueOnly = false;
        } else if (bUserRequestedCombinedVerses) {
            //We need the index of the first memorized verse.

            Recordset filteredRS = mVersesToBeFiltered.filterOn("memorized", "1");

            // Same lookup as the due-only branch, but every memorized verse from the clicked one
            // onward is collected.
            String memoryVerseGuidOfVerseUserClickedOn = mVersesToBeFiltered.getData(mTargetVerseIndex, "memoryverseguid");

            int indexOfFirstMemorizedVerse = filteredRS.getIndexForKey(memoryVerseGuidOfVerseUserClickedOn);
            iFrom = indexOfFirstMemorizedVerse == -1 ? 0 : indexOfFirstMemorizedVerse;
            iTo = filteredRS.recordCount;
            // Collects subset indexes whose Memorized value is "1", starting at the clicked verse
            // or at 0 when it was not found.
            for (i = iFrom; i < iTo; i++) {
                if (filteredRS.getData(i, "Memorized").equalsIgnoreCase("1")) {
                    aiVerses.add(i);
                }
            }

            args.putSerializable("record_set", filteredRS);
            args.putInt("iIndex", indexOfFirstMemorizedVerse);
            // Cleared after use; the combine dialog sets it again on the next tap.
            bUserRequestedCombinedVerses = false;
        } //end bUserRequestedCombinedVerses

        // Only the presence of the key matters; its value is empty.
        if (bReviewAll) {
            args.putString("reviewAll", "");
        }

        // Empty when no mode flag was set, which is the case for a plain verse tap.
        args.putIntegerArrayList("ai_verses", aiVerses);
        newTypeVerseFragment.setArguments(args);
        Utilities.transact(newTypeVerseFragment);
    }

    /**
     * Opens the verse named in the arguments directly, without an index or verse list.
     */
    private void startAddAndMemorizeReview() {
        FragMemorize shownFragment = new FragMemorize();
        Bundle thisBundle = new Bundle();
        thisBundle.putString("memoryVerseGuid", mVerseGUID);
        thisBundle.putString("collectionGuid", sCollectionGuid);
        shownFragment.setArguments(thisBundle);
        Utilities.transact(shownFragment);
    }

    // Fab item click listener interface
    @Override
    public void onFabItemClicked(int id) {
        // Each fab id picks a destination; the chosen fragment is pushed onto the bottom
        // navigation stack after the switch.
        Fragment fragment = null;
        switch (id) {
            case 1:
                //Add verse
                fragment = new FragEditVerseNew();
                Bundle args = new Bundle();
                args.putString("categoryGuid", sCollectionGuid);
                fragment.setArguments(args);
                break;
            case 4:
                //Add folder
                fragment = new FragEditCollection();
                Bundle bundle = new Bundle();
                // At the top level the empty guid becomes "", so the new folder is created without
                // a parent; otherwise it nests under this collection.
                String prntCatGuid = sCollectionGuid.equalsIgnoreCase(Utilities.getEmptyGuid()) ? "" : sCollectionGuid;
                bundle.putString("ParentCategoryGUID", prntCatGuid);
                bundle.putString("CategoryName", tvCollectionName.getText().toString());
                fragment.setArguments(bundle);
                break;
            case 2:
                //Add bible verses
                fragment = AddBibleChapterFragment.newInstance(sCollectionGuid, null , null);
                break;
            case 3:
                // Id 3 is passed to the main activity's menu handler.
                if (getActivity() != null) {
                    ((ActivityMain) getActivity()).onMainMenuItemClicked(3);
                }
                break;
        }
        FragNavController btmNav = BottomNavigationController.getInstance();
        btmNav.pushFragment(fragment);
    }

    /**
     * Called by DbHandlerTask; its return value reaches onResultReceived.
     */
    @Override
    public List<ListModel> doInBackGround() {
        return loadCollections();
    }

    /**
     * Binds the loaded rows, then after 350 ms runs the one-time actions. Because the runnable is
     * posted first but runs later, the adapter is already updated when it starts.
     */
    @Override
    public void onResultReceived(List<ListModel> result) {
        //Wait for list to finish loading before continuing
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Auto-review without a verse guid starts at mMainList position 0; mIsReview is
                // cleared so later reloads do not start it again.
                if (mIsReview && mHasVerses && mVerseGUID == null) {
                    mIsReview = false;
                    startMemorizeOrReview(0);
                } else if (mIsReview && mVerseGUID != null) {
                    //A verse was passed in, open it for memorizing
                    startAddAndMemorizeReview();
                    mIsReview = false;
                    mVerseGUID = null;
                }
                
                // Check if we should trigger frequency change
                if (mTriggerFrequencyChange && mVerses != null && mVerses.size() > 0) {
                    // Cleared before the dialog opens so a reload caused by the frequency change
                    // does not reopen it.
                    mTriggerFrequencyChange = false; // Reset flag so it doesn't trigger again
                    if (checkProLicenseOrShowUpgrade()) {
                        showCollectionFrequencyConfirmationDialog();
                    }
                }
            }
        }, 350);
        // result is the same list object as mMainList, so later edits to mMainList change the
        // adapter's data directly.
        mAdapter.setItemsList(result);
        mAdapter.setVerseList(mVerses);
        mAdapter.setCollections(mCollections);
        // loadCollections has just cleared mIsSorting, so every finished load leaves drag off, the
        // normal menu and long-clicks on.
        callBack.enableDrag(mIsSorting);
        context.invalidateOptionsMenu();
        mAdapter.setItemLongClickListener(mIsSorting ? null : this);
    }

    /**
     * Rebuilds all row lists from the database in this order: tag and note maps, folders, verses,
     * sort options, in-memory folder sort, then the combined list with headers.
     */
    private List<ListModel> loadCollections() {

        // Must run before fillVerses, which reads the maps for each verse.
        loadNotesAndTags();

        // Any drag session ends with the reload.
        if (mIsSorting) {
            mIsSorting = false;
        }

        // New lists each time; the adapter keeps the previous lists until onResultReceived swaps
        // them in.
        mVerses = new ArrayList<>();
        mCollections = new ArrayList<>();
        mMainList = new ArrayList<>();
        mHasVerses = false;

        ScriptureBrain ds;
        // Master loads every user verse through a cursor and has no folders; flag 1 reads the
        // displayIndex column.
        if (sCollectionGuid.equals("Master")) {
            ds = ScriptureBrain.getInstance(getActivity());
            Cursor cursor = ds.loadAllUserVersesCursor();
            fillVerses(cursor, 1);
            cursor.close();
        } else {
            // Builds the folder ORDER BY. In every mode, folders named Uncategorized or with no
            // name sort after the others among equal keys.
            int mode = getSortModeForFolders(sCollectionGuid);
            String orderAndGroupBy;

            switch (mode) {
                // Due-date mode orders first by MinPriority, the days until the earliest review,
                // then by display index and name.
                case 1:
                    orderAndGroupBy = "minpriority, displayindex, " +
                            "CASE WHEN categoryName " +
                            "= 'Uncategorized' OR categoryName IS NULL " +
                            "THEN 1 ELSE 0 END, categoryName";
                    break;
                // Alphabetical mode; sortFolders later applies a collator to the same list.
                case 2:
                    orderAndGroupBy = "CASE WHEN categoryName " +
                            "= 'Uncategorized' OR categoryName IS NULL " +
                            "THEN 1 ELSE 0 END, categoryName";
                    break;
                default:
                    orderAndGroupBy = "displayindex, " +
                            "CASE WHEN categoryName " +
                            "= 'Uncategorized' OR categoryName IS NULL " +
                            "THEN 1 ELSE 0 END, categoryName";
                    break;
            }
            mVerses = new ArrayList<>();

            // Loads this collection's child folders for the user. VerseCount adds up verse-range
            // lengths, so a row for verses 16 to 18 counts 3. MasteredVerseCount does the same for
            // memorized verses. MinPriority is the days from now to the earliest NextReviewOn of
            // memorized verses outside bucket -1; with none, the far-future fallback date makes it
            // a large positive number.
            Cursor cursor = Query.SELECT("a.categoryGuid AS _id, " +
                            "b.categoryName As categoryName, " +
                            "b.ParentCategoryGUID AS ParentCategoryGUID, " +
                            "(select " +
                            "sum((y.refverseend - y.refversestart) + 1) " +
                            "from memoryversesxcategories z join memoryverses y on " +
                            "y.memoryverseguid = z.memoryverseguid and y.deleted = '0' " +
                            "where z.categoryguid = a.categoryguid and z.deleted = '0') AS VerseCount, " +
                            "(select sum((y.refverseend - y.refversestart) + 1) " +
                            "from memoryversesxcategories z join memoryverses y on " +
                            "y.memoryverseguid = z.memoryverseguid and y.deleted = '0' and y.memorized = '1' " +
                            "where z.categoryguid = a.categoryGuid and z.deleted = '0') AS " +
                            "MasteredVerseCount, " +
                            "(select " +
                            "JulianDay(COALESCE(MIN(w.NextReviewOn), '2099-01-01')) - JulianDay('now') " +
                            "from memoryversesxcategories x join memoryverses w on " +
                            "x.memoryverseguid = w.memoryverseguid " +
                            "and w.deleted = '0' and w.memorized = '1' " +
                            "and w.currentBucket <> '-1' " +
                            "and w.username = a.username " +
                            "where x.categoryguid = a.categoryGuid " +
                            "and x.deleted = '0') AS MinPriority, " +
                            "a.displayIndex AS DisplayIndex")
                            .FROM("UsersXCategories a JOIN Categories b ON " +
                                    "a.CategoryGuid = b.CategoryGuid AND b.Deleted = 0")
                            .WHERE("a.deleted", "0")
                            .AND("a.userName", Utilities.getUserName(context))
                            .AND("b.ParentCategoryGUID", sCollectionGuid)
                            .ORDERBY(orderAndGroupBy)
                            .ExecuteCursor(context);

            // Each row becomes a type 1 folder; draggable is false because mIsSorting was cleared
            // above.
            while (cursor.moveToNext()) {
                ListModel collection = new ListModel();
                collection.setType(1);
                collection.setDraggable(mIsSorting);
                collection.setId(cursor
                        .getString(cursor.getColumnIndex("_id")));
                collection.setDisplayIndex(cursor
                        .getInt(cursor.getColumnIndex("DisplayIndex")));
                collection.setVerseCount(cursor
                        .getString(cursor.getColumnIndex("VerseCount")));
                collection.setCategoryName(cursor
                        .getString(cursor.getColumnIndex("categoryName")));
                collection.setParentCategoryGuid(cursor
                        .getString(cursor.getColumnIndex("ParentCategoryGUID")));
                collection.setMasteredVerseCount(cursor
                        .getString(cursor.getColumnIndex("MasteredVerseCount")));
                collection.setPriority(cursor
                        .getString(cursor.getColumnIndex("MinPriority")));
                mCollections.add(collection);

            }
            cursor.close();

            // Second load of the same category, used by startTypingScreen to build memorized
            // subsets.
            mVersesToBeFiltered = ScriptureBrain.getInstance(context).loadVersesInCategory(sCollectionGuid);

            // Ordered by this collection's verse sort mode.
            mRsVerses = getVersesForCategory(sCollectionGuid);
            if (mRsVerses.recordCount > 0) {
                String  memorized = mRsVerses.getData(0, "Memorized"),
                        refBook = mRsVerses.getData(0, "RefBook"),
                        refChapter = mRsVerses.getData(0, "RefChapter");
                // Integer.parseInt throws when RefVerseEnd is missing or not a number.
                int refVerseEnd = Integer.parseInt(mRsVerses.getData(0, "RefVerseEnd"));
                if (mRsVerses.recordCount > 1) {
                    // Sequential when both of the first two verses are memorized, share book and
                    // chapter, and the second starts right after the first ends: the first ends at
                    // verse 3 and the second starts at verse 4, so 3 + 1 == 4.
                    if (memorized.equals("1") && mRsVerses.getData(1, "Memorized").equals("1")
                            && refBook.equals(mRsVerses.getData(1, "RefBook"))
                            && refChapter.equals(mRsVerses.getData(1, "RefChapter"))
                            && refVerseEnd + 1 == Integer.parseInt(mRsVerses.getData(1, "RefVerseStart"))) {
                        bSequentialCollection = true;
                    }
                }

                // Flag 2 reads CategoryDisplayIndex, the order inside this category.
                fillVerses(mRsVerses, 2);
            }
        }

        // Built after both lists are filled, since the options depend on which lists are
        // non-empty.
        initSortingOptions();
        // Re-sorts in memory; the default case uses ListModel's own ordering.
        sortFolders(mCollections);

        mMainList.addAll(mCollections);

        // Headers appear only when both folders and verses exist: one at index 0 before the
        // folders and one after them.
        if (mHasVerses && mCollections.size() > 0) {
            mMainList.add(0, addHeader(getString(R.string.collection_sub_folder_header), 3));
            mMainList.add(addHeader(getString(R.string.collection_viewer_verse), 3));
        }

        mMainList.addAll(mVerses);

        return mMainList;
    }


    // Fills mVerses from the cursor and records whether any verses were found.
    private void fillVerses(Cursor cursor, int flag) {
        // Set from the row count before iterating, so an empty cursor leaves mHasVerses false and
        // adds nothing.
        mHasVerses = cursor.getCount() > 0;
        // Rewinds to before the first row so the loop visits every row whatever the cursor's
        // current position.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {

            ListModel verse = new ListModel();
            verse.setType(2);
            verse.setId(cursor.getString(cursor
                    .getColumnIndex("_id")));
            // Flag 1 reads the global displayIndex column, any other flag the per-category
            // CategoryDisplayIndex.
            String displayIndex = flag == 1 ? "displayIndex"
                    : "CategoryDisplayIndex";
            verse.setDisplayIndex(cursor.getInt(cursor.getColumnIndex(displayIndex)));
            verse.setReference(cursor
                    .getString(cursor.getColumnIndex("Reference")));
            verse.setVerseText(cursor
                    .getString(cursor.getColumnIndex("VerseText")));
            verse.setAbbreviation(cursor
                    .getString(cursor.getColumnIndex("Abbreviation")));
            verse.setVerseAudioRecorded(cursor
                    .getString(cursor.getColumnIndex(
                            "VerseAudioRecorded")));
            verse.setMemorized(cursor
                    .getString(cursor.getColumnIndex("Memorized")));
            verse.setPriority(cursor
                    .getString(cursor.getColumnIndex("Priority")));
            verse.setCurrentBucket(cursor
                    .getString(cursor.getColumnIndex(
                            "CurrentBucket")));
            verse.setMaxBucket(cursor
                    .getString(cursor.getColumnIndex("MaxBucket")));

            String book = cursor.getString(cursor.getColumnIndex("RefBook"));
            String chapter = cursor.getString(cursor.getColumnIndex("RefChapter"));
            String verseNum = cursor.getString(cursor.getColumnIndex("RefVerseStart"));
            // Only the range's start verse forms the key, so tags or notes on later verses of a
            // range are not attached.
            String noteKey = book.concat("_").concat(chapter).concat("_").concat(verseNum);
            // Verses with no tags or notes get fresh empty lists rather than null.
            verse.mNotes = noteMap.get(noteKey) == null ? new ArrayList<Record>() : noteMap.get(noteKey);
            verse.mTags = tagMap.get(noteKey) == null ? new ArrayList<Record>() : tagMap.get(noteKey);
            mVerses.add(verse);
        }
    }

    /**
     * Recordset version of the cursor overload; the reference columns come from mRsVerses, which
     * is also the recordset passed in by loadCollections, so row i matches.
     */
    private void fillVerses(Recordset recordset, int flag) {
        mHasVerses = recordset.recordCount > 0;
        for (int i = 0; i < recordset.recordCount; i++) {
            ListModel verse = new ListModel();
            verse.setType(2);
            verse.setId(recordset.getData(i, "_id"));
            String displayIndex = flag == 1 ? "displayIndex"
                    : "CategoryDisplayIndex";
            // Integer.parseInt throws when the display index is missing or not a number.
            verse.setDisplayIndex(Integer.parseInt(recordset.getData(i, displayIndex)));
            verse.setReference(recordset.getData(i, "Reference"));
            verse.setVerseText(recordset.getData(i, "VerseText"));
            verse.setAbbreviation(recordset.getData(i, "Abbreviation"));
            verse.setVerseAudioRecorded(recordset.getData(i, "VerseAudioRecorded"));
            verse.setMemorized(recordset.getData(i, "Memorized"));
            verse.setPriority(recordset.getData(i, "Priority"));
            verse.setCurrentBucket(recordset.getData(i, "CurrentBucket"));
            verse.setMaxBucket(recordset.getData(i, "MaxBucket"));

            String book = mRsVerses.getData(i, "RefBook");
            String chapter = mRsVerses.getData(i, "RefChapter");
            String verseNum = mRsVerses.getData(i, "RefVerseStart");
            String noteKey = book.concat("_").concat(chapter).concat("_").concat(verseNum);
            verse.mNotes = noteMap.get(noteKey) == null ? new ArrayList<Record>() : noteMap.get(noteKey);
            verse.mTags = tagMap.get(noteKey) == null ? new ArrayList<Record>() : tagMap.get(noteKey);

            mVerses.add(verse);
        }
    }

    /**
     * Builds a non-clickable header row; type 3 falls to the default branch in onItemClick and
     * onItemLongClick.
     */
    private ListModel addHeader(String header, int type) {
        ListModel listModel = new ListModel();
        listModel.setType(type);
        listModel.setCategoryName(header);
        return listModel;
    }

    /**
     * Converts a verse sort mode into ORDER BY text. Mode 1 puts memorized verses first, then the
     * earliest review date; mode 2 follows Bible order by book display index, chapter and verse;
     * any other mode uses the category display index set by dragging.
     */
    private String getVerseOrderByString(int mode) {
        String orderString;

        switch (mode) {
            case 1:
                orderString = "memorized desc, " +
                        "nextReviewOn, " +
                        "a.categorydisplayIndex, " +
                        "b.displayIndex, " +
                        "a.refchapter, " +
                        "a.refversestart, " +
                        "a.refverseend";
                break;
            case 2:
                orderString = "b.displayindex, " +
                        "a.refchapter, " +
                        "a.refversestart, " +
                        "a.refverseend";
                break;
            default:
                orderString = "a.categorydisplayIndex, " +
                        "b.displayIndex, " +
                        "a.refchapter, " +
                        "a.refversestart, " +
                        "a.refverseend";
                break;
        }

        return orderString;
    }

    /**
     * Read on every load and by initSortingOptions; the key is the prefix plus the guid.
     */
    private int getSortModeForCategoryVerse(String collGuid) {
        return Preferences.getInt(KEY_CAT_VERSE_SORT + collGuid);
    }

    private void setSortModeForCategoryVerse(String categoryGuid, int mode) {
        Preferences.putInt(KEY_CAT_VERSE_SORT + categoryGuid, mode);
    }

    private int getSortModeForFolders(String collGuid) {
        return Preferences.getInt(KEY_FOLDER_SORT + collGuid);
    }

    /**
     * Writes the folder mode under the same per-guid key that getSortModeForFolders reads.
     */
    private void setSortModeForFolders(String categoryGuid, int mode) {
        Preferences.putInt(KEY_FOLDER_SORT + categoryGuid, mode);
    }

    /**
     * Loads the user's verses in the given category, ordered by the category's verse sort mode.
     */
    private Recordset getVersesForCategory(String categoryGuid) {

        //Get the sort mode
        String orderBy = getVerseOrderByString(getSortModeForCategoryVerse(categoryGuid));

        // Priority is the days until NextReviewOn; a verse due two days ago gives about -2.
        // Deleted verses and deleted category links are excluded, and only the current user's rows
        // are returned.
        return Query.SELECT("memoryverseguid AS _id, " +
                        "Reference, " +
                        "Memorized, " +
                        "SuccessCount, " +
                        "VerseText, " +
                        "JulianDay(NextReviewOn) - JulianDay('now') AS Priority, " +
                        "CurrentBucket, " +
                        "MaxBucket, " +
                        "RefBook, " +
                        "RefChapter, " +
                        "RefVerseStart, " +
                        "RefVerseEnd, " +
                        "VerseAudioRecorded, " +
                        "ReferenceAudioRecorded, " +
                        "LastMemorizedOn, " +
                        "LastVerseRecordingDate, " +
                        "LastReferenceRecordingDate, " +
                        "Illustrated, " +
                        "LastIllustrationDate, " +
                        "Abbreviation, " +
                        "categoryDisplayIndex as CategoryDisplayIndex, " +
                        "a.displayIndex as displayIndex")
                .FROM("vmemoryversesxcategories a LEFT JOIN " +
                        "BooksOfTheBible b ON a.refBook = b.bookName LEFT JOIN " +
                        "Bibles c ON a.BibleId = c.BibleId")
                .WHERE("a.deleted", "0")
                .AND("a.memoryVerseXCategoryDeleted", "0")
                .AND("categoryguid", categoryGuid)
                .AND("username", Utilities.getUserName(context))
                .ORDERBY(orderBy)
                .ExecuteRecordset(context);
    }

    /**
     * Builds the sort dialog labels. Folder options need child folders and a named collection;
     * verse options need verses, and verse dragging is not offered for Master.
     */
    private void initSortingOptions() {
        mDialogItems = new ArrayList<>();
        if (mCollections.size() > 0) {
            if (!sCollectionGuid.equalsIgnoreCase("Master") && !sCollectionGuid.equalsIgnoreCase(Utilities.getEmptyGuid())) {
                // When due-date order is on, the label changes to the stop option, so the same
                // slot toggles the mode.
                if (getSortModeForFolders(sCollectionGuid) != 1) {
                    mDialogItems.add(getString(R.string.sort_folders_by_due_date));
                } else {
                    mDialogItems.add(getString(R.string.sort_due_date_stop));
                }

                mDialogItems.add(getString(R.string.sort_folder_by_dragging));
                mDialogItems.add(getString(R.string.sort_folders_alphabetically));
            }
        }

        if (mVerses.size() > 0) {
            if (getSortModeForCategoryVerse(sCollectionGuid) != 1) {
                mDialogItems.add(getString(R.string.sort_verses_due_date));
            } else {
                mDialogItems.add(getString(R.string.sort_due_date_stop_verses));
            }
            // Master has no per-category order to drag.
            if (!sCollectionGuid.equalsIgnoreCase("Master")) {
                mDialogItems.add(getString(R.string.sort_verses_dragging));
            }
            mDialogItems.add(getString(R.string.sort_verses_bible_mode));
        }
    }

    /**
     * Shows the labels built by initSortingOptions; this fragment is the click listener, so
     * onClick receives the chosen index.
     */
    public void showSortOptions() {

        if (mDialogItems.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppAlertDialogTheme)
                    .setTitle(R.string.utilities_actions_collection);
            builder.setItems(mDialogItems.toArray(new String[mDialogItems.size()]), this)
                    .show();
        } else {
            Toast.makeText(context,
                    context.getText(R.string.sort_options_empty),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps the chosen label back to a sort mode by comparing it with each string resource.
     */
    @Override
    public void onClick(DialogInterface dialog, int position) {
        String selected = mDialogItems.get(position);

        if (selected.equalsIgnoreCase(getString(R.string.sort_folder_by_dragging))) {

            // Dragging stores -1 so the default display-index order shows the dragged order, then
            // enters drag mode without reloading.
            setSortModeForFolders(sCollectionGuid, -1);

            prepForDragging();

        } else if (selected.equalsIgnoreCase(getString(R.string.sort_verses_dragging))) {

            setSortModeForCategoryVerse(sCollectionGuid, -1);

            prepForDragging();

        } else {

            // Any other choice stores its mode and reloads, so both the SQL order and the menu
            // labels are refreshed.
            if (selected.equalsIgnoreCase(getString(R.string.sort_folders_by_due_date))) {

                setSortModeForFolders(sCollectionGuid, 1);

            } else if (selected.equalsIgnoreCase(getString(R.string.sort_due_date_stop))) {

                // Stopping due-date order stores -1, which falls back to display-index order.
                setSortModeForFolders(sCollectionGuid, -1);

            } else if (selected.equalsIgnoreCase(getString(R.string.sort_folders_alphabetically))) {

                setSortModeForFolders(sCollectionGuid, 2);

            } else if (selected.equalsIgnoreCase(getString(R.string.sort_due_date_stop_verses))) {

                setSortModeForCategoryVerse(sCollectionGuid,-1);

            } else if (selected.equalsIgnoreCase(getString(R.string.sort_verses_due_date))) {

                setSortModeForCategoryVerse(sCollectionGuid, 1);

            } else if (selected.equalsIgnoreCase(getString(R.string.sort_verses_bible_mode))) {

                setSortModeForCategoryVerse(sCollectionGuid, 2);

            }

            // Reload applies the new mode; mDialogItems is rebuilt during the load.
            startCollectionAsync();
        }

    }



    /**
     * Turns on drag mode in place without reloading; the list returns to normal only after Done
     * triggers a load.
     */
    private void prepForDragging() {

        mIsSorting = true;
        mAdapter.setItemLongClickListener(null);

        //Add a list item for dropping outside of sorting
        if (!sCollectionGuid.equalsIgnoreCase(Utilities.getEmptyGuid())) {
            // Drop row of type 5 for moving an item out of this collection; not added at the top
            // level, which has nowhere to move up to.
            ListModel model = new ListModel();
            model.setType(5);
            // With no folders and no parent the target is Uncategorized; otherwise it is the
            // parent.
            if (mCollections.isEmpty() && !mHasParent) {
                model.setReference(getString(R.string.move_up_uncategorized));
            } else {
                model.setReference(getString(R.string.move_up_parent));
            }
            // Inserted after the folder header when folders and verses both exist, otherwise at
            // the top. This shifts later rows by one while sorting.
            int pos = mCollections.isEmpty() || !mHasVerses ? 0 : 1;
            mMainList.add(pos, model);
            mAdapter.notifyItemInserted(pos);
            mRecyclerView.scrollToPosition(0);
        }

        // Every row, headers included, is marked draggable, and the whole range is redrawn.
        for (ListModel model: mMainList) {
            model.setDraggable(true);
        }
        mAdapter.notifyItemRangeChanged(0, mMainList.size());

        // Drag is enabled and the menu switches to the Done item.
        callBack.enableDrag(true);
        context.invalidateOptionsMenu();
    }

    /**
     * Rebuilds the folder and verse lists from mMainList's current order, keeping only types 1 and
     * 2, so headers and the drop row are dropped.
     */
    private void sortCompleted() {
        mIsSorting = false;
        mVerses = new ArrayList<>();
        mCollections = new ArrayList<>();

        for (ListModel model: mMainList) {
            model.setDraggable(false);
            if (model.getType() == 1) {
                mCollections.add(model);
            } else if (model.getType() == 2) {
                mVerses.add(model);
            }
        }
        context.invalidateOptionsMenu();
    }

    /**
     * Sorts folders in memory by the stored folder mode.
     */
    private void sortFolders(List<ListModel> folders) {
        switch (getSortModeForFolders(sCollectionGuid)) {
            case 1:
                dueDateSort(folders);
                break;
            case 2:

                alphabeticalSort(folders);
                break;
            default:
                Collections.sort(folders);
                break;
        }
    }

    /**
     * Compares names with a US collator at SECONDARY strength, which ignores case but keeps accent
     * differences; a collator is created on each comparison.
     */
    private void alphabeticalSort(List<ListModel> folders) {
        Collections.sort(folders, new Comparator<ListModel>() {
            @Override
            public int compare(ListModel listModel1, ListModel listModel2) {
                Collator localeCollator = Collator.getInstance(Locale.US);
                localeCollator.setStrength(Collator.SECONDARY);
                return localeCollator.compare(listModel1.getCategoryName(), listModel2.getCategoryName());
            }
        });
    }

    /**
     * Folders whose MasteredVerseCount is empty or "0" on both sides sort by name; otherwise the
     * smaller MinPriority, meaning the sooner review, comes first.
     */
    private void dueDateSort(List<ListModel> folders) {
        Collections.sort(folders, new Comparator<ListModel>() {
            @Override
            public int compare(ListModel model1, ListModel model2) {
                // An empty or missing count counts as zero.
                int masteredCount1 = Integer.parseInt(TextUtils.isEmpty(model1.getMasteredVerseCount())
                        ? "0" : model1.getMasteredVerseCount());
                int masteredCount2 = Integer.parseInt(TextUtils.isEmpty(model2.getMasteredVerseCount())
                    ? "0" : model2.getMasteredVerseCount());

                if (masteredCount1 == 0 && masteredCount2 == 0) {
                    //We want to display ordered by name
                    Collator localeCollator = Collator.getInstance(Locale.US);
                    localeCollator.setStrength(Collator.SECONDARY);
                    return localeCollator.compare(model1.getCategoryName(), model2.getCategoryName());
                }

                // A missing priority becomes 999999, placing that folder after any folder with a
                // real value.
                float priority1 = Float.parseFloat(TextUtils.isEmpty(model1.getPriority())
                        ? "999999" : model1.getPriority());
                float priority2 = Float.parseFloat(TextUtils.isEmpty(model2.getPriority())
                        ? "999999" : model2.getPriority());
                if (priority1 < priority2)
                    return -1;
                else if (priority1 > priority2)
                    return 1;
                else
                    return 0;
            }
        });
    }

    /**
     * True when any memorized verse has a Priority below 1; a missing Priority counts as 99999 and
     * so is not due. The argument is not read.
     */
    private boolean doesHaveVersesDue(int i) {

        for (int x = 0; x < mVerses.size(); x++) {
            String memorized = mVerses.get(x).getMemorized();
            if (memorized.equalsIgnoreCase("1") && Float.valueOf(
                    mVerses.get(x).getPriority() == null
                            ? "99999" : mVerses.get(x).getPriority()) < 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * position is the mMainList row; type tells folder (1) from verse (2).
     */
    @Override
    public void onItemLongClick(View view, int position, int type) {

        ListModel model = mMainList.get(position);

        switch (type) {
            default:
                break;
            case 1:
                String verseCount = model.getVerseCount();
                // A folder counts as empty when VerseCount is null or "0"; the query's SUM yields
                // null for a folder with no verses.
                boolean isEmpty = verseCount == null || verseCount.equalsIgnoreCase("0");
                // The index passed is position minus 1 when verses exist, which removes the folder
                // header row in front of the folders.
                Utilities.showCollectionContextMenu(this,
                        context,
                        model.getId(),
                        model.getCategoryName(),
                        model.getParentCategoryGuid(),
                        mVerses.isEmpty() ? position : position - 1,
                        isEmpty);
                break;
            case 2:

                // Verse index: with 2 folders, row 6 becomes 6 - (2 + 2) = 2.
                int i = mCollections.isEmpty() ? position : position - (mCollections.size() + 2);

                Utilities.showVerseContextMenu(this,
                        model.getId(),
                        model.getReference(),
                        model.getVerseText(),
                        model.getCurrentBucket(),
                        model.getMaxBucket(),
                        model.getMemorized(),
                        sCollectionGuid,
                        i,
                        context,
                        model.getAbbreviation());
                break;

        }

    }

    /**
     * Row taps: folders open a nested viewer, verses start memorizing, and header or drop rows do
     * nothing.
     */
    @Override
    public void onItemClick(View view, int position, int type) {

        switch (type) {
            default:
                // Do nothing
                break;
            case 1:
                showSubFolderVerses(position);
                break;
            case 2:
                showParentVerseDetails(position);
                break;
        }

    }

    /**
     * Called after a context-menu delete. Here type 1 means a verse and any other value a folder,
     * the reverse of the row types, and position is an index within that list, not a mMainList
     * row.
     */
    @Override
    public void onItemDeleted(int type, int position) {
        if (type == 1) {
            // The verse is removed from mVerses by verse index, then mapped to its row by adding
            // the folders and two headers.
            mVerses.remove(position);
            if (!mCollections.isEmpty()) {
                position += mCollections.size() + 2;
            }
            mMainList.remove(position);
            // After the last verse goes, both headers go too. Example: [H, F, F, H, V]; deleting V
            // leaves [H, F, F, H]; the trailing header is removed and rows 3 and 4 reported, then
            // the leading header at 0.
            if (mVerses.isEmpty() && !mCollections.isEmpty()) {
                mMainList.remove(mMainList.size() - 1);
                mAdapter.notifyItemRangeRemoved(position - 1, 2);
                mMainList.remove(0);
                mAdapter.notifyItemRemoved(0);
                return;
            }
        } else {
            // A folder's row is its index plus 1 when verses exist, for the folder header at 0.
            mCollections.remove(position);
            if (!mVerses.isEmpty()) {
                position += 1;
            }
            mMainList.remove(position);
            // After the last folder goes, the two headers now at index 0 and 1 are removed: [H, F,
            // H, V] becomes [H, H, V] and then [V], reported as three rows removed from 0.
            if (mCollections.isEmpty() && !mVerses.isEmpty()) {
                mMainList.remove(0);
                mMainList.remove(0);
                mAdapter.notifyItemRangeRemoved(0, 3);
                return;
            }
        }
        mAdapter.notifyItemRemoved(position);
    }

    /**
     * Builds tagMap and noteMap for the user. The keys use the book name from BooksOfTheBible so
     * they match the keys fillVerses builds from RefBook.
     */
    private void loadNotesAndTags() {

        tagMap = new HashMap<>();
        noteMap = new HashMap<>();
        // Tags with Deleted equal to 1 are excluded.
        Recordset rsTags = Query.SELECT("btx.RefBookIndex, btx.RefChapter, btx.RefVerse, bt.TagName, bt.TagColor, bt.BibleTagGuid, btb.BookName")
                .FROM("BibleTagsXVerses btx " +
                                "JOIN BibleTags bt ON btx.BibleTagGuid = bt.BibleTagGuid " +
                                "JOIN BooksOfTheBible btb ON btx.RefBookIndex = btb.BookId")
                .WHERE("btx.UserName", Utilities.getUserName(context))
                .AND("btx.Deleted <> 1")
                .ORDERBY("btx.Deleted")
                .ExecuteRecordset(context);
        // Notes with empty text are skipped.
        Recordset rsNotes = Query.SELECT("bn.BibleNoteGuid,bn.RefBookIndex,bn.RefChapter,bn.RefVerse,bn.NoteText,btb.BookName")
                .FROM("BibleNotes bn " +
                        "JOIN BooksOfTheBible btb " +
                        "ON bn.RefBookIndex = btb.BookId")
                .WHERE("UserName", Utilities.getUserName(context))
                .AND("NoteText <> ''")
                .ExecuteRecordset(context);
        if (rsTags.recordCount > 0) {
            //add tags to map, if more than one, create array list and add to it
            for(int x = 0; x < rsTags.recordCount; x++){
                Record tagRecord = rsTags.getRow(x);
                String bookName = rsTags.getRow(x).getData("BookName");
                String chapter = rsTags.getRow(x).getData("RefChapter");
                String refVerseStart = rsTags.getRow(x).getData("RefVerse");
                // Same key format as fillVerses; several tags on one verse share a key and end up
                // in one list in query order.
                String key = bookName.concat("_").concat(chapter).concat("_").concat(refVerseStart);
                // The first record for a key creates its list; later ones append to it.
                if(tagMap.get(key) == null){
                    ArrayList<Record> recordArrayList = new ArrayList<>();
                    recordArrayList.add(tagRecord);
                    tagMap.put(key,recordArrayList);
                } else {
                    ArrayList<Record> recordArrayList = tagMap.get(key);
                    recordArrayList.add(tagRecord);
                    tagMap.put(key,recordArrayList);
                }
            }
        }

        if (rsNotes.recordCount > 0) {
            //add notes to map, if more than one, create array list and add to it
            for(int x = 0; x < rsNotes.recordCount; x++){
                Record noteRecord = rsNotes.getRow(x);
                String bookName = rsNotes.getRow(x).getData("BookName");
                String chapter  = rsNotes.getRow(x).getData("RefChapter");
                String refVerse = rsNotes.getRow(x).getData("RefVerse");
                // Notes use the same key scheme as tags, so a verse looks up both with one key.
                String key = bookName.concat("_").concat(chapter).concat("_").concat(refVerse);
                if(noteMap.get(key) == null){
                    ArrayList<Record> recordArrayList = new ArrayList<>();
                    recordArrayList.add(noteRecord);
                    noteMap.put(key,recordArrayList);
                } else {
                    ArrayList<Record> recordArrayList = noteMap.get(key);
                    recordArrayList.add(noteRecord);
                    noteMap.put(key,recordArrayList);
                }
            }
        }
    }

    /**
     * Reloads the whole list on any registered message; intent contents are not read.
     */
    BroadcastReceiver refreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCollectionAsync();
        }
    };

    /**
     * Check if user has Pro license, show upgrade dialog if not
     * @return true if licensed, false if upgrade dialog was shown
     */
    private boolean checkProLicenseOrShowUpgrade() {
        // Shows the upgrade dialog when unlicensed and returns false, so callers skip the gated
        // action; its upgrade button opens the subscription screen.
        if (!Utilities.isLicensed(context)) {
            AlertStacked builder = new AlertStacked(context);
            builder.setTitle(R.string.utilities_upgrade)
                    .setMessage(R.string.utilities_upgrade_msg)
                    .setPositiveButton(R.string.utilities_upgrade_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Fragment fragment = new FragSubscriptionUpgrade();
                            Utilities.transact(fragment);
                        }
                    })
                    .setNeutralButton(R.string.utilities_upgrade_no, null)
                    .setCancelable(true)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Show confirmation dialog asking if user wants to change frequency for all verses
     */
    private void showCollectionFrequencyConfirmationDialog() {
        // Yes changes frequency; the neutral button also locks it; cancel does nothing.
        AlertStacked builder = new AlertStacked(context);
        builder.setTitle(R.string.collection_change_review_freq)
                .setMessage(R.string.collection_change_freq_confirm_msg)
                .setPositiveButton(R.string.collection_freq_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Show frequency selector
                        showCollectionFrequencySelector(false);
                    }
                })
                .setNeutralButton(R.string.collection_freq_yes_and_lock, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Show frequency selector with lock option
                        showCollectionFrequencySelector(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
    
    /**
     * Show frequency selection dialog
     */
    private void showCollectionFrequencySelector(final boolean lockFrequency) {
        // Lists review buckets with the first one preselected; tapping one dismisses the dialog
        // and applies that index as the bucket at once, with no separate confirm.
        final String[] frequencyOptions = Utilities.getReviewBuckets(context, true);
        new AlertDialog.Builder(context, R.style.AppAlertDialogTheme)
                .setSingleChoiceItems(frequencyOptions, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        updateCollectionFrequency(which, lockFrequency);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true)
                .show();
    }
    
    /**
     * Update frequency for all verses in the collection
     */
    private void updateCollectionFrequency(int selectedBucket, boolean lockFrequency) {
        // Applies the chosen bucket to every verse currently in mVerses, one load and save per
        // verse, then reports and refreshes.
        if (mVerses == null || mVerses.isEmpty()) {
            return; // No verses to update
        }
        
        int updatedCount = 0;
        
        // Loop through all verses in the collection
        for (ListModel verse : mVerses) {
            String verseGuid = verse.getId();
            // Rows without a guid are skipped and not counted.
            if (verseGuid == null || verseGuid.isEmpty()) {
                continue;
            }
            
            // Load the MemoryVerse object
            MemoryVerse memVerse = new MemoryVerse(context, verseGuid);
            
            // Update the verse's frequency
            FrequencyChangeUtils.setVerseToFrequency(memVerse, selectedBucket, lockFrequency);
            
            // Save the changes
            memVerse.save();
            // Counts saved verses for the confirmation message.
            updatedCount++;
        }
        
        // Show confirmation
        showFrequencyUpdateConfirmation(updatedCount, lockFrequency, selectedBucket);
        
        // Refresh the collection view
        refreshCollectionView();
    }
    
    /**
     * Show confirmation dialog after updating frequency
     */
    private void showFrequencyUpdateConfirmation(int verseCount, boolean locked, int bucket) {
        // The count is formatted into the message resource.
        String message = getString(R.string.collection_freq_updated_msg, verseCount);
        
        // The lock note is added only when locking was chosen and the bucket index is above 0.
        if (locked && bucket > 0) {
            message += getString(R.string.collection_freq_locked_suffix);
        }
        
        AlertStacked builder = new AlertStacked(context);
        builder.setTitle(R.string.collection_freq_updated_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
    
    /**
     * Refresh the collection view to show updated frequencies
     */
    private void refreshCollectionView() {
        // Send broadcast to refresh
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("msg_VerseEdited"));

        // Also trigger a sync
        SyncWorker.start(context);
    }
}
