/*
 * Shows the verses linked to one tag as a searchable list, grouped under book headers. When the
 * view is created, the tag's name is loaded in the background and set as the toolbar title. Each
 * resume runs an empty search, and typed text longer than three characters runs a new one.
 * searchFor splits a reference-like query into book, chapter and verse filters, and startAsync
 * runs the query off the main thread, then appends header and verse entries to mSearchResults,
 * which the inner adapter reads on every call. Tapping a verse row opens the pager fragment at
 * that verse; each search clears the list before its results arrive.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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

/**
 * Implements both listener interfaces itself, so row taps from the adapter and text changes from
 * the search bar come back to this fragment.
 */
public class BibleTagVersesFragment extends STFragment implements RecyclerItemClickListener, SearchBarListener {
    private SearchBar mSearchBar;
    /**
     * Flat list that mixes header entries (mType 1) and verse entries (mType 2), so an adapter
     * position indexes straight into it, headers included.
     */
    List<SearchResult> mSearchResults;
    private RecyclerView mRecyclerView;
    private SearchAdapter mSearchAdapter;
    /**
     * Written on the background thread and read only in that task's result callback.
     */
    Recordset rsTag;
    /**
     * Read only by joinedSelectedBibles.
     */
    private Set<String> mSelectedBibles;
    /**
     * The most recent search task, cancelled on pause and before each new search starts.
     */
    private DbHandlerTask<Recordset> mSearchTask;
    private TextView txtMatchCount;
    /**
     * Tag id read from the "guid" argument; stays null if the fragment was created without
     * arguments.
     */
    private String mTagGuid;

