/*
 * Lists public verse collections, each with a check mark showing whether it is assigned to the
 * user, and lets the user open, add or remove one. Collections load off the main thread into
 * mRecordset and are shown through daCollections; a check-mark tap either starts
 * assignPublicCategoryToUser, subject to a free-verse limit, or asks to confirm removal. That
 * method may first send the user to choose a Bible version, and the choice returns through the
 * activity's received-data map, read on the next onActivityCreated. Tap handling and the toggle
 * broadcast set bCollectionsOrVersesToggled, and onDestroy starts SyncWorker once when it is set.
 */
package com.welvanex.fenvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.util.HashMap;
import java.util.Map;

public class FragVerseLibrary extends STListFragment {
    FragmentActivity context;
    private DbHandlerTask<String> mPublicCollectionTask;
    /**
     * Guid and row of the collection whose tap passed the limit check; kept in fields so
     * assignment can resume after the version screen returns and so mTaskCallBack and the remote
     * call know which collection was chosen.
     */
    private String sSelectedCategoryGuid;
    private Recordset mRecordset;
    private int iSelectedIndex;
    private DARecordset daCollections;
    /**
     * Once true it stays true for the fragment's life; onDestroy reads it to decide whether a sync
     * is needed.
     */
    private boolean bCollectionsOrVersesToggled = false;
    /**
     * Only records that something changed; the list is not reloaded when the broadcast arrives.
     */
    BroadcastReceiver refreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bCollectionsOrVersesToggled = true;
        }
    };
    private int mIndex;
    /**
     * -1 means no version has been chosen in this fragment, which makes assignPublicCategoryToUser
     * ask; 12 and 5 take its direct local branch, and any other id the remote branch.
     */
    private int iPreferredBibleId = -1;
    /**
     * Runs only after a successful remote selection: the background step syncs the database and
     * grants the badge, then the result step marks the stored row selected, refreshes the list and
     * hides the loading popup that assignPublicCategoryToUser showed.
     */
    private DbHandlerTask.CallBacks mTaskCallBack = new DbHandlerTask.CallBacks<String>() {
        @Override
        public String doInBackGround() {
            // public collection was selected
            ScriptureBrain.getInstance(context).syncDB(context);
            RewardsSystemMethods.giveBadge("Collector", context);
            return null;
        }

        @Override
        public void onResultReceived(String s) {
            mRecordset.replaceObjectInColumnAtRow(iSelectedIndex, "CategorySelected", "1");
            daCollections.notifyDataSetChanged();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored here because dialogs, the limit check, the task callback and onDestroy all use
        // this field rather than calling getActivity again.
        context = (FragmentActivity) getActivity();
        View view = inflater.inflate(R.layout.frag_verse_library, container, false);
        setTitle(getString(R.string.library_title));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps listening until onDestroy, so broadcasts sent while paused are still seen.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshBroadcastReceiver,
                new IntentFilter("msg_LibraryVerseToggled"));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            Map<String, Object> dataReceived = ((ActivityMain) getActivity()).getDataReceived();
            if (dataReceived.get("option_selected") != null) {
                iPreferredBibleId = Integer.parseInt(String.valueOf(dataReceived.get("bible_id")));
                if (iPreferredBibleId == 0)
                    iPreferredBibleId = 5;
                Preferences.putInt("PreferredBibleId", iPreferredBibleId);
                assignPublicCategoryToUser(iSelectedIndex, sSelectedCategoryGuid);
                ((ActivityMain) getActivity()).onDataReceived(new HashMap<String, Object>());
                return;
            }
        }


        // The adapter starts with no data source; the background load at the end of this method
        // supplies it.
        setListAdapter(
                daCollections = new DARecordset(getActivity(), null, new ViewMap() {


                    @Override
                    public View inflateView(Recordset rs, int index, ViewGroup parent) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();

                        return inflater.inflate(R.layout.cell_verse_library_collection, parent, false);
                    }

                    @Override
                    public Object createViewHolder(int index, View v) {
                        return new ViewHolder(v);
                    }

                    @Override
                    public void setViewValues(Object holder, final Recordset rs, final int index) {
                        final ViewHolder h = (ViewHolder) holder;


                        h.tvCollectionName.setText(rs.getRow(index).getData("categoryname"));
                        rs.getRow(index).getData("_id");
                        // Any value other than "0" shows the check mark.
                        if (!rs.getRow(index).getData("categorySelected").equals("0"))
                            h.imgCheck.setImageResource(R.drawable.checkmark);
                        else
                            h.imgCheck.setImageResource(android.R.color.transparent);

                        h.imgCheck.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mIndex = index;
                                // The guid is read from mRecordset by the row index captured when
                                // this row was bound.
                                String sCategoryGuid = mRecordset.getData(index, "_id");

                                //only add it if it is not selected yet
                                if (mRecordset.getData(index, "categorySelected").equals("0")) {
                                    // Adding is allowed when the user is licensed, owns a Bible
                                    // reward, or the current total plus this collection's count
                                    // stays within the free maximum. Example: a maximum of 50 with
                                    // 30 verses held allows a collection of 20 (30 <= 50 - 20) but
                                    // not one of 21, which shows the upgrade dialog instead.
                                    boolean bIsLicensed = Utilities.isLicensed(context);
                                    int iTotalVerseCount = ScriptureBrain.getInstance(context).getTotalVerseCount();
                                    int iPublicCollectionVerseCount = ScriptureBrain.getInstance(context).GetCategoryVerseCount(sCategoryGuid);
                                    if (bIsLicensed ||
                                            RewardsSystemMethods.hasUserPurchasedBible(new UserReward(context)) ||
                                            iTotalVerseCount <= Utilities.getMaxFreeVerses() - iPublicCollectionVerseCount) {
                                        iSelectedIndex = index;
                                        sSelectedCategoryGuid = sCategoryGuid;
                                        assignPublicCategoryToUser(iSelectedIndex, sCategoryGuid);
                                    } else {
                                        new AlertStacked(context)
                                                .setTitle(R.string.library_upgrade_title)
                                                .setMessage(getString(R.string.library_upgrade_msg)
                                                        .concat(String.valueOf(Utilities.getMaxFreeVerses()))
                                                        .concat(getString(R.string.library_upgrade_msg_2)))
                                                .setPositiveButton(R.string.library_upgrade_btn, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        BottomNavigationController.getInstance().pushFragment(new FragSubscriptionUpgrade());
                                                    }
                                                })
                                                .setPositiveButton(R.string.library_upgrade_no, null)
                                                .setCancelable(false)
                                                .show();
                                        // Leaves before the toggle flag is set, since nothing was
                                        // added.
                                        return;
                                    }

                                } else {
                                    //remove the collection for this user
                                    new AlertStacked(context)
                                            .setTitle(R.string.library_remove_title)
                                            .setMessage(R.string.library_remove_msg)
                                            .setPositiveButton(R.string.library_remove_btn, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Only on confirmation is the collection unassigned
                                                    // locally, the check cleared and the row's value
                                                    // reset to "0", so the next tap takes the add path
                                                    // again.
                                                    ScriptureBrain.getInstance(context).unassignPublicCategoryFromUser(sCategoryGuid);
                                                    h.imgCheck.setImageResource(android.R.color.transparent);
                                                    rs.replaceObjectInColumnAtRow(index, "categorySelected", "0");
                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .setCancelable(false)
                                            .show();
                                }
                                // Set as soon as an add starts or the removal dialog opens,
                                // whether or not the removal is later confirmed.
                                bCollectionsOrVersesToggled = true;
                            }
                        });
                    }

                    class ViewHolder {

                        TextView tvCollectionName;
                        ImageView imgCheck;

                        public ViewHolder(View itemView) {
                            tvCollectionName = (TextView) itemView.findViewById(R.id.tvCollectionName);
                            imgCheck = (ImageView) itemView.findViewById(R.id.imgCheck);
                        }
                    }
                }));
        // Opens the collection's own screen, passing its _id as collectionGuid.
        getListView().setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {


                FragVerseLibraryCollection frag = new FragVerseLibraryCollection();
                Bundle args = new Bundle();
                args.putString("collectionGuid", daCollections.getDataSource().getRow(position).getData("_id"));
                frag.setArguments(args);
                Utilities.transact(frag);
            }
        });

        ScriptureBrain.getInstance(context);
        // The categories are loaded on a background thread; onPostExecute runs on the main thread,
        // where mRecordset and the adapter's data source are set together.
        new AsyncTask<Void, Integer, Recordset>() {
            @Override
            protected Recordset doInBackground(Void... params) {

                return ScriptureBrain.getInstance(getActivity()).loadPublicCategories();
            }

            @Override
            protected void onPostExecute(Recordset recordset) {
                super.onPostExecute(recordset);
                mRecordset = recordset;
                daCollections.setDataSource(mRecordset);
            }
        }.execute();
    }

    @Override
    public void onDestroy() {
        // The receiver stays registered from onResume until here; the sync starts after
        // super.onDestroy using the context stored in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshBroadcastReceiver);
        super.onDestroy();
        if (bCollectionsOrVersesToggled)
            SyncWorker.start(context);
    }


    /**
     * Three outcomes: with no version chosen (-1) and any collection except the one named by
     * use_books_bible, a dialog is shown; with 5 or 12, or that named collection, the collection
     * is assigned locally at once; any other id goes through the remote selection and then
     * mTaskCallBack.
     */
    private void assignPublicCategoryToUser(int index, String sPublicCategoryGuid) {
        String sCategoryName = mRecordset.getData(index, "categoryname");
        String sEsvText = getString(R.string.use_esv);
        String sDivider = getString(R.string.use_desc);
        // In both dialogs the sEsvText listener sets 5 and calls this method again, which then
        // takes the direct local branch; the other listener leaves for the version screen (web
        // users) or the login screen, and assignment resumes later from onActivityCreated.
        if (iPreferredBibleId == -1 && !sCategoryName.equals(getString(R.string.use_books_bible))) {

            if (Utilities.isWebUser(context)) {

                new AlertStacked(context)
                        .setTitle(R.string.group_coll_version)
                        .setMessage(sDivider)
                        .setPositiveButton(sEsvText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                iPreferredBibleId = 5;
                                assignPublicCategoryToUser(index, sPublicCategoryGuid);
                            }
                        })
                        .setPositiveButton(R.string.use_diff_version, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BottomNavigationController.getInstance().pushFragment(new BibleVersionFragment());
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                //user is not logged in
                String sMessage = sDivider.concat(getString(R.string.use_acc_feature));
                new AlertStacked(context)
                        .setTitle(R.string.group_coll_version)
                        .setMessage(sMessage)
                        .setPositiveButton(sEsvText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                iPreferredBibleId = 5;
                                assignPublicCategoryToUser(index, sPublicCategoryGuid);
                            }
                        })
                        .setPositiveButton(R.string.getstarted_create_account, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BottomNavigationController.getInstance().pushFragment(new FragLogin());
                            }
                        })
                        .setCancelable(false)
                        .show();
            }

        } else if (iPreferredBibleId == 12 || iPreferredBibleId == 5 || sCategoryName.equals(getString(R.string.use_books_bible))) {
            //now select the collection
            ScriptureBrain.getInstance(context).assignPublicCategoryToUser(sPublicCategoryGuid);
            // Local assignment grants the same badge as the remote path's background step.
            RewardsSystemMethods.giveBadge("Collector", context);
            mRecordset.replaceObjectInColumnAtRow(index, "CategorySelected", "1");
            daCollections.notifyDataSetChanged();

        } else {
            // This popup is hidden again by mTaskCallBack on success or by the failure runnable
            // below.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
            String sUsername = Utilities.getUserName(context);

            // Uses the stored sSelectedCategoryGuid rather than the parameter; every caller passes
            // that same value or sets it just before calling.
            Utilities.selectPublicCollectionAsync(context, sUsername, sSelectedCategoryGuid, iPreferredBibleId, new Utilities.ISendCompleteStatus() {
                        @Override
                        public void onComplete(boolean result) {
                            if (result) {
                                // onComplete may run on any thread, so both outcomes post to the
                                // main looper before starting the task or touching the popup and
                                // toast.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mPublicCollectionTask = new DbHandlerTask(mTaskCallBack);
                                        mPublicCollectionTask.execute();
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                        Toast.makeText(context, context.getString(R.string.gen_err), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
            );


        }
    }

}
