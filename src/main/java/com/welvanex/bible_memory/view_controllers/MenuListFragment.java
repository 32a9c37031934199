/*
 * Shows a fixed six-row menu in a vertical RecyclerView with dividers, where each row has a title
 * and an optional current-value string. onCreateView sets up the list and then calls initMenu,
 * which fills mMenuList and attaches the inner adapter. The adapter reads the outer fragment's
 * mMenuList directly. A tapped row reports its adapter position back to onItemClick, which maps
 * that position to a destination fragment and pushes it on the bottom-navigation stack. Because of
 * this, the order of entries in initMenu must match the cases of the switch in onItemClick.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.RecyclerItemClickListener;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;

import java.util.ArrayList;
import java.util.List;

public class MenuListFragment extends STFragment implements RecyclerItemClickListener {

    private RecyclerView mRecyclerView;
    /**
     * Shared with the inner adapter, which reads it by position; index i here is the same i that
     * onItemClick receives for a tap on that row.
     */
    private List<Menu> mMenuList;

    /**
     * Set from getActivity() in onCreateView and used to build the layout manager and the divider
     * decoration.
     */
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.fragment_category_list, container, false);

        mContext = getActivity();

        mRecyclerView = view.findViewById(R.id.rv_categories);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));

        // Must run after mRecyclerView is found and given its layout manager, because it sets the
        // adapter on that view.
        initMenu();

        setTitle(getString(R.string.bible_menu));
        setHasOptionsMenu(true);

        return view;
    }

    private void initMenu() {

        mMenuList = new ArrayList<>();

        mMenuList.add(new Menu(getString(R.string.bible_my_notes), ""));
        mMenuList.add(new Menu(getString(R.string.bible_my_tags), ""));
        mMenuList.add(new Menu(getString(R.string.cross_references), ""));
        // The second value is the current translation id from the Versification singleton, read
        // only when the view is created, so the row shows the value that was current at that
        // moment.
        mMenuList.add(new Menu(getString(R.string.add_verse_bible_version), Versification.getInstance().getCurrentBibleTranslationId()));
        // Falls back to the "normal" font label when the "BibleFontName" preference has never been
        // written.
        mMenuList.add(new Menu(getString(R.string.bible_font_size), Preferences.getString("BibleFontName", getString(R.string.bible_font_normal))));
        mMenuList.add(new Menu(getString(R.string.bible_copyright_page), ""));


        MenuAdapter categoryAdapter = new MenuAdapter();
        // The fragment itself receives row clicks, so a tap ends up in onItemClick with the row's
        // position.
        categoryAdapter.setItemClickListener(this);

        mRecyclerView.setAdapter(categoryAdapter);
    }

    @Override
    public void onItemClick(View view, int position, int row) {

        Fragment fragment = null;
        Bundle bundle = new Bundle();

        switch (position){

            case 0:
                fragment = BibleNotesFragment.newInstance(null);
                break;
            case 1:
                fragment = BibleTagsFragment.newInstance(null, true);
                break;
            case 2:
                fragment = new CrossReferencesFragment();
                break;
            case 3:
                fragment = new BibleListFragment();
                // BibleListFragment receives the integer 2 under the key "from" in its arguments
                // bundle.
                bundle.putInt("from", 2);
                fragment.setArguments(bundle);

                break;
            case 4:

                fragment = new BibleFontFragment();
                break;
            case 5:
                fragment = BibleChapterFragment.getInstance(0, 2, 0);
                break;

            default:
        }

        BottomNavigationController.getInstance().pushFragment(fragment);
    }

    class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

        private RecyclerItemClickListener clickListener;

        @NonNull
        @Override
        public MenuViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MenuViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_menu, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MenuViewHolder holder, int position) {

            // Each row is bound straight from the outer list, so getItemCount and this lookup
            // always agree on the list's size.
            Menu Menu = mMenuList.get(position);
            holder.setData(Menu);
        }

        @Override
        public int getItemCount() {
            return mMenuList.size();
        }


        public void setItemClickListener(RecyclerItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView txtTitle, txtSelect;

            public MenuViewHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txt_title);
                txtSelect = itemView.findViewById(R.id.txt_select);

                itemView.setOnClickListener(this);
            }

            public void setData(Menu menu) {
                txtTitle.setText(menu.mTitle);
                txtSelect.setText(menu.mSelected);
            }

            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at click time, so it reflects the row's current adapter
                    // position. The third argument is always 0.
                    clickListener.onItemClick(v, getAdapterPosition(), 0);
                }
            }
        }
    }

    /**
     * A plain holder pairing the row title with the text shown in the txt_select view, which is
     * empty for rows that have no current value.
     */
    public class Menu {

        public String mTitle, mSelected;

        public Menu(String title, String selected) {
            this.mTitle = title;
            this.mSelected = selected;
        }
    }
}
