/*
 * Shows a searchable list of groups. On first creation it fetches all groups and then the featured
 * ones. When any are featured, it splices them to the top of the same recordset between two header
 * rows marked with type "1". The adapter's ViewMap shows header rows as text only. Group rows show
 * name, verse count and an image from the app files directory, which is downloaded in the
 * background when missing. Searching switches the adapter to a filtered recordset, and tapping a
 * group row opens FragGroupViewer with its access code and name. The instance is retained, so the
 * recordsets survive re-creation.
 */
package com.welvanex.fenvomex;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.search_bar.SearchBar;
import com.welvanex.search_bar.SearchBarListener;

import java.io.File;

public class FragGroupList extends STListFragment implements SearchBarListener {

    /**
     * True from the first non-empty search until cancel. It decides which recordset clicks and a
     * re-created view read from.
     */
    private boolean bSearching = false;
    private ActionBar actionBar;
    public FragmentActivity context;
    private SearchView searchView;
    private ListView list;
    private DARecordset adapter;
    /**
     * The full list, including any featured rows and header rows; rsFilteredData holds the latest
     * search result.
     */
    private Recordset rsData = new Recordset();
    private Recordset rsFeaturedData = new Recordset();
    private Recordset rsFilteredData = new Recordset();


    @Override
    public void onStart(){
        super.onStart();
    }
    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        setTitle(getString(R.string.group_list_title));
        // Retaining the instance keeps rsData across activity re-creation, so the reload check
        // below can reuse it instead of fetching again.
        setRetainInstance(true);

        // Built once here with no data source; onCreateView attaches it to the list, and the fetch
        // callbacks supply the data.
        adapter = new DARecordset(context, null, new ViewMap() {
            public View inflateView(Recordset rs, int rowId, ViewGroup parent) {
                // One layout serves both header rows and group rows; setViewValues switches which
                // parts are visible.
                return ViewGroup.inflate(context, R.layout.cell_grouplist, null);
            }

            public Object createViewHolder(int rowId, View v) {
                return new ViewHolder(v);
            }

            public void setViewValues(Object holder, Recordset rs, int rowId) {
                final ViewHolder vh = (ViewHolder) holder;
                // Type "1" marks a header row, which shows only its header text.
                if (rs.getData(rowId, "type") != null && rs.getData(rowId, "type").equalsIgnoreCase("1")) {
                    vh.tvHeader.setText(rs.getData(rowId, "header"));
                    vh.tvHeader.setVisibility(View.VISIBLE);
                    vh.ivGroup.setVisibility(View.GONE);
                    vh.tvVersesCurrent.setVisibility(View.GONE);
                } else {
                    // Visibility is set on both branches because row views are reused between
                    // header and group rows.
                    vh.tvHeader.setVisibility(View.GONE);
                    vh.ivGroup.setVisibility(View.VISIBLE);
                    vh.tvVersesCurrent.setVisibility(View.VISIBLE);
                    vh.tvGroupName.setText(rs.getData(rowId, "GroupName"));
                    vh.tvVersesCurrent.setText(rs.getData(rowId, "TotalVersesCurrent"));
                    // Image ids are lowercased and stored as <id>.jpg in the files directory, the
                    // same path the download is expected to fill.
                    final String sImageId = rs.getRow(rowId).getData("GroupImageId").toLowerCase();
                    final String sFilePath = context.getFilesDir().getAbsolutePath() + "/" + sImageId + ".jpg";
                    // Tags the image view with the row it is bound to, so a late download can tell
                    // whether the view still shows that row.
                    vh.ivGroup.setTag(rowId);
                    // A missing file clears the image, then downloads it off the main thread.
                    if (!new File(sFilePath).exists()) {
                        vh.ivGroup.setImageDrawable(null);
                        new AsyncTask<Void, Integer, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                ScriptureBrain.getInstance(context).downloadFileFromMediaUrl(sImageId);
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void v) {
                                super.onPostExecute(v);
                                // The bitmap is applied only if the view still carries this rowId;
                                // otherwise it has been reused for another row and the result is
                                // dropped.
                                if ((Integer) (vh.ivGroup.getTag()) == rowId) {
                                    Bitmap btp = Utilities.loadBitmap(sFilePath);
                                    vh.ivGroup.setImageBitmap(btp);
                                }
                            }
                        }.execute();
                    } else {
                        // If the existing file fails to decode, it is deleted and the image left
                        // empty, so a later binding downloads it again.
                        Bitmap bitmap = Utilities.loadBitmap(sFilePath);
                        Drawable d = null;
                        if (bitmap != null) {
                            d = Utilities.bitmapToDrawable(context, bitmap);
                            vh.ivGroup.setImageDrawable(d);
                        } else {
                            vh.ivGroup.setImageDrawable(null);
                            final File file = new File(sFilePath);
                            if (file.exists())
                                file.delete();
                            return;
                        }

                    }
                }
            }

            class ViewHolder {
                TextView tvGroupName, tvHeader, tvVersesCurrent;
                ImageView ivGroup;

