/*
 * Shows a group collection's sub-folders and memory verses in one list, and lets group admins add,
 * sort, edit and delete them while members select or deselect collections. loadFoldersAndVerses
 * fetches verses and then folders from the server and merges them into mRecordset, the row list
 * that the nested GroupVerseCollAdapter reads, with header rows and a "type" column choosing each
 * row's view. Folder and verse taps come back through onItemClick and onCheckBoxClicked, which
 * open dialogs whose server calls end with a database sync and a reload. Sorting runs in a
 * DbHandlerTask that builds an id list in the background and posts it to the ScriptureGroups.axd
 * endpoint, and onPause cancels a task still running.
 */
package com.welvanex.fenvomex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.ImmutableMap;
import com.welvanex.DbHandlerTask;
import com.welvanex.GroupVersesTouchHelperCallBack;
import com.welvanex.RecyclerItemClickListener;
import com.welvanex.SyncWorker;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.fab_menu.FabItemClickListener;
import com.welvanex.fab_menu.FabMenu;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * Fragment class associated with Group Verse Collections.
 */

public class FragGroupCollectionVerses extends STFragment
        implements FabItemClickListener, RecyclerItemClickListener, DialogInterface.OnClickListener {

    /**
     * Host activity, set in onCreateView; every dialog, toast, broadcast and server call in this
     * class uses it, so those paths need the view to have been created first.
     */
    public FragmentActivity context;
    /**
     * Index of the folder row that optionSelected marks as selected, where -1 means mark none.
     * onPause stores it in the arguments under "selectedIndex" so onCreateView can restore it.
     */
    private int iSelectedIndex;
    /**
     * Guid of the category this screen lists; it is used to fetch its verses and folders and as
     * the parent for new items.
     */
    private String sCatagoryGuid;
    private RecyclerView rvGroupVerseCollection;
    /**
     * Index passed in by the parent screen, which sets it to the tapped adapter position minus
     * one.
     */
    private int mIndex;
    private GroupVerseCollAdapter mGroupVerseCollAdapter;
    private boolean mIsSelected;
    private boolean mIsAdmin;
    private Button btnSelect;
    private String sAccessCode;
    private String mGroupImgId;
    /**
     * Rows the adapter displays, in this order: an optional sub-folder header (type 4), folders
     * (type 2), an optional verse header (type 3) and verses (type 1). loadFoldersAndVerses
     * replaces it wholesale.
     */
    private Recordset mRecordset = new Recordset();
    private FabMenu mFabMenu;
    private ProgressBar mProgressBar;
    private String mGroupId;
    /**
     * True between prepForDrag and sortDragCompleted. It switches the options menu to Done, the
     * folder arrow to a drag icon, and keeps the verse icons visible.
     */
    private boolean mIsSorting;
    /**
     * True when this screen was opened from a folder row; it limits the FAB menu to a single item.
     */
    private boolean mIsSubFolder;
    private GroupVersesTouchHelperCallBack callBack;
    /**
     * Background sort currently running, kept so onPause can cancel it.
     */
    private DbHandlerTask<String[]> mSorterTask;
    private ArrayList<DataSet> mDataSets = new ArrayList<>();
    /**
     * Folder rows handed over by the parent screen under "prev", without the parent's header row.
     */
    private Recordset rsCollections = new Recordset();
    /**
     * Folder rows from the server. When the collection has no verses it is the same object as
     * mRecordset and so also holds the type 4 header at index 0; otherwise it holds folder rows
     * only.
     */
    private Recordset rsFolders = new Recordset();
    /**
     * Category that optionSelected sends to the server; selectCollection and folder clicks set it.
     */
    private String sTargetCategoryGuid = "";
    /**
     * Bible translations from the local database; loadBibleVersions overwrites row 0 as the
     * keep-current choice.
     */
    private Recordset rsBibleVersions = new Recordset();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onItemClick fills these arguments when a folder row opens a nested instance of this
        // fragment; without arguments every field keeps its default.
        if (getArguments() != null) {

            Bundle b = getArguments();

            sCatagoryGuid = b.getString("CategoryGuid");
            sAccessCode = b.getString("access_code");
            mGroupImgId = b.getString("GroupImageId");
            mGroupId = b.getString("group_id");
            mIsSelected = b.getBoolean("isSelected");
            mIsAdmin = b.getBoolean("is_admin");
            mIsSubFolder = b.getBoolean("is_sub");
            mIndex = b.getInt("index");
            rsCollections = (Recordset) b.getSerializable("prev");

        }
        setTitle(getString(R.string.group_verses_title));
        // Needed so that onCreateOptionsMenu is called and can show the sort or Done actions.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        View retView = inflater.inflate(R.layout.frag_group_collection_verses, container, false);

        setBackground((ImageView) retView.findViewById(R.id.ivBackground));

        mFabMenu = retView.findViewById(R.id.fab_menu);
        mProgressBar = retView.findViewById(R.id.progress_bar);
        btnSelect = retView.findViewById(R.id.btnSelect);

        // Admins get the floating add menu. Other users get only a Select button, which picks this
        // whole collection.
        if (mIsAdmin) {
            //Item Labels and drawables
            String[] labels;
            int[] icons;

            FabMenu.MenuEditor menuEditor = mFabMenu.getMenuEditor();
            // A top-level collection gets three icons matching cases 1 to 3 in onFabItemClicked; a
            // sub-folder's icon array has only the first entry.
            if (!mIsSubFolder) {
                labels = getResources().getStringArray(R.array.item_group_collection_viewer_labels);
                icons = new int[]{R.drawable.ic_heart, R.drawable.ic_folder, R.drawable.ic_folder};
            } else {
                labels = getResources().getStringArray(R.array.item_collection_viewer_labels);
                icons = new int[]{R.drawable.ic_heart};
            }
            menuEditor.setItemIcons(icons);
            menuEditor.setItemLabels(labels);
            menuEditor.buildMenu();
            mFabMenu.setFabItemClickListener(this);
        } else {
            mFabMenu.setVisibility(View.GONE);
            btnSelect.setVisibility(View.VISIBLE);
            btnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectCollection(sCatagoryGuid);
                }
            });

        }

        rvGroupVerseCollection = retView.findViewById(R.id.rv_list);

        rvGroupVerseCollection.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false));
        rvGroupVerseCollection.addItemDecoration(new DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL));
        mGroupVerseCollAdapter = new GroupVerseCollAdapter();
        rvGroupVerseCollection.setAdapter(mGroupVerseCollAdapter);
        mGroupVerseCollAdapter.setItemClickListener(this);

        // Drag stays off unless mIsSorting is already set; prepForDrag and sortDragCompleted
        // toggle it later.
        callBack = new GroupVersesTouchHelperCallBack();
        callBack.enableDrag(mIsSorting);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callBack);
        itemTouchHelper.attachToRecyclerView(rvGroupVerseCollection);

        // When the main activity holds a received "bible_id", a translation choice is waiting to
        // be applied. The saved selected index is restored, the matching Bible row is found,
        // optionSelected runs with it, and the received data is then cleared with an empty map so
        // the choice is applied only once. The host must be an ActivityMain for these casts.
        if (getActivity() != null && ((ActivityMain) getActivity()).getDataReceived().get("bible_id") != null) {
            String sBibleId = (String) ((ActivityMain) getActivity()).getDataReceived().get("bible_id");
            iSelectedIndex = getArguments().getInt("selectedIndex");
            loadBibleVersions();
            // Defaults to row 0, the keep-current entry, when no BibleId matches; with several
            // matches the last one wins. Example: versions with ids 0, 5 and 9 and a received "9"
            // give row 2.
            int iBibleRow = 0;
            for (int i = 0; i < rsBibleVersions.recordCount; i++)
                if (rsBibleVersions.getData(i, "BibleId").equals(sBibleId))
                    iBibleRow = i;
            // The list is not loaded in this branch; optionSelected's completion either pops this
            // screen or calls loadFoldersAndVerses.
            optionSelected(iBibleRow, null, null, null);
            ((ActivityMain) getActivity()).onDataReceived(new HashMap<>());
        } else {
            // loadBibleVersions also runs here so rsBibleVersions is ready when the keep option in
            // selectCollection calls optionSelected(0, ...).
            loadFoldersAndVerses();
            loadBibleVersions();
        }


        return retView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only admins see sort controls. invalidateOptionsMenu in prepForDrag and in the sort
        // result callbacks rebuilds this menu to switch between the two forms.
        if (mIsAdmin) {
            if (mIsSorting) {
                // The Done item uses a custom action view whose own click listener calls
                // sortDragCompleted, so the tap is handled there rather than through
                // onOptionsItemSelected.
                MenuItem done = menu.add(0, 10, 0, R.string.done);
                done.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
                done.setActionView(R.layout.menu_item);
                TextView view = (TextView) done.getActionView();
                view.setText(done.getTitle());
                view.setTextColor(getResources().getColor(R.color.colorAccent));
                view.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sortDragCompleted();
                            }
                        });
            } else
                inflater.inflate(R.menu.menu_group_collections_sort, menu);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_sort_group_collection) {
            // More than two rows means a header plus at least two items. For example, the verse
            // header plus two verses gives 3; fewer rows leave nothing to reorder.
            if (mRecordset != null && mRecordset.recordCount > 2) {
                showSortDialog();
            } else
                Toast.makeText(context, "Not enough rows to sort.", Toast.LENGTH_SHORT).show();
        }
        // Every item is reported as handled.
        return true;
    }

    /***
     * Selects a group collection. Web users are asked whether to keep their
     * current Bible translation(s) or choose a new one; other users are
     * asked to log in.
     *
     * @param categoryGuid - guid of the group category to be selected
     */
    private void selectCollection(final String categoryGuid) {
        // sTargetCategoryGuid is stored because optionSelected reads it instead of taking the guid
        // as an argument. iSelectedIndex is reset to -1 so that no folder row is marked locally
        // before the server reload.
        if (Utilities.isWebUser(context)) {
            sTargetCategoryGuid = categoryGuid;
            iSelectedIndex = -1;
            new AlertStacked(context)
                    .setTitle(R.string.group_coll_version)
                    .setMessage(R.string.group_coll_version_msg)
                    .setPositiveButton(R.string.group_coll_version_btn_keep,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Row 0 of rsBibleVersions is the keep-current entry with
                                    // BibleId 0, so the server receives 0 as the translation.
                                    optionSelected(0, "BibleVersion", "", null);
                                }
                            })
                    .setPositiveButton(R.string.group_coll_version_btn_neutral,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The translation is picked on another screen. When this
                                    // screen's view is created again, onCreateView applies any
                                    // "bible_id" left in the activity's received data.
                                    BottomNavigationController.getInstance().
                                            pushFragment(new BibleVersionFragment());
                                }
                            })

                    .show();
        } else {
            new AlertStacked(context)
                    .setTitle(R.string.group_coll_account)
                    .setMessage(R.string.group_coll_account_login_msg)
                    .setPositiveButton(R.string.group_coll_account_btn,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BottomNavigationController.getInstance().pushFragment(new FragLogin());
                                }
                            })
                    .show();
        }
    }

    /**
     * Sends the selection of sTargetCategoryGuid together with the translation at the given row of
     * rsBibleVersions. The completion runs whether or not the server call succeeded: it syncs the
     * local database and then either closes this screen, when the selected category is the one
     * shown here, or reloads the list to show the new checkmark. Always returns true.
     */
    private boolean optionSelected(int position, String title, String name, String[] params) {
        // BibleId is stored as text, and row 0 has been rewritten to "0", so the keep choice
        // parses to 0. A non-numeric id would throw NumberFormatException.
        int newVerseBible = Integer.parseInt(rsBibleVersions.getRow(position).getData("BibleId"));
        // Marks the row locally so its checkmark is right before the reload replaces the data; -1,
        // set by selectCollection, skips this step.
        if (iSelectedIndex != -1)
            rsFolders.replaceObjectInColumnAtRow(iSelectedIndex,
                    "Selected", "1");
        RewardsSystemMethods.giveBadge("Team Player", context);
        // Show and hide broadcasts are paired: the completion sends msg_HideLoadingPopup once the
        // sync has finished.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
        Utilities.selectGroupCollectionAsync(context, sAccessCode,
                Utilities.getUserName(context),
                sTargetCategoryGuid, newVerseBible,
                new Utilities.ISendCompleteStatus() {
                    @Override
                    public void onComplete(boolean success) {
                        ScriptureBrain.getInstance(context).syncDB(context,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Equal guids mean the Select button picked this whole
                                        // collection, so the screen is left. A folder chosen from
                                        // the list keeps the screen open and refreshes it.
                                        if (sTargetCategoryGuid.equalsIgnoreCase(sCatagoryGuid)) {
                                            BottomNavigationController.getInstance().popFragment();
                                        } else {
                                            loadFoldersAndVerses();
                                        }
                                        LocalBroadcastManager.getInstance(context)
                                                .sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                    }
                                });
                    }
                });
        return true;
    }

    private void loadBibleVersions() {
        // The ORDER BY puts a translation named 'Other' first and the rest alphabetically, so when
        // 'Other' exists it is the row overwritten below.
        rsBibleVersions = Query.SELECT("BibleId, Translation, Abbreviation")
                .FROM("Bibles")
                .ORDERBY("CASE WHEN Translation = 'Other' THEN 0 ELSE 1 END, Translation")
                .ExecuteRecordset(context);
        // Row 0 becomes a keep-current choice with BibleId 0, which optionSelected sends for users
        // who keep their translation. This relies on the query returning at least one row.
        rsBibleVersions.replaceObjectInColumnAtRow(0, "BibleId", "0");
        rsBibleVersions.replaceObjectInColumnAtRow(0, "Translation", "Keep Current Translation(s)");
        rsBibleVersions.replaceObjectInColumnAtRow(0, "Abbreviation", "Keep");
    }

    /**
     * Handles a tap on a folder's checkmark, where index is the adapter position. An unselected
     * folder starts the selection flow. A selected one opens a dialog that lets admins either
     * remove the collection from the group or only deselect it, and lets members deselect it. Each
     * server call ends with a sync, hiding the loading popup and reloading the list.
     */
    private void onCheckBoxClicked(int index, boolean isChecked) {
        String categoryGuid;
        // Example: with verses present the list reads [SubFolders header, A, B, Verses header,
        // ...] while rsFolders is [A, B], so tapping B at position 2 reads rsFolders row 1. With
        // no verses, rsFolders is the displayed list itself, header included, and the position is
        // used as is.
        int iSelectIndex = index;
        // Without a leading header row the folder list is offset by one from the adapter position
        if (!rsFolders.getData(0, "type").equalsIgnoreCase("4"))
            iSelectIndex = index - 1;
        if (rsFolders.getData(iSelectIndex, "selected").equalsIgnoreCase("0")) {
            selectCollection(rsFolders.getData(iSelectIndex, "categoryGuid"));
        } else {
            // Held in a local so the dialog callbacks below use this folder's guid even if a
            // reload replaces rsFolders in the meantime.
            categoryGuid = rsFolders.getData(iSelectIndex, "CategoryGuid");
            // Admins get two actions: remove the collection from the group entirely, or only
            // deselect it.
            if (mIsAdmin) {
                new AlertStacked(context)
                        .setTitle(R.string.group_coll_remove_group)
                        .setMessage(R.string.group_coll_remove_group_msg)
                        .setPositiveButton(R.string.group_coll_remove_btn_from,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LocalBroadcastManager.getInstance(context)
                                                .sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                                        // Removes the collection from the group; after the sync
                                        // the list is reloaded whatever the server result.
                                        Utilities.deleteCollectionFromGroupAsync(
                                                context, sAccessCode,
                                                Utilities.getUserName(context), categoryGuid,
                                                new Utilities.ISendCompleteStatus() {
                                                    @Override
                                                    public void onComplete(boolean success) {
                                                        ScriptureBrain.getInstance(context)
                                                                .syncDB(context, new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        LocalBroadcastManager.getInstance(context)
                                                                                .sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                                                        loadFoldersAndVerses();
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                })
                        .setPositiveButton(R.string.group_coll_remove_group_btn_verse,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LocalBroadcastManager.getInstance(context)
                                                .sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                                        // Deselects without removing the collection; the reload
                                        // after the sync runs whatever the server result.
                                        Utilities.deselectGroupCollectionAsync(
                                                context, sAccessCode,
                                                Utilities.getUserName(context), categoryGuid,
                                                new Utilities.ISendCompleteStatus() {
                                                    @Override
                                                    public void onComplete(boolean success) {
                                                        ScriptureBrain.getInstance(context)
                                                                .syncDB(context, new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        LocalBroadcastManager.getInstance(context)
                                                                                .sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                                                        loadFoldersAndVerses();
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                })
                        .show();
            } else {
                // Members can only deselect.
                new AlertStacked(context)
                        .setTitle(R.string.group_coll_remove)
                        .setMessage(R.string.group_coll_remove_msg)
                        .setPositiveButton(R.string.group_coll_remove_btn,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        LocalBroadcastManager.getInstance(context)
                                                .sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                                        Utilities.deselectGroupCollectionAsync(
                                                context, sAccessCode,
                                                Utilities.getUserName(context), categoryGuid,
                                                new Utilities.ISendCompleteStatus() {
                                                    @Override
                                                    public void onComplete(boolean success) {
                                                        ScriptureBrain.getInstance(context)
                                                                .syncDB(context, new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        LocalBroadcastManager.getInstance(context)
                                                                                .sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                                                        loadFoldersAndVerses();
                                                                    }
                                                                });
                                                    }
                                                });
                                    }
                                })
                        .show();
            }
        }
    }

    /**
     * Posts a collection to the group. On success it closes this screen when pop is set and
     * announces the change with msgGroupCollectionsAltered. The loading popup is hidden on failure
     * too.
     */
    private void addCollectionToGroup(final boolean pop, String categoryGuid) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
        Utilities.addCollectionToGroupAsync(context, sAccessCode,
                Utilities.getUserName(context), categoryGuid,
                new Utilities.ISendCompleteStatus() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            if (pop)
                                BottomNavigationController.getInstance().popFragment();
                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(new Intent("msgGroupCollectionsAltered"));
                        }
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(new Intent("msg_HideLoadingPopup"));
                    }
                });

    }

    @Override
    public void onPause() {
        super.onPause();
        // A sort that is still running is cancelled when the screen pauses.
        if (mSorterTask != null && !mSorterTask.isCancelled())
            mSorterTask.cancel(true);
        // Saved so onCreateView can restore it from the same arguments when the view is rebuilt.
        if (getArguments() != null)
            getArguments().putInt("selectedIndex", iSelectedIndex);
    }

    // Sorting functions
    private void showSortDialog() {

        final CharSequence[] options;
        // Chooses which sort actions to offer. Both groups appear only when folders exist and the
        // rows left after the folders number more than one. With F folders and V verses,
        // mRecordset has F + V + 2 rows, so the difference is V + 2. With no verses, rsFolders and
        // mRecordset are one object with equal counts, which gives only folder actions; with no
        // folders only verse actions remain. onClick maps the chosen index back using the same
        // rsFolders test.
        if (rsFolders.recordCount > 0 &&
                mRecordset.recordCount - rsFolders.recordCount > 1)
            options = new CharSequence[]{
                    getString(R.string.sort_folder_by_dragging),
                    getString(R.string.sort_folders_alphabetically),
                    getString(R.string.sort_verses_dragging),
                    getString(R.string.sort_verses_bible_mode)
            };
        else {
            if (rsFolders.recordCount == mRecordset.recordCount)
                options = new CharSequence[]{
                        getString(R.string.sort_folder_by_dragging),
                        getString(R.string.sort_folders_alphabetically)};
            else
                options = new CharSequence[]{
                        getString(R.string.sort_verses_dragging),
                        getString(R.string.sort_verses_bible_mode)
                };
        }
        // This fragment is the list's click listener, so the choice arrives in
        // onClick(DialogInterface, int).
        new AlertDialog.Builder(context)
                .setTitle(R.string.utilities_actions_group_verses)
                .setItems(options, this)
                .show();
    }

    /**
     * Enters drag mode. Rebinding every row lets FolderViewHolder switch to the drag icon and
     * VerseCollViewHolder show its handle, and the menu rebuild swaps the sort action for Done.
     */
    private void prepForDrag() {
        mIsSorting = true;
        mFabMenu.setVisibility(View.INVISIBLE);
        mGroupVerseCollAdapter.notifyItemRangeChanged(0, mRecordset.recordCount);
        callBack.enableDrag(true);
        context.invalidateOptionsMenu();
    }

    /**
     * Leaves drag mode and saves the order. Folder and verse orders are computed in the background
     * from the current rows and posted as type 0, which does not reload the list; the verse order
     * is posted only when there are verses to report.
     */
    private void sortDragCompleted() {
        mIsSorting = false;
        mFabMenu.setVisibility(View.VISIBLE);
        callBack.enableDrag(false);
        // The task works on its own copy of the folder list, so the list the adapter reads is
        // not changed off the UI thread.
        final Recordset rsWork = new Recordset();
        rsWork.append(rsFolders);
        mSorterTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<String[]>() {
            @Override
            public String[] doInBackGround() {
                Recordset rsVerses = new Recordset();
                Record rec;
                int j = 0;
                // The type 4 header is in rsFolders only when it is also the displayed list, that
                // is, when there are no verses. It is set aside so reIndexCollections sees folder
                // rows only, then put back at the front.
                boolean hasFolders = rsWork.recordCount > 0 &&
                        rsWork.getData(0, "type").equalsIgnoreCase("4");
                // Verse rows are gathered in display order, skipping headers and folders. For
                // example, [header 4, A, header 3, v1, v2] yields [v1, v2].
                for (int i = 0; i < mRecordset.recordCount; i++) {
                    if (mRecordset.getData(i, "type").equalsIgnoreCase("1")) {
                        rsVerses.addRecord(j, mRecordset.getRow(i));
                        j++;
                    }
                }
                if (hasFolders) {
                    rec = rsWork.getRow(0);
                    rsWork.Rows.remove(0);
                    rsWork.recordCount--;
                } else
                    rec = null;
                // Both calls return id lists. The first goes to the folder-order action and the
                // second to the verse-order action.
                String temp = ScriptureBrain.getInstance(context).reIndexCollections(rsWork);
                if (rec != null) {
                    rsWork.addRecord(0, rec);
                }
                String tmp2 = ScriptureBrain.getInstance(context).getVerseDisplayIndicies(rsVerses);
                return new String[]{temp, tmp2};
            }

            @Override
            public void onResultReceived(String[] keys) {
                // A type 0 post neither shows the progress bar nor reloads the list.
                postFolderOrderToServer(keys[0], 0);
                // An empty verse list means there are no verses to order, so no verse post is
                // sent.
                if (!keys[1].isEmpty())
                    postSortingToServer(keys[1], 0);
                mGroupVerseCollAdapter.notifyDataSetChanged();
                context.invalidateOptionsMenu();
            }
        });
        mSorterTask.execute();
    }

    /**
     * Orders the verses by their place in the Bible in the background and posts the order as type
     * 1. The progress bar shows, and the list is reloaded from the server after a successful post;
     * the local rows are not reordered here.
     */
    private void sortVersesBiblically() {
        mSorterTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<String[]>() {
            @Override
            public String[] doInBackGround() {
                Recordset rsVerses = new Recordset();
                int j = 0;
                for (int i = 0; i < mRecordset.recordCount; i++) {
                    if (mRecordset.getData(i, "type").equalsIgnoreCase("1")) {
                        rsVerses.addRecord(j, mRecordset.getRow(i));
                        j++;
                    }
                }
                String temp = ScriptureBrain.getInstance(context).orderVerseDisplayIndiciesBiblically(rsVerses);
                return new String[]{temp};
            }

            @Override
            public void onResultReceived(String[] key) {
                postSortingToServer(key[0], 1);
                mGroupVerseCollAdapter.notifyDataSetChanged();
                context.invalidateOptionsMenu();
            }
        });
        mSorterTask.execute();
    }

    /**
     * Sorts folders by name with a US collator at secondary strength, which ignores case but not
     * accents. For example, "psalms" and "Psalms" compare equal, while "Cafe" and "Café" do not.
     */
    private void sortAlphabetically() {
        // The task sorts its own copy of the folder list; the new order is applied on the UI
        // thread when the result arrives.
        final Recordset rsSource = rsFolders;
        final Recordset rsWork = new Recordset();
        rsWork.append(rsSource);
        mSorterTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<String[]>() {
            @Override
            public String[] doInBackGround() {

                Record rec;
                // As in sortDragCompleted, a leading type 4 header is set aside so only folder
                // rows are sorted and reindexed, and it is restored afterwards.
                boolean hasFolders = rsWork.recordCount > 0 &&
                        rsWork.getData(0, "type").equalsIgnoreCase("4");
                if (hasFolders) {
                    rec = rsWork.getRow(0);
                    rsWork.Rows.remove(0);
                    rsWork.recordCount--;
                } else
                    rec = null;
                // Collections.sort is stable, so names that compare equal keep their previous
                // relative order.
                Collections.sort(rsWork.Rows, new Comparator<Record>() {
                    @Override
                    public int compare(Record lhs, Record rhs) {
                        Collator usCollator = Collator.getInstance(Locale.US);
                        usCollator.setStrength(Collator.SECONDARY);
                        return usCollator.compare(lhs.getData("categoryname"), rhs.getData("categoryname"));
                    }
                });
                String temp = ScriptureBrain.getInstance(context).reIndexCollections(rsWork);
                if (rec != null) {
                    rsWork.addRecord(0, rec);
                }
                return new String[]{temp};
            }

            @Override
            public void onResultReceived(String[] key) {
                // The sorted rows are copied back into the same rsFolders object the task started
                // from. The row count is unchanged, so recordCount stays valid.
                rsSource.Rows.clear();
                rsSource.Rows.addAll(rsWork.Rows);
                // Type 1 shows the progress bar and reloads after a successful post, which
                // rebuilds mRecordset in the new folder order.
                postFolderOrderToServer(key[0], 1);
                mGroupVerseCollAdapter.notifyDataSetChanged();
                context.invalidateOptionsMenu();
            }
        });
        mSorterTask.execute();
    }

    /**
     * Posts an id list to the setgroupversesortorder action. Type 1 shows the progress bar during
     * the request and reloads the list after a successful post; type 0 does neither. The bar is
     * hidden on completion either way.
     */
    private void postSortingToServer(String idList, final int type) {
        if (type == 1)
            mProgressBar.setVisibility(View.VISIBLE);
        new Utilities.PostToUrl(new Utilities.ISendCompleteStatus() {
            @Override
            public void onComplete(boolean success) {
                mProgressBar.setVisibility(View.INVISIBLE);
                if (success && type == 1) {
                    loadFoldersAndVerses();
                }
            }
        }).execute(Utilities.buildUrl("/ScriptureGroups.axd",
                ImmutableMap.of("version", "2", "action", "setgroupversesortorder", "idlist", idList)));

    }

    /**
     * Works the same way as postSortingToServer, but posts to the setgroupcollectionsortorder
     * action, which takes the folder order.
     */
    private void postFolderOrderToServer(String idList, final int type) {
        if (type == 1)
            mProgressBar.setVisibility(View.VISIBLE);
        new Utilities.PostToUrl(new Utilities.ISendCompleteStatus() {
            @Override
            public void onComplete(boolean success) {
                mProgressBar.setVisibility(View.INVISIBLE);
                if (success && type == 1) {
                    loadFoldersAndVerses();
                }
            }
        }).execute(Utilities.buildUrl("/ScriptureGroups.axd",
                ImmutableMap.of("version", "2", "action", "setgroupcollectionsortorder", "idlist", idList)));
    }

    /**
     * Shows the group's background picture from the file named mGroupImgId plus ".jpg" in the app
     * files directory. When that file is absent it is downloaded first in the background, and the
     * bitmap is set in onPostExecute, on the UI thread.
     */
    private void setBackground(final ImageView ivBackground) {
        final Context context = getContext();
        final String sFileName = mGroupImgId + ".jpg";

        if (Utilities.FileExistsInFilesDirectory(context, sFileName)) {
            Bitmap bmImg = Utilities.loadBitmapFromFilesDirectory(context, sFileName);
            ivBackground.setImageBitmap(bmImg);
        } else {
            AsyncTask<Void, Integer, Void> downloader = new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // onPostExecute reads the same file name after this download returns.
                    ScriptureBrain.getInstance(context).downloadFileFromMediaUrl(mGroupImgId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    Bitmap bmImg = Utilities.loadBitmapFromFilesDirectory(context, sFileName);
                    ivBackground.setImageBitmap(bmImg);
                }
            };
            downloader.execute();
        }
    }

    // Fab Menu Item Handler
    @Override
    public void onFabItemClicked(int itemIndex) {
        // Item indexes start at 1 and follow the icon order built in onCreateView. 1 opens
        // FragEditVerseNew for this group and category, 2 opens AddBibleChapterFragment, and 3
        // opens FragEditCollection with this category as its parent.
        Bundle b = new Bundle();
        Fragment fragment = null;
        switch (itemIndex) {
            case 1: {
                fragment = new FragEditVerseNew();
                b.putString("GroupId", mGroupId);
                b.putString("access_code", sAccessCode);
                b.putString("categoryGuid", sCatagoryGuid);
                fragment.setArguments(b);
                break;
            }
            case 2: {
                fragment = AddBibleChapterFragment.newInstance(sCatagoryGuid, sAccessCode, mGroupId);
                break;
            }
            case 3: {
                fragment = new FragEditCollection();
                b.putString("ParentCategoryGUID", sCatagoryGuid);
                b.putString("groupAccessCode", sAccessCode);
                fragment.setArguments(b);
                break;
            }
        }
        BottomNavigationController.getInstance().pushFragment(fragment);
    }

    /**
     * Receives row clicks from the adapter, where tag 2 comes from folder rows and tag 1 from
     * verse rows. A folder opens a nested instance of this fragment in sub-folder mode. A verse
     * gives an edit or delete dialog, but only when the tapped view is the row's icon, not the row
     * itself.
     */
    @Override
    public void onItemClick(View views, final int position, int tag) {
        if (tag == 2) {
            // An adapter position, so it counts the header rows; optionSelected reads it and
            // onPause saves it.
            iSelectedIndex = position;
            sTargetCategoryGuid = mRecordset.getData(position, "categoryguid");
            Bundle b = new Bundle();
            b.putString("CategoryGuid", sTargetCategoryGuid);
            b.putString("access_code", sAccessCode);
            // The nested screen receives the folder's index without the header. For example,
            // position 1, the first folder after the header, becomes 0.
            b.putInt("index", position - 1);
            b.putBoolean("isSelected", mRecordset.getData(position, "Selected").equalsIgnoreCase("1"));
            b.putBoolean("is_admin", mIsAdmin);
            b.putBoolean("is_sub", true);
            b.putString("group_id", mGroupId);
            // The header is left out of a copy so "prev" carries folder rows only.
            Recordset rsPrev = new Recordset();
            // iFirst skips the header when rsFolders carries one, which happens only when there
            // are no verses.
            int iFirst = (rsFolders.recordCount > 0 &&
                    rsFolders.getData(0, "type").equalsIgnoreCase("4")) ? 1 : 0;
            for (int i = iFirst; i < rsFolders.recordCount; i++)
                rsPrev.addRecord(i - iFirst, rsFolders.getRow(i));
            b.putSerializable("prev", rsPrev);

            FragGroupCollectionVerses fragGroupCollectionVerses = new FragGroupCollectionVerses();

            fragGroupCollectionVerses.setArguments(b);

            BottomNavigationController.getInstance().pushFragment(fragGroupCollectionVerses);
        } else {
            // Only clicks on the row's icon open the action dialog, and VerseCollViewHolder wires
            // that icon for admins only. A tap elsewhere on the row does nothing here.
            if (views instanceof ImageView) {
                new AlertStacked(context)
                        .setTitle(R.string.action)
                        .setPositiveButton(R.string.edit_str, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Fragment fragment = new FragEditVerseNew();
                                Bundle args = new Bundle();
                                args.putString("verseGuid", mRecordset.getData(position, "memoryVerseGuid"));
                                args.putString("access_code", sAccessCode);
                                args.putString("GroupId", mGroupId);
                                fragment.setArguments(args);
                                BottomNavigationController.getInstance().
                                        pushFragment(fragment);
                            }
                        })
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteConfirm(position);
                            }
                        }).show();
            }

        }
    }

    /**
     * Deletes the verse at position after confirmation. The verse and its category links are
     * marked deleted locally, a sync is started, and the row is removed from mRecordset directly
     * instead of reloading. position is captured when the dialog opens, so it must still point at
     * the same row when the user confirms.
     */
    private void deleteConfirm(final int position) {
        new AlertStacked(context)
                .setTitle(R.string.edit_verse_delete)
                .setMessage(R.string.edit_verse_delete_msg)
                .setPositiveButton(R.string.edit_verse_delete_btn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String verseGuid = mRecordset.getData(position, "memoryVerseGuid");
                                MemoryVerse.delete(verseGuid, context);
                                // The link rows are flagged as deleted rather than removed, with
                                // ModifiedOn set to the current time.
                                Query.UPDATE("MemoryVersesXCategories")
                                        .SET("Deleted", "1")
                                        .AND("ModifiedOn", Utilities.getDateTime())
                                        .WHERE("MemoryVerseGUID", verseGuid)
                                        .ExecuteNonQuery(context);

                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msgVerseDeleted"));
                                SyncWorker.start(context);
                                // recordCount is kept by hand alongside Rows, so both must change
                                // together.
                                mRecordset.Rows.remove(position);
                                mRecordset.recordCount--;
                                mGroupVerseCollAdapter.notifyItemRemoved(position);
                            }
                        })
                .setPositiveButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Handles the sort dialog choice. When folders exist, the four-entry mapping applies; it also
     * fits the two folder-only entries, 0 for drag and 1 for alphabetical. Without folders, the
     * two verse entries map to 0 for drag and 1 for biblical order. Both drag entries use
     * prepForDrag.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (rsFolders.recordCount > 0) {
            switch (i) {
                case 0: {
                    prepForDrag();
                    break;
                }
                case 1:
                    sortAlphabetically();
                    break;

                case 2:
                    prepForDrag();
                    break;
                case 3:
                    sortVersesBiblically();
                    break;

            }
        } else {
            switch (i) {
                case 0: {
                    prepForDrag();
                    break;
                }
                case 1:
                    sortVersesBiblically();
                    break;
            }
        }
    }

    /**
     * Rebuilds mRecordset from two chained server calls, verses first and then folders. Verses are
     * tagged type 1 under a type 3 header; folders are tagged type 2 and placed in front under a
     * type 4 header. With folders A and B and verses v1 and v2, the result is [4, A, B, 3, v1,
     * v2]. The adapter is notified after each step.
     */
    private void loadFoldersAndVerses() {

        mProgressBar.setVisibility(View.VISIBLE);
        // Starting empty means a failed or empty verse request leaves no verse rows, and the
        // folder step then uses the folder list itself as mRecordset.
        mRecordset = new Recordset();
        Utilities.getGroupCollectionVersesAsync(context, sCatagoryGuid,
                Utilities.getUserName(context), new Utilities.ISendRecordset() {
                    @Override
                    public void onSendRecordset(boolean success, Recordset recordset) {
                        if (success) {
                            if (recordset.recordCount > 0) {
                                mRecordset = recordset;
                                mRecordset.addColumnInGroup("type");
                                mRecordset.addColumnInGroup("text");
                                for (int i = 0; i < mRecordset.recordCount; i++)
                                    mRecordset.addData(i, "type", "1");
                                mRecordset.addRecord(0);
                                mRecordset.addData(0, "text", getString(R.string.verses));
                                mRecordset.addData(0, "type", "3");
                                mGroupVerseCollAdapter.notifyDataSetChanged();
                            }
                        }
                        mProgressBar.setVisibility(View.INVISIBLE);
                        // The folder request starts only after the verse result is in, so the
                        // folder step can tell whether verses were found.
                        Utilities.getGroupCollectionFoldersAsync(context, sAccessCode,
                                Utilities.getUserName(context), sCatagoryGuid,
                                new Utilities.ISendRecordset() {
                                    @Override
                                    public void onSendRecordset(boolean success, Recordset subFolders) {
                                        if (success) {
                                            if (subFolders != null &&
                                                    subFolders.recordCount > 0) {
                                                rsFolders = subFolders;
                                                // With no verses the folder recordset becomes the
                                                // displayed list itself, which is why rsFolders then
                                                // also carries the header row added below.
                                                if (mRecordset.recordCount == 0) {
                                                    mRecordset = subFolders;
                                                    mRecordset.addColumnInGroup("type");
                                                    mRecordset.addColumnInGroup("text");
                                                    for (int i = 0; i < mRecordset.recordCount; i++)
                                                        mRecordset.addData(i, "type", "2");
                                                } else {
                                                    subFolders.addColumnInGroup("type");
                                                    // Inserting at 0 from the last folder backwards
                                                    // keeps the server order. For A, B, C the inserts
                                                    // are C, then B before it, then A, which gives A, B,
                                                    // C ahead of the verses.
                                                    for (int i = 0; i < subFolders.recordCount; i++) {
                                                        subFolders.addData(i, "type", "2");
                                                        mRecordset.addRecord(0,
                                                                subFolders.getRow(subFolders.recordCount - i - 1));
                                                        mRecordset.addData(0, "type", "2");
                                                    }
                                                }
                                                mRecordset.addRecord(0);
                                                mRecordset.addData(0, "text", getString(R.string.sub_folders));
                                                mRecordset.addData(0, "type", "4");
                                                mGroupVerseCollAdapter.notifyDataSetChanged();
                                            }
                                            // An empty list toggles the FAB menu.
                                            if (mRecordset == null || mRecordset.recordCount == 0)
                                                mFabMenu.toggle();
                                        } else {
                                            // A failed folder request shows a no-connection
                                            // message whose OK clears the navigation stack.
                                            new AlertStacked(context)
                                                    .setTitle(R.string.group_editor_no_internet_msg)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            BottomNavigationController.getInstance().clearStack();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    }
                                });
                    }
                });
    }

    // Data Class
    class DataSet {
        private String headerText;
        private String viewType;
        private String categoryName;
        private String reference;
        private String verseText;
        private String abbreviation;
        private String bookOfBibleIndex;
        private String refChapter;
        private String refVerseStart;
        private String refVerseEnd;
        private String categoryGuid;
        private String memoryVerseGuid;
        private String memoryVersexCatGuid;
        private String groupxCollectionid;
        private String selected;
        private String owner;

    }

    /**
     * Adapter over the fragment's mRecordset that chooses each row's holder from its "type"
     * column: 2 is a folder, 3 and 4 are headers, and anything else is a verse. The holders read
     * the fragment's fields directly, so the fragment must notify the adapter after mRecordset or
     * mIsSorting changes.
     */
    public class GroupVerseCollAdapter extends RecyclerView.Adapter<GroupVerseCollAdapter.BaseHolder> {

        private RecyclerItemClickListener mClickListener;

        @Override
        public GroupVerseCollAdapter.BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2)
                new FolderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_verse_library_collection, parent, false));
            else
                new VerseCollViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_verse_plain, parent, false));
            // Case 3 is the verses header and case 4 the sub-folders header; both share the header
            // layout.
            switch (viewType) {
                case 2: {
                    return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_verse_library_collection, parent, false));
                }
                case 3:
                case 4: {
                    return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cell_header, parent, false));
                }
                default: {
                    return new GroupVerseCollAdapter.VerseCollViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.cell_verse_plain, parent, false));
                }
            }
        }

        @Override
        public void onBindViewHolder(GroupVerseCollAdapter.BaseHolder holder, int position) {
            holder.setData(mRecordset.getRow(position));
        }

        @Override
        public int getItemViewType(int position) {
            // Each row needs a numeric type, which loadFoldersAndVerses sets on every row it adds.
            return Integer.parseInt(mRecordset.getData(position, "type"));
        }

        @Override
        public int getItemCount() {
            return mRecordset.recordCount;
        }

        public Recordset getList() {
            return mRecordset;
        }

        public Recordset getFolderList() {
            return rsFolders;
        }

        public void setItemClickListener(RecyclerItemClickListener clickListener) {
            this.mClickListener = clickListener;
        }

        // View Holder
        class HeaderViewHolder extends BaseHolder {

            TextView tvTitle;

            public HeaderViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.txt_title);
            }

            @Override
            public void setData(Record dataSet) {
                // The label comes from the row's type, not from the "text" column that
                // loadFoldersAndVerses fills.
                tvTitle.setText(dataSet.getData("type").equalsIgnoreCase("4") ?
                        "SubFolders" : "Verses");
            }
        }

        class FolderViewHolder extends BaseHolder implements View.OnClickListener {
            ImageView imgArrow, imgCheck;
            TextView tvCollectionName;

            public FolderViewHolder(View itemView) {
                super(itemView);
                imgCheck = itemView.findViewById(R.id.imgCheck);
                imgArrow = itemView.findViewById(R.id.imageView2);
                tvCollectionName = itemView.findViewById(R.id.tvCollectionName);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Tag 2 tells onItemClick that this is a folder row.
                if (mClickListener != null)
                    mClickListener.onItemClick(v, getAdapterPosition(), 2);
            }

            @Override
            public void setData(Record obj) {
                // Drag mode is shown by swapping the arrow for a drag icon; prepForDrag rebinds
                // all rows to apply it.
                if (mIsSorting)
                    imgArrow.setImageResource(R.drawable.ic_drag);
                else
                    imgArrow.setImageResource(R.drawable.arrow_forward);
                tvCollectionName.setText(obj.getData("categoryname"));
                // Only the value "1" counts as selected; anything else shows the inactive
                // checkmark.
                boolean isSelected = obj.getData("selected").equals("1");
                imgCheck.setImageResource(isSelected ? R.drawable.checkmark : R.drawable.checkmark_inactive);
                imgCheck.setClickable(true);
                // A new listener is set on each bind. getAdapterPosition is read at tap time, so a
                // recycled holder reports its current row.
                imgCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = getAdapterPosition();
                        onCheckBoxClicked(index, false);
                    }

                });
            }
        }

        class VerseCollViewHolder extends BaseHolder implements View.OnClickListener {

            TextView tvReference, tvVerseText, tvTranslation;
            ImageView ivDrag;
            int viewType;

            public VerseCollViewHolder(View itemView) {
                super(itemView);
                tvReference = itemView.findViewById(R.id.tvReference);
                tvVerseText = itemView.findViewById(R.id.tvVerseText);
                tvTranslation = itemView.findViewById(R.id.tvTranslation);
                ivDrag = itemView.findViewById(R.id.iv_drag);
                itemView.setOnClickListener(this);

                // Non-admins get no icon click, so the edit and delete dialog in onItemClick is
                // for admins only.
                if (mIsAdmin)
                    ivDrag.setOnClickListener(this);

            }

            @Override
            public void setData(Record data) {

                // In drag mode the icon is shown. Otherwise admins see it as a menu icon and
                // members do not see it at all.
                if (mIsSorting) {
                    ivDrag.setVisibility(View.VISIBLE);
                } else {
                    if (mIsAdmin)
                        ivDrag.setImageResource(R.drawable.ic_menu);
                    else
                        ivDrag.setVisibility(View.GONE);
                }
                tvTranslation.setText(data.getData("abbreviation"));
                tvVerseText.setText(data.getData("versetext"));
                tvReference.setText(data.getData("reference"));
            }

            @Override
            public void onClick(View v) {
                // While sorting, the icon acts as a drag handle, so its taps are ignored instead
                // of opening the edit dialog.
                if (v instanceof ImageView && mIsSorting)
                    return;
                if (mClickListener != null) {
                    mClickListener.onItemClick(v, getAdapterPosition(), 1);
                }
            }
        }

        /**
         * Shared base type, so onBindViewHolder can hand any row's Record to setData whatever the
         * holder kind.
         */
        abstract class BaseHolder extends RecyclerView.ViewHolder {

            public BaseHolder(View itemView) {
                super(itemView);
            }

            public abstract void setData(Record dataSet);
        }
    }

}
