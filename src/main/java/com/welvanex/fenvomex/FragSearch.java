package com.welvanex.fenvomex;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.welvanex.ItemChangeListener;

public class FragSearch extends STListFragment implements ItemChangeListener {

    DAUncategorizedMemoryVerses daUncategorizedMemoryVerses;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        setTitle("Search");

        // inflate layout to contain both the search bar and the listView (for search results to show up in)
        final View v = inflater.inflate(R.layout.frag_search, container, false);

        // get handle to search bar
        SearchView searchView = (SearchView)v.findViewById(R.id.searchView);

        // handle search text changes
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // if more than 2 characters have been typed
                if (newText.length() > 2) {
                    // search for queried text
                    runSearch(newText);
                }

                return false;
            }
        });

        // initialize listAdapter
        daUncategorizedMemoryVerses = new DAUncategorizedMemoryVerses(getContext(), null, Utilities.getEmptyGuid(), this);
        setListAdapter(daUncategorizedMemoryVerses);

        // return layout
        return v;
    }

    /**
     * Runs verse search and displays results in listView
     * @param query String to search for
     */
    private void runSearch(String query) {
        // get results and display
        Cursor cursor = ScriptureBrain.getInstance(getActivity()).searchForVersesContaining(query);
        Cursor oldCursor = daUncategorizedMemoryVerses.swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    @Override
    public void onItemDeleted(int verseID, int position) {
        // do nothing
    }
}
