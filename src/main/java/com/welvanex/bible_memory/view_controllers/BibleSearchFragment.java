/*
 * Searches the selected Bible translations for verses as the user types. The matches appear in a
 * list grouped under book headers, and a tapped verse opens in the memory Bible pager. Typed text
 * longer than three characters goes to searchFor, which cancels any running search, clears the
 * list and tries to read a book, chapter and verse from the text. startAsync then runs one
 * database query in the background. Its callback appends header and verse entries to
 * mSearchResults, the list the adapter reads. Pausing cancels an unfinished search and keeps its
 * text so that onResume runs it again.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.DbHandlerTask;
import com.welvanex.RecyclerItemClickListener;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.Query;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Record;
import com.welvanex.fenvomex.Recordset;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.search_bar.SearchBar;
import com.welvanex.search_bar.SearchBarListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class BibleSearchFragment extends STFragment implements RecyclerItemClickListener,SearchBarListener {

    //Members
    private SearchBar mSearchBar;
    private RecyclerView mRecyclerView;
    private SearchAdapter mSearchAdapter;
    private TextView txtMatchCount;


    /**
     * The list that SearchAdapter and onItemClick index into. Entries with mType 1 are book
     * headers and entries with mType 2 are verses. cancelAndClearSearch replaces it with a fresh
     * list, and the result callback appends to it.
     */
    List<SearchResult> mSearchResults;
    /**
     * Translation ids read in onCreateView. joinedSelectedBibles turns them into the translationId
     * IN list of the query.
     */
    private Set<String> mSelectedBibles;
    /**
     * The latest background search, kept so that a new search, a cancel or a pause can cancel it.
     */
    private DbHandlerTask<Recordset> mSearchTask;
    /**
     * mSearchText is the text of the last search started. mPausedSearchText holds that text only
     * when a pause cancelled the search before it finished, and it is null otherwise.
     */
    private String mSearchText, mPausedSearchText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so the adapter always has a non-null list, even before any search runs.
        mSearchResults = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_bible_search, container, false);
        mSearchBar = (SearchBar)rootView.findViewById(R.id.searchBar);
        txtMatchCount = rootView.findViewById(R.id.txt_match_count);
        mSearchBar.setSearchBarChangeListener(this);
        // Read only when the view is built, so every later query in this view uses this set of
        // translations.
        mSelectedBibles = Versification.getInstance().getSelectedBibles(getContext());

        mSearchAdapter = new SearchAdapter();
        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.rv_search);
        mRecyclerView.setLayoutManager( new LinearLayoutManager(this.getContext(),LinearLayoutManager.VERTICAL,false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mSearchAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Starting to drag the result list hides the keyboard, which leaves more room for
                // results.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mSearchBar.hideKeyboard();
                }
            }
        });
        mSearchAdapter.setItemClickListener(this);

        setTitle(getString(R.string.bible_search));
        setHasOptionsMenu(true);

        if(getActivity() != null) {
            ((ActivityMain) getActivity()).showToolbar();
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_bible_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_select_bible){
            // Opens the Bible list so the user can change which translations are searched.
            BottomNavigationController.getInstance().pushFragment(BibleListFragment.newInstance(false,true));
            return true;
        }
        return false;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A search that a pause cancelled runs again.
        if (mPausedSearchText != null) {
            searchFor(mPausedSearchText);
            mPausedSearchText = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a task that is not already cancelled is cancelled. The text is saved only if the
        // task had not finished, so a completed search is not run again on resume.
        if(mSearchTask != null && !mSearchTask.isCancelled()){
            mSearchTask.cancel(true);
            if (mSearchTask.getStatus() != AsyncTask.Status.FINISHED) mPausedSearchText = mSearchText;
        }
    }

    @Override
    public void onItemClick(View view, int position, int requestTypeCode) {
        mSearchBar.hideKeyboard();
        Versification versification = Versification.getInstance();
        // Only ResultViewHolder reports clicks, so this position always points at a verse entry,
        // whose number fields parse as integers.
        SearchResult selected = mSearchResults.get(position);
        int bookIndex = Integer.parseInt(selected.bookIndex);
        versification.setCurrentBibleTranslationId(selected.translationId);
        versification.setCurrentBibleBookIndex(bookIndex);
        versification.setCurrentBibleChapter(Integer.parseInt(selected.chapterNumber));
        versification.setCurrentBibleVerse(Integer.parseInt(selected.verseNumber));
        versification.setFutureUserPosition();

        // Opens the pager at the chosen book, chapter and verse, with up navigation enabled.
        Fragment memoryBibleFrag = new MemoryBiblePagerFragment();
        Bundle frgBundle = new Bundle();
        frgBundle.putBoolean("enable_up", true);
        frgBundle.putInt("selected_book", bookIndex);
        frgBundle.putInt("selected_chapter",Integer.parseInt(selected.chapterNumber));
        frgBundle.putInt("selected_verse",Integer.parseInt(selected.verseNumber));
        frgBundle.putBoolean("read_only_mode",false);
        memoryBibleFrag.setArguments(frgBundle);
        BottomNavigationController.getInstance().pushFragment(memoryBibleFrag);
    }

    @Override
    public void onSearchTextChange(String query) {
        // Text of four or more characters starts a search. For example, "John" searches but "Joh"
        // does nothing, which leaves the previous results on screen.
        if(query.length() > 3){
            searchFor(query);
        }

    }

    @Override
    public void onSearchCanceled() {
        cancelAndClearSearch();
        // The count is reset by hand because a cleared list does not go through the result
        // callback.
        txtMatchCount.setText("0 " + getString(R.string.bible_matches_plural));
    }

    /**
     * Cancels any running task and swaps in an empty list. Both the adapter and click positions
     * then see no entries until new results arrive.
     */
    private void cancelAndClearSearch(){
        if(mSearchTask != null) {
            mSearchTask.cancel(true);
        }
        mSearchResults = new ArrayList<>();
        mSearchAdapter.notifyDataSetChanged();
    }

    private void searchFor(final String searchText){
        cancelAndClearSearch();
        List<String> searchArr = new ArrayList<>();
        // Splits on whitespace, colons and hyphens. "1 John 3:16" gives ["1", "John", "3", "16"].
        // Runs of separators give empty tokens, and the loop below removes them.
        searchArr.addAll(Arrays.asList(searchText.split("\\s|:|\\-")));
        int indexOfBlank = searchArr.indexOf("");
        while(indexOfBlank != -1){
            searchArr.remove(indexOfBlank);
            indexOfBlank = searchArr.indexOf("");
        }
        // -1 stands for "not given". The book list starts with "-1" so the IN list is never empty,
        // and each matched book index is appended after a comma, e.g. "-1,42".
        int searchChapter = -1;
        int searchVerse = -1;
        StringBuilder searchBookIndices = new StringBuilder("-1");
        // A reference is looked for only in text of at least five characters with at least two
        // tokens. Otherwise the reference part of the query compares against -1 only.
        if(searchText.length() >= 5 && searchArr.size() >= 2){
            List<String> bookResults = new ArrayList<>();
            for (String key : Versification.getInstance().getBookNames()) {
                // && binds before ||. A name matches if the first token is not all digits and the
                // name contains it, or if the name contains the first two tokens joined by a
                // space. For "1 John 3", the token "1" is digits, so only names containing "1
                // John" match. contains is case-sensitive.
                if(!TextUtils.isDigitsOnly(searchArr.get(0)) && key.contains(searchArr.get(0)) || key.contains(searchArr.get(0).concat(" ").concat(searchArr.get(1)))){
                    bookResults.add(key);
                }
            }
            if(bookResults.size() > 0){
                for (String key : bookResults) {
                    searchBookIndices.append(",");
                    searchBookIndices.append(Versification.getInstance().getBibleBookIndex(key));
                }
                // The position of the chapter token depends on the first matched name. A name with
                // a space, such as "1 John", takes its chapter and verse from tokens 2 and 3; any
                // other name takes them from tokens 1 and 2. For "John 3:16" this gives chapter 3
                // and verse 16. A non-numeric token leaves -1.
                if(bookResults.get(0).trim().contains(" ")){
                    if(searchArr.size() > 2) {
                        searchChapter = TextUtils.isDigitsOnly(searchArr.get(2)) ? Integer.valueOf(searchArr.get(2)) : -1;
                        if(searchArr.size() > 3){
                            searchVerse = TextUtils.isDigitsOnly(searchArr.get(3)) ? Integer.valueOf(searchArr.get(3)) : searchVerse;
                        }
                    }
                }else{
                    if(searchArr.size() > 1){
                        searchChapter = TextUtils.isDigitsOnly(searchArr.get(1)) ? Integer.valueOf(searchArr.get(1)) : -1;
                        if(searchArr.size() > 2){
                            searchVerse = TextUtils.isDigitsOnly(searchArr.get(2)) ? Integer.valueOf(searchArr.get(2)) : searchVerse;
                        }
                    }
                }
            }
        }
        // Chapter and verse are passed as strings, with "-1" when they are absent.
        startAsync(searchText,searchBookIndices.toString(),String.valueOf(searchChapter),String.valueOf(searchVerse));
    }

    private void startAsync(final String searchText,final String bookIndices,final String chapterNumber,final String verseNumber){
        // Remembered so that onPause can save it for a rerun.
        mSearchText = searchText;
        mSearchTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Recordset>() {
            @Override
            public Recordset doInBackGround() {
                // Matches rows in the selected translations that either contain the typed text
                // anywhere in the verse text, or have a matched book, the given chapter, and the
                // given verse. The literal "-1 == -1" makes any verse match when no verse was
                // parsed. Ordering by BookIndex first keeps each book's rows together, which the
                // header grouping below depends on.
                return Query.SELECT("*")
                        .FROM("BibleSearch")
                        .WHERE("translationId in ('" + joinedSelectedBibles() + "')")
                        .AND_LPAREN("VerseText","like","%" + searchText  + "%")
                            .OR_LPAREN("BookIndex in (" + bookIndices + ")")
                            .AND("ChapterNumber",String.valueOf(chapterNumber))
                                .AND_LPAREN("VerseNumber",verseNumber)
                                .OR(verseNumber.concat(" == -1"))
                            .RPAREN()
                            .RPAREN()
                        .RPAREN()
                        .ORDERBY("BookIndex, ChapterNumber, VerseNumber, TranslationId")
                        .ExecuteRecordset(getContext());
            }
            @Override
            public void onResultReceived(Recordset results) {
                // A null result leaves the cleared list and the old count text as they are.
                if(results != null){
                    txtMatchCount.setVisibility(View.VISIBLE);
                    // Exactly one match uses the singular string. Every other count, zero
                    // included, uses the plural string.
                    if(results.recordCount == 1) {
                        txtMatchCount.setText("1 " + getString(R.string.bible_matches_one));
                    }else{
                        txtMatchCount.setText(results.recordCount + " " + getString(R.string.bible_matches_plural));
                    }
                    // Because rows arrive sorted by book, a header is added whenever the index
                    // changes. Indices 42, 42, 43 become header, verse, verse, header, verse. The
                    // index is also used to pick the name from getBookNames.
                    int lastBookIndex = -1;
                    for (Record row : results.Rows) {
                        int currentBookIndex = Integer.valueOf(row.getData("BookIndex"));
                        if(currentBookIndex != lastBookIndex) {
                            BibleSearchFragment.SearchResult header = new BibleSearchFragment.SearchResult();
                            header.mType = 1;
                            header.bookName = Versification.getInstance().getBookNames()[currentBookIndex];
                            mSearchResults.add(header);
                            lastBookIndex = currentBookIndex;
                        }
                        BibleSearchFragment.SearchResult row_item = new BibleSearchFragment.SearchResult();
                        row_item.translationId = row.getData("translationId");
                        row_item.bookIndex = row.getData("bookIndex");
                        row_item.bookName = Versification.getInstance().getBookNames()[currentBookIndex];
                        row_item.chapterNumber = row.getData("chapterNumber");
                        row_item.verseNumber = row.getData("verseNumber");
                        row_item.verseText = row.getData("verseText");
                        // Kept on each entry so ResultViewHolder can highlight the typed text.
                        row_item.query = searchText;
                        row_item.mType = 2;
                        mSearchResults.add(row_item);
                    }
                    // A single notify after all entries are added redraws the whole list at once.
                    mSearchAdapter.notifyDataSetChanged();
                }
            }
        });
        mSearchTask.execute();
    }


    /**
     * Joins ids with "','", e.g. "a','b". The WHERE clause supplies the outer quotes, giving in
     * ('a','b'). An empty set yields in ('').
     */
    private String joinedSelectedBibles(){
        StringBuilder selectedBibles = new StringBuilder();
        for (String translationId : mSelectedBibles) {
            if(!TextUtils.isEmpty(selectedBibles)) {
                selectedBibles.append("','");
            }
            selectedBibles.append(translationId);
        }
        return selectedBibles.toString();
    }

    /**
     * One list entry. Headers (mType 1) use only bookName, and verses (mType 2) use every field.
     * Numbers stay as the strings read from the database.
     */
    class SearchResult {
        public String translationId;
        public String bookIndex;
        public String bookName;
        public String chapterNumber;
        public String verseNumber;
        public String verseText;
        public String query;
        public int mType;
    }


    /**
     * Reads the fragment's mSearchResults directly, so the fragment must call notifyDataSetChanged
     * after replacing or filling that list.
     */
    class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.BaseViewHolder>{

        private RecyclerItemClickListener mClickListener;

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 2 inflates a verse cell. Any other type, including the header type 1, inflates
            // a header cell.
            if(viewType == 2) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_search_result, parent, false);
                return new ResultViewHolder(view);
            }else{
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_search_header, parent, false);
                return new HeaderViewHolder(view);
            }

        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            holder.setData(mSearchResults.get(position));
        }

        @Override
        public int getItemCount() {
            return mSearchResults.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mSearchResults.get(position).mType;
        }

        class ResultViewHolder extends BaseViewHolder implements View.OnClickListener {

            private TextView txtTitle, txtDetail;

            public ResultViewHolder(@NonNull View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txt_title);
                txtDetail = itemView.findViewById(R.id.txt_detail);
                itemView.setOnClickListener(this);
            }

            @Override
            public void setData(BibleSearchFragment.SearchResult _searchResult) {
                // Produces the book name, chapter:verse and then the translation id, e.g. "John
                // 3:16" followed by the id.
                txtTitle.setText(_searchResult.bookName.concat(" ").concat(_searchResult.chapterNumber).concat(":").concat(_searchResult.verseNumber).concat(" ").concat(_searchResult.translationId));
                SpannableString ss = new SpannableString(_searchResult.verseText);
                // Both strings are lowercased, so the first occurrence is found regardless of
                // case. Rows that matched only by reference may not contain the text, in which
                // case startIndex is -1 and no span is set.
                int startIndex = _searchResult.verseText.toLowerCase().indexOf(_searchResult.query.toLowerCase());
                ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#000000"));
                if(startIndex >= 0) {
                    ss.setSpan(fcs, startIndex, startIndex + _searchResult.query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                txtDetail.setText(ss);
            }

            @Override
            public void onClick(View v) {
                // The position is NO_POSITION while a layout is pending or after the item is
                // removed, and such clicks are ignored.
                if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
                mClickListener.onItemClick(v,getAdapterPosition(),0);
            }
        }
        class HeaderViewHolder extends BaseViewHolder {

            private TextView txtTitle;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txt_title);
            }

            @Override
            public void setData(BibleSearchFragment.SearchResult _searchResult) {
                txtTitle.setText(_searchResult.bookName);
            }
        }

        public void setItemClickListener(RecyclerItemClickListener itemClickListener){
            mClickListener = itemClickListener;
        }

        /**
         * Shared base so onBindViewHolder can call setData without knowing which cell type it
         * holds.
         */
        abstract class BaseViewHolder extends RecyclerView.ViewHolder {

            public BaseViewHolder(@NonNull View itemView) {
                super(itemView);
            }
            public abstract void setData(BibleSearchFragment.SearchResult _searchResult);

        }
    }

}
