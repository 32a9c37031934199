/*
 * Shows a user's memory-verse collections in one list and, while a search is active, the
 * collections and verses that match the search text. Two cursor loaders feed the list: loader 0
 * fills daCategories with collection rows and loader 1 fills daUncategorizedMemoryVerses with
 * verse rows, and a bundle carrying "query" switches both to LIKE searches. The bSearching flag is
 * the shared state. runSearch and onSearchCanceled set it, setupMergeAdapter picks the section
 * layout from it, and the click handlers turn list positions into cursor rows using it together
 * with the counts recorded in onLoadFinished. Local broadcasts, registered from onResume to
 * onPause, reload the data after edits made on other screens, and the menus open other screens
 * through Utilities.transact.
 */
package com.welvanex.fenvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.commonsware.cwac.merge.MergeAdapter;
import com.welvanex.ItemChangeListener;
import com.welvanex.dal.UsersXCategory;
import com.welvanex.fab_menu.FabItemClickListener;
import com.welvanex.fab_menu.FabMenu;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.search_bar.SearchBar;
import com.welvanex.search_bar.SearchBarListener;

public class FragMyVersesOld extends STListFragment
                          implements LoaderManager.LoaderCallbacks<Cursor>,
                                     SearchBarListener,
                                     FabItemClickListener,
                                     ItemChangeListener {

    /**
     * Activity captured in onCreate; later used as the Context for dialogs, queries and inflation.
     */
    private FragmentActivity context;
    /**
     * Floating action menu from the layout; onLoadFinished may open it automatically for a user
     * with no data.
     */
    private FabMenu mFabMenu;
    private SearchView searchView;
    /**
     * Row count of the last collection cursor, or -1 before loader 0 has delivered; the click
     * handlers use it as the boundary between collection rows and the rows after them.
     */
    private int iCollectionCount = -1;
    /**
     * Row count of the last verse cursor, or -1 before loader 1 has delivered.
     */
    private int iVerseCount = -1;
    /**
     * Ensures the automatic opening of the floating menu in onLoadFinished happens at most once
     * per fragment instance.
     */
    private boolean bFabPrompted = false;
    private ActionBar actionBar;
    private DAUserCategories daCategories;
    private DAUncategorizedMemoryVerses daUncategorizedMemoryVerses;
    /**
     * True while search results are shown; it decides the adapter layout, which SQL the loaders
     * get, and how tapped positions map to cursor rows.
     */
    private boolean bSearching = false;
    private Recordset rsGroups;
    /**
     * Number of group rows assumed to come before the collection rows; every position calculation
     * in the click handlers subtracts it.
     */
    private int iGroupCount;
    /**
     * Number of non-deleted Categories rows for the user, refreshed in setupMergeAdapter when not
     * searching; when above zero, an extra master-list row follows the collections.
     */
    private int iCategoryCount = 0;
    /**
     * Passed to the context-menu helpers so that deleting an item calls back into onItemDeleted on
     * this fragment.
     */
    private ItemChangeListener mItemChangeListener = this;

    @Override
    public void onResume() {
        // A returning fragment always starts in browse mode, even if a search was active when it
        // was left.
        super.onResume();

        bSearching = false;
        IntentFilter intentFilterRefresh = null;

        // One receiver handles all four edit and delete actions, because each of them needs the
        // same full reload of both loaders.
        intentFilterRefresh = new IntentFilter("msg_VerseEdited");
        intentFilterRefresh.addAction("msg_VerseDeleted");
        intentFilterRefresh.addAction("msg_CategoryEdited");
        intentFilterRefresh.addAction("msg_CategoryDeleted");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshBroadcastReceiver, intentFilterRefresh);
        // Registration here is paired with unregistration in onPause, so broadcasts reach this
        // fragment only while it is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newCategoryBroadcastReceiver, new IntentFilter("msg_CollectionCreated"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newCategoryBroadcastReceiver);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is stored once here and is used even in callbacks that run after the
        // fragment may have detached.
        this.context = getActivity();
        setTitle(getResources().getString(R.string.myverses_title));
        // Without this call the fragment's onCreateOptionsMenu would never be invoked and the
        // my_verses menu would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle bundleToSave) {
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.my_verses, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While search results are showing, no menu item is handled and false is returned, so taps
        // on the action bar do nothing until the search is cancelled.
        if (!bSearching)
            switch (item.getItemId()) {
                case R.id.action_search:
                    Utilities.transact(getActivity(), new FragSearch(), "FragSearch");
                    return true;
                case R.id.action_add_verse:
                    Utilities.transact(getActivity(), new FragEditVerse(), "FragEditVerse");
                    return true;
                case R.id.action_create_collection:
                    Utilities.transact(getActivity(), new FragEditCollection(), "FragEditCollection");
                    return true;
                case R.id.action_verse_library:
                    Utilities.transact(getActivity(), new FragVerseLibrary(), "FragVerseLibrary");
                    return true;
                case R.id.action_help:
                    Utilities.transact(context, new FragInstructions(), "FragInstructions");
                    return true;
                case R.id.action_change_filter:
                    // +-+-+-+-+-+-+-+-+-+-+-+-+-+
                    // Huge TODO here.
                    // +-+-+-+-+-+-+-+-+-+-+-+-+-+
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }

        return false;

    }

    /**
     * Switches the list into search mode and reloads both sections filtered by queryText.
     */
    private void runSearch(String queryText) {

        // Set before setupMergeAdapter, because that method reads this flag to add the verse
        // section and to skip the master-list row and the count queries.
        bSearching = true;

        setupMergeAdapter(null, true);

        Bundle queryBundle = new Bundle();
        queryBundle.putString("query", queryText);

        // restartLoader discards the existing loader and builds a new one from this bundle;
        // onCreateLoader then sees a non-null "query" and returns the LIKE search SQL instead of
        // the full listing.
        getLoaderManager().restartLoader(0, queryBundle, this);
        getLoaderManager().restartLoader(1, queryBundle, this);

        // Adapters are notified and the list is re-laid out straight away, so the new section
        // layout shows before the filtered cursors arrive.
        daUncategorizedMemoryVerses.notifyDataSetChanged();
        daCategories.notifyDataSetChanged();

        getListView().requestLayout();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The layout must contain the search bar, the floating menu and a ListView with id
        // android.R.id.list, which onActivityCreated looks up.
        View v = inflater.inflate(R.layout.frag_my_verses, container, false);

        SearchBar searchBar = (SearchBar) v.findViewById(R.id.search_bar);
        searchBar.setSearchBarChangeListener(this);

        mFabMenu = (FabMenu) v.findViewById(R.id.fab_menu);
        mFabMenu.setFabItemClickListener(this);

        // Only phones in landscape get the larger radius for the floating menu's children; tablets
        // keep the layout default.
        if (!Utilities.isTablet(context)) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mFabMenu.setChildAxisRadius(R.dimen.layout_child_offset_large_land);
            }
        }

        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initLoader reuses an existing loader with the same id if there is one, so forceLoad is
        // called to run a fresh query either way.
        LoaderManager lm = getLoaderManager();
        lm.initLoader(0, null, this);
        lm.getLoader(0).forceLoad();

        lm.initLoader(1, null, this);
        lm.getLoader(1).forceLoad();

        // The adapters start without cursors; onLoadFinished swaps the loaded cursors into them,
        // so they must exist before results are delivered.
        daCategories = new DAUserCategories(context, null);
        daUncategorizedMemoryVerses = new DAUncategorizedMemoryVerses(getActivity(), null, Utilities.getEmptyGuid(), this);
        setupMergeAdapter(null, true);

        // Both listeners below receive raw ListView positions that include the section header rows
        // added in setupMergeAdapter.
        final ListView lv = (ListView) getView().findViewById(android.R.id.list);

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {

                Log.v("long clicked", "pos: " + position);

                // Position 0 is the "My collections" header added first in setupMergeAdapter, so
                // subtracting 1 makes the first collection row index 0.
                position = position - 1;

                // In search mode the list is header, collection rows, verses header, then verse
                // rows, with no master-list row.
                if (bSearching) {

                    // Rows below iGroupCount are group rows; the dialog offers to share the
                    // group's invite using the AccessCode and GroupName values of that rsGroups
                    // row.
                    if (position < iGroupCount) {

                        // Copied into a final local so the anonymous click listener can capture
                        // it.
                        final int fiPos = position;
                        new AlertStacked(context)
                                .setTitle(getResources().getString(R.string.myverses_group_options))
                                .setPositiveButton(getResources().getString(R.string.myverses_share), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        Utilities.sendGroupInvite(context, rsGroups.getData(fiPos, "AccessCode"), rsGroups.getData(fiPos, "GroupName"));
                                    }
                                })
                                .create()
                                .show();

                        // Show collections.
                    } else if (position < iCollectionCount) {
                        // With iGroupCount 0 and three collection rows, a raw position of 2
                        // becomes 1 and selects row 1 of the collection cursor.
                        position = position - iGroupCount;
                        Cursor cur = daCategories.getCursor();
                        cur.moveToPosition(position);
                        String verseCount = cur.getString(cur.getColumnIndex("VerseCount"));
                        // A missing or "0" VerseCount marks the collection as empty for the
                        // context menu; the SQL sum yields NULL when a collection has no linked
                        // verses.
                        boolean bIsEmpty = verseCount == null || verseCount.equalsIgnoreCase("0");

                        Utilities.showCollectionContextMenu(mItemChangeListener, context,
                                cur.getString(cur.getColumnIndex("_id")),
                                cur.getString(cur.getColumnIndex("categoryName")),
                                "query", position, bIsEmpty);

                    } else {

                        // Show verses.
                        position = position - 1 - iCollectionCount - iGroupCount;
                        // The subtraction above skips the verses header. With three collections
                        // and no groups, raw position 6 becomes 5, then 5 - 1 - 3 = 1, which is
                        // verse cursor row 1.
                        Cursor cur = daUncategorizedMemoryVerses.getCursor();
                        cur.moveToPosition(position);

                        Utilities.showVerseContextMenu(mItemChangeListener,
                                cur.getString(cur.getColumnIndex("_id")),
                                cur.getString(cur.getColumnIndex("reference")),
                                cur.getString(cur.getColumnIndex("verseText")),
                                cur.getString(cur.getColumnIndex("CurrentBucket")),
                                cur.getString(cur.getColumnIndex("MaxBucket")),
                                cur.getString(cur.getColumnIndex("memorized")),
                                Utilities.getEmptyGuid(), position, context);
                    }

                } else {

                    // Browse mode layout: header, collection rows, then the master-list row only
                    // when iCategoryCount is above zero; the offset records whether that extra row
                    // is present.
                    int iHeaderHideOffset = 0;

                    if (iCategoryCount > 0) {
                        iHeaderHideOffset = 1;
                    }

                    if (position < iGroupCount) {

                        final int fiPos = position;
                        new AlertStacked(context)
                                .setTitle(getResources().getString(R.string.myverses_group_options))
                                .setPositiveButton(getResources().getString(R.string.myverses_share), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        Utilities.sendGroupInvite(context, rsGroups.getData(fiPos, "AccessCode"), rsGroups.getData(fiPos, "GroupName"));
                                    }
                                })
                                .create()
                                .show();
                    } else if (position < (iCollectionCount + iGroupCount) - 1) {

                        position = position - iGroupCount;
                        Cursor cur = daCategories.getCursor();
                        cur.moveToPosition(position);
                        String verseCount = cur.getString(cur.getColumnIndex("VerseCount"));
                        boolean bIsEmpty = verseCount == null || verseCount.equalsIgnoreCase("0");

                        Utilities.showCollectionContextMenu(mItemChangeListener, context,
                                cur.getString(cur.getColumnIndex("_id")),
                                cur.getString(cur.getColumnIndex("categoryName")),
                                "query", position, bIsEmpty);
                    } else if (position < (iCollectionCount + iGroupCount) ) {

                        // The last collection position opens the master-list menu using that
                        // cursor row's _id, without subtracting iGroupCount.
                        Cursor cur = daCategories.getCursor();
                        cur.moveToPosition(position);

                        Utilities.showMasterListContextMenu(context, cur.getString(cur.getColumnIndex("_id")), position);

                    } else if (iHeaderHideOffset == 1 && position == iCollectionCount) {

                        Utilities.showMasterListContextMenu(context, "Master", position);

                    } else if (position > iCollectionCount + iGroupCount + iHeaderHideOffset + 2) {

                        position = position - iHeaderHideOffset - 2 - (iCollectionCount + iGroupCount);
                        Cursor cur = daUncategorizedMemoryVerses.getCursor();
                        cur.moveToPosition(position);

                        Utilities.showVerseContextMenu(mItemChangeListener,
                                cur.getString(cur.getColumnIndex("_id")),
                                cur.getString(cur.getColumnIndex("reference")),
                                cur.getString(cur.getColumnIndex("verseText")),
                                cur.getString(cur.getColumnIndex("CurrentBucket")),
                                cur.getString(cur.getColumnIndex("MaxBucket")),
                                cur.getString(cur.getColumnIndex("memorized")),
                                Utilities.getEmptyGuid(), position, context);

                    }
                }
                // Returning true consumes the long press, so no ordinary click fires after it.
                return true;

            }

        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Same header adjustment as in the long-click handler: the first collection row
                // becomes position 0.
                position = position - 1;

                if (bSearching) {

                    // While searching, group rows are not handled separately: any position below
                    // iCollectionCount is treated as a collection row.
                    if (position < iCollectionCount) {

                        // Opens the collection viewer for the tapped row, passing its GUID and
                        // name as arguments.
                        position = position - iGroupCount;
                        Cursor cur = daCategories.getCursor();
                        cur.moveToPosition(position);
                        FragCollectionViewer frag = new FragCollectionViewer();
                        Bundle b = new Bundle();
                        b.putString("collectionGuid", cur.getString(cur.getColumnIndex("_id")));
                        b.putString("CategoryName", cur.getString(cur.getColumnIndex("categoryName")));
                        frag.setArguments(b);
                        Utilities.transact(getActivity(), frag, "FragCollectionViewer");

                    } else {

                        // One row for the verses header and then the collection rows are skipped;
                        // with two collections, raw position 5 becomes 4, then 3, then 1, which is
                        // verse row 1.
                        position = position - 1;
                        position = position - iCollectionCount;
                        Cursor cur = daUncategorizedMemoryVerses.getCursor();
                        cur.moveToPosition(position);
                        FragMemorize memFrag = new FragMemorize();
                        Bundle memorizationBundle = new Bundle();
                        // The memorize screen gets both the verse's row index and its GUID, plus
                        // the empty GUID as the collection.
                        memorizationBundle.putInt("iIndex", position);
                        memorizationBundle.putString("memoryVerseGuid", cur.getString(cur.getColumnIndex("_id")));
                        memorizationBundle.putString("collectionGuid", Utilities.getEmptyGuid());
                        memFrag.setArguments(memorizationBundle);
                        Utilities.transact(getActivity(), memFrag, "FragMemorize");
                    }

                } else {

                    int iHeaderHideOffset = 0;
                    if (iCategoryCount > 0) {
                        iHeaderHideOffset = 1;
                    }

                    // Any position inside the collection block opens that cursor row in the
                    // viewer; group rows are not subtracted here.
                    if (position < iCollectionCount + iGroupCount) {

                        Cursor cur = daCategories.getCursor();
                        cur.moveToPosition(position);
                        FragCollectionViewer frag = new FragCollectionViewer();
                        Bundle b = new Bundle();
                        b.putString("collectionGuid", cur.getString(cur.getColumnIndex("_id")));
                        b.putString("CategoryName", cur.getString(cur.getColumnIndex("categoryName")));
                        frag.setArguments(b);
                        Utilities.transact(getActivity(), frag, "FragCollectionViewer");

                    } else if (iHeaderHideOffset == 1 && position == iCollectionCount) {

                        FragCollectionViewer frag = new FragCollectionViewer();
                        Bundle b = new Bundle();
                        b.putString("collectionGuid", "Master");
                        frag.setArguments(b);
                        Utilities.transact(getActivity(), frag, "FragCollectionViewer");

                    }
                }
            }

        });

    }

    @Override
    public void onSearchTextChange(String s) {

        // An empty string starts no search, so clearing the text keeps the last results until the
        // search is cancelled.
        if (!s.isEmpty()) {
            runSearch(s);
        }

    }

    /**
     * Leaves search mode and rebuilds the browse list after a 250 ms delay on the main thread.
     */
    @Override
    public void onSearchCanceled() {
        // Cleared at once, not inside the delayed task, so setupMergeAdapter and onCreateLoader
        // already see browse mode when the task runs.
        bSearching = false;
        Handler updater = new Handler();
        updater.postDelayed(new Runnable() {
            @Override
            public void run() {

                setupMergeAdapter(null, false);

                // Null arguments make onCreateLoader return the unfiltered SQL for both loaders.
                getLoaderManager().restartLoader(0, null, FragMyVersesOld.this);
                getLoaderManager().restartLoader(1, null, FragMyVersesOld.this);

                daUncategorizedMemoryVerses.notifyDataSetChanged();
                daCategories.notifyDataSetChanged();
            }

        }, 250L);
    }

    @Override
    public void onFabItemClicked(int id) {
        // Each item opens a screen through Utilities.transact; any other id is ignored.
        switch (id) {
            case R.id.fab_menu_stop_sign:
                Utilities.transact(getActivity(), new FragEditVerse(), "FragEditVerse");
                break;
            case R.id.fab_menu_siren:

                Fragment frag = new FragEditCollection();
                Bundle b = new Bundle();
                b.putString("collectionGuid", "");
                frag.setArguments(b);
                Utilities.transact(null, new FragEditCollection(), null);
                break;
            case R.id.fab_menu_pencil:
                Utilities.transact(null, new FragVerseLibrary(), null);
                break;
            default:
                break;
        }
    }


    /**
     * Builds a section header row: a horizontal LinearLayout holding one single-line label that is
     * cut off with an ellipsis when too long.
     */
    private View GetHeader(String sLeftLabel, String sButtonOneLabel, String sButtonTwoLabel, IHeaderActions actions) {
        LinearLayout ll = new LinearLayout(context);
        // AbsListView.LayoutParams are needed because the row is placed directly inside a ListView
        // through the merge adapter.
        ll.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);

        int iHeaderTextSize = getResources().getDimensionPixelSize(R.dimen.DimenExp_22);
        int iHeaderPadding  = getResources().getDimensionPixelSize(R.dimen.DimenExp_4);
        int iHeaderBottomPadding  = getResources().getDimensionPixelSize(R.dimen.DimenExp_3);
        int iHeaderleftMargin  = getResources().getDimensionPixelSize(R.dimen.DimenExp_16);

        TextView headerTextView = new TextView(context);
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        // setMarginStart exists from JELLY_BEAN_MR1 onward and respects right-to-left layouts;
        // older releases get a plain left margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lparams.setMarginStart(iHeaderleftMargin);
        } else {
            lparams.setMargins(iHeaderleftMargin, 0, 0, 0);
        }

        headerTextView.setLayoutParams(lparams);
        headerTextView.setText(sLeftLabel);
        // The size is read as pixels from a dimension resource, so COMPLEX_UNIT_PX stops it from
        // being scaled again.
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, iHeaderTextSize);
        headerTextView.setTextColor(getResources().getColor(R.color.black_lables));
        headerTextView.setGravity(Gravity.LEFT);
        headerTextView.setPadding(iHeaderPadding, 0, 0, iHeaderBottomPadding);
        headerTextView.setEllipsize(TextUtils.TruncateAt.END);
        headerTextView.setLines(1);
        ll.addView(headerTextView);

        return ll;
    }

    /**
     * Rebuilds the ListView's adapter from scratch, with the sections chosen by bSearching.
     */
    private void setupMergeAdapter(Bundle queryBundle, boolean bUseSearchCursor) {
        MergeAdapter adapter = new MergeAdapter();

        //Section 1: Collections
        adapter.addView(GetHeader(getResources().getString(R.string.myverses_my_collections), "", "", null));

        // The collection adapter is added in both modes, so whatever cursor daCategories holds
        // fills the rows under the first header.
        adapter.addAdapter(daCategories);

        if (!bSearching) {

            // Counts only this user's non-deleted categories; a result above zero adds the
            // master-list row below and sets the offset the click handlers use.
            iCategoryCount = Query.SELECT("COUNT(*)")
                    .FROM("Categories").WHERE("UserName", ScriptureBrain.getInstance(context).sUserName)
                    .AND("Deleted", "0").GetCount(context);

            int iUsersCats = Query.SELECT("Count(*)")
                    .FROM("UsersXCategories").WHERE("CategoryGuid", Utilities.getEmptyGuid())
                    .AND("UserName", ScriptureBrain.getInstance(context).sUserName).GetCount(context);

            // Ensures a UsersXCategories link exists between the user and the empty-GUID category,
            // created with DisplayIndex "0"; loader 0 builds its rows from UsersXCategories, so
            // categories without a link row are not listed.
            if (iUsersCats <= 0) {
                UsersXCategory ucat = new UsersXCategory(context);
                ucat.UserName = ScriptureBrain.getInstance(context).sUserName;
                ucat.CategoryGUID = Utilities.getEmptyGuid();
                ucat.DisplayIndex = "0";
                ucat.create();
            }

            int verseCount = ScriptureBrain.getInstance(context).getTotalVerseCount();

            if (iCategoryCount > 0) {

                LinearLayout cell = (LinearLayout) LayoutInflater.from(context).inflate(
                        R.layout.cell_user_category, null);
                ((TextView) cell
                        .findViewById(R.id.tvCollectionName))
                        .setText(getResources().getString(R.string.myverses_master_list));

                // The master-list row reuses the collection cell layout with the review field
                // hidden.
                cell.findViewById(R.id.tvReviewIn).setVisibility(View.GONE);

                ((TextView) cell
                        .findViewById(R.id.tvVerseCount)).setTextColor(getResources().getColor(R.color.black_lables));

                // Added as an enabled view so the ListView sends clicks and long clicks on it to
                // the listeners.
                adapter.addView(cell, true);
            }

        } else {

            // Create the section header.
            adapter.addView(GetHeader(getResources().getString(R.string.myverses_my_verses), null, null, null));

            adapter.addAdapter(daUncategorizedMemoryVerses);
        }
        setListAdapter(adapter);
    }

    /**
     * Loader 0 returns collection rows and loader 1 returns verse rows; a bundle with "query"
     * selects the search SQL, null selects the full listing. Any other id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;

        switch (id) {
            case 0:

                if (args != null) {
                    String whereClause = null;
                    // The search text is bound to a single ? parameter as %query%, so "John"
                    // matches any collection name containing it.
                    String query = args.getString("query");

                    // Each row is one linked category. VerseCount adds up (refverseend -
                    // refversestart + 1) over linked verses, so a passage spanning verses 3 to 5
                    // counts as 3. MinPriority is the number of days from now to the earliest
                    // NextReviewOn among memorized verses not in bucket -1, with a fixed fallback
                    // date used for missing values.
                    whereClause =
                            "SELECT DISTINCT "
                                    + "a.CategoryGuid AS _id, "
                                    + "b.CategoryName AS categoryName, "
                                    + "CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN CategoryName ELSE '' END AS parentCategoryName, "
                                    + "CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN a.CategoryGuid ELSE ParentCategoryGuid END AS ParentCategoryGuid, "

                                    + "  (select sum((y.refverseend - y.refversestart) + 1) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = 0 and y.username = a.username where z.categoryguid = a.categoryGuid and z.deleted = 0) "
                                    + "AS VerseCount, "

                                    + "  (select sum((y.refverseend - y.refversestart) + 1) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = 0 and y.memorized = 1 and y.username = a.username where z.categoryguid = a.categoryGuid and z.deleted = 0) "
                                    + "AS MasteredVerseCount, "

                                    + "   (select MIN(JulianDay(COALESCE(w.NextReviewOn, '2099-01-01'))) - JulianDay('now') from memoryversesxcategories x join memoryverses w on x.memoryverseguid = w.memoryverseguid and w.deleted = 0 and w.memorized = 1 and w.currentBucket <> '-1' and w.username = a.username where x.categoryguid = a.categoryGuid and x.deleted = 0) "
                                    + "AS MinPriority, "
                                    + "displayindex, "
                                    + "0 AS VersesDue "
                                    + "FROM UsersXCategories a "
                                    + "JOIN Categories b ON a.CategoryGuid = b.CategoryGuid AND b.Deleted = 0 "
                                    + "WHERE a.deleted = 0 and a.userName = '" + Utilities.getUserName(context) + "' AND categoryName like ?"
                                    + " ORDER BY displayindex, categoryName"
                    ;

                    loader = new SQLiteCursorLoader(getActivity(), DBAccess.getInstance(getActivity()), whereClause,
                            new String[] { "%" + query + "%" });

                } else {

                    // The inner query builds one row per linked category with the same counts as
                    // the search SQL. A top-level category keeps its own GUID and name, while a
                    // child takes its parent's GUID and an empty name, so the outer GROUP BY adds
                    // children into their parent's row and MAX recovers the parent's name.
                    String sql =
                            "SELECT parentCategoryGuid AS _id, "

                                    + "MAX(parentCategoryName) AS categoryName, "

                                    + "SUM(VerseCount) AS VerseCount, "
                                    + "SUM(VersesDue) AS VersesDue, "
                                    + "SUM(MasteredVerseCount) AS MasteredVerseCount, "
                                    + "MIN(MinPriority) AS MinPriority, "
                                    + "displayIndex "

                                    + "FROM ("
                                    + "SELECT CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN CategoryName ELSE '' END AS parentCategoryName, "
                                    + "CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN a.CategoryGuid ELSE ParentCategoryGuid END AS ParentCategoryGuid, "

                                    + "  (select sum((y.refverseend - y.refversestart) + 1) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = 0 and y.username = a.username where z.categoryguid = a.categoryGuid and z.deleted = 0) "
                                    + "AS VerseCount, "

                                    + "  (select sum((y.refverseend - y.refversestart) + 1) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = 0 and y.memorized = 1 and y.username = a.username where z.categoryguid = a.categoryGuid and z.deleted = 0) "
                                    + "AS MasteredVerseCount, "

                                    + "   (select MIN(JulianDay(COALESCE(w.NextReviewOn, '2099-01-01'))) - JulianDay('now') from memoryversesxcategories x join memoryverses w on x.memoryverseguid = w.memoryverseguid and w.deleted = 0 and w.memorized = 1 and w.currentBucket <> '-1' and w.username = a.username where x.categoryguid = a.categoryGuid and x.deleted = 0) "
                                    + "AS MinPriority, "
                                    + "displayindex, "
                                    + "0 AS VersesDue "
                                    + " FROM UsersXCategories a "
                                    + "JOIN Categories b ON a.CategoryGuid = b.CategoryGuid AND b.Deleted = 0 "
                                    + "WHERE a.deleted = 0 "
                                    + " AND a.userName = '" + (ScriptureBrain.getInstance(context).sUserName) + "' "
                                    + ") sub "
                                    + "WHERE parentCategoryName <> 'Uncategorized' OR (parentCategoryName = 'Uncategorized' AND sub.VerseCount <> 0) "

                                    + " GROUP BY ParentCategoryGuid ORDER BY displayindex, CASE WHEN categoryName = 'Uncategorized' OR categoryName IS NULL THEN 1 ELSE 0 END, categoryName";


                    // The outer WHERE drops an 'Uncategorized' row whose VerseCount is 0 or NULL.
                    // The ordering puts 'Uncategorized' and nameless rows after named ones within
                    // the same display index.
                    loader = new SQLiteCursorLoader(getActivity(), DBAccess.getInstance(getActivity()), sql, null);
                }
                break;

            case 1:

                if (args != null) {

                    String query = args.getString("query");
                    // The same pattern is bound twice, so a verse matches when either its text or
                    // its reference contains the search text.
                    String likeQuery = "%" + query + "%";

                    loader = new SQLiteCursorLoader(getActivity(), DBAccess.getInstance(getActivity()),
                            "SELECT memoryVerseGUID AS _id, reference, memorized, verseAudioRecorded, successcount, verseText, JulianDay(NextReviewOn) - JulianDay('now') AS Priority, CurrentBucket, MaxBucket, refBook, refChapter, refVerseStart, refVerseEnd, verseAudioRecorded, referenceAudioRecorded, lastMemorizedOn, lastVerseRecordingDate, LastReferenceRecordingDate, illustrated, lastillustrationdate, abbreviation "
                                    + "FROM vMemoryVerses a LEFT JOIN BooksOfTheBible b ON a.refBook = b.bookName LEFT JOIN bibles c ON a.bibleid = c.bibleid WHERE (verseText like ?" +
                                    " OR reference like ?) AND a.deleted = 0 and username = '" + Utilities.getUserName(context) + "' ORDER BY b.displayIndex, a.refchapter, a.refversestart, a.refverseend",
                            new String[] { likeQuery, likeQuery });

                } else {

                    // The browse listing of verses reuses the SQL that ScriptureBrain builds for
                    // the empty-GUID category.
                    String whereClause = ScriptureBrain.getInstance(getActivity()).getSqlForLoadVersesInCategory(Utilities.getEmptyGuid());
                    loader = new SQLiteCursorLoader(getActivity(), DBAccess.getInstance(getActivity()), whereClause, null);
                }
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Counts are stored before the swap so the click handlers read boundaries that match the
        // cursor now in the adapter.
        switch (loader.getId()) {
            case 0:
                iCollectionCount = cursor.getCount();
                daCategories.swapCursor(cursor);
                break;
            case 1:
                iVerseCount = cursor.getCount();
                daUncategorizedMemoryVerses.swapCursor(cursor);
                break;
        }
        // Total verse count as computed by ScriptureBrain; together with iCollectionCount it
        // decides whether the user has any data yet.
        int totalcount = ScriptureBrain.getInstance(context).getTotalVerseCount();

        // Runs after either loader finishes. When both the total verse count and iCollectionCount
        // are 0 outside a search, the floating menu opens once after 350 ms to suggest adding
        // something.
        if (totalcount == 0 && iCollectionCount == 0 && !bSearching && !bFabPrompted) {
            bFabPrompted = true;
            Handler updater = new Handler();
            updater.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFabMenu.toggle();

                }

            }, 350L);

        }
    }

    /**
     * Removing the cursors keeps the adapters from reading a cursor the loader is about to
     * release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case 0:
                daCategories.swapCursor(null);
                break;
            case 1:
                daUncategorizedMemoryVerses.swapCursor(null);
                break;
        }
    }

    @Override
    public void onItemDeleted(int iListType, int iDeletedId) {
        // A list type of 0 means a collection was deleted, so only the collection loader reloads;
        // any other value reloads the verses. Null arguments give the unfiltered SQL.
        if (iListType == 0) {
            getLoaderManager().restartLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    /**
     * Handles the four edit and delete actions registered in onResume by forcing both loaders to
     * query again.
     */
    BroadcastReceiver refreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context content, Intent intent) {
            LoaderManager lm = getLoaderManager();
            lm.initLoader(0, null, FragMyVersesOld.this);
            lm.getLoader(0).forceLoad();
            lm.initLoader(1, null, FragMyVersesOld.this);
            lm.getLoader(1).forceLoad();
        }
    };

    /**
     * Handles a newly created collection: reloads the collections, pops the current fragment from
     * the bottom navigation stack, then opens the viewer for the GUID carried in the
     * "collectionGuid" extra.
     */
    BroadcastReceiver newCategoryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context content, Intent intent) {
            LoaderManager lm = getLoaderManager();
            lm.initLoader(0, null, FragMyVersesOld.this);
            lm.getLoader(0).forceLoad();

            BottomNavigationController.getInstance().popFragment();
            FragCollectionViewer frag = new FragCollectionViewer();
            Bundle b = new Bundle();
            b.putString("collectionGuid", intent.getStringExtra("collectionGuid"));
            frag.setArguments(b);
            Utilities.transact(getActivity(), frag, "FragCollectionViewer");
        }
    };

    /**
     * Button callbacks for a section header; GetHeader accepts an instance, and every call in this
     * class passes null.
     */
    private interface IHeaderActions {

        public void OnButtonOneClick();
        public void OnButtonTwoClick();

    }
}
