/*
 * Lists the current user's groups from local tables, showing each group's name and cached image,
 * and offers a floating menu to browse groups or create one. onCreateView builds the menu and
 * calls setUpAdapter, which queries the groups synchronously, so rsGroups is set before onResume
 * and onPause read its count. When the user has no groups, onResume opens the menu after a short
 * delay and onPause toggles it back. Tapping a row opens the group viewer with that row's access
 * code.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvanex.fab_menu.FabItemClickListener;
import com.welvanex.fab_menu.FabMenu;
import com.welvanex.fenvomex.util.Logger;

import java.io.File;

/**
 * Fragment listing the groups of the current user
 */
public class MyGroupsFragment extends STListFragment implements
        FabItemClickListener, AdapterView.OnItemClickListener  {

    private Context mContext;
    private FabMenu mFlFabItems;
    private ListView mGroupList;
    /**
     * Set by setUpAdapter and read by onResume, onPause and onItemClick; the adapter shows this
     * same recordset.
     */
    private Recordset rsGroups;

    public static MyGroupsFragment newInstance() {
        MyGroupsFragment fragment = new MyGroupsFragment();
        Bundle args = new Bundle();

        // The arguments bundle is empty; nothing in this class reads it.
        fragment.setArguments(args);
        return fragment;
    }

    public MyGroupsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle(getString(R.string.my_group_title));
        mContext = getContext();
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_my_goups, container,
                false);
        mFlFabItems = (FabMenu) relativeLayout.findViewById(R.id.flFabItems);
        mFlFabItems.setFabItemClickListener(this);
        mGroupList = (ListView) relativeLayout.findViewById(android.R.id.list);

        // On phones in landscape the menu uses a different child radius dimension.
        if (!Utilities.isTablet(getActivity()) && getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            mFlFabItems.setChildAxisRadius(R.dimen.layout_child_offset_large_land);
        }

        // The group query runs here on the main thread, before the view is returned.
        setUpAdapter();
        return relativeLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The click listener is attached here, after onCreateView has found the list view.
        mGroupList.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rsGroups.recordCount == 0) {
            // The 350 ms delay lets the screen appear before the empty-list menu opens; the
            // Handler posts to the current thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFlFabItems.toggle();
                }
            }, 350);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Toggled back only when onResume toggled it.
        if (rsGroups.recordCount == 0) {
            mFlFabItems.toggle();
        }
    }

    @Override
    public void onFabItemClicked(int menuItemId) {
        switch (menuItemId) {
            // Id 2 opens the browsable group list; id 1 creates a new group, but only for web
            // users.
            case 2:
                Utilities.transact(new FragGroupList());
                break;
            case 1:
                if (Utilities.isWebUser(getContext())) {
                    Fragment fragment = new FragGroupEditor();
                    Bundle args = new Bundle();
                    // Tells the editor to start a new group instead of editing one.
                    args.putBoolean("isNewGroup", true);
                    fragment.setArguments(args);
                    Utilities.transact(fragment);
                } else {
                    Utilities.messageBox(getContext(), getString(R.string.myverses_account_required),
                            getString(R.string.myverses_login_msg));
                }
                break;
            default:
                break;
        }
    }

    private void setUpAdapter() {
        String sQuery = "accesscode, groupname, description, groupimageid";
        rsGroups = Query.SELECT(sQuery)
                .FROM("UsersXGroups a JOIN Groups b ON a.GroupId = b.GroupId AND b.Deleted = 0")
                .WHERE("a.UserName", Utilities.getUserName(getContext())).AND("a.deleted", "0")
                .ORDERBY("GroupName")
                .ExecuteRecordset(getContext());

        Logger.log("Group", String.valueOf(rsGroups.recordCount));
        DARecordset adapter = new DARecordset(getContext(), rsGroups, new ViewMap() {
            @Override
            public View inflateView(Recordset dataSource, int index, ViewGroup parent) {
                // Inflated with no parent, so the cell gets no layout params from the list here.
                return ViewGroup.inflate(mContext, R.layout.cell_group, null);
            }

            @Override
            public Object createViewHolder(int index, View view) {
                return new ViewHolder(view);
            }

            @Override
            public void setViewValues(Object viewHolder, Recordset dataSource, int index) {
                ViewHolder vh = (ViewHolder) viewHolder;
                vh.tvGroupName.setText(dataSource.getRow(index).getData("GroupName"));

                // The id is lower-cased and used as the file name, e.g. "AB12" becomes "<files
                // dir>/ab12.jpg".
                final String sImageId = dataSource.getRow(index).getData("GroupImageId").toLowerCase();
                String sFilePath = mContext.getFilesDir().getAbsolutePath() + "/" + sImageId+".jpg";
                final File file = new File(sFilePath);
                // The tag records which image this possibly reused view is waiting for.
                vh.ivGroupImage.setTag(sImageId);

                // While the download runs, the view keeps whatever drawable it already had.
                if (!file.exists()) {
                    new AsyncTask<Void, Integer, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            ScriptureBrain.getInstance(mContext).downloadFileFromMediaUrl(sImageId);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);

                            // If the view was rebound to another row before the download finished,
                            // its tag no longer matches and the result is dropped.
                            if (!sImageId.equals(vh.ivGroupImage.getTag())) {
                                return;
                            }
                            Bitmap downloaded = Utilities.loadBitmap(sFilePath);
                            // A file that still won't decode leaves the view unchanged.
                            if (downloaded == null) {
                                return;
                            }
                            BitmapDrawable bitmapDrawable =
                                    Utilities.bitmapToDrawable(mContext, downloaded);
                            vh.ivGroupImage.setImageDrawable(bitmapDrawable);
                        }
                    }.execute();
                } else {
                    Bitmap bitmap = Utilities.loadBitmap(sFilePath);
                    // A file that exists but won't decode is deleted, so the next bind downloads
                    // it again. This bind clears the image.
                    if (bitmap == null) {
                        vh.ivGroupImage.setImageDrawable(null);
                        File file2 =  new File(sFilePath);
                        if (file2.exists()) {
                            file2.delete();
                        }
                        return;
                    }
                    BitmapDrawable bitmapDrawable =
                            Utilities.bitmapToDrawable(mContext, bitmap);
                    vh.ivGroupImage.setImageDrawable(bitmapDrawable);
                }
            }

            class ViewHolder {
                TextView tvGroupName;
                ImageView ivGroupImage;

                ViewHolder(View view) {
                    tvGroupName = (TextView) view.findViewById(R.id.tvGroupName);
                    ivGroupImage = (ImageView) view.findViewById(R.id.ivGroupImage);
                }
            }
        });

        mGroupList.setClickable(true);
        mGroupList.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        FragGroupViewer fragmentGroupViewer = new FragGroupViewer();
        Bundle fragArgs = new Bundle();
        // The access code comes from row i of the same recordset the adapter shows.
        fragArgs.putString("AccessCode", rsGroups.getData(i, "AccessCode"));
        fragmentGroupViewer.setArguments(fragArgs);
        Utilities.transact(fragmentGroupViewer);
    }
}
