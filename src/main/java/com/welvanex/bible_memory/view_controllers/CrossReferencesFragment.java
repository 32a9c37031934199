/*
 * Lets the user choose how notes and cross references show inline, storing one of four string
 * values under the "ShowNotesInlineFor" preference. initOptions builds the option list, marking
 * the option whose value equals the stored one, and the adapter draws a check mark beside that
 * option. Tapping a row saves its value, reloads the first added MemoryBiblePagerFragment it
 * finds, and pops two fragments off the navigation stack.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.RecyclerItemClickListener;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.STFragment;

import java.util.ArrayList;
import java.util.List;

public class CrossReferencesFragment extends STFragment implements RecyclerItemClickListener {

    private RecyclerView mRecyclerView;
    private Context mContext;
    /**
     * A fixed list of four options; adapter positions index straight into it, and onItemClick
     * relies on that.
     */
    private List<CrossRefOption> mOptionsList;

    public CrossReferencesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // Reuses the category list layout and its rv_categories RecyclerView.
        View root = inflater.inflate( R.layout.fragment_category_list, container, false );

        mContext = getActivity();

        //Init the RecyclerView
        mRecyclerView = ( RecyclerView ) root.findViewById( R.id.rv_categories );
        mRecyclerView.setLayoutManager( new LinearLayoutManager( mContext, LinearLayoutManager.VERTICAL, false ) );
        mRecyclerView.addItemDecoration( new DividerItemDecoration( mContext, DividerItemDecoration.VERTICAL ) );
        // Must come after the RecyclerView setup above, because initOptions attaches the adapter
        // to mRecyclerView.
        initOptions();

        setTitle( getString( R.string.cross_references ) );

        setHasOptionsMenu( true );
        return root;
    }

    private void initOptions() {
        mOptionsList = new ArrayList<>();
        // A missing preference reads as "", so with nothing stored the hide-both option is
        // checked. Matching is exact: any stored value other than these four leaves every row
        // unchecked.
        String value = Preferences.getString( "ShowNotesInlineFor", "" );
        mOptionsList.add( new CrossRefOption( getString( R.string.cross_ref_show_both ), "f,x", value.equals( "f,x" ) ) );
        mOptionsList.add( new CrossRefOption( getString( R.string.cross_ref_show_notes ), "f", value.equals( "f" ) ) );
        mOptionsList.add( new CrossRefOption( getString( R.string.cross_ref_show_cross ), "x", value.equals( "x" ) ) );
        mOptionsList.add( new CrossRefOption( getString( R.string.cross_ref_hide_both ), "", value.equals( "" ) ) );

        CrossReferencesFragment.CrossRefAdapter adapter = new CrossReferencesFragment.CrossRefAdapter();
        adapter.setItemClickListener( this );
        mRecyclerView.setAdapter( adapter );
    }

    @Override
    public void onItemClick(View view, int position, int itemId) {
        // Stores the tapped option's value. The isSelected flags are not updated because the
        // screen is popped straight afterwards.
        Preferences.putString( "ShowNotesInlineFor", mOptionsList.get( position ).value );
        List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
        // Only the first added pager fragment is reloaded; the loop breaks there.
        for ( Fragment frag : fragments ) {
            if ( frag instanceof MemoryBiblePagerFragment ) {
                if ( frag.isAdded() ) {
                   ((MemoryBiblePagerFragment)frag).reload();
                    break;
                }
            }
        }
        // Removes this fragment and the one beneath it from the stack.
        BottomNavigationController.getInstance().popFragments( 2 );
    }

    class CrossRefAdapter extends RecyclerView.Adapter<CrossRefAdapter.CrossRefViewHolder> {

        private RecyclerItemClickListener mClickListener;

        @Override
        public CrossRefViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
            View view = LayoutInflater.from( parent.getContext() ).inflate( R.layout.cell_bible_category, parent, false );
            return new CrossRefViewHolder( view );
        }

        @Override
        public void onBindViewHolder( CrossRefViewHolder holder, int position ) {
            // Each bind redraws the check from the option's isSelected flag; the holder keeps no
            // state of its own.
            holder.setData( mOptionsList.get( position ) );
        }

        @Override
        public int getItemCount() {
            return mOptionsList.size();
        }

        public void setItemClickListener( RecyclerItemClickListener aClickListener ) {
            mClickListener = aClickListener;
        }

        class CrossRefViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView txtTitle;
            private ImageView icon;

            public CrossRefViewHolder( View view ) {
                super( view );
                txtTitle = ( TextView ) view.findViewById( R.id.txt_title );
                icon = ( ImageView ) view.findViewById( androidx.media.R.id.icon );
                view.setOnClickListener( this );
            }

            /**
             * Selected rows get the check image tinted with colorAccent. Other rows set the icon
             * INVISIBLE, so it still takes up its space and titles line up.
             */
            public void setData( CrossRefOption aOption ) {
                txtTitle.setText( aOption.title );
                if ( aOption.isSelected ) {
                    icon.setImageResource( R.drawable.ic_check );
                    icon.setColorFilter( ContextCompat.getColor( icon.getContext(), R.color.colorAccent ) );
                    icon.setVisibility( View.VISIBLE );
                } else {
                    icon.setVisibility( View.INVISIBLE );
                }
            }

            @Override
            public void onClick( View v ) {
                if ( mClickListener != null ) {
                    // Passes the current adapter position, which onItemClick uses as the index
                    // into mOptionsList.
                    mClickListener.onItemClick( v, getAdapterPosition(), 0 );
                }
            }
        }
    }

    /**
     * Pairs a display title with the preference value it saves; isSelected is fixed when the list
     * is built.
     */
    public class CrossRefOption {
        public String title;
        public String value;
        public boolean isSelected;
        public CrossRefOption( String aTitle, String aValue, boolean aIsSelected ) {
            title = aTitle;
            value = aValue;
            isSelected = aIsSelected;
        }
    }
}
