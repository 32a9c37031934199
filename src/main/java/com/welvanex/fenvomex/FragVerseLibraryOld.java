/*
 * Lists the public verse collections and lets the user add or remove each one from their own
 * library. onActivityCreated builds a recordset adapter whose rows carry a checkmark toggle and
 * open a collection detail screen when tapped, then loads the categories on a background task and
 * hands them to the adapter. A toggle, or a "msg_LibraryVerseToggled" local broadcast received
 * while the screen is resumed, sets a shared flag that onDestroy reads to start a sync and
 * broadcast "msg_VerseEdited". A separate path picks a Bible version before requesting a public
 * collection through DbHandlerTask, whose callbacks run doInBackGround and then onResultReceived.
 */
package com.welvanex.fenvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.DbHandlerTask;
import com.welvanex.fragment_stack.BottomNavigationController;

public class FragVerseLibraryOld extends STListFragment implements DbHandlerTask.CallBacks<String> {
    FragmentActivity context;
    /**
     * Categories loaded by the background task; null until onPostExecute runs, so
     * assignPublicCategoryToUser and onResultReceived rely on that load having finished.
     */
    private Recordset mRecordset;
    /**
     * Created with a null data source, so the list stays empty until the background load sets the
     * recordset.
     */
    private DARecordset daCollections;
    /**
     * Bible version used for a collection request; as an int field it starts at 0, and the version
     * dialogs set it to 5.
     */
    private int iPreferredBibleId;
    private DbHandlerTask<String> mPublicCollectionTask;
    /**
     * Set when the library changes during this screen's life; onDestroy starts the sync and sends
     * its broadcast only when this is true, so a visit with no changes skips both.
     */
    private boolean bCollectionsOrVersesToggled = false;

