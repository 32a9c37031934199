/*
 * Shows the verses of one library collection as a checkable list and lets the user add each verse
 * to their own verses or remove it. onCreateView reads the collection GUID from the arguments and
 * loads the collection name in the background for the header and the title. onActivityCreated then
 * builds the adapter, wires the row click handler and loads the verses in the background, so both
 * loads depend on sCollectionGuid being set first. The binder and the click handler share the
 * adapter's recordset, whose "verseSelected" column drives the checkmark, and each toggle
 * broadcasts "msg_LibraryVerseToggled" locally.
 */
package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Fragment for collection of verses in library
 */
public class FragVerseLibraryCollection extends STListFragment {

    public FragmentActivity context;
    public DARecordset daCollectionVerses;
    public String sCollectionGuid;
    /**
     * Limits the add-confirmation dialog to the first add on this fragment instance; it is not
     * saved in the state bundle, so a new instance shows it again.
     */
    private boolean bMessageShown = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        setTitle("");
        View v = inflater.inflate(
                R.layout.frag_verse_library_collection, container, false);


        // get arguments
        final Bundle args = getArguments();
        final TextView tvCollectionName =
                (TextView) v.findViewById(R.id.tvCollectionName);

        if (args != null) {
            // Also read later by the verse load in onActivityCreated; without arguments it stays
            // null.
            sCollectionGuid = args.getString("collectionGuid");
            // The name query runs off the main thread, and onPostExecute puts the result into both
            // the header and the title on the main thread.
            new AsyncTask<Void, Integer, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return Query.SELECT("CategoryName")
                            .FROM("Categories")
                            .WHERE("CategoryGuid", sCollectionGuid)
                            .ExecuteString(context);
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    tvCollectionName.setText(s);
                    setTitle(s);
                }
            }.execute();
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no data source; rows appear only when the background load at the
        // end of this method calls setDataSource.
        daCollectionVerses = new DARecordset(context, null, new ViewMap() {
            @Override
            public View inflateView(Recordset dataSource, int index, ViewGroup parent) {
                LayoutInflater li = context.getLayoutInflater();
                // Passing the parent with attachToRoot false gives the cell the parent's layout
                // params without adding it yet.
                View v = li.inflate(R.layout.cell_library_verse, parent, false);

                return v;
            }

            @Override
            public Object createViewHolder(int index, View v) {
                return new ViewHolder(v);
            }

            @Override
            public void setViewValues(Object viewHolder, Recordset dataSource, int index) {
                ViewHolder v = (ViewHolder)viewHolder;
                v.tvVerseReference.setText(dataSource.getRow(index).getData("reference"));
                v.tvVerseText.setText(dataSource.getRow(index).getData("verseText"));
                v.tvTranslation.setText(dataSource.getRow(index).getData("abbreviation"));
                // "0" means not selected; any other value shows the checkmark, matching the click
                // handler's test.
                if (dataSource.getRow(index).getData("verseSelected").equals("0")) {
                    v.imgCheck.setImageResource(android.R.color.transparent);
                } else {
                    v.imgCheck.setImageResource(R.drawable.checkmark);
                }

            }

            // Holds the four child views found once per inflated cell, so setViewValues can fill a
            // reused cell without searching again.
            class ViewHolder {
                TextView tvVerseReference;
                TextView tvVerseText;
                TextView tvTranslation;
                ImageView imgCheck;

                public ViewHolder(View v) {
                    tvVerseReference = (TextView) v.findViewById(R.id.tvVerseReference);
                    tvVerseText = (TextView) v.findViewById(R.id.tvVerseText);
                    tvTranslation = (TextView) v.findViewById(R.id.tvTranslation);
                    imgCheck = (ImageView) v.findViewById(R.id.imgCheck);
                }
            }
        });

        setListAdapter(daCollectionVerses);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // This is the same recordset the binder reads, so writing "verseSelected" here
                // keeps the checkmark correct when the row is bound again.
                final Recordset rs = daCollectionVerses.getDataSource();
                // The checkmark is changed directly on the tapped cell so it updates without
                // waiting for a rebind.
                final ImageView imgCheck = (ImageView) view.findViewById(R.id.imgCheck);
                if (rs.getRow(i).getData("verseSelected").equals("0")) {
                    imgCheck.setImageResource(R.drawable.checkmark);
                    ScriptureBrain.getInstance(context).assignPublicVerseToUser(
                            daCollectionVerses.getDataSource().getRow(i).getData("_id"),
                            daCollectionVerses.getDataSource().getRow(i).getData("reference"),
                            daCollectionVerses.getDataSource().getRow(i).getData("bibleid") );
                    // The in-memory row is marked only after the assignment call, so a later tap
                    // on this row takes the removal path.
                    rs.replaceObjectInColumnAtRow(i, "verseSelected", "1");
                    //Signal verse update
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent("msg_LibraryVerseToggled"));
                    // The add message appears once; later adds only update the checkmark and
                    // broadcast.
                    if (!bMessageShown) {
                        new AlertStacked(context)
                            .setTitle(R.string.library_add_title)
                            .setMessage(R.string.library_add_msg)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                        bMessageShown = true;
                    }
                } else {
                    // Removal asks first, and the message ends with the list of categories that
                    // hold the verse, built as message text plus the list plus ".".
                    new AlertStacked(context)
                        .setTitle(R.string.library_remove_verse_title)
                        .setMessage(getString(R.string.library_remove_verse_msg)
                                .concat(
                                        ScriptureBrain.getInstance(context).getCategoryListForVerse(
                                                rs.getRow(i).getData("reference"),
                                                rs.getRow(i).getData("bibleId")))
                                .concat("."))
                        .setPositiveButton(R.string.library_remove_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Runs only on the remove button; cancel leaves the row, the
                                // checkmark and the stored assignment unchanged.
                                imgCheck.setImageResource(android.R.color.transparent);
                                ScriptureBrain.getInstance(context).unassignPublicVerseFromUser(
                                        daCollectionVerses.getDataSource().getRow(i).getData("_id"));
                                rs.replaceObjectInColumnAtRow(i, "verseSelected", "0");
                                //Signal verse update
                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(new Intent("msg_LibraryVerseToggled"));
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                }
            }
        });

        // The returned instance is not used; the call obtains it on the main thread before the
        // background task asks for it.
        ScriptureBrain.getInstance(context);
        new AsyncTask<Void, Integer, Recordset>() {

            @Override
            protected Recordset doInBackground(Void... params) {
                return ScriptureBrain.getInstance(context).loadVersesInPublicCategory(sCollectionGuid);
            }

            @Override
            protected void onPostExecute(Recordset rs) {
                super.onPostExecute(rs);
                // Runs on the main thread and replaces the adapter's data, which fills the list.
                daCollectionVerses.setDataSource(rs);
            }
        }.execute();

    }
}
