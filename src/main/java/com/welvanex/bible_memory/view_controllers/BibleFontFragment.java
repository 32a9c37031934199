/*
 * Shows the Bible text-size choices and saves the one the user taps. initFonts pairs each label
 * from the font_items string array with a size from a tablet or phone table, and marks the label
 * that matches the stored "BibleFontName" preference. The inner adapter draws each label at its
 * own size, with a check icon on the marked one. Each row click goes back through onItemClick,
 * which stores the chosen name and size and then pops two fragments from the navigation stack.
 */
package com.welvanex.bible_memory.view_controllers;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.RecyclerItemClickListener;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

import java.util.ArrayList;
import java.util.List;

public class BibleFontFragment extends STFragment implements RecyclerItemClickListener {

    private BibleAdapter mBibleAdapter;
    private List<Font> mFonts;
    private RecyclerView mRecyclerView;
    private int calledFrom;
    /**
     * Sizes in sp, read in the same order as the font_items labels, so entry i belongs to label i.
     */
    private int[] fontSize;

    public class Font {
        public String title;
        public boolean isSelected;
        public int size;

        public Font(String title, boolean isSelected, int size) {
            this.title = title;
            this.isSelected = isSelected;
            this.size = size;
        }
    }

    public BibleFontFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, calledFrom keeps its default of 0, the same value getInt falls back
        // to when "from" is absent.
        if (getArguments() != null) {
            calledFrom = getArguments().getInt("from",0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_bible_list, container, false);
        mRecyclerView = v.findViewById(R.id.rv_bibles);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // This must run before the adapter is attached, because getItemCount and onBindViewHolder
        // read mFonts.
        initFonts();
        mBibleAdapter = new BibleAdapter();
        mBibleAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(mBibleAdapter);
        mRecyclerView.addItemDecoration(
                new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        setTitle(getString(R.string.bible_font_size));
        return v;
    }

    private void initFonts() {
        String[] fonts = this.getResources().getStringArray(R.array.font_items);
        if (Utilities.isTablet(getActivity())) {
            // Tablets get larger sizes; for example, the third label is shown at 25 sp here and at
            // 17 sp on a phone.
            fontSize = new int[]{19, 21, 25, 27, 29, 33, 35};
        } else {
            fontSize = new int[]{11, 13, 17, 19, 21, 25, 27};
        }

        // Each table has seven entries, so font_items must hold no more than seven labels, or
        // fontSize[position++] throws.
        int position = 0;
        mFonts = new ArrayList<BibleFontFragment.Font>();
        // With no saved choice, the normal label is preselected; the case-insensitive match means
        // "Normal" also selects "normal", and if nothing matches, no row is checked.
        String fontName = Preferences.getString("BibleFontName", getString(R.string.bible_font_normal));
        for (String s : fonts) {
            mFonts.add(this.new Font(s, (s.equalsIgnoreCase(fontName)), fontSize[position++]));
        }
    }

    @Override
    public void onItemClick(View view, int position, int id) {
        // Saving the size next to the name lets readers of "BibleFontSize" use the number
        // directly, without looking up this table.
        Preferences.putString("BibleFontName", mFonts.get(position).title);
        Preferences.putInt("BibleFontSize", mFonts.get(position).size);
        // Two fragments are popped, not one.
        BottomNavigationController.getInstance().popFragments(2);
    }

    class BibleAdapter extends RecyclerView.Adapter<BibleAdapter.BibleViewHolder> {
        private RecyclerItemClickListener mClickListener;

        @Override
        public BibleAdapter.BibleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BibleViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_category, parent, false));
        }

        @Override
        public void onBindViewHolder(BibleAdapter.BibleViewHolder holder, int position) {
            holder.setData(mFonts.get(position));
        }

        @Override
        public int getItemCount() {
            return mFonts.size();
        }

        public void setItemClickListener(RecyclerItemClickListener itemClickListener) {
            mClickListener = itemClickListener;
        }

        class BibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView txtTitle;
            private ImageView imgSelected;

            public BibleViewHolder(View v) {
                super(v);
                txtTitle = v.findViewById(R.id.txt_title);
                txtTitle.setTextColor(getResources().getColor(R.color.et_outline_grey));
                imgSelected = v.findViewById(androidx.media.R.id.icon);
                v.setOnClickListener(this);
            }

            public void setData(Font item) {
                txtTitle.setText(item.title);
                // Sizes use sp units, so each preview also scales with the system text-size
                // setting.
                txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.size);
                if (item.isSelected) {
                    imgSelected.setImageResource(R.drawable.ic_check);
                    imgSelected.setColorFilter(ContextCompat.getColor(imgSelected.getContext(), R.color.colorAccent));
                    imgSelected.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the icon's space, so titles stay aligned, and it clears a
                    // check left over from an earlier bind of a recycled holder.
                    imgSelected.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                // Passes the row's adapter position, which onItemClick uses as an index into
                // mFonts, with an id of 0 that the handler does not read.
                mClickListener.onItemClick(v, getAdapterPosition(), 0);
            }
        }
    }

}