    /**
     * Only sets the flag; it is registered between onResume and onPause, so broadcasts sent while
     * the fragment is paused are not seen.
     */
    BroadcastReceiver refreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bCollectionsOrVersesToggled = true;
        }
    };

    //region Override Methods
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        // The activity is kept for the click listeners and onDestroy; the layout is inflated
        // without attaching it to the container.
        context = getActivity();
        View vFragVerseLibrary = pInflater.inflate(R.layout.frag_verse_library, pContainer, false);
        setTitle(getResources().getString(R.string.library_title));
        return vFragVerseLibrary;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and removed on every pause, which keeps the registrations
        // balanced.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshBroadcastReceiver,
                new IntentFilter("msg_LibraryVerseToggled") );

    }
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshBroadcastReceiver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rows are built from cell_verse_library_collection, and each cell keeps its two views in
        // a ViewHolder so the lookups happen once per inflated cell.
        daCollections = new DARecordset(getActivity(), null, new ViewMap() {
            @Override
            public View inflateView(Recordset frs, int findex, ViewGroup parent) {
                return getActivity().getLayoutInflater().
                        inflate(R.layout.cell_verse_library_collection, parent, false);
            }

            @Override
            public Object createViewHolder(int position, View view) {
                return new ViewHolder(view);
            }

            @Override
            public void setViewValues(Object holder, final Recordset frs, final int findex) {
                final ViewHolder vh = (ViewHolder) holder;

                // The row's "_id" is captured as a final local so the click listener below can
                // pass it to ScriptureBrain.
                vh.tvCollectionName.setText(frs.getRow(findex).getData("categoryname"));
                final String sPublicCategoryGuid = frs.getRow(findex).getData("_id");

                // Any categorySelected value other than "0" shows the checkmark; the image is set
                // in both branches so it always matches the row's current value.
                if (!frs.getRow(findex).getData("categorySelected").equals("0"))
                    vh.imgCheck.setImageResource(R.drawable.checkmark);
                else
                    vh.imgCheck.setImageResource(android.R.color.transparent);

                // The listener reads categorySelected when the click happens, not when the row was
                // bound, so it sees the values written back by earlier clicks.
                vh.imgCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (frs.getRow(findex).getData("categorySelected").equals("0")) {
                            int iExtraVerses = ScriptureBrain.getInstance(context).GetCategoryVerseCount(sPublicCategoryGuid);
                            // Only unlicensed users are limited: with a free maximum of, say, 50,
                            // 45 verses held and 10 in the collection, 45 > 40 shows the upgrade
                            // prompt; with 40 held, 40 > 40 is false and the add goes ahead,
                            // ending at exactly 50.
                            if (!Utilities.isLicensed(context) && (ScriptureBrain.getInstance(context).getTotalVerseCount()
                                    > Utilities.getMaxFreeVerses()-iExtraVerses)) {
                                AlertStacked alert = new AlertStacked(context);
                                alert.setTitle(getResources().getString(R.string.library_upgrade_title))
                                        .setMessage(getResources().getString(R.string.library_upgrade_msg))
                                        .setPositiveButton(getResources().getString(R.string.library_upgrade_btn),
                                                new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int id) {
                                                        Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
                                                    }
                                                })
                                        .setNeutralButton(getResources().getString(R.string.library_upgrade_no),
                                                null).setCancelable(true).show();
                                // Returning here skips both the add and the change flag at the end
                                // of the listener.
                                return;
                            }

                            // After assigning the collection and awarding the "Collector" badge,
                            // "1" is written back into the recordset so the next bind and the next
                            // click treat the row as selected.
                            ScriptureBrain.getInstance(context).assignPublicCategoryToUser(sPublicCategoryGuid);
                            RewardsSystemMethods.giveBadge("Collector", context);
                            vh.imgCheck.setImageResource(R.drawable.checkmark);
                            frs.replaceObjectInColumnAtRow(findex, "categorySelected", "1");

                        } else {

                            // Removal needs confirmation: only the positive button unassigns the
                            // collection, clears the checkmark and writes "0"; Cancel leaves the
                            // row as it was.
                            AlertStacked alert = new AlertStacked(context);
                            alert.setTitle(getResources().getString(R.string.library_remove_title))
                                    .setMessage(getResources().getString(R.string.library_remove_msg))
                                    .setPositiveButton(getResources().getString(R.string.library_remove_btn), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ScriptureBrain.getInstance(context).unassignPublicCategoryFromUser(sPublicCategoryGuid);
                                            vh.imgCheck.setImageResource(android.R.color.transparent);
                                            frs.replaceObjectInColumnAtRow(findex, "categorySelected", "0");
                                        }
                                    }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
                        }

                        // Reached after the add path and after the removal dialog is merely shown,
                        // confirmed or not; only the early return for the upgrade prompt skips it.
                        bCollectionsOrVersesToggled = true;
                    }
                });
            }

            class ViewHolder {
                TextView tvCollectionName;
                ImageView imgCheck;

                public ViewHolder(View view) {
                    tvCollectionName = (TextView) view.findViewById(R.id.tvCollectionName);
                    imgCheck = (ImageView) view.findViewById(R.id.imgCheck);
                }
            }
        });

        this.setListAdapter(daCollections);
        // A row tap passes the tapped row's "_id" under "collectionGuid" to a new
        // FragVerseLibraryCollection, read from the adapter's current data source at that
        // position.
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragVerseLibraryCollection fragVerseLibraryCollection = new FragVerseLibraryCollection();
                Bundle bundle = new Bundle();
                bundle.putString("collectionGuid", daCollections.getDataSource().getRow(position).getData("_id"));
                fragVerseLibraryCollection.setArguments(bundle);

                Utilities.transact(getActivity(), fragVerseLibraryCollection, "FragVerseLibraryCollection");
            }
        });

        ScriptureBrain.getInstance(context);
        // The categories load off the main thread; onPostExecute runs back on the main thread,
        // where the adapter can safely be given the new data.
        AsyncTask<Void, Integer, Recordset> task = new AsyncTask<Void, Integer, Recordset>() {
            @Override
            protected Recordset doInBackground(Void... params) {
                return ScriptureBrain.getInstance(getActivity()).loadPublicCategories();
            }

            @Override
            protected void onPostExecute(Recordset recordset) {
                super.onPostExecute(recordset);
                // The same recordset goes into both the field and the adapter, so
                // assignPublicCategoryToUser and the list read and write the same rows.
                mRecordset = recordset;
                daCollections.setDataSource(mRecordset);
            }
        };

        task.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sync service starts before "msg_VerseEdited" is broadcast, and both happen only when
        // something was toggled while this screen was alive.
        if (bCollectionsOrVersesToggled) {
            Utilities.startSyncService(context);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_VerseEdited"));
        }
    }
    //endregion

    private void assignPublicCategoryToUser(final int index, final String sPublicCategoryGuid) {
        // Takes one of three paths: with no version chosen (-1) and a category not named
        // R.string.use_books_bible it asks for a version; with version 5 or 12, or that category,
        // it marks the row locally; otherwise it requests the collection through DbHandlerTask.
        final String sCategory = mRecordset.getData(index, "categoryname");
        final String strUseEsv = getString(R.string.use_esv);
        final String strUseDiff = getString(R.string.use_desc);

        if (iPreferredBibleId == -1 &&
                !sCategory.equals(getString(R.string.use_books_bible))) {

            // For web users, choosing the use_esv button sets the version to 5 and calls this
            // method again, which then takes the local branch because 5 no longer equals -1.
            if (Utilities.isWebUser(context)) {
                new AlertStacked(context)
                        .setTitle(getString(R.string.group_coll_version))
                        .setMessage(strUseDiff)
                        .setPositiveButton(strUseEsv, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                iPreferredBibleId = 5;
                                assignPublicCategoryToUser(index, sPublicCategoryGuid);
                            }
                        })
                        .setPositiveButton(getString(R.string.use_diff_version), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(context, "Start Bible Version Screen", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();

            } else {
                // Other users see the account message appended; their use_esv button sets 5
                // without calling again, and the create-account button pushes FragLogin through
                // the bottom navigation controller.
                String strMsg = strUseDiff + getString(R.string.use_acc_feature);

                new AlertStacked(context)
                        .setTitle(getString(R.string.group_coll_version))
                        .setMessage(strMsg)
                        .setPositiveButton(strUseEsv, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                iPreferredBibleId = 5;
                            }
                        })
                        .setPositiveButton(getString(R.string.getstarted_create_account), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BottomNavigationController.getInstance().pushFragment(new FragLogin());
                            }
                        })
                        .show();
            }

        } else if (iPreferredBibleId == 5 || iPreferredBibleId == 12 || sCategory.equals(getString(R.string.use_books_bible))) {
            // This path only updates the local recordset and refreshes the adapter; no request is
            // made.
            mRecordset.replaceObjectInColumnAtRow(index, "CategorySelected", "1");
            daCollections.notifyDataSetChanged();

        } else {
            // The loading popup shown here is hidden again by the "msg_HideLoadingPopup" broadcast
            // in onResultReceived.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
            mPublicCollectionTask = new DbHandlerTask<>(this);
            mPublicCollectionTask.execute();
        }
    }

    @Override
    public String doInBackGround(){
        Utilities.selectPublicCollectionAsync(context, Utilities.getUserName(context),
                "", iPreferredBibleId, new Utilities.ISendCompleteStatus() {
                    @Override
                    public void onComplete(boolean bSuccess) {
                        // Only a successful request syncs the database and awards the badge; a
                        // failure does nothing here.
                        if (bSuccess) {
                            ScriptureBrain.getInstance(context).syncDB(context);
                            RewardsSystemMethods.giveBadge("Collector", context);
                        }
                    }
                });

        return null;
    }

    @Override
    public void onResultReceived(String result){
        // Marks row 0 as selected, then hides the loading popup that was shown before the task
        // started.
        mRecordset.replaceObjectInColumnAtRow(0, "CategorySelected", "1");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
    }
}