    /**
     * Stores the tag id under "guid", the key onCreate reads back.
     */
    public static Fragment newInstance(String tagId) {
        Fragment fragment = new BibleTagVersesFragment();
        Bundle args = new Bundle();
        args.putSerializable("guid", tagId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearchResults = new ArrayList<>();
        if (getArguments() != null) {
            mTagGuid = (String)getArguments().getString("guid");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bible_search, container, false);

        mSearchBar = view.findViewById(R.id.searchBar);
        txtMatchCount = view.findViewById(R.id.txt_match_count);

        mSearchBar.setSearchBarChangeListener(this);
        // Loaded with each new view, so it reflects the selection at the time the view is created.
        mSelectedBibles = Versification.getInstance().getSelectedBibles(getContext());
        mSearchAdapter = new SearchAdapter();
        mRecyclerView = view.findViewById(R.id.rv_search);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        mRecyclerView.setAdapter(mSearchAdapter);
        // Hides the keyboard once the user starts dragging the list, so it does not cover the
        // results.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mSearchBar.hideKeyboard();
                }
            }
        });

        mSearchAdapter.setItemClickListener(this);

        if (getActivity() != null) {
            ((ActivityMain) getActivity()).showToolbar();
        }

        // Looks up the tag row by guid off the main thread; only TagName is used afterwards.
        DbHandlerTask<Void> task = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Void>() {
            @Override
            public Void doInBackGround() {

                rsTag = Query.SELECT("TagName, TagColor")
                        .FROM("BibleTags")
                        .WHERE("BibleTagGuid", mTagGuid)
                        .ExecuteRecordset(getContext());

                return null;
            }

            @Override
            public void onResultReceived(Void result) {
                // An unknown guid yields zero records and leaves the title unchanged; the activity
                // check covers a fragment that was detached before the query finished.
                if (rsTag.recordCount > 0 && getActivity() != null) {
                    ((ActivityMain) getActivity()).setToolbarTitle(rsTag.getData(0, "TagName"));
                }
            }
        });
        task.execute();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty query reloads every tagged verse, which also refreshes the list on return from
        // the pager.
        searchFor("");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here stops a running search from delivering results to views after the
        // fragment is paused.
        if (mSearchTask != null && !mSearchTask.isCancelled()) {
            mSearchTask.cancel(true);
        }
    }

    @Override
    public void onItemClick(View view, int position, int viewType) {

        mSearchBar.hideKeyboard();
        Versification.getInstance();
        // Only verse rows register a click listener, so the entry at this position carries book,
        // chapter and verse strings for parseInt.
        SearchResult result = mSearchResults.get(position);

        Fragment fragment = new MemoryBiblePagerFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("enable_up", true);
        // The pager is opened with the up arrow enabled and the book, chapter and verse as ints,
        // then pushed onto the bottom navigation stack.
        arguments.putInt("selected_book", Integer.parseInt(result.bookIndex));
        arguments.putInt("selected_chapter", Integer.parseInt(result.chapterNumber));
        arguments.putInt("selected_verse", Integer.parseInt(result.verseNumber));
        fragment.setArguments(arguments);
        BottomNavigationController.getInstance().pushFragment(fragment);

    }

    @Override
    public void onSearchTextChange(String querystring) {

        // Only text longer than three characters searches: "Joh" leaves the current list as it is,
        // while "John" runs a new query.
        if (querystring.length() > 3) {
            this.searchFor(querystring);
        }
    }

    @Override
    public void onSearchCanceled() {

        cancelAndClearSearch();
        // Resets the count label, because the cleared list now holds no matches.
        txtMatchCount.setText("0 " + getString(R.string.bible_matches_plural));
    }

    private void cancelAndClearSearch() {
        if (mSearchTask != null) {
            mSearchTask.cancel(true);
        }

        // Assigns a new list instead of clearing the old one; the adapter reads the field on every
        // call, so it sees the replacement.
        mSearchResults = new ArrayList<>();
        mSearchAdapter.notifyDataSetChanged();
    }

    /**
     * A header entry sets only mType and bookName; a verse entry fills every field. Numbers stay
     * as the strings read from the record.
     */
    class SearchResult {
        public int mType;
        public String bookName;
        public String bookIndex;
        public String translationId;
        public String chapterNumber;
        public String verseNumber;
        public String verseText;
        public String query;
    }

    class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.BaseViewHolder> {
        private RecyclerItemClickListener mClickListener;

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Type 2 is a verse row; any other type, in practice 1, inflates a header.
            if (viewType == 2) {
                return new ResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_search_result, parent, false));
            }

            return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_search_header, parent, false));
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

        public void setItemClickListener(RecyclerItemClickListener clickListener) {
            this.mClickListener = clickListener;
        }

        abstract class BaseViewHolder extends RecyclerView.ViewHolder {
            public BaseViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            public abstract void setData(SearchResult result);
        }

        class ResultViewHolder extends BaseViewHolder implements View.OnClickListener {
            private TextView txtTitle;
            private TextView txtDetail;

            public ResultViewHolder(@NonNull View itemView) {
                super(itemView);

                txtTitle = itemView.findViewById(R.id.txt_title);
                txtDetail = itemView.findViewById(R.id.txt_detail);

                itemView.setOnClickListener(this);
            }

            @Override
            public void setData(SearchResult result) {
                // Builds a title such as "John 3:16 " followed by the translation id.
                txtTitle.setText(result.bookName.concat(" ").concat(result.chapterNumber).concat(":").concat(result.verseNumber)
                    .concat(" ").concat(result.translationId));

                SpannableString spanTxt = new SpannableString(result.verseText);

                // Matches case-insensitively: for the text "For God so loved" and the query "god",
                // index is 4 and characters 4 to 7 get the color span.
                int index = result.verseText.toLowerCase().indexOf(result.query.toLowerCase());

                spanTxt.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), index >= 0 ? index : 0,
                        index + result.query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                txtDetail.setText(spanTxt);
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION means the holder is no longer bound, for example during a list
                // update; the click is ignored then. A view type of 0 is passed.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                mClickListener.onItemClick(v, getAdapterPosition(), 0);
            }
        }

        class HeaderViewHolder extends BaseViewHolder {
            private TextView txtTitle;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txt_title);
            }

            @Override
            public void setData(SearchResult result) {
                // Header rows show only the book name.
                txtTitle.setText(result.bookName);
            }
        }
    }

    private void searchFor(String querystring) {

        // Cancels any running search and empties the list first, so new results are appended to an
        // empty list.
        cancelAndClearSearch();

        String book = "-1", chapter, verse;
        List<String> selectedBooks = new ArrayList<>();
        // Splits on whitespace, colon or hyphen: "1 John 3:16" becomes [1, John, 3, 16]. Repeated
        // separators leave empty tokens, which the loop below removes.
        List<String> items = new ArrayList<>(Arrays.asList(querystring.split("\\s|:|-")));
        int blankIndex = items.indexOf("");

        // An empty query is left as the single token [""]; it fails the length check below anyway.
        if (!querystring.isEmpty()) {
            while (blankIndex != -1) {
                items.remove(blankIndex);
                blankIndex = items.indexOf("");
            }
        }

        // -1 is the no-filter value: with verse -1, the query's literal "-1 == -1" clause accepts
        // any verse number.
        chapter = String.valueOf(-1);
        verse = String.valueOf(-1);

        // Parse "Book chapter:verse" style queries into book, chapter and verse filters.
        if (querystring.length() >= 5 && items.size() >= 2) {

            // Matching is case-sensitive substring matching against the names returned by
            // Versification.
            List<String> bookNames = Arrays.asList(Versification.getInstance().getBookNames());

            for (String bookName: bookNames) {

                // A non-numeric first token matches every name containing it, so if the names
                // include "John" and "1 John", "John 3" selects both. A numeric first token such
                // as "1" is joined to the next token and matched as "1 John".
                if (!TextUtils.isDigitsOnly(items.get(0)) && bookName.contains(items.get(0))) {
                    selectedBooks.add(bookName);
                }
                else if (bookName.contains(items.get(0).concat(" ").concat(items.get(1)))) {
                    selectedBooks.add(bookName);
                }
            }
            if (selectedBooks.size() > 0) {
                StringBuilder bookFilter = new StringBuilder();
                // The leading -1 lets each real index be appended after a comma, giving for
                // example "-1,42" for the IN list.
                bookFilter.append("-1");

                for (String selectedBook : selectedBooks) {
                    bookFilter.append(",");
                    bookFilter.append(Versification.getInstance().getBibleBookIndex(selectedBook));
                }

                book = bookFilter.toString();

                // If the first selected name contains a space, the book used two tokens, so the
                // chapter is token 2 and the verse token 3: "1 John 3:16" gives chapter 3 and
                // verse 16. Otherwise they are tokens 1 and 2.
                if (selectedBooks.get(0).trim().contains(" ")) {
                    if (items.size() > 2) {
                        int c;
                        if (TextUtils.isDigitsOnly(items.get(2))) {
                            // Converting through Integer drops leading zeros, so "03" becomes "3";
                            // tokens that are not all digits leave the -1 value in place.
                            c = Integer.valueOf(items.get(2));
                            chapter = String.valueOf(c);
                        }

                        if (items.size() > 3) {
                            if (TextUtils.isDigitsOnly(items.get(3))) {
                                verse = String.valueOf(Integer.valueOf(items.get(3)));
                            }
                        }
                    }
                } else {
                    if (items.size() > 1) {
                        int c;
                        if (TextUtils.isDigitsOnly(items.get(1))) {
                            c = Integer.valueOf(items.get(1));
                            chapter = String.valueOf(c);
                        }

                        if (items.size() > 2) {
                            if (TextUtils.isDigitsOnly(items.get(2))) {
                                verse = String.valueOf(Integer.valueOf(items.get(2)));
                            }
                        }
                    }
                }
            }
        }

        // An empty query or one with no matching book still searches, with book "-1" and both
        // numbers -1, so only the text match can select verses.
        startAsync(querystring, book, chapter, verse);
    }

    /**
     * Joins the tag to its non-deleted verse links and to the search text in the current
     * translation, keeps verses whose text contains the query or whose reference matches the
     * parsed book, chapter and verse, and orders them by book so each
     * book forms one run.
     */
    private void startAsync(final String querystring, String book, String chapter, final String verse) {
        // Stored in the field so a later search or onPause can cancel it.
        mSearchTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Recordset>() {
            @Override
            public Recordset doInBackGround() {

                Recordset rs = null;

                try {

                    // With "John 3" the reference branch gets book "-1,<index>", chapter 3 and
                    // verse -1, and "-1 == -1" is true, so every tagged verse of chapter 3
                    // qualifies. With "John 3:16" the clause becomes "16 == -1", which is false,
                    // so only verse 16 matches by reference.
                    rs = Query.SELECT("c.*")
                            .FROM("BibleTags a JOIN BibleTagsXVerses b ON a.BibleTagGuid = b.BibleTagGuid AND b.Deleted = 0 " +
                                    "JOIN BibleSearch c " +
                                    "ON b.RefBookIndex = c.BookIndex AND b.RefChapter = c.ChapterNumber AND b.RefVerse = c.VerseNumber " +
                                    "AND c.translationId = '" + Versification.getInstance().getCurrentBibleTranslationId() + "'")
                            .WHERE("a.BibleTagGuid", mTagGuid)
                            .AND_LPAREN("VerseText", "like", "%" + querystring + "%")
                                .OR_LPAREN("BookIndex in (" + book + ")")
                                .AND("ChapterNumber", chapter)
                                    .AND_LPAREN("VerseNumber", verse)
                                    .OR(verse.concat(" == -1"))
                                .RPAREN()
                                .RPAREN()
                            .RPAREN()
                            .ORDERBY("BookIndex, ChapterNumber, VerseNumber, TranslationId")
                            .ExecuteRecordset(getContext());

                } catch (Exception e) {
                    // On any failure rs stays null, the callback returns early, and the list stays
                    // as cancelAndClearSearch left it: empty.
                    e.printStackTrace();
                }
                return rs;
            }

            @Override
            public void onResultReceived(Recordset result) {
                if (result == null) return; // The query failed.
                {
                    txtMatchCount.setVisibility(View.VISIBLE);
                    // Uses the singular string for exactly one match; zero and larger counts use
                    // the plural.
                    String matchText = result.recordCount == 1 ?
                            "1 " + getString(R.string.bible_matches_one) :
                            result.recordCount + " " + getString(R.string.bible_matches_plural);
                    txtMatchCount.setText(matchText);
                    // A header is added whenever the book index changes, which relies on the ORDER
                    // BY BookIndex: rows from books 42, 42 and 43 give header 42, verse, verse,
                    // header 43, verse.
                    int nCurrentIndex = -1;

                    for (Record record :result.Rows) {
                        int nBookIndex = Integer.valueOf(record.getData("BookIndex"));

                        if (nBookIndex != nCurrentIndex) {
                            nCurrentIndex = nBookIndex;
                            SearchResult header = new SearchResult();
                            header.mType = 1;
                            // BookIndex is used as a position in the same book-name array that
                            // searchFor matched against.
                            header.bookName = Versification.getInstance().getBookNames()[nCurrentIndex];
                            mSearchResults.add(header);
                        }

                        SearchResult searchResult = new SearchResult();
                        searchResult.translationId = record.getData("translationId");
                        searchResult.bookIndex = record.getData("bookIndex");
                        searchResult.bookName = Versification.getInstance().getBookNames()[nBookIndex];
                        searchResult.chapterNumber = record.getData("chapterNumber");
                        searchResult.verseNumber = record.getData("verseNumber");
                        searchResult.verseText = record.getData("verseText");
                        searchResult.query = querystring;
                        searchResult.mType = 2;
                        mSearchResults.add(searchResult);
                    }

                    // A single full refresh after the loop; headers shift positions, so individual
                    // item notifications would be harder to compute.
                    mSearchAdapter.notifyDataSetChanged();
                }
            }
        });

        mSearchTask.execute();
    }

    /**
     * Joins the ids with "','" so the caller can wrap the result in single quotes for an SQL IN
     * list: {a, b} gives "a','b". The order follows the set's iteration order.
     */
    private String joinedSelectedBibles() {

        StringBuilder joinedBibles = new StringBuilder();
        for (String bible : mSelectedBibles) {
            // Puts a separator before every id except the first; an empty set returns an empty
            // string.
            if (!TextUtils.isEmpty(joinedBibles)) joinedBibles.append("','");

            joinedBibles.append(bible);
        }

        return joinedBibles.toString();
    }
}
