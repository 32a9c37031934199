/*
 * Shows a Recordset passed in through the arguments as a single-choice list, returns the picked
 * row's fields to the host through CommunicationCallBack, and pops itself off the
 * bottom-navigation stack. The "isFolders" argument sets mType, which picks both the column each
 * row shows and the keys sent on a click: 0 for collection categories, 1 for chapter numbers and 2
 * for Bible versions. The list is built in onCreateView, and the click listener is attached in
 * onViewCreated.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvanex.CommunicationCallBack;
import com.welvanex.fab_menu.FabMenu;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.util.HashMap;

public class CollectionFoldersFragment extends STListFragment implements ListView.OnItemClickListener {
    private Context mContext;
    private ListView mGroupList;
    /**
     * Stays 0, the category mode, when no arguments are given.
     */
    private int mType;
    private FabMenu mFlFabItems;
    private CommunicationCallBack mCommunicationCallBack;
    private Recordset rsGroups;

    public CollectionFoldersFragment() {

    }

    public static CollectionFoldersFragment newInstance(Bundle bundle) {
        CollectionFoldersFragment fragment =new CollectionFoldersFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if(arguments != null)
        {
            // The recordset arrives serialized under "Folders" and is not queried here, so the
            // caller decides both the rows and their order.
            rsGroups = (Recordset) arguments.getSerializable("Folders");
            mType = arguments.getInt("isFolders", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only the category mode gets a title; the chapter and version pickers show an empty one.
        setTitle(mType == 0 ? getString(R.string.edit_coll_title) : "");
        mContext = getContext();
        RelativeLayout rl = (RelativeLayout) inflater.inflate(
                R.layout.fragment_collection_folders, container, false);
        mGroupList = rl.findViewById(android.R.id.list);
        showList();
        return rl;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGroupList.setOnItemClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast throws if the host activity does not implement CommunicationCallBack.
        mCommunicationCallBack = (CommunicationCallBack) context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mCommunicationCallBack != null) {
             HashMap<String, Object> data = new HashMap<>();
            // Category mode sends is_new_edit as true, plus the row's name and its CategoryGuid
            // under the key ParentCategoryGUID.
            if (mType == 0) {
                data.put("is_new_edit", true);
                data.put("CategoryName", rsGroups.getData(position, "CategoryName"));
                data.put("ParentCategoryGUID", rsGroups.getData(position, "CategoryGuid"));

            } else if (mType == 1) {
                // The chapter number is read from the CategoryName column, the same column this
                // mode displays.
                data.put("ChapterNumber", rsGroups.getData(position, "CategoryName"));
            } else if (mType == 2) {
                data.put("BibleVersion", rsGroups.getData(position, "Abbreviation"));
                data.put("BibleId", rsGroups.getData(position, "BibleId"));
            }
            // Any mType other than 0, 1 or 2 sends an empty map.
            mCommunicationCallBack.onDataReceived(data);
        }
        BottomNavigationController.getInstance().popFragment();
    }

    private void showList() {
        DARecordset mRecordset = new DARecordset(mContext, rsGroups, new ViewMap() {

            @Override
            public View inflateView(Recordset recordset, int position, ViewGroup parent) {
                View view = ViewGroup.inflate(mContext, R.layout.cell_folders, null);
                return view;
            }

            @Override
            public Object createViewHolder(int position, View convertView) {
                return new ViewHolder(convertView);
            }

            @Override
            public void setViewValues(Object holder, Recordset recordset, int position) {
                ViewHolder viewHolder = (ViewHolder) holder;
                // Modes 0 and 1 show CategoryName; every other value, including 2, shows
                // Translation.
                if(mType == 0 || mType == 1) {
                    viewHolder.tvGroupName.setText(recordset.getRow(position).getData("CategoryName"));
                }else {
                    viewHolder.tvGroupName.setText(recordset.getRow(position).getData("Translation"));
                }
            }

            class ViewHolder {
                TextView tvGroupName;

                ViewHolder(View view) {
                    tvGroupName = view.findViewById(R.id.tvGroupName);
                }
            }
        });
        // The DARecordset serves directly as the ListView adapter, with one cell_folders row per
        // record.
        mGroupList.setAdapter(mRecordset);
    }
}
