/*
 * Shows a list of categories from a Recordset passed in the fragment's arguments under "cat", lets
 * the user tick rows, and hands the ticked rows' category GUIDs to the host activity. Row 0 is a
 * header: the adapter gives it a tinted background and an icon that stays visible, and tapping it
 * pushes FragEditCollection instead of toggling a flag. Selection state lives in the fragment's
 * boolean array, indexed by adapter position; view holders write it on click and read it on bind.
 * The Done action in the options menu gathers the result, sends it through the
 * CommunicationCallBack captured in onAttach, and pops this fragment.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.CommunicationCallBack;
import com.welvanex.RecyclerItemClickListener;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.FragEditCollection;
import com.welvanex.fenvomex.Query;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Record;
import com.welvanex.fenvomex.Recordset;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class CategoryListFragment extends STFragment implements RecyclerItemClickListener {

    /**
     * Rows to display. The adapter reads titles from it and the Done handler reads "categoryGuid"
     * from it, both at the same position used to index mSelectedCategories.
     */
    public Recordset mRecordset;

    private Recordset rsCategories;
    private RecyclerView mRecyclerView;
    /**
     * One flag per row of mRecordset, indexed by adapter position; index 0 is never set because
     * the header row does not toggle.
     */
    private boolean[] mSelectedCategories;
    private Context mContext;
    /**
     * Host activity, set in onAttach; it receives the selected GUIDs when Done is tapped.
     */
    private CommunicationCallBack mCommunicationCallBack;


    public CategoryListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        if ( getArguments() != null ) {
            // A missing "cat" entry falls back to a fresh Recordset rather than leaving the field
            // null.
            mRecordset = ( Recordset ) getArguments().getSerializable( "cat" );
            if ( mRecordset == null ) {
                mRecordset = new Recordset();
            }
        }

        // Sized once from the row count and never resized, so the row count must be settled before
        // this point.
        mSelectedCategories = new boolean[( int ) mRecordset.recordCount];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate( R.layout.fragment_category_list, container, false );

        mContext = getActivity();
        setTitle( "" );

        //Init the RecyclerView
        mRecyclerView = ( RecyclerView ) root.findViewById( R.id.rv_categories );
        mRecyclerView.setLayoutManager( new LinearLayoutManager( mContext, LinearLayoutManager.VERTICAL, false ) );
        CategoryAdapter adapter = new CategoryAdapter();
        adapter.setItemClickListener( this );
        mRecyclerView.setAdapter( adapter );
        mRecyclerView.addItemDecoration( new DividerItemDecoration( mContext, DividerItemDecoration.VERTICAL ) );

        setHasOptionsMenu( true );
        return root;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        super.onCreateOptionsMenu( menu, inflater );
        // Item id 10 carries a custom TextView action view with its own click listener, so the
        // Done action is handled here rather than through onOptionsItemSelected.
        MenuItem groupDoneMenuItem = menu.add( Menu.NONE, 10, Menu.NONE, R.string.group_viewer_join );
        groupDoneMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
        groupDoneMenuItem.setActionView( R.layout.menu_item );
        TextView txtGroupDone = ( TextView ) groupDoneMenuItem.getActionView();
        txtGroupDone.setText( getString( R.string.done ) );
        txtGroupDone.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                HashMap<String, Object> hashData = new HashMap<>();
                // Results are keyed by consecutive strings that count only selected rows. With
                // rows 2 and 5 ticked, the map becomes {"0": GUID of row 2, "1": GUID of row 5};
                // an empty map is sent when nothing is ticked.
                int nodeIndex = 0;

                for ( int i = 0; i < mSelectedCategories.length; i++ ) {
                    if ( mSelectedCategories[i] ) {
                        hashData.put( String.valueOf( nodeIndex ), mRecordset.getRow( i ).getData( "categoryGuid" ) );
                        nodeIndex++;
                    }
                }

                // The result is delivered first, then this fragment is removed from the navigation
                // stack.
                mCommunicationCallBack.onDataReceived( hashData );
                BottomNavigationController.getInstance().popFragment();
            }
        });
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // This is a direct cast, so a host activity that does not implement CommunicationCallBack
        // makes it throw ClassCastException at attach time.
        mCommunicationCallBack = ( CommunicationCallBack ) context;
    }

    @Override
    public void onItemClick( View view, int position, int itemId ) {
        // Row 0 opens the editor. Every other row flips its flag in the view holder's onClick.
        if ( position == 0 ) {
            // Add new category
            FragEditCollection objFrag = new FragEditCollection();
            BottomNavigationController.getInstance().pushFragment( objFrag );
        }
    }

    /**
     * Binds each row of mRecordset to a cell_bible_category view and forwards every row tap to the
     * fragment's onItemClick.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

        private RecyclerItemClickListener mClickListener;

        @Override
        public CategoryViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
            View view = LayoutInflater.from(parent.getContext()).inflate( R.layout.cell_bible_category, parent, false );
            return new CategoryViewHolder( view );
        }

        @Override
        public void onBindViewHolder( CategoryViewHolder holder, int position ) {
            // setBackground must run before setData. It resets the icon (visible for the header,
            // GONE otherwise), and selectDeselect inside setData then overrides that for ordinary
            // rows.
            if ( position == 0 ) {
                holder.setBackground( 0 );
            } else {
                holder.setBackground( 1 );
            }

            // Column index 1 supplies the title text.
            holder.setData( mRecordset.getRow( position ).getData( 1 ) );
        }

        @Override
        public int getItemCount() {
            return ( int )mRecordset.recordCount;
        }

        public void setItemClickListener( RecyclerItemClickListener aClickListener ) {
            mClickListener = aClickListener;
        }

        class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView txtTitle;
            private boolean mIsSelected;
            private View mItem;

            public CategoryViewHolder(View itemView) {
                super(itemView);
                mItem = itemView;
                txtTitle = ( TextView ) itemView.findViewById( R.id.txt_title );
                itemView.setOnClickListener( this );
            }

            public void setData ( String aTitle ) {
                txtTitle.setText( aTitle );

                ImageView cellIcon = mItem.findViewById( androidx.media.R.id.icon );
                selectDeselect( cellIcon );
            }

            /**
             * Type 0 is the header style, with a tinted background and the icon shown. Any other
             * value clears the background (colour 0 is transparent) and removes the icon from the
             * layout.
             */
            public void setBackground( int aType ) {
                if ( aType == 0 ) {
                    mItem.setBackgroundColor( Color.parseColor( "#e3c1c0" ) );
                    mItem.findViewById( androidx.media.R.id.icon ).setVisibility( View.VISIBLE );
                } else {
                    mItem.setBackgroundColor( 0 );
                    mItem.findViewById( androidx.media.R.id.icon ).setVisibility( View.GONE );
                }
            }

            @Override
            public void onClick( View v ) {
                //Select deselect the view
                if ( getAdapterPosition() != 0 ) {
                    mSelectedCategories[getAdapterPosition()] = !mSelectedCategories[getAdapterPosition()];
                }
                ImageView cellIcon = mItem.findViewById( androidx.media.R.id.icon );
                // Redraws the check mark immediately, without waiting for a rebind.
                selectDeselect( cellIcon );

                // Every tap, toggles included, is forwarded; onItemClick acts only on position 0.
                if ( mClickListener != null ) {
                    mClickListener.onItemClick( v, getAdapterPosition(), 0 );
                }
            }

            /**
             * Ticked non-header rows show the check image, and unticked ones become INVISIBLE,
             * keeping their space. Position 0 is left alone, so the header's icon set by
             * setBackground stays visible.
             */
            private void selectDeselect( ImageView aIcon ) {
                int currentPos = getAdapterPosition();
                if ( mSelectedCategories[getAdapterPosition()] && currentPos != 0) {
                    aIcon.setVisibility( View.VISIBLE );
                    aIcon.setImageResource( R.drawable.ic_check );
                } else if ( currentPos != 0 ) {
                    aIcon.setVisibility( View.INVISIBLE );
                }
            }
        }

    }

    /**
     * Builds a category list for the current user from non-deleted categories, with subcategories
     * titled "Parent -> Child" by the SQL CASE. It then sorts them by title and wraps them with a
     * header and an uncategorized entry.
     */
    private void loadCollections() {
        rsCategories = Query.SELECT( "CategoryGuid, CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN CategoryName ELSE (SELECT CategoryName FROM Categories WHERE CategoryGuid = a.parentCategoryGuid) || ' -> ' || CategoryName END AS CategoryName, 1 AS Sequencer" )
                .FROM( "categories a" )
                .WHERE( "Deleted", "0" )
                .AND( "UserName = '" + String.valueOf( Utilities.getUserName( mContext ) ).replace( "'", "''" ) + "'" )
                .ORDERBY( "Sequencer" )
                .ExecuteRecordset( mContext );

        // The constant Sequencer column gives ORDER BY nothing to order by, so this sort sets the
        // final order. SECONDARY collator strength ignores case but not accents: "psalms" and
        // "Psalms" compare equal and, since Collections.sort is stable, they keep their query
        // order.
        Collections.sort( rsCategories.Rows, new Comparator<Record>() {
            @Override
            public int compare( Record record1, Record record2 ) {
                Collator myCollator = Collator.getInstance( Locale.US );
                myCollator.setStrength( Collator.SECONDARY );
                return myCollator.compare( record1.getData( 1 ), record2.getData( 1 ) );
            }
        } );

        // The header goes in at index 0 with GUID "NEW", matching the adapter's special handling
        // of position 0.
        rsCategories.addRecord( 0 );
        rsCategories.addData( 0, "categoryguid", "NEW" );
        rsCategories.addData( 0, "categoryname", getString( R.string.bible_cat_list_title ) );

        // The uncategorized entry is added after the sort, so the sort does not move it; it uses
        // the empty GUID as its id.
        rsCategories.addRecord();
        rsCategories.addData( "categoryguid", Utilities.getEmptyGuid() );
        rsCategories.addData( "categoryname", getString( R.string.bible_item_uncat ) );
    }

}
