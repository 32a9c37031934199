/*
 * Shows a group's verse collections as a list that the user can open, select or deselect, and that
 * admins can also reorder. onCreateView starts a headless child fragment that fetches the group's
 * collections and reports back through onSuccess or onFailure. onSuccess stores the result in rs,
 * which the adapter, click handlers and sorting code all read and change in place. Each select,
 * deselect or remove action goes to the server, then syncs the local database, then starts a new
 * fetch, so the list is rebuilt from fresh data. Sorting rewrites the row order, reindexes it
 * locally on a background task and then posts the new id order to the server.
 */
package com.welvanex.fenvomex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.collect.ImmutableMap;
import com.welvanex.DbHandlerTask;
import com.welvanex.GroupCollectionTouchHelperCallBack;
import com.welvanex.HeadlessWebCall;
import com.welvanex.RecyclerItemClickListener;
import com.welvanex.fab_menu.FabItemClickListener;
import com.welvanex.fab_menu.FabMenu;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Implements four callback interfaces so that one instance receives fetch results, FAB item
 * clicks, row clicks and choices from the sort dialog.
 */
public class FragGroupCollectionsNew extends STListFragment
    implements HeadlessWebCall.ResultListener, FabItemClickListener,
    RecyclerItemClickListener, DialogInterface.OnClickListener {

    /**
     * Holds no data of its own; it reads the outer rs directly, so it must not be attached to the
     * list before rs is set.
     */
    private GroupVerseCollAdapter mGroupVerseCollAdapter;

    /**
     * Read from the fragment arguments; it controls the FAB menu, the sort options and which
     * remove choices a check-mark tap offers.
     */
    private boolean bAdmin = false;

    /**
     * Null until the first onSuccess; each later fetch replaces it with a new recordset, and the
     * sort methods reorder its Rows list in place.
     */
    private Recordset rs;
    private String sGroupImageId;
    private String sAccessCode;
    private String mGroupId;
    /**
     * Set from the tapped row while onItemClick builds the next screen, then reset to "" once that
     * screen is pushed.
     */
    private String sTargetCategoryGuid = "";
    /**
     * Most recent background reindex task; onPause cancels it so it does not finish while the
     * fragment is paused.
     */
    private DbHandlerTask<String> mSorterTask;
    private String sGroupName;
    /**
     * Translation list for the version picker; loadBibleVersions overwrites row 0 as the "keep
     * current version" choice.
     */
    private Recordset rsBibleVersions;

    private boolean bMember = false;
    /**
     * True from prepForDrag until sortCompleted; onCreateOptionsMenu uses it to choose between the
     * sort menu and the Done action.
     */
    private boolean mIsSorting;

    private RecyclerView rvGroupVerseCollection;
    private GroupCollectionTouchHelperCallBack callBack;
    /**
     * Activity captured in onCreateView and used by every later callback, including ones that run
     * after async work finishes.
     */
    private FragmentActivity context;

    private FabMenu mFabMenu;
    private TextView txtHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.group_coll_title));
        sAccessCode = getArguments().getString("AccessCode");
        sGroupName = getArguments().getString("GroupName");
        bAdmin = getArguments().getBoolean("Admin");
        bMember = getArguments().getBoolean("Member");
        sGroupImageId = getArguments().getString("GroupImageId");
        mGroupId = getArguments().getString("groupId");
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must be set before loadBibleVersions and the image lookup below, since both query
        // through this context.
        context = getActivity();
        View view = inflater.inflate(R.layout.frag_group_collections, container, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.ivBackground);
        // The background image file is named after the group image id plus ".jpg"; if no such file
        // exists, the layout's own background stays.
        String fName = sGroupImageId + ".jpg";
        if (Utilities.FileExistsInFilesDirectory(context, fName)) {
            imageView.setImageBitmap(Utilities.loadBitmapFromFilesDirectory(context, fName));
        }

        loadBibleVersions();

        // The popup stays up until onSuccess, onFailure or setupMergeAdapter sends the matching
        // hide message.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));

        // onSuccess uses txtHeader, mFabMenu and the RecyclerView assigned further down, so it
        // relies on the fetch result arriving after this method returns.
        startHeadlessFragment();

        mFabMenu = (FabMenu) view.findViewById(R.id.fab_menu);
        mFabMenu.setFabItemClickListener(this);

        txtHeader = (TextView) view.findViewById(R.id.txt_header);
        // Alpha 20 of 255, about 8 percent black, gives the header a faint gray tint.
        txtHeader.setBackgroundColor(Color.argb(20, 0, 0, 0));

        rvGroupVerseCollection = (RecyclerView)view.findViewById(R.id.rv_list);
        rvGroupVerseCollection.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        rvGroupVerseCollection.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));

        // Created now but only set on the RecyclerView in setupMergeAdapter, because getItemCount
        // reads rs.recordCount and rs is still null at this point.
        mGroupVerseCollAdapter = new GroupVerseCollAdapter();
        mGroupVerseCollAdapter.setItemClickListener(this);

        callBack = new GroupCollectionTouchHelperCallBack();
        // mIsSorting is false on first creation, so dragging starts out disabled; prepForDrag and
        // sortCompleted switch it on and off later.
        callBack.enableDrag(mIsSorting);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callBack);
        itemTouchHelper.attachToRecyclerView(rvGroupVerseCollection);

        return view;
    }

    private void loadBibleVersions() {
        // The CASE term gives 'Other' the key 0 and every other translation 1, so an 'Other' row
        // sorts first and the rest follow alphabetically. Row 0 is then overwritten; for rows
        // Other, KJV, NIV, the Other row becomes BibleId "0" with the localized label. This needs
        // at least one row in Bibles.
        rsBibleVersions = Query.SELECT("BibleId, Translation, Abbreviation").FROM("Bibles")
                            .ORDERBY("CASE WHEN Translation = 'Other' THEN 0 ELSE 1 END, Translation")
                            .ExecuteRecordset(context);
        // BibleId "0" matches the version 0 passed by the keep-version button, so picking row 0 in
        // the list has the same effect as keeping the current version.
        rsBibleVersions.replaceObjectInColumnAtRow(0, "BibleId", "0");
        rsBibleVersions.replaceObjectInColumnAtRow(0, "Translation", getString(R.string.group_coll_translation));
        rsBibleVersions.replaceObjectInColumnAtRow(0, "Abbreviation", getString(R.string.group_coll_abbr));
    }

    private void setupMergeAdapter() {
        // Four possible headers: an empty list gives an admin hint or a user hint, and a non-empty
        // list gives the admin or the member title.
        String headerText = (rs.recordCount == 0
            ? bAdmin ? getString(R.string.group_coll_verse_admin_hint) : getString(R.string.group_coll_verse_user_hint)
            : bAdmin ? getString(R.string.group_coll_verse) : getString(R.string.group_verses_header));

        txtHeader.setText(headerText);

        // There is no else branch, so for non-admins the FAB menu keeps whatever visibility the
        // layout gives it.
        if (bAdmin) {
            mFabMenu.setVisibility(View.VISIBLE);
        }
        // Runs after every successful fetch, so each refetch sets the adapter again and it rebinds
        // from the new rs.
        rvGroupVerseCollection.setAdapter(mGroupVerseCollAdapter);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (bAdmin && !mIsSorting) {
            inflater.inflate(R.menu.menu_group_collections_sort, menu);
        } else if (bAdmin && mIsSorting) {
            MenuItem item = menu.add(0, 10, 0, R.string.done);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item.setActionView(R.layout.menu_item);
            TextView tvMenuItem = (TextView) item.getActionView();
            tvMenuItem.setText(item.getTitle());
            tvMenuItem.setTextColor(getResources().getColor(R.color.colorAccent));
            tvMenuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sortCompleted();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sort_group_collection) {
            showSortDialog();
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSorterTask != null) {
            mSorterTask.cancel(true);
        }
    }

    private void showSortDialog() {
        // Order matters: onClick maps index 0 to drag sorting and index 1 to alphabetical sorting.
        CharSequence[] items =
            { getString(R.string.sort_dragging), getString(R.string.sort_alphabetically_group) };

        // This fragment is the item listener, so a choice comes back through onClick(dialog,
        // which).
        new AlertDialog.Builder(context, R.style.AppAlertDialogTheme) //
            .setTitle(R.string.utilities_actions_group_verses) //
            .setItems(items, this) //
            .show();
    }

    /**
     * Passes only the access code and opens FragGroupAddVerses through Utilities.transact rather
     * than the bottom navigation stack.
     */
    private void addVerses() {
        Fragment fragment;
        Bundle args = new Bundle();
        args.putString("AccessCode", sAccessCode);

        fragment = new FragGroupAddVerses();
        fragment.setArguments(args);

        Utilities.transact(fragment);
    }

    @Override
    public void onSuccess(Object object) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));

        rs = (Recordset) object;
        // add some columns to the recordset
        rs.addColumn("type");
        rs.addColumn("is_sorting");

        for (int i = 0; i < rs.recordCount; i++) {
            rs.addData(i, "is_sorting", "false");
            rs.addData(i, "type", "0");
        }

        setupMergeAdapter();
    }

    @Override
    public void onFailure() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));

        removeHeadlessFragment();

        BottomNavigationController.getInstance().popFragment();

        Utilities.messageBox(context, getString(R.string.group_coll_no_internet),
                             getString(R.string.group_coll_no_internet_msg));
    }

    private void startHeadlessFragment() {
        // Create headless frag and tag it.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(HeadlessWebCall.newInstance(sAccessCode), "head").commit();
    }

    private void removeHeadlessFragment() {
        // Looks up the fetcher by its "head" tag; only onFailure calls this.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag("head");
        ft.remove(fragment).commit();
    }

    @Override
    public void onFabItemClicked(int id) {
        Fragment fragment = null;
        Bundle args = new Bundle();

        switch (id) {

            case 1: {
                // add a verse by capturing it
                fragment = new FragEditVerseNew();
                // Target screens use their own key spellings ("GroupId", "access_code",
                // "groupAccessCode"), which differ from this fragment's arguments.
                args.putString("GroupId", mGroupId);
                args.putString("access_code", sAccessCode);
                fragment.setArguments(args);
                break;
            }
            case 4: {
                // edit the group details
                fragment = new FragEditCollection();
                args.putString("groupAccessCode", sAccessCode);
                fragment.setArguments(args);
                break;
            }
            case 3: {
                // add verses from the library
                addVerses();
                break;
            }
            case 2: {
                // add verses from the bible
                fragment = AddBibleChapterFragment.newInstance("", sAccessCode, mGroupId);
                break;
            }
        }

        if (fragment != null) {
            BottomNavigationController.getInstance().pushFragment(fragment);
        }
    }

    @Override
    public void onItemClick(View view, int position, int viewType) {
        if (view instanceof ImageView) {
            // check mark clicked
            processCheckClicked(position);
        } else {
            // A row counts as selected when its "Selected" value is "1", compared without regard
            // to case.
            sTargetCategoryGuid = rs.getData(position, "CategoryGuid");
            boolean selected =
                rs.getData(position, "Selected").equalsIgnoreCase("1");

            Fragment fragment;
            Bundle args = new Bundle();

            // A non-admin who already selected this collection opens their own local copy. The
            // query finds the user's undeleted Categories row whose SourceCategoryGuid is this
            // group category, and its CategoryGuid becomes the collectionGuid argument.
            if (!bAdmin && selected) {
                fragment = new FragCollectionViewer();
                String collectionGuid = Query.SELECT("CategoryGuid") //
                                    .FROM("Categories") //
                                    .WHERE("Deleted", "0") //
                                    .AND("UserName", Utilities.getUserName(context)) //
                                    .AND("SourceCategoryGuid", sTargetCategoryGuid) //
                                    .ExecuteString(context);
                args.putString("collectionGuid", collectionGuid);
                fragment.setArguments(args);
            } else {
                // Everyone else opens the group's own verses, with the row position and selection
                // state passed along.
                boolean isSelected =
                    rs.getData(position, "Selected").equalsIgnoreCase("1");
                fragment = new FragGroupCollectionVerses();
                args.putString("CategoryGuid", sTargetCategoryGuid);
                args.putString("access_code", sAccessCode);
                args.putString("group_id", mGroupId);
                args.putString("GroupImageId", sGroupImageId);
                args.putBoolean("is_admin", bAdmin);
                args.putInt("selected_index", position);
                args.putBoolean("isSelected", isSelected);

                fragment.setArguments(args);
            }
            BottomNavigationController.getInstance().pushFragment(fragment);
            // Cleared right after the push so a later click starts without a stale value.
            sTargetCategoryGuid = "";
        }
    }

    /**
     * Three paths. An unselected row ("0") starts a select, but only for web users; others are
     * sent to log in. A selected row lets an admin either remove the collection from the group or
     * deselect it, and lets a member deselect it. Each action shows the popup, calls the async
     * server method, and on completion runs syncDB whatever the success flag, then hides the popup
     * and starts a new fetch.
     */
    private void processCheckClicked(final int selectedIndex) {
        String selected = rs.getRow(selectedIndex).getData("selected");
        if (selected.equals("0")) {

            if (Utilities.isWebUser(context)) {
                new AlertStacked(context) //
                    .setTitle(R.string.group_coll_version) //
                    .setMessage(R.string.group_coll_version_msg) //
                    .setPositiveButton(R.string.group_coll_version_btn_keep, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                            // Version 0 is the placeholder id from loadBibleVersions and means
                            // keeping the collection's current version.
                            Utilities.selectGroupCollectionAsync(context, sAccessCode, Utilities.getUserName(context),
                                                                 rs.getData(selectedIndex, "categoryguid"), 0,
                                                                 new Utilities.ISendCompleteStatus() {
                                @Override
                                public void onComplete(boolean success) {
                                    ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                                        @Override
                                        public void run() {
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                            startHeadlessFragment();
                                        }
                                    });
                                }
                            });
                        }
                    }) //
                    .setNeutralButton(R.string.group_coll_version_btn_neutral,
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog,
                                                  int which) {
                                              // Lists rsBibleVersions by Translation with BibleId
                                              // as the value, so row order matches the query's
                                              // order with the placeholder first.
                                              DARecordset adapter = new DARecordset(context,
                                                      rsBibleVersions, "Translation", "BibleId",
                                                      Integer.toString(0));
                                              // -1 means no item starts out checked, so the user
                                              // has to tap a version.
                                              AlertDialog.Builder dlg = new AlertDialog.Builder(
                                                  getActivity()).setSingleChoiceItems(adapter,
                                                                                      -1, new DialogInterface.OnClickListener() {
                                                          @Override
                                                          public void onClick(
                                                              DialogInterface dialog,
                                                              int which) {
                                                              LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));

                                                              // which is a row index into rsBibleVersions. Row 0
                                                              // gives BibleId 0, the same as the keep button, and
                                                              // any other row sends that translation's numeric id.
                                                              Utilities.selectGroupCollectionAsync(context, sAccessCode, Utilities.getUserName(context),
                                                                      rs.getData(selectedIndex, "categoryguid"),
                                                                      Integer.parseInt(rsBibleVersions.getData(which, "BibleId")),
                                                                      new Utilities.ISendCompleteStatus() {
                                                                          @Override
                                                                          public void onComplete(boolean success) {
                                                                              ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                                                                                  @Override
                                                                                  public void run() {
                                                                                      LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                                                                      startHeadlessFragment();
                                                                                  }
                                                                              });
                                                                          }
                                                                      });

                                                              // Dismissing right away does not stop the async
                                                              // call; its completion still syncs and refetches.
                                                              dialog.dismiss();
                                                          }
                                                      })
                                                      .setNegativeButton(android.R.string.cancel,
                                                                         null)
                                                      .setCancelable(true);

                                              AlertDialog dialog2 = dlg.create();
                                              dialog2.show();

                                          }
                                      })
                    .setNegativeButton(android.R.string.cancel, null).show();

            } else {
                new AlertStacked(context) //
                    .setTitle(R.string.group_coll_account) //
                    .setMessage(R.string.group_coll_account_login_msg) //
                    .setPositiveButton(R.string.group_coll_account_btn,
                                       new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog,
                                                   int which) {
                                               // Without a web account no server-side selection is
                                               // possible, so the positive button opens the login
                                               // screen.
                                               Utilities.transact(new FragLogin());
                                           }
                                       }) //
                    .setNegativeButton(android.R.string.cancel, null).show();
            }
        } else if (bAdmin) {
            new AlertStacked(context) //
                .setTitle(R.string.group_coll_remove_group) //
                .setMessage(R.string.group_coll_remove_group_msg) //
                .setPositiveButton(R.string.group_coll_remove_group_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                        // Removes the collection from the group itself, not just from this user's
                        // selection.
                        Utilities.deleteCollectionFromGroupAsync(context, sAccessCode, Utilities.getUserName(context),
                                                                 rs.getData(selectedIndex, "categoryguid"), new Utilities.ISendCompleteStatus() {
                            @Override
                            public void onComplete(boolean success) {
                                ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                                    @Override
                                    public void run() {
                                        startHeadlessFragment();
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                    }
                                });
                            }
                        });
                    }
                }).setPositiveButton(R.string.group_coll_remove_group_btn_verse, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                        // Deselects the collection for the current user only.
                        Utilities.deselectGroupCollectionAsync(context, sAccessCode, Utilities.getUserName(context),
                                                               rs.getData(selectedIndex, "categoryguid"), new Utilities.ISendCompleteStatus() {
                            @Override
                            public void onComplete(boolean success) {
                                ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                                    @Override
                                    public void run() {
                                        startHeadlessFragment();
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                    }
                                });
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
        } else {
            new AlertStacked(context) //
                .setTitle(R.string.group_coll_remove_group) //
                .setMessage(R.string.group_coll_remove_msg) //
                .setPositiveButton(R.string.group_coll_remove_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                        Utilities.deselectGroupCollectionAsync(context, sAccessCode, Utilities.getUserName(context),
                                                               rs.getData(selectedIndex, "categoryguid"), new Utilities.ISendCompleteStatus() {
                            @Override
                            public void onComplete(boolean success) {
                                ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                                    @Override
                                    public void run() {
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                        startHeadlessFragment();
                                    }
                                });
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case 0:
                prepForDrag();
                break;
            case 1:
                sortAlphabetically();
        }
    }

    private void prepForDrag() {
        // Needs a loaded list with at least two rows. With 0 or 1 rows nothing changes: the menu
        // and FAB stay as they are.
        if (rs != null && rs.recordCount > 1) {
            mIsSorting = true;
            // hide the fab menu
            mFabMenu.setVisibility(View.INVISIBLE);

            // set all rows to is_sorting == true
            for (int i = 0; i < rs.recordCount; i++) {
                // Each row's "is_sorting" flag makes setData show the drag handle instead of the
                // forward arrow.
                rs.addData(i, "is_sorting", "true");
            }
            mGroupVerseCollAdapter.notifyItemRangeChanged(0, rs.recordCount);

            callBack.enableDrag(true);
            // Rebuilding the menu swaps the sort item for the Done action because mIsSorting is
            // now true.
            context.invalidateOptionsMenu();
        }
    }

    /**
     * Runs when Done is tapped. It turns dragging off right away, clears the "is_sorting" flags
     * and reindexes on a background task, then posts the returned id list and refreshes the rows
     * and menu on the result callback.
     */
    private void sortCompleted() {
        mIsSorting = false;

        // show the fab menu
        mFabMenu.setVisibility(View.VISIBLE);
        callBack.enableDrag(false);

        mSorterTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<String>() {
            @Override
            public String doInBackGround() {
                for (int i = 0; i < rs.recordCount; i++) {
                    rs.addData(i, "is_sorting", "false");
                }

                // reIndexCollections gets rs in its current row order and returns the id list that
                // postSortingToServer sends.
                return ScriptureBrain.getInstance(context).reIndexCollections(rs);
            }

            @Override
            public void onResultReceived(String idList) {
                postSortingToServer(idList);

                // let the adapter know of orders change
                mGroupVerseCollAdapter.notifyItemRangeChanged(0, rs.recordCount);
                context.invalidateOptionsMenu();
            }
        });
        mSorterTask.execute();
    }

    private void postSortingToServer(String idList) {
        // Runs in the background and never reports back: the completion callback is empty, so a
        // failed post leaves the server order unchanged without telling the user.
        Utilities.PostToUrl task = new Utilities.PostToUrl(new Utilities.ISendCompleteStatus() {
            @Override
            public void onComplete(boolean success) {
            }
        });
        // ImmutableMap keeps insertion order, so the query parameters are built in the order
        // version, action, idlist.
        task.execute(Utilities.buildUrl("/ScriptureGroups.axd", ImmutableMap.of( //
            "version", "2", //
            "action", "setgroupcollectionsortorder", //
            "idlist", idList)));
    }

    /**
     * Sorts rs.Rows in place by CategoryName, redraws at once, then reindexes in the background
     * and posts the new order the same way the drag flow does.
     */
    private void sortAlphabetically() {

        // apply alphabetical sorting here
        Collections.sort(rs.Rows, new Comparator<Record>() {
            @Override
            public int compare(Record rec1, Record rec2) {
                // A new US collator is made for each comparison. SECONDARY strength ignores case
                // but not accents: "apple" and "Apple" compare equal and keep their order, since
                // Collections.sort is stable, while "resume" sorts before "résumé".
                Collator coll = Collator.getInstance(Locale.US);
                coll.setStrength(Collator.SECONDARY);

                String catName1 = rec1.getData("CategoryName");
                String catName2 = rec2.getData("CategoryName");

                return coll.compare(catName1, catName2);
            }
        });
        mGroupVerseCollAdapter.notifyDataSetChanged();

        mSorterTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<String>() {
            @Override
            public String doInBackGround() {

                return ScriptureBrain.getInstance(context).reIndexCollections(rs);
            }

            @Override
            public void onResultReceived(String idList) {
                postSortingToServer(idList);

                // let the adapter know of orders change
                mGroupVerseCollAdapter.notifyDataSetChanged();
            }
        });
        mSorterTask.execute();
    }

    /**
     * Awards the "Team Player" badge, selects the row's collection with version 0, then syncs,
     * hides the popup and refetches.
     */
    private void optionSelected(final int selectedIndex) {
        Integer.valueOf(rsBibleVersions.getRow(selectedIndex).getData("BibleId"));

        RewardsSystemMethods.giveBadge("Team Player", context);
        Utilities.selectGroupCollectionAsync(context, sAccessCode, Utilities.getUserName(context),
                                             rs.getData(selectedIndex, "categoryguid"), 0, new Utilities.ISendCompleteStatus() {
            @Override
            public void onComplete(boolean success) {
                ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                        startHeadlessFragment();

                    }
                });
            }
        });
        sTargetCategoryGuid = "";

    }

    /**
     * A non-static inner class, so it reads the outer rs; getItemCount fails while rs is null,
     * which is why it is attached only in setupMergeAdapter.
     */
    public class GroupVerseCollAdapter extends RecyclerView.Adapter<GroupVerseCollAdapter.VerseCollViewHolder> {

        private RecyclerItemClickListener mClickListener;

        @Override
        public VerseCollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_verse_library_collection, parent, false);
            return new VerseCollViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VerseCollViewHolder holder, int position) {
            // Binds straight from the current row order, so after an in-place sort a notify call
            // is enough to show the new order.
            holder.setData(rs.getRow(position));
        }

        @Override
        public int getItemCount() {
            return rs.recordCount;
        }

        public Recordset getList() {
            return rs;
        }

        public void setItemClickListener(RecyclerItemClickListener listener) {
            mClickListener = listener;
        }

        /**
         * The check mark and the whole row share this listener; the clicked view tells onItemClick
         * which of the two was tapped.
         */
        class VerseCollViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

            ImageView imgCheck;
            ImageView imgForward;
            TextView tvCollectionName;
            /**
             * Parsed from the "type" column, which onSuccess sets to "0" on every row.
             */
            int viewType;

            public VerseCollViewHolder(View itemView) {
                super(itemView);

                imgCheck = (ImageView) itemView.findViewById(R.id.imgCheck);
                imgForward = (ImageView) itemView.findViewById(R.id.imageView2);
                tvCollectionName = (TextView) itemView.findViewById(R.id.tvCollectionName);

                imgCheck.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

            public void setData(Record record) {
                tvCollectionName.setText(record.getData("categoryname"));
                viewType = Integer.parseInt(record.getData("type"));

                // "true" marks drag mode from prepForDrag; any other value shows the normal
                // forward arrow.
                if (record.getData("is_sorting").equalsIgnoreCase("true")) {
                    imgForward.setImageResource(R.drawable.ic_drag);
                } else {
                    imgForward.setImageResource(R.drawable.arrow_forward);
                }

                // Any value other than exactly "0" shows the check mark; "0" shows a transparent
                // image so the row keeps its layout.
                if (!record.getData("selected").equals("0")) {
                    imgCheck.setImageResource(R.drawable.checkmark);
                } else {
                    imgCheck.setImageResource(android.R.color.transparent);
                }
            }

            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    // getAdapterPosition gives the row's current place in the adapter, so clicks
                    // still map to the right record after a sort.
                    mClickListener.onItemClick(v, getAdapterPosition(), viewType);
                }
            }
        }
    }
}
