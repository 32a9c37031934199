/*
 * Shows the review-period choices from the max_review_bucket string array as a single-choice list,
 * placing a check icon on each entry whose text matches, ignoring case, the "selected" argument
 * passed to newInstance. The nested MenuAdapter reads the fragment's mMenuList to build its rows.
 * A tap on a row goes through the adapter's listener to the fragment's onItemClick, which hands
 * the choice to the parent fragment. initMenu depends on onCreateView having set mRecyclerView
 * first, because it installs the adapter there.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class SelectReviewPeriodFragment extends STFragment implements RecyclerItemClickListener {

    private RecyclerView mRecyclerView;
    private List<Menu> mMenuList;
    private Context mContext;
    /**
     * Keeps the current choice in the arguments Bundle, so it is still available when the fragment
     * is recreated.
     */
    public static Fragment newInstance(String selected) {
        Fragment fragment = new SelectReviewPeriodFragment();
        Bundle bundle = new Bundle();
        bundle.putString("selected", selected);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the category list layout; rv_categories hosts the period rows.
        View v = inflater.inflate(R.layout.fragment_category_list, container, false);
        mContext = getActivity();
        mRecyclerView = v.findViewById(R.id.rv_categories);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));

        initMenu();
        setTitle(getString(R.string.bible_menu));
        setHasOptionsMenu(true);
        return v;
    }

    private void initMenu() {
        String[] strMenuList = getResources().getStringArray(R.array.max_review_bucket);
        mMenuList = new ArrayList<>();
        String selectedString = "";
        // With no arguments the empty string matches only an empty title, so normally no row is
        // checked.
        if (getArguments() != null)
            selectedString = getArguments().getString("selected", "");
        for (String title : strMenuList){
            // Each title is compared independently, so duplicate titles that differ only by case
            // would all be checked.
            Menu menu = new Menu(title, title.equalsIgnoreCase(selectedString));
            mMenuList.add(menu);
        }

        MenuAdapter menuAdapter = new MenuAdapter();
        // The fragment itself receives taps, which connects row clicks to onItemClick.
        menuAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(menuAdapter);
    }


    class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder>{

        private RecyclerItemClickListener mClickListener;

        @Override
        public MenuAdapter.MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_category, parent, false);
            return new MenuViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MenuAdapter.MenuViewHolder holder, int position) {
            holder.setData(mMenuList.get(position));
        }

        @Override
        public int getItemCount() {
            return mMenuList.size();
        }

        public void setItemClickListener(RecyclerItemClickListener listener) {
            mClickListener = listener;
        }

        class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView txtTitle;
            private ImageView imgSelected;
            public MenuViewHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txt_title);
                imgSelected = itemView.findViewById(R.id.icon);
                itemView.setOnClickListener(this);
            }

            public void setData(Menu m) {
                txtTitle.setText(m.mTitle);
                // Both branches set visibility because ViewHolders are recycled; without the GONE
                // branch a reused row would keep the check icon.
                if (m.mSelected) {
                    imgSelected.setVisibility(View.VISIBLE);
                    imgSelected.setImageResource(R.drawable.ic_check);
                }else
                    imgSelected.setVisibility(View.GONE);
            }

            @Override
            public void onClick(View v) {
                // The third argument 0 marks a plain tap; no long-press handler is installed.
                if(mClickListener != null)
                    mClickListener.onItemClick(v, getAdapterPosition(), 0);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, int longClick) {
        // position is the index into max_review_bucket, whose row p is bucket index p + 1 (as in
        // PreferenceOptionsFragment). The parent must be a FragTypingCompleteNew or the cast
        // throws. With no parent fragment the tap is ignored.
        if(getParentFragment() != null)
            ((FragTypingCompleteNew)getParentFragment()).optionSelected(position + 1);
    }

    /**
     * Holds one row's label and whether it is checked; this is not android.view.Menu.
     */
    public class Menu {
        public String mTitle;
        public boolean mSelected;

        public Menu(String title, boolean selected){
            mTitle = title;
            mSelected = selected;
        }
    }
}