                ViewHolder(View v) {
                    tvGroupName = v.findViewById(R.id.tvGroupName);
                    tvHeader = v.findViewById(R.id.tvHeader);
                    tvVersesCurrent = v.findViewById(R.id.tvVersesCurrent);
                    ivGroup = v.findViewById(R.id.ivGroupImage);
                }
            }
        });

        // A null state or an empty rsData means nothing is held, so data is fetched. Otherwise the
        // retained recordsets are reused.
        if (savedInstanceState == null || rsData.recordCount == 0) {
            // The popup stays up until both fetches finish or one of them fails.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));

            Utilities.getGroupListAsync(context, new Utilities.ISendRecordset() {
                @Override
                public void onSendRecordset(boolean successful, Recordset rs) {
                    Log.v("onSendRecordset", "recordCount: " + rs.recordCount);
                    if (successful) {
                        // The full group list is kept before the featured list is requested, so
                        // the featured rows are spliced into it.
                        rsData = rs;
                        Utilities.getFeaturedGroupListAsync(context, new Utilities.ISendRecordset() {
                            @Override
                            public void onSendRecordset(boolean successful, Recordset _rs) {
                                if (successful) {
                                    // With no featured groups the list is shown as fetched,
                                    // without header rows.
                                    if (_rs != null && _rs.recordCount > 0) {
                                        // Featured copies go to positions 1..n, and header/type
                                        // are written on new blank rows 0 and n+1. With 3 featured
                                        // groups that puts them at 1–3 and headers on rows 0 and 4.
                                        rsData.addColumn("header");
                                        rsData.addColumn("type");
                                        // The listed rows get room for the new columns, which are read on every row.
                                        for (Record r : rsData.Rows) r.addData(rsData.iColumnCount - 1, null);
                                        rsData.addRecord(0);
                                        for (int i = 0; i < _rs.recordCount; i++) {
                                            rsData.addRecord(i + 1, _rs.getRow(i));
                                            // The featured record also gets a slot for the new
                                            // last column, matching the listed rows.
                                            _rs.getRow(i).addData(rsData.iColumnCount - 1, null);
                                            // On the last featured row, the closing header row is
                                            // inserted after the featured block, and both header
                                            // rows are filled.
                                            if (i == _rs.recordCount - 1) {
                                                rsData.addRecord(_rs.recordCount + 1);
                                                rsData.addData(0, "header", getString(R.string.featured_group));
                                                // Header rows carry type "1" and an empty GroupName.
                                                rsData.addData(0, "type", "1");
                                                rsData.addData(0, "GroupName", "");
                                                rsData.addData(_rs.recordCount + 1, "header", getString(R.string.all_group));
                                                rsData.addData(_rs.recordCount + 1, "type", "1");
                                                rsData.addData(_rs.recordCount + 1, "GroupName", "");
                                            }
                                        }
                                    }
                                    // Reached only when both fetches succeed; any failure just
                                    // hides the popup and leaves the adapter without data.
                                    adapter.setDataSource(rsData);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                } else {
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                }
                            }
                        });
                    } else {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                    }
                }
            });
        } else {
            // The retained data is reused, keeping the filtered view if a search was active.
            adapter.setDataSource((bSearching) ? rsFilteredData : rsData);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflate, final ViewGroup parent, Bundle savedState){
        // Refreshed because a retained instance can be attached to a new activity.
        context = getActivity();
        setTitle(getString(R.string.group_list_title));
        setHasOptionsMenu(true);
        View view = inflate.inflate(R.layout.frag_group_list, parent, false);

        list = view.findViewById(android.R.id.list);
        SearchBar searchBar = view.findViewById(R.id.search_bar);
        searchBar.setSearchBarChangeListener(this);
        list.setAdapter(adapter);

        return view;
    }

    /**
     * Always filters the full rsData by GroupName, so header rows and featured copies are filtered
     * like any other row.
     */
    private void runSearch(String query) {
        bSearching = true;
        rsFilteredData = rsData.filterOn("GroupName", query);
        adapter.setDataSource(rsFilteredData);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);
        Log.v("Click", Integer.toString(position));

        // The header is read from rsData by position even while searching. There the bSearching
        // test short-circuits, so this value is not used.
        String header = rsData.getData(position, "header");
        // Rows whose header text is the featured or all-groups label are ignored; group rows have
        // a null header and open the viewer.
        if(bSearching || (header == null) || !(header.equalsIgnoreCase(getString(R.string.featured_group)) || header.equalsIgnoreCase(getString(R.string.all_group)))) {


            FragGroupViewer fragGroup = new FragGroupViewer();
            Bundle bundle = new Bundle();
            // The position indexes whichever recordset the adapter is currently showing.
            Recordset rs = (bSearching) ? rsFilteredData : rsData;
            bundle.putString("AccessCode", rs.getData(position, "AccessCode"));
            bundle.putString("GroupName", rs.getData(position, "GroupName"));
            fragGroup.setArguments(bundle);
            Utilities.HideKeyboard(context);
            Utilities.transact(fragGroup);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSearchTextChange(String query) {
        // An empty query leaves the last filter in place; only cancel restores the full list.
        if (!query.isEmpty()) {
            runSearch(query);
        }
    }

    @Override
    public void onSearchCanceled() {
        // Cleared at once, while the full list returns to the adapter only after 250 ms. Clicks
        // within that window index rsData against the filtered rows still on screen.
        bSearching = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adapter.setDataSource(rsData);
            }
        }, 250);
    }
}
