/*
 * Shows the user's verse collections as a list and, while a search is active, also the collections
 * and verses that match it. onResume restarts loader 0, which builds the collection query. A full
 * load goes to a DbHandlerTask that copies the rows, sorts them by the saved sort type, and adds a
 * header row and a master-list footer before onResultReceived swaps the list into the adapter. A
 * search restarts loaders 0 and 1, and initList merges the collection rows and the verse rows into
 * itemList with a header above each group. itemList, the header flags and mIsSorting are shared by
 * the loader callbacks, the sort task, drag sorting and the delete handler, all of which index
 * into the same row layout.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.welvanex.DbHandlerTask;
import com.welvanex.ItemChangeListener;
import com.welvanex.ItemTouchHelperCallBack;
import com.welvanex.ListModel;
import com.welvanex.RecyclerAdapter;
import com.welvanex.RecyclerItemClickListener;
import com.welvanex.RecyclerItemLongClickListener;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.UsersXCategory;
import com.welvanex.fab_menu.FabItemClickListener;
import com.welvanex.fab_menu.FabMenu;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.search_bar.SearchBar;
import com.welvanex.search_bar.SearchBarListener;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FragMyVerses extends STFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SearchBarListener, FabItemClickListener,
        ItemChangeListener, RecyclerItemClickListener, RecyclerItemLongClickListener,
        DialogInterface.OnClickListener, DbHandlerTask.CallBacks<List<ListModel>> {



    /**
     * Preference flag that limits the FragHelpUsGrow dialog to the first resume after it is unset.
     */
    private final static String PREF_SHOWN_HELP_GROW = "shown_help_grow_dialog";

    /**
     * Set in both onAttach and onCreate, and used for Toasts, menus, queries and ScriptureBrain
     * lookups.
     */
    private FragmentActivity context;
    /**
     * The cursor from the last non-search load of loader 0. startSortAsync reads rows from it to
     * rebuild the collection list.
     */
    private Cursor mCursor;

    // SORTING
    private DbHandlerTask<List<ListModel>> mSortAsync;
    private boolean mIsResumed;
    /**
     * True while a sort is requested or drag sorting is active. It decides which options menu is
     * built and whether new rows are draggable, and doInBackGround resets it once a sort has run.
     */
    private boolean mIsSorting;
    private int mDataType;
    private int iGroupCount;

    /**
     * Runs after onActivityCreated has created daCategories, which this method resets before it
     * reloads.
     */
    @Override
    public void onResume() {
        super.onResume();


        // register the refresh broadcast receiver
        IntentFilter filter = new IntentFilter("msg_VerseEdited");
        // Only edit and delete broadcasts are routed to refreshBroadcastReceiver. Collection
        // creation has its own receiver below.
        filter.addAction("msg_VerseDeleted");
        filter.addAction("msg_CategoryEdited");
        filter.addAction("msg_CategoryDeleted");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshBroadcastReceiver, filter);

        // receiver for new category added
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newCategoryBroadcastReceiver,
                new IntentFilter("msg_CollectionCreated"));

        // Empties the list and its header flags, so the next cursor for loader 0 starts from a
        // blank list in onLoadFinished and doInBackGround.
        clearItemList();
        showProgress();
        daCategories.setItemsList(new ArrayList<ListModel>());
        // With no bundle, loader 0 builds the grouped collection query rather than the name
        // search.
        getLoaderManager().restartLoader(0, null, this);
        mIsResumed = true;

        // The flag is written right after the dialog is shown, so the dialog appears once unless
        // the preference is cleared.
        if (!Preferences.getBoolean(PREF_SHOWN_HELP_GROW, false)) {
            new FragHelpUsGrow().show(getChildFragmentManager(), "help_grow");
            Preferences.putBoolean(PREF_SHOWN_HELP_GROW, true);
        }
    }


    /**
     * Unregisters both receivers that onResume registered, keeping registrations paired with
     * resumes.
     */
    @Override
    public void onPause() {
        super.onPause();

        // remove the broadcast receiver
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newCategoryBroadcastReceiver);

        // cancel pending asynTasks
        if (mSortAsync != null) {
            // mSortAsync holds the latest sort task, so only that one is asked to cancel.
            mSortAsync.cancel(true);
        }
    }
    BroadcastReceiver refreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    /**
     * Reacts to a new collection: it reloads the collection list, pops the current screen and
     * opens the new collection by the guid in its "collectionGuid" extra.
     */
    BroadcastReceiver newCategoryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // initLoader reuses loader 0 if it exists, so forceLoad is needed to run its query
            // again with the new collection.
            getLoaderManager().initLoader(0, null, FragMyVerses.this);
            getLoaderManager().getLoader(0).forceLoad();
            BottomNavigationController.getInstance().popFragment();

            String categoryGuid = intent.getStringExtra("collectionGuid");
            Fragment editVerses = new FragCollectionViewer();
            Bundle savedInstanceState = new Bundle();
            savedInstanceState.putString("collectionGuid", categoryGuid);
            editVerses.setArguments(savedInstanceState);
            Utilities.transact(editVerses);
        }
    };
    /**
     * Number of collection rows shown in search mode. Verse positions are turned into verse
     * indexes and back with it (collections plus two header rows), so it must follow each
     * collection delete.
     */
    private int mCollectionCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setTitle(getString(R.string.myverses_title));
        setHasOptionsMenu(true);
        // A retained instance keeps itemList, the flags and the counts across configuration
        // changes. Only the views and the adapter are rebuilt.
        setRetainInstance(true);
    }

    /**
     * The menu depends on mIsSorting and bSearching. Each place that changes them calls
     * invalidateOptionsMenu to rebuild it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Normal mode shows the regular menu and hides the sort action during a search. Drag-sort
        // mode shows only a Done item.
        if (!mIsSorting) {
            inflater.inflate(R.menu.my_verses, menu);
            menu.findItem(R.id.action_sort).setVisible(!bSearching);
        } else {
            MenuItem item;
            item = menu.add(Menu.NONE, 10, Menu.NONE, R.string.done);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // A custom action view does not send its clicks to onOptionsItemSelected, so the
            // TextView gets its own listener that ends drag sorting.
            item.setActionView(R.layout.menu_item);

            TextView tv = (TextView) item.getActionView();
            tv.setText(item.getTitle());
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortCompleted();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Utilities.HideKeyboard(context);
        switch (item.getItemId()) {
            case R.id.action_instructions:
                Utilities.transact(new FragInstructions());
                break;
            case R.id.action_library:
                Utilities.transact(new FragVerseLibrary());
                break;
            case R.id.action_sort:
                // mTotalVerseCount is cached by checkAndCreateUserXCategory and onLoadFinished.
                // The sort options dialog reports back through onClick below.
                if (mTotalVerseCount > 0)
                    Utilities.showSortOptions(context, this);
                else
                    Toast.makeText(context, "Nothing to sort", Toast.LENGTH_SHORT).show();
                break;
            default:
        }
        return true;
    }


    //==========
    // Search
    // =========
    private boolean bSearching = false;

    /**
     * Restarts both loaders with the query in a bundle, so onCreateLoader builds the search SQL
     * for collections (0) and verses (1). An empty query clears bSearching, so loader 0's result
     * then goes through the sort path instead of initList, and loader 1's result is ignored.
     */
    private void runSearch(String query) {
        bSearching = !TextUtils.isEmpty(query);
        // A sort still running must not swap its collection list in over the search rows.
        if (mSortAsync != null)
            mSortAsync.cancel(true);
        clearItemList();
        Bundle b = new Bundle();
        b.putString("query", query);
        getLoaderManager().restartLoader(0, b, this);
        getLoaderManager().restartLoader(1, b, this);
        // Rebuilds the menu so the sort action is hidden or shown to match bSearching.
        context.invalidateOptionsMenu();
    }

    SearchBar mSearchBar;
    /**
     * Row count from the last loader 0 result. It stays -1 until the first load, so the
     * empty-state FAB toggle in onLoadFinished cannot fire before then.
     */
    private int iCollectionCount = -1;

    /**
     * Must run before onActivityCreated, whose scroll listener uses mSearchBar, and before any
     * load, since showProgress and hideProgress use mProgressBar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_my_verses, container, false);

        mSearchBar = (SearchBar) view.findViewById(R.id.search_bar);
        mSearchBar.setSearchBarChangeListener(this);
        // With a retained instance, bSearching survives a view rebuild, so the new search bar is
        // restored to that state.
        mSearchBar.enableSearch(bSearching);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        // fabMenu
        mFabMenu = view.findViewById(R.id.fab_menu);
        mFabMenu.setFabItemClickListener(this);

        // Smaller Fab menu on LANDSCAPE
        if (!Utilities.isTablet(context) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            mFabMenu.setChildAxisRadius(R.dimen.layout_child_offset_large_land);

        // insure there is link to the UNCATEGORIZED FOLDER in the UsersXCategories table
        checkAndCreateUserXCategory();

        indicesForDb();

        return view;
    }

    /**
     * Recreated in each onActivityCreated, because a retained fragment gets a new RecyclerView
     * when its view is rebuilt.
     */
    private RecyclerAdapter daCategories;
    RecyclerView list;
    /**
     * The rows shown by the adapter, in display order: collections header, collection rows, then
     * the master footer, or in search mode a verses header and verse rows after the collections.
     */
    ArrayList<ListModel> itemList;
    /**
     * Passed to the collection context menu so deletes come back to onItemDeleted.
     */
    private ItemChangeListener mItemChangeListener = this;
    /**
     * Uses getView, so it depends on onCreateView having inflated the layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize the loader
        if ((itemList == null || itemList.isEmpty()))
            getLoaderManager().initLoader(0, null, this);

        // init adapter
        daCategories = new RecyclerAdapter(context);

        // init list and set adapter
        list = (RecyclerView) getView().findViewById(R.id.list);
        daCategories.setItemClickListener(this);
        // In drag-sort mode long clicks stay off so they do not compete with dragging.
        daCategories.setItemLongClickListener(mIsSorting ? null : this);
        list.setAdapter(daCategories);
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Hides the keyboard as soon as the user starts dragging the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    mSearchBar.hideKeyboard();
            }
        });

        // The touch helper is rebuilt with the list. Its drag flag follows mIsSorting, and
        // prepForDragSort and sortCompleted later turn it on and off.
        callBack = new ItemTouchHelperCallBack(1);
        callBack.enableDrag(mIsSorting);
        ItemTouchHelper t = new ItemTouchHelper(callBack);
        t.attachToRecyclerView(list);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Refreshes the activity reference on each attach, which matters for a retained fragment
        // that outlives its first activity.
        this.context = (FragmentActivity) context;
    }

    @Override
    public void onSearchTextChange(String text) {
        // get cursor from search
        runSearch(text);
    }

    /**
     * Leaves search mode and reloads loader 0 without a bundle, which gives the grouped collection
     * list with the master footer again.
     */
    @Override
    public void onSearchCanceled() {
        bSearching = false;
        clearItemList();
        daCategories.setItemsList(new ArrayList<ListModel>());
        showProgress();
        getLoaderManager().restartLoader(0, null, this);
        context.invalidateOptionsMenu();
    }




    // ===========================================================
    // FabMenu
    // ===========================================================

    private FabMenu mFabMenu;


    /**
     * FAB positions: 1 opens a new verse editor, 2 adds a Bible chapter, 3 forwards main menu item
     * 3 to ActivityMain, and 4 opens the collection editor.
     */
    @Override
    public void onFabItemClicked(int position) {
        switch (position) {
            case 1:
                Utilities.transact(new FragEditVerseNew());
                break;
            case 2:
                Utilities.transact(AddBibleChapterFragment.newInstance(null, null, null));
                break;
            case 3:
                if (getActivity() != null)
                    ((ActivityMain)getActivity()).onMainMenuItemClicked(3);
                break;
            case 4:
                Fragment editCollection = new FragEditCollection();
                Bundle b = new Bundle();
                b.putString("collectionGuid", "");
                editCollection.setArguments(b);
                Utilities.transact(new FragEditCollection());
                break;
        }
    }



    // ===========================================================
    // On Item Click
    // ===========================================================

    @Override
    public void onItemClick(View view, int position, int type) {

        // Guards taps that arrive while the list is cleared for a reload.
        if (itemList == null || itemList.isEmpty()) {
            return;
        }

        if (bSearching) {
            Utilities.HideKeyboard(context);
        }

        ListModel model = itemList.get(position);

        // Type 1 rows are collections and open the collection viewer. Type 2 rows are verses and
        // open memorization. Header and footer types are not handled here.
        switch (type) {
            case 1:
                processFolderClicked(model);
                break;
            case 2:
                processVerseClicked(model, position);
                break;
        }
    }

    /**
     * Gets the touched model first, so a long click needs a populated itemList.
     */
    @Override
    public void onItemLongClick(View view, int position, int type) {

        ListModel model = itemList.get(position);

        if (bSearching) {
            Utilities.HideKeyboard(context);
        }

        switch (type) {
            case 1:
                // A collection row whose id is "Master" or the empty guid gets the master-list
                // menu instead of the collection menu.
                if (model.getId().equalsIgnoreCase("Master") || model.getId().equalsIgnoreCase(Utilities.getEmptyGuid())) {
                    processMasterLongClick(model, position);
                } else {
                    processFolderLongClick(model, position);
                }
                break;
            case 2:
                String memoryVerseGuid = model.getId();
                String reference = model.getReference();
                String verseText = model.getVerseText();
                String currentBucket = model.getCurrentBucket();
                String maxBucket = model.getMaxBucket();
                String memorized = model.getMemorized();
                String categoryGuid = Utilities.getEmptyGuid();
                // Turns the row position into the verse's index among the verse rows. With three
                // collections at rows 1 to 3 and the verses header at row 4, the first verse at
                // row 5 gives 5-(3+2)=0. With no collections it sits at row 2 and gives 2-2=0.
                // onItemDeleted applies the reverse offset.
                int count = mCollectionCount > 0 ? position-(mCollectionCount+2) : position-2;

                Utilities.showVerseContextMenu(this, memoryVerseGuid, reference,verseText,
                        currentBucket,maxBucket, memorized, categoryGuid,count, context, model.getAbbreviation());
                break;
        }
    }

    /**
     * Opens the collection viewer with the row's id as "collectionGuid" and its name as
     * "CategoryName".
     */
    private void processFolderClicked(ListModel model) {
        // go to the Edit Verses Fragment
        Fragment editVerses = new FragCollectionViewer();
        Bundle savedInstanceState = new Bundle();
        savedInstanceState.putString("collectionGuid", model.getId());
        savedInstanceState.putString("CategoryName", model.getCategoryName());
        editVerses.setArguments(savedInstanceState);
        Utilities.transact(editVerses);
    }

    private void processFolderLongClick(ListModel model, int position) {
        // A null count or "0" marks the collection as empty, which is passed on to the context
        // menu.
        boolean isEmpty = model.getVerseCount() == null || model.getVerseCount().equalsIgnoreCase("0");
        Utilities.showCollectionContextMenu(mItemChangeListener, context, model.getId(), model.getCategoryName(),"", position, isEmpty);
    }
    private void processMasterLongClick(ListModel model, int position) {
        Utilities.showMasterListContextMenu(context, model.getId(), position);
    }

    /**
     * Memorization starts at index 0 within the empty-guid collection, with this verse forced by
     * its guid.
     */
    private void processVerseClicked(ListModel model, int position) {
        Fragment memorize = new FragMemorize();
        Bundle b = new Bundle();
        b.putInt("iIndex", 0);
        b.putString("memoryVerseGuid", model.getId());
        b.putString("sForceVerseGuid", model.getId());
        b.putString("collectionGuid", Utilities.getEmptyGuid());
        memorize.setArguments(b);

        Utilities.transact(memorize);
    }


    // ===========================================================
    // Loader Manager
    // ===========================================================

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Stays null for an id other than 0 or 1.
        SQLiteCursorLoader loader = null;

        switch (id) {
            case 0:
                // A bundle means a search: collections whose names contain the query, ordered by
                // displayindex and then name.
                if (bundle != null) {
                    String query = bundle.getString("query");

                    // VerseCount adds (refverseend - refversestart) + 1 for each verse, so a
                    // passage of verses 3 to 5 counts as 3. MinPriority is the number of days from
                    // now to the earliest NextReviewOn among mastered verses, and a missing date
                    // counts as 2099-01-01.
                    String sql = "SELECT DISTINCT a.CategoryGuid AS _id, b.CategoryName AS categoryName, " +
                            "CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL " +
                            "THEN CategoryName ELSE '' END AS parentCategoryName, CASE WHEN " +
                            "ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN a.CategoryGuid " +
                            "ELSE ParentCategoryGuid END AS ParentCategoryGuid, "
                            + " (select sum((y.refverseend - y.refversestart) + 1) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = 0 and y.username = a.username where z.categoryguid = a.categoryGuid and z.deleted = 0) AS VerseCount, "
                            + " (select sum((y.refverseend - y.refversestart) + 1) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = 0 and y.memorized = 1 and y.username = a.username where z.categoryguid = a.categoryGuid and z.deleted = 0) AS MasteredVerseCount, "
                            + "  (select MIN(JulianDay(COALESCE(w.NextReviewOn, '2099-01-01'))) - JulianDay('now') from memoryversesxcategories x join memoryverses w on x.memoryverseguid = w.memoryverseguid and w.deleted = 0 and w.memorized = 1 and w.currentBucket <> '-1' and w.username = a.username where x.categoryguid = a.categoryGuid and x.deleted = 0) AS MinPriority, displayIndex, 0 AS VersesDue " +
                            "FROM UsersXCategories a " +
                            "JOIN Categories b ON a.CategoryGuid = b.CategoryGuid AND b.Deleted = 0 " +
                            "WHERE a.deleted = 0 and a.userName = ? AND categoryName like ? " +
                            "ORDER BY displayindex, categoryName";

                    // Query text is bound through the second placeholder, so quotes in it do not
                    // alter the SQL.
                    String[] args = new String[]{Utilities.getUserName(context), "%" + query + "%"};
                    loader = new SQLiteCursorLoader(getActivity(), DBAccess.getInstance(getActivity()), sql, args);
                } else {
                    // The grouped query below gives one row per top-level collection. Child
                    // categories fold into their parent, the empty-guid category becomes
                    // 'Uncategorized', and sums and minimums combine across the group.
                    showProgress();
                    String currentUser = ScriptureBrain.getInstance(context).sUserName;
                    String emptyGuid = Utilities.getEmptyGuid();

                    // Child rows get displayindex -1, so MAX(displayIndex) takes the parent's own
                    // index. The Uncategorized row is given 999 and sorts after the others.
                    String sql = "SELECT parentCategoryGuid AS _id, CASE WHEN parentCategoryGuid = '" + emptyGuid + "' " +
                            "THEN 'Uncategorized' ELSE (SELECT CategoryName FROM Categories WHERE CategoryGuid = sub.ParentCategoryGuid AND Deleted = 0) " +
                            "END AS categoryName, SUM(VerseCount) AS VerseCount, SUM(VersesDue) AS VersesDue, SUM(MasteredVerseCount) " +
                            "AS MasteredVerseCount, MIN(MinPriority) AS MinPriority, MAX(displayIndex) AS displayIndex FROM (SELECT CASE WHEN " +
                            "ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN a.CategoryGuid ELSE ParentCategoryGuid END AS ParentCategoryGuid, "
                            + " (select sum((y.refverseend - y.refversestart) + 1) from vmemoryversesxcategories y where y.categoryguid = a.categoryGuid and y.deleted = 0 and y.memoryVerseXCategoryDeleted = 0 and y.username = a.username) AS VerseCount, "
                            + " (select sum((y.refverseend - y.refversestart) + 1) from vmemoryversesxcategories y where y.categoryguid = a.categoryGuid and y.deleted = 0 and y.memoryVerseXCategoryDeleted = 0 and y.memorized = 1 and y.username = a.username) AS MasteredVerseCount, "
                            + " (select MIN(JulianDay(COALESCE(w.NextReviewOn, '2099-01-01'))) - JulianDay('now') from vmemoryversesxcategories w where w.categoryguid = a.categoryGuid and w.deleted = 0 and w.memoryVerseXCategoryDeleted = 0 and w.memorized = 1 and w.currentBucket <> '-1' and w.username = a.username) AS MinPriority, CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN DisplayIndex ELSE -1 END AS displayindex, 0 AS VersesDue  " +
                            "FROM UsersXCategories a " +
                            "JOIN Categories b ON a.CategoryGuid = b.CategoryGuid AND b.Deleted = 0 " +
                            "WHERE a.deleted = 0 AND a.userName = ? AND b.CategoryName <> 'Uncategorized' " +
                            "UNION ALL SELECT '" + emptyGuid + "' AS ParentCategoryGuid, "
                            + " (select sum((y.refverseend - y.refversestart) + 1) from vmemoryversesxcategories y where y.categoryguid = '" + emptyGuid + "' and y.deleted = 0 and y.memoryVerseXCategoryDeleted = 0 "
                            + "and y.username = ?) AS VerseCount, "
                            + " (select sum((y.refverseend - y.refversestart) + 1) from vmemoryversesxcategories y where y.categoryguid = '" + emptyGuid + "' and y.deleted = 0 and y.memoryVerseXCategoryDeleted = 0 and y.memorized = 1 and y.username = ?) AS MasteredVerseCount, "
                            + " (select MIN(JulianDay(COALESCE(w.NextReviewOn, '2099-01-01'))) - JulianDay('now') from vmemoryversesxcategories w where w.categoryguid = '" + emptyGuid + "' and w.deleted = 0 and w.memoryVerseXCategoryDeleted = 0 and w.memorized = 1 and w.currentBucket <> '-1' and w.username = ?) AS MinPriority, 999 AS displayindex, 0 AS VersesDue " +
                            ") sub WHERE sub.VerseCount <> 0 OR sub.ParentCategoryGuid <> ? GROUP BY ParentCategoryGuid ORDER BY displayindex, " +
                            "CASE WHEN categoryName = 'Uncategorized' OR categoryName IS NULL " +
                            "THEN 1 ELSE 0 END, categoryName";

                    // The query has five '?' placeholders, one for a.userName and three in the
                    // UNION branch, all the current user, and last the empty guid, so only an
                    // Uncategorized row without verses is left out. Elsewhere the empty guid is
                    // concatenated into the SQL text rather than bound.
                    String[] args = new String[]{currentUser, currentUser, currentUser, currentUser, emptyGuid};
                    loader = new SQLiteCursorLoader(getActivity(), DBAccess.getInstance(getActivity()), sql, args);
                }
                break;

            // For Cursor in the case of keyword search only
            case 1:
                // Verse rows are used only in search mode, where onLoadFinished sends them to
                // initList as type 2.
                if (bundle != null) {
                    String query = bundle.getString("query");

                    // Priority is the number of days until NextReviewOn, and it can be negative
                    // when a review is overdue. Rows are ordered by the book's display index, then
                    // chapter and verse range.
                    String sql = "SELECT memoryVerseGUID AS _id, Reference, Memorized, VerseAudioRecorded, successcount, " +
                            "VerseText, JulianDay(NextReviewOn) - JulianDay('now') AS Priority, CurrentBucket, MaxBucket, RefBook, RefChapter, " +
                            "RefVerseStart, RefVerseEnd, VerseAudioRecorded, ReferenceAudioRecorded, LastMemorizedOn, LastVerseRecordingDate, " +
                            "LastReferenceRecordingDate, Illustrated, lastillustrationdate, Abbreviation " +
                            "FROM vMemoryVerses a " +
                            "LEFT JOIN BooksOfTheBible b ON a.refBook = b.bookName " +
                            "LEFT JOIN bibles c ON a.bibleid = c.bibleid " +
                            "WHERE (verseText like ? OR reference like ?) AND a.deleted = 0 and username = ? ORDER BY b.displayIndex, a.refchapter, a.refversestart, a.refverseend";

                    String pattern = "%" + query + "%";
                    String[] args = new String[]{pattern, pattern, Utilities.getUserName(context)};
                    loader = new SQLiteCursorLoader(getActivity(), DBAccess.getInstance(getActivity()), sql, args);
                } else {
                    // Without a query the verses of the empty-guid collection are loaded, using
                    // the SQL that ScriptureBrain builds.
                    ScriptureBrain sb = ScriptureBrain.getInstance(getActivity());
                    loader = new SQLiteCursorLoader(getActivity(), DBAccess.getInstance(getActivity()), sb.getSqlForLoadVersesInCategory(Utilities.getEmptyGuid()), null);
                }
                break;
        }
        return loader;
    }

    /**
     * Loader 0 outside a search clears the list, keeps the cursor and starts the sort task, which
     * builds rows from it. During a search it fills collection rows through initList. Loader 1
     * fills verse rows only during a search, after the tag and note maps are loaded.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case 0:
                iCollectionCount = cursor.getCount();

                if (!bSearching) {
                    if (itemList == null) {
                        itemList = new ArrayList<>();
                    } else {
                        itemList.clear();
                    }

                    // Marks the header as absent, so doInBackGround does not drop row 0 of the
                    // fresh list, which is now empty anyway.
                    mIsFolderHeaderAdded = false;
                    mCursor = cursor;
                    startSortAsync();

                } else {
                    // Kept for the position arithmetic in onItemLongClick and onItemDeleted.
                    mCollectionCount = cursor.getCount();
                    initList(cursor, 1);
                }
                break;
            case 1:
                // load and init list
                if (bSearching) {
                    // Must run before initList type 2, which looks up each verse's notes and tags
                    // in these maps.
                    loadNotesAndTags();
                    initList(cursor, 2);
                }
                break;
        }

        // if there are no verses and no collections, toggle the FAB Menu
        mTotalVerseCount = ScriptureBrain.getInstance(context).getTotalVerseCount();
        // With no verses and no collections outside a search, the FAB menu is toggled after a 350
        // ms delay.
        if (mTotalVerseCount == 0 && iCollectionCount == 0 && !bSearching) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFabMenu.toggle();
                }
            }, 350);
        }


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    //==========
    // Update UI
    // =============
    private boolean mIsFolderHeaderAdded;
    private boolean mIsVerseHeaderAdded;
    /**
     * Adds rows from the cursor to itemList and hands the list to the adapter. Collection rows
     * (type 1) are inserted at positions 1, 2, 3 and so on, after the top header, so they stay
     * above any verse rows even when the verse loader finished first. Verse rows (type 2) are
     * appended at the end.
     */
    private void initList(Cursor cursor, int type) {

        if (itemList == null || itemList.isEmpty()) {
            itemList = new ArrayList<>();
        }

        // add folder list header
        if (!mIsFolderHeaderAdded) {
            ListModel model = new ListModel();
            model.setType(3);
            model.setCategoryName(getString(R.string.myverses_my_collections));
            itemList.add(0, model);
            mIsFolderHeaderAdded = true;
        }

        // add verse list header
        if (bSearching) {
            if (!mIsVerseHeaderAdded) {
                ListModel model = new ListModel();
                model.setType(3);
                model.setCategoryName(getString(R.string.myverses_my_verses));
                itemList.add(model);
                mIsVerseHeaderAdded = true;
            }
        }

        int footerPos = 0;

        // The cursor is read from its current position on, as the loader delivered it.
        while (cursor.moveToNext()) {
            ListModel model = new ListModel();
            String id;

            if (type == 1) {
                model.setType(type);
                model.setDraggable(mIsSorting);
                id = cursor.getString(cursor.getColumnIndex("_id"));
                model.setId(id);
                model.setVerseCount(cursor.getString(cursor.getColumnIndex("VerseCount")));
                model.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
                model.setMasteredVerseCount(cursor.getString(cursor.getColumnIndex("MasteredVerseCount")));
                model.setPriority(cursor.getString(cursor.getColumnIndex("MinPriority")));
                // footerPos counts the collection rows. After three collections it is 3, so the
                // footer below lands at row 4, right after them.
                itemList.add(++footerPos, model);
            } else if (type == 2) {
                model.setType(type);
                id = cursor.getString(cursor.getColumnIndex("_id"));
                model.setId(id);
                model.setReference(cursor.getString(cursor.getColumnIndex("Reference")));
                model.setVerseText(cursor.getString(cursor.getColumnIndex("VerseText")));
                model.setAbbreviation(cursor.getString(cursor.getColumnIndex("Abbreviation")));
                model.setVerseAudioRecorded(cursor.getString(cursor.getColumnIndex("VerseAudioRecorded")));
                model.setMemorized(cursor.getString(cursor.getColumnIndex("Memorized")));
                model.setPriority(cursor.getString(cursor.getColumnIndex("Priority")));
                model.setCurrentBucket(cursor.getString(cursor.getColumnIndex("CurrentBucket")));
                model.setMaxBucket(cursor.getString(cursor.getColumnIndex("MaxBucket")));

                // Add Notes
                String bookName = cursor.getString(cursor.getColumnIndex("RefBook"));
                String refChapter = cursor.getString(cursor.getColumnIndex("RefChapter"));
                String refVerse = cursor.getString(cursor.getColumnIndex("RefVerseStart"));
                // The key is book_chapter_verse from the verse's first verse. It has to match the
                // key built in loadNotesAndTags exactly, or the notes and tags are not found.
                String key = bookName.concat("_").concat(refChapter).concat("_").concat(refVerse);

                // A verse with no entry in the maps gets an empty list, not null.
                model.mNotes = noteMap.get(key) == null ? new ArrayList<Record>() : noteMap.get(key);
                model.mTags = tagMap.get(key) == null ? new ArrayList<Record>() : tagMap.get(key);

                itemList.add(model);
            }
        }

        // add master list footer when not searching
        if (type == 1 && !bSearching && mTotalVerseCount > 0) {
            itemList.add(footerPos+1, addFooter(mTotalVerseCount));
        }

        daCategories.setItemsList(itemList);
        hideProgress();
    }

    // Builds the master list entry holding the total verse count
    private ListModel addFooter(int verseCount) {
        ListModel model = new ListModel();
        model.setType(4);
        model.setId("Master");
        model.setCategoryName(getString(R.string.myverses_master_list));
        model.setDraggable(mIsSorting);
        model.setVerseCount(String.valueOf(verseCount));
        return model;
    }

    /**
     * Resets both header flags with the list, so the next initList or sort adds the headers again.
     */
    private void clearItemList() {
        if (itemList == null)
            itemList = new ArrayList<>();
        else
            itemList.clear();
        mIsVerseHeaderAdded =
                mIsFolderHeaderAdded = false;
    }


    // ==========
    // Create Users X Category association for 'Uncategorized' category if not present
    // ==========
    private int mTotalVerseCount;
    private void checkAndCreateUserXCategory() {
        // Counts the user's non-deleted link rows to the empty-guid category. A count of zero
        // means the link is created.
        int usersXUncategorizedCount = Query.SELECT("COUNT(*)")
                .FROM("UsersXCategories")
                .WHERE("UserName", ScriptureBrain.getInstance(context).sUserName)
                .AND("CategoryGuid", Utilities.getEmptyGuid())
                .AND("Deleted", "0")
                .GetCount(context);
        if (usersXUncategorizedCount == 0) {
            addUsersXCategoriesForUncategorized();
        }

        mTotalVerseCount = ScriptureBrain.getInstance(context).getTotalVerseCount();
    }

    /**
     * Creates the link row with DisplayIndex "0" for the current user and the empty guid.
     */
    public void addUsersXCategoriesForUncategorized() {
        UsersXCategory object = new UsersXCategory(context);
        object.UserName = ScriptureBrain.getInstance(context).sUserName;
        object.CategoryGUID = Utilities.getEmptyGuid();
        object.DisplayIndex = "0";
        object.create();
    }

    //==========
    // Indices for Memory Verses
    // ==============================
    private void indicesForDb() {
        // The flag is set only after both CREATE INDEX statements succeed. If either throws, for
        // example because the index already exists, the flag stays unset and both are tried again
        // on the next view creation.
        if (!Preferences.getBoolean("is_indices_created")) {
            new DbHandlerTask<>(new DbHandlerTask.CallBacks<Void>() {
                @Override
                public Void doInBackGround() {
                    try {
                        DBAccess.getInstance(context).executeSQL("CREATE INDEX 'inxDeleted' ON 'MemoryVerses' ('deleted' ASC)");
                        DBAccess.getInstance(context).executeSQL("CREATE INDEX 'inxCategoryGuidMemoryVerseGuidDeleted' ON 'MemoryVersesXCategories' ('CategoryGuid' ASC, 'MemoryVerseGuid' ASC, 'deleted' ASC)");
                        Preferences.putBoolean("is_indices_created", true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                public void onResultReceived(Void result) {

                }
            }).execute();
        }
    }

    /**
     * For a collection delete (type 0) the removed collection's verse count is also taken off the
     * master footer. The footer is assumed to be the last row, and it is removed when its count
     * reaches 0, for example a footer of 10 less a collection of 4 leaves 6.
     */
    @Override
    public void onItemDeleted(int type, int position) {
        // For type 1 the incoming position is the verse's index among the verse rows, so it is
        // moved past the collections and both headers. Any other type lowers mCollectionCount,
        // which the verse-position arithmetic in onItemLongClick depends on.
        if (type == 1) {
            // the verse's row after the collection rows and both headers
            position += mCollectionCount+2;
        } else
            mCollectionCount--;

        // to update count of master list
        if (type == 0) {
            ListModel model = itemList.get(position);
            int existingCount = Integer.parseInt(TextUtils.isEmpty(model.getVerseCount()) ? "0" : model.getVerseCount());

            if (existingCount > 0) {
                // get model for all verses count
                int index = itemList.size() -1;
                ListModel masterModel = itemList.get(index);
                int masterCount = Integer.parseInt(TextUtils.isEmpty(masterModel.getVerseCount()) ? "0" : masterModel.getVerseCount());
                int newMasterCount = masterCount - existingCount;

                // if it's 0 remove the last item
                if (newMasterCount == 0) {
                    itemList.remove(index);
                    daCategories.notifyItemRemoved(index);

                    // toggle FAB menu
                    mFabMenu.toggle();
                }
                // else decrement
                else {
                    itemList.get(index).setVerseCount(String.valueOf(newMasterCount));
                    daCategories.notifyItemChanged(index);
                }
            }
        }

        itemList.remove(position);
        daCategories.notifyItemRemoved(position);
    }


    // Sorting
    private ProgressBar mProgressBar;
    /**
     * Enters drag-sort mode. It turns off long clicks, marks every row draggable, enables dragging
     * in the touch helper and rebuilds the menu to show Done.
     */
    private void prepForDragSort() {
        mIsSorting = true;
        mFabMenu.setVisibility(View.INVISIBLE);

        // Set Drag for each item
        daCategories.setItemLongClickListener(null);
        for (ListModel model : itemList) {
            model.setDraggable(true);
        }
        daCategories.notifyItemRangeChanged(0, itemList.size());

        // Enable Drag and drop
        callBack.enableDrag(true);

        // Set up Menu
        context.invalidateOptionsMenu();
    }
    /**
     * Leaves drag-sort mode and saves the dragged order. The menu, FAB, search and long clicks are
     * restored, and every row is marked not draggable again.
     */
    private void sortCompleted() {
        mIsSorting = false;
        mFabMenu.setVisibility(View.VISIBLE);
        callBack.enableDrag(false); // disable drag and restore long click
        mSearchBar.enableSearch(true);
        daCategories.setItemLongClickListener(this);

        // Save the new order to the DB
        new DbHandlerTask<>(new DbHandlerTask.CallBacks<Void>() {
            @Override
            public Void doInBackGround() {
                // The clone is taken inside the task and holds the rows in their dragged order.
                // Only the header at row 0 is dropped before reIndexCollections receives the list.
                List<ListModel> list = (List<ListModel>) itemList.clone();
                list.remove(0); // drop the header row
                ScriptureBrain sb = ScriptureBrain.getInstance(context);
                sb.reIndexCollections(list);
                return null;
            }

            @Override
            public void onResultReceived(Void result) {
            }
        }).execute();

        // Unset drag and drop
        for (ListModel model : itemList) {
            model.setDraggable(false);
        }
        daCategories.notifyItemRangeChanged(0, itemList.size());

        //get menu
        context.invalidateOptionsMenu();


    }
    ItemTouchHelperCallBack callBack;

    /**
     * Receives the sort dialog choice. Index 0 saves sort type 1 (by due date), 2 saves type 2
     * (alphabetical), and both re-sort the current rows. Index 1 saves type 3 and starts manual
     * drag sorting.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case 0:
                Preferences.putInt("sort_type", 1);
                mIsSorting = true;
                startSortAsync();
                break;
            case 1:
                Preferences.putInt("sort_type", 3);
                prepForDragSort();
                break;
            case 2:
                Preferences.putInt("sort_type", 2);
                mIsSorting = true;
                startSortAsync();
                break;
        }

        // Search stays off until onResultReceived or sortCompleted turns it back on.
        mSearchBar.enableSearch(false);
    }

    /**
     * Cancels any earlier sort task before starting a new one. mSortAsync always refers to the
     * latest task, which onPause and runSearch also cancel.
     */
    private void startSortAsync() {
        // Cancel existing
        if (mSortAsync != null) {
            mSortAsync.cancel(true);
        }

        // Start Sort Async
        mSortAsync = new DbHandlerTask<>(this);
        // Runs doInBackGround and then onResultReceived below, because this fragment is the task's
        // callbacks.
        mSortAsync.execute();
    }


    /**
     * When the copied list is empty, as after a fresh load, rows are built from the cursor.
     * Otherwise the shown rows are reused for a re-sort.
     */
    @Override
    public List<ListModel> doInBackGround() {
        // The task builds and sorts its own copy of the rows from its own cursor, so the main
        // thread may clear or refill itemList, or load a new cursor, meanwhile. onResultReceived
        // swaps the copy in.
        ArrayList<ListModel> itemList = new ArrayList<>(this.itemList);
        Cursor mCursor = this.mCursor;

        // Populate LoaderArray
        if (itemList == null || itemList.isEmpty()) {
            itemList = new ArrayList<>();
            while (mCursor.moveToNext()) {
                // 1. Create new Object
                ListModel model = new ListModel();
                model.setType(1);
                model.setDraggable(mIsSorting);
                model.setId(mCursor.getString(mCursor.getColumnIndex("_id")));
                model.setDisplayIndex(mCursor.getInt(mCursor.getColumnIndex("displayIndex")));
                model.setVerseCount(mCursor.getString(mCursor.getColumnIndex("VerseCount")));
                model.setCategoryName(mCursor.getString(mCursor.getColumnIndex("categoryName")));
                model.setMasteredVerseCount(mCursor.getString(mCursor.getColumnIndex("MasteredVerseCount")));
                model.setPriority(mCursor.getString(mCursor.getColumnIndex("MinPriority")));

                // 2. Add to list
                itemList.add(model);
            }
        }

        // A reused list still has its header at row 0, which is dropped so it does not take part
        // in the sort.
        if (mIsFolderHeaderAdded && itemList.size() > 1)
            itemList.remove(0);
        // When the sort comes from the dialog, mIsSorting is true and the last row, the master
        // footer, is dropped as well. It is added back after sorting.
        if (mIsSorting && itemList.size() > 2)
            itemList.remove(itemList.size()-1);

        // 3. sort it
        int type = Preferences.getInt("sort_type");
        switch (type) {
            case 1:
                dueDateSort(itemList);
                break;
            case 2:
                alphabeticalSort(itemList);
                break;
            default:
                Collections.sort(itemList);
                break;
        }

        // The sort request has been handled, so later loads build rows that are not draggable.
        mIsSorting = false;

        // 4. Add Header
        ListModel model = new ListModel();
        model.setType(3);
        model.setCategoryName(getString(R.string.myverses_my_collections));
        itemList.add(0, model);

        // The footer is added only when the user has verses, so it always ends up as the last row.
        if (mTotalVerseCount > 0) {
            itemList.add(itemList.size(), addFooter(mTotalVerseCount));
        }
        return itemList;
    }
    /**
     * Swaps in the sorted copy and sets the header flag, because the copy already holds the
     * header.
     */
    @Override
    public void onResultReceived(List<ListModel> result) {
        // Hide progress
        hideProgress();
        if (!mSearchBar.isSearchEnabled()) {
            mSearchBar.enableSearch(true);
        }


        itemList = (ArrayList<ListModel>) result;
        mIsFolderHeaderAdded = true;
        daCategories.setItemsList(result);

    }

    /**
     * A PRIMARY-strength US collator ignores case and accent differences, so "psalms" and "Psalms"
     * compare as equal.
     */
    private void alphabeticalSort(List<ListModel> itemList) {
        Collections.sort(itemList, new Comparator<ListModel>() {
            @Override
            public int compare(ListModel render1, ListModel render2) {
                Collator collator = Collator.getInstance(Locale.US);
                collator.setStrength(Collator.PRIMARY);
                return collator.compare(render1.getCategoryName(), render2.getCategoryName());
            }
        });
    }
    private void dueDateSort(List<ListModel> itemList) {
        Collections.sort(itemList, new Comparator<ListModel>() {
            @Override
            public int compare(ListModel o1, ListModel o2) {
                // Collections are ordered by MinPriority ascending, and equal priorities, such as
                // two collections without mastered verses, are ordered by name. A missing priority
                // counts as 999999. A collection without mastered verses has no MinPriority, so it
                // sorts after any with one, for example 2.5 before 999999.
                int master1 = Integer.parseInt(TextUtils.isEmpty(o1.getMasteredVerseCount()) ? "0" : o1.getMasteredVerseCount());
                int master2 = Integer.parseInt(TextUtils.isEmpty(o2.getMasteredVerseCount()) ? "0" : o2.getMasteredVerseCount());
                float p1;
                float p2;

                p1 = Float.parseFloat(TextUtils.isEmpty(o1.getPriority()) ? "999999" : o1.getPriority());
                p2 = Float.parseFloat(TextUtils.isEmpty(o2.getPriority()) ? "999999" : o2.getPriority());

                if (p1 == p2) {
                    Collator collator = Collator.getInstance(Locale.US);
                    collator.setStrength(Collator.PRIMARY);
                    return collator.compare(o1.getCategoryName(), o2.getCategoryName());
                }

                return p1 < p2 ? -1 : p1 > p2 ? 1 : 0;
            }
        });
    }

    /**
     * Used by the reload paths. hideProgress runs once initList or the sort result has filled the
     * adapter.
     */
    private void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Keyed by book_chapter_verse, and each key holds every tag or note row for that verse. Both
     * maps are rebuilt by each call to loadNotesAndTags.
     */
    private HashMap<String, ArrayList<Record>> tagMap;
    private HashMap<String, ArrayList<Record>> noteMap;

    /**
     * Must run before initList type 2 reads from the maps. It loads the user's non-deleted tags
     * and non-empty notes, joined to BooksOfTheBible for book names.
     */
    private void loadNotesAndTags() {
        tagMap = new HashMap<>();
        noteMap = new HashMap<>();

        Recordset tagSet = Query.SELECT("btx.RefBookIndex, btx.RefChapter, btx.RefVerse, " +
                "bt.TagName, bt.TagColor, bt.BibleTagGuid, btb.BookName")
                .FROM("BibleTagsXVerses btx JOIN BibleTags bt ON btx.BibleTagGuid = bt.BibleTagGuid " +
                        "JOIN BooksOfTheBible btb ON btx.RefBookIndex = btb.BookId")
                .WHERE("btx.UserName", Utilities.getUserName(context))
                .AND("btx.Deleted <> 1")
                .ORDERBY("btx.Deleted")
                .ExecuteRecordset(context);

        Recordset noteSet = Query.SELECT("bn.BibleNoteGuid,bn.RefBookIndex,bn.RefChapter,bn.RefVerse," +
                "bn.NoteText,btb.BookName")
                .FROM("BibleNotes bn JOIN BooksOfTheBible btb ON bn.RefBookIndex = btb.BookId")
                .WHERE("UserName", Utilities.getUserName(context))
                .AND("NoteText <> ''")
                .ExecuteRecordset(context);

        if (tagSet.recordCount > 0) {
            for (int i = 0; i < tagSet.recordCount; i++) {

                Record r = tagSet.getRow(i);
                String bookName = tagSet.getRow(i).getData("BookName");
                String refChapter = tagSet.getRow(i).getData("RefChapter");
                String refVerse = tagSet.getRow(i).getData("RefVerse");
                // The book name comes from BooksOfTheBible through RefBookIndex, so it lines up
                // with the verse's RefBook when the key is built in initList.
                String key = bookName.concat("_").concat(refChapter).concat("_").concat(refVerse);

                if (tagMap.get(key) == null) {
                    ArrayList<Record> list = new ArrayList<>();
                    list.add(r);
                    tagMap.put(key, list);
                } else {
                    ArrayList<Record> list = tagMap.get(key);
                    list.add(r);
                    tagMap.put(key, list);
                }
            }
        }

        if (noteSet.recordCount > 0) {
            for (int i = 0; i < noteSet.recordCount; i++) {
                Record r = noteSet.getRow(i);
                String bookName = noteSet.getRow(i).getData("BookName");
                String refChapter = noteSet.getRow(i).getData("RefChapter");
                String refVerse = noteSet.getRow(i).getData("RefVerse");
                // A verse can hold several notes. Each one is appended to the list under the same
                // key.
                String key = bookName.concat("_").concat(refChapter).concat("_").concat(refVerse);

                if (noteMap.get(key) == null) {
                    ArrayList<Record> list = new ArrayList<>();
                    list.add(r);
                    noteMap.put(key, list);
                } else {
                    ArrayList<Record> list = noteMap.get(key);
                    list.add(r);
                    noteMap.put(key, list);
                }
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so the progress bar keeps its space in the layout.
     */
    private void hideProgress() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }
}
