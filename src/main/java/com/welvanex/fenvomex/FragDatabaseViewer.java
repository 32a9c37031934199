package com.welvanex.fenvomex;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

public class FragDatabaseViewer extends STListFragment  implements LoaderManager.LoaderCallbacks<Cursor>
{
	SimpleCursorAdapter daTables;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.frag_database_viewer, container, false);
		
		setTitle(getString(R.string.dbview_title));
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// initLoader reuses an existing loader with id 0 if there is one, so forceLoad is called
		// to fetch a fresh table list each time.
		LoaderManager lm = getLoaderManager();
		
		// start loader, which will populate the adapter
        lm.initLoader(0, null, this);        
        
        // force start another load
        lm.getLoader(0).forceLoad();
        
        // The adapter starts without a cursor; onLoadFinished supplies one.
        daTables = new SimpleCursorAdapter(getActivity(), 
        		R.layout.cell_memory_verse, 
				null, 
				new String[] {"_id"}, 
				new int[] { R.id.tvVerseReference });
        
        setListAdapter(daTables); 
		
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				Cursor c = daTables.getCursor();
				c.moveToPosition(position);
				
				FragDatabaseTable f = new FragDatabaseTable();
				Bundle bundle = new Bundle();

				// pass the table name and its first column to the table fragment
				String sTable = c.getString(c.getColumnIndex("_id")); 
				bundle.putString("tableName", sTable);
				
				Recordset rsData = DBAccess.getInstance(getActivity()).GetRecordset("PRAGMA table_info(" + sTable + ")");
				bundle.putString("pKColumn", rsData.getRow(0).getData(1));
				
				f.setArguments(bundle);
				
				Utilities.transact(f);
			}
        	
        });
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) 
	{
		// The table name is aliased as _id because CursorAdapter requires a column with that name.
		return new SQLiteCursorLoader(getActivity(), 
				  DBAccess.getInstance(getActivity()), 
				  "SELECT name AS _id FROM sqlite_master WHERE type='table'", 
				  null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c)
	{
		// swapCursor does not close the old cursor; the loader owns and closes the cursors it
		// delivers.
		daTables.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) 
	{
		// Drops the cursor reference when the loader is reset, so the list stops reading from a
		// cursor the loader is about to close.
		daTables.swapCursor(null);
		
	}
}
