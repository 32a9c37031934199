/*
 * Lets the user pick a book of the Bible from the BooksOfTheBible table, sends the chosen Record
 * to the host through CommunicationCallBack, and pops itself off the bottom-navigation stack.
 * getList queries the books marked for the list, and setMergeAdapter rebuilds the ListView as a
 * MergeAdapter of header views followed by recordset adapters. In biblical order the books are
 * split at DisplayIndex 400 into two sections, each with its own header; alphabetical order has a
 * single section. A menu action toggles mIsAlphabetical and reruns getList. onItemClick maps
 * merged list positions back to rows.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.welvanex.CommunicationCallBack;
import com.welvanex.fab_menu.FabMenu;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.util.HashMap;

public class BooksOfBibleFragment extends STFragment implements View.OnClickListener, ListView.OnItemClickListener {
    private Context mContext;
    private MenuItem miSave;
    private ListView mGroupList;
    private FabMenu mFlFabItems;
    /**
     * rsBooks holds the only section in alphabetical mode and the first section otherwise; rsNew
     * is filled only in biblical order.
     */
    private Recordset rsBooks, rsNew, rsGroups;
    private CommunicationCallBack mCommunicationCallBack;
    /**
     * False by default, so the fragment opens in biblical order.
     */
    private boolean mIsAlphabetical;

    public BooksOfBibleFragment() {
    }


    public static BooksOfBibleFragment newInstance(Bundle bundle) {
        BooksOfBibleFragment fragment =new BooksOfBibleFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
        setTitle("");
        // Without this call, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContext = getContext();
        RelativeLayout rl = (RelativeLayout) inflater.inflate(
                R.layout.fragment_collection_folders, container, false);
        mGroupList = rl.findViewById(android.R.id.list);
                return rl;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, which sets the mContext and mGroupList that getList and
        // setMergeAdapter use.
        getList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        miSave = menu.add(0, 11, 0, R.string.books_of_bible_menu_alpha);
        miSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // With a custom action view the item's own title is not drawn, so it is copied into the
        // view, and taps go to the view's listener below. The root of the menu_item layout must be
        // a TextView for the cast to work.
        miSave.setActionView(R.layout.menu_item);
        TextView view = (TextView)miSave.getActionView();
        view.setText(miSave.getTitle());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsAlphabetical = !mIsAlphabetical;
                // The label names the mode that the next tap switches to: after switching to
                // alphabetical it offers biblical order, and the reverse.
                String title = mIsAlphabetical ? getString(R.string.books_of_bible_menu_biblical) : getString(R.string.books_of_bible_menu_alpha);
                ((TextView)v).setText(title);
                getList();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement CommunicationCallBack; otherwise this cast throws when the
        // fragment attaches.
        mCommunicationCallBack = (CommunicationCallBack) context;
    }

    @Override
    public void onClick(View v) {
        CollectionFoldersFragment fragment = null;
        switch(v.getId())
        {
            case R.id.item_book:
                fragment = new CollectionFoldersFragment();
                break;
        }
        Utilities.transact(fragment);
    }

    private void setMergeAdapter() {
        MergeAdapter mMergeAdapter = new MergeAdapter();
        // The first header names the first section: alphabetical, or the Old Testament part of
        // biblical order.
        mMergeAdapter.addView(getHeader(getString(mIsAlphabetical ? R.string.books_of_bible_alphabetical : R.string.books_of_bible_old)));
        mMergeAdapter.addAdapter(new DARecordset(mContext, rsBooks, new ViewMap() {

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
                viewHolder.tvGroupName.setText(recordset.getRow(position).getData("BookName"));
            }

            class ViewHolder {
                TextView tvGroupName;

                ViewHolder(View view) {
                    tvGroupName = view.findViewById(R.id.tvGroupName);
                }
            }
        }));

        // The second header and adapter exist only in biblical order, which is why onItemClick
        // skips one extra entry for rsNew rows.
        if(!mIsAlphabetical)
        {
            mMergeAdapter.addView(getHeader(getString(R.string.books_of_bible_new)));
            mMergeAdapter.addAdapter(new DARecordset(mContext, rsNew, new ViewMap() {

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
                    viewHolder.tvGroupName.setText(recordset.getRow(position).getData("BookName"));
                }

                class ViewHolder {
                    TextView tvGroupName;

                    ViewHolder(View view) {
                        tvGroupName = view.findViewById(R.id.tvGroupName);
                    }
                }
            }));
        }
        mGroupList.setAdapter(mMergeAdapter);
        mGroupList.setOnItemClickListener(this);
    }

    private View getHeader(String title) {
        LinearLayout linearLayout = new LinearLayout(mContext);
        // AbsListView.LayoutParams is used because the header is a direct child row of the
        // ListView.
        AbsListView.LayoutParams absListParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(absListParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        int textSize = getResources().getDimensionPixelSize(R.dimen.DimenExp_22);
        int padding = getResources().getDimensionPixelSize(R.dimen.DimenExp_16);
        int paddingBottom = getResources().getDimensionPixelSize(R.dimen.DimenExp_3);
        TextView textView = new TextView(mContext);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        textView.setText(title);
        // getDimensionPixelSize already returns pixels, so COMPLEX_UNIT_PX keeps the size from
        // being scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(getResources().getColor(R.color.black_lables));
        textView.setBackgroundColor(getResources().getColor(R.color.et_outline_grey));
        textView.setGravity(Gravity.LEFT);
        textView.setPadding(padding, 0,0,paddingBottom);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setLines(1);

        linearLayout.addView(textView);

        return linearLayout;
    }

    private void getList() {
        // Both queries keep only rows with ShowInList 1 and return their recordsets before the
        // adapter is rebuilt.
        if (mIsAlphabetical)
            rsBooks = Query.SELECT("BookName, DisplayIndex").FROM("BooksOfTheBible").WHERE("ShowInList", "1").ORDERBY("BookName").ExecuteRecordset(mContext);
        else {
            // Books with DisplayIndex below 400 form the first section and those at 400 or above
            // form the second; both sections keep DisplayIndex order.
            rsBooks = Query.SELECT("BookName, DisplayIndex").FROM("BooksOfTheBible").WHERE("ShowInList", "1").AND("DisplayIndex", "<", "400").ORDERBY("DisplayIndex").ExecuteRecordset(mContext);
            rsNew = Query.SELECT("BookName, DisplayIndex").FROM("BooksOfTheBible").WHERE("ShowInList", "1").AND("DisplayIndex", ">=", "400").ORDERBY("DisplayIndex").ExecuteRecordset(mContext);
        }
        setMergeAdapter();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first list entry is the section header
        int pos = position - 1;

        Record selectedBook = null;

        // List positions also count the headers. With 39 rows in rsBooks, positions 1 to 39 give
        // pos 0 to 38, which are rows of rsBooks. Position 40 is the second header. Position 41
        // gives pos 40, which maps to rsNew row 40 - 39 - 1 = 0.
        if (pos < rsBooks.recordCount)
            selectedBook = rsBooks.getRow(pos);
        else if (pos - rsBooks.recordCount < rsNew.recordCount + 1)
            selectedBook = rsNew.getRow(pos - rsBooks.recordCount - 1);

        if (mCommunicationCallBack != null) {
            HashMap<String, Object> data = new HashMap<>();
            // The whole Record is sent, so the receiver can read both BookName and DisplayIndex.
            data.put("Book", selectedBook);
            mCommunicationCallBack.onDataReceived(data);
        }
        BottomNavigationController.getInstance().popFragment();
    }
}
