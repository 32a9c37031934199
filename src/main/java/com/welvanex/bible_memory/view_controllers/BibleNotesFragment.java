/*
 * Lists the user's Bible notes grouped under book and chapter headers, with in-place editing, a
 * tap that opens the verse, and left-swipe delete with undo. onResume starts a background load
 * that ensures the passed verse has a row, queries the groups and the notes with the same filter,
 * and builds one flat list of headers and notes. The result callback swaps that list into mNotes,
 * which the adapter reads, and flags the selected verse so its cell takes focus. Edits are saved
 * when a field loses focus. A confirmed delete blanks the note's text in the database.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.welvanex.DbHandlerTask;
import com.welvanex.RecyclerItemClickListener;
import com.welvanex.bible_memory.bible_utilities.BibleNote;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.Query;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Record;
import com.welvanex.fenvomex.Recordset;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

import java.util.ArrayList;
import java.util.List;

public class BibleNotesFragment extends STFragment implements RecyclerItemClickListener, SwipeListener {

    /**
     * Filled by the background load and read by getHeadings. It holds one row per book and chapter
     * with its note count, in the same order as the note rows.
     */
    private Recordset rsBookChapterCounts, rsNotes;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private NotesAdapter mAdapter;

    /**
     * Flat list the adapter shows: header entries with viewType 2 mixed with note entries, each
     * with a unique stableId. It is replaced only in onResultReceived.
     */
    private List<BibleNote> mNotes;
    /**
     * Verse taken from the arguments. After a load it is never null, because a missing verse is
     * replaced with a book -1 placeholder.
     */
    private Versification.VerseReference selectedVerse;
    /**
     * Index in mNotes to scroll to and focus. When no entry matches, it keeps its value from the
     * previous load.
     */
    private int scrollToPosition;

    public BibleNotesFragment () {

    }

    private DbHandlerTask<Recordset> mTask;

    /**
     * The verse goes into the arguments rather than a field, so it is restored when the fragment
     * is re-created.
     */
    public static Fragment newInstance(Versification.VerseReference element) {
        Fragment fragment = new BibleNotesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("selected_verse", element);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity is used as the context and is later cast to ActivityMain and
        // FragmentActivity, so the fragment needs that kind of host.
        mContext = getActivity();

        if (getArguments() != null) {
            selectedVerse = (Versification.VerseReference) getArguments().getSerializable("selected_verse");
        }
        return init(inflater.inflate(R.layout.fragment_bible_notes, container, false));
    }

    private View init(View view) {
        // Build the initial array of data
        mNotes = new ArrayList<>();

        //Initialize RecyclerView
        mRecyclerView = view.findViewById(R.id.rv_notes);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL));
        // View type 1 gets no recycled pool, so note cells leaving the screen are discarded rather
        // than pooled for reuse.
        mRecyclerView.getRecycledViewPool().setMaxRecycledViews(1, 0);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Hides the keyboard as soon as the user starts dragging the list.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    Utilities.HideKeyboard((FragmentActivity) mContext);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        // Swipes are configured for the left direction only, with no drag directions, and this
        // fragment is passed as the listener for onSwiped.
        SwipeItemTouchHelper touchHelper = new SwipeItemTouchHelper(0, ItemTouchHelper.LEFT, this);
        new ItemTouchHelper(touchHelper).attachToRecyclerView(mRecyclerView);

        mAdapter = new NotesAdapter();
        mAdapter.setItemClickListener(this);
        // Ids come from each entry's stableId, which the load numbers 1, 2, 3 and so on in the
        // order entries are built.
        mAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(mAdapter);

        ((ActivityMain) mContext).showToolbar();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list reflects the database each time the fragment
        // returns to the front.
        loadBibleNotes();
    }

    private void loadBibleNotes() {
        // Built on the background thread and handed to mNotes only in onResultReceived, so the
        // adapter never reads a half-built list.
        final List<BibleNote> loaded = new ArrayList<>();
        mTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Recordset>() {
            @Override
            public Recordset doInBackGround() {
                // if a verse was selected on load, make sure a note record exists for it
                if (selectedVerse != null && selectedVerse.mBook != -1) {
                    int bookChapterVerseCount = Query.SELECT("Count(*)")
                            .FROM("BibleNotes")
                            .WHERE("username", Utilities.getUserName(mContext))
                            .AND("RefBookIndex", String.valueOf(selectedVerse.mBook))
                            .AND("RefChapter", String.valueOf(selectedVerse.mChapter))
                            .AND("RefVerse", String.valueOf(selectedVerse.mVerse))
                            .GetCount(mContext);
                    // The empty row is still listed, because the queries below admit the selected
                    // verse by its reference even when its text is empty.
                    if (bookChapterVerseCount == 0) {
                        BibleNote note = new BibleNote(mContext);
                        note.RefBookIndex = String.valueOf(selectedVerse.mBook);
                        note.RefChapter = String.valueOf(selectedVerse.mChapter);
                        note.RefVerse = String.valueOf(selectedVerse.mVerse);
                        note.NoteText = "";
                        note.UserName = Utilities.getUserName(mContext);
                        note.save();
                    }
                }
                // Placeholder with book -1 so the queries below can read its fields. The creation
                // block above is skipped for book -1.
                if (selectedVerse == null) {
                    selectedVerse = new Versification.VerseReference("KJV", -1, 0, 0, 0);
                }
                // For the current user, this keeps rows with non-empty text or matching the
                // selected verse, as the parenthesised conditions group them. The notes query
                // below uses the same filter, so both results walk the same book and chapter
                // groups in the same order.
                rsBookChapterCounts = Query.SELECT("RefBookIndex, RefChapter, count(*) as VerseCount")
                        .FROM("BibleNotes")
                        .WHERE("UserName", Utilities.getUserName(mContext))
                        .AND_LPAREN("NoteText <> ''")
                        .OR_LPAREN("RefBookIndex", String.valueOf(selectedVerse.mBook))
                        .AND("RefChapter", String.valueOf(selectedVerse.mChapter))
                        .AND("RefVerse", String.valueOf(selectedVerse.mVerse))
                        .RPAREN()
                        .RPAREN()
                        .GROUPBY("RefBookIndex, RefChapter")
                        .ORDERBY("RefBookIndex, RefChapter")
                        .ExecuteRecordset(mContext);

                rsNotes = Query.SELECT("BibleNoteGuid, RefBookIndex, RefChapter, RefVerse, NoteText, username")
                        .FROM("BibleNotes")
                        .WHERE("username", Utilities.getUserName(mContext))
                        .AND_LPAREN("NoteText <> ''")
                        .OR_LPAREN("RefBookIndex", String.valueOf(selectedVerse.mBook))
                        .AND("RefChapter", String.valueOf(selectedVerse.mChapter))
                        .AND("RefVerse", String.valueOf(selectedVerse.mVerse))
                        .RPAREN()
                        .RPAREN()
                        .ORDERBY("RefBookIndex, RefChapter, RefVerse")
                        .ExecuteRecordset(mContext);

                // headerCount is the number of notes left in the current group, and noteCount is
                // that group's index in rsBookChapterCounts. Example with groups of 2 and 1 notes:
                // header 0 sets headerCount to 2, and two notes titled from group 0 count it down
                // to 0. The third note moves noteCount to 1, adds header 1 before itself and sets
                // headerCount to 1 - 1 = 0. The result is header, note, note, header, note.
                int headerCount = 0;
                int noteCount = 0;
                long stableId = 0;
                if (rsBookChapterCounts.recordCount > 0) {
                    BibleNote headerNote = new BibleNote(mContext);
                    headerNote.NoteText = getHeadings(0);
                    headerNote.viewType = 2;
                    headerNote.stableId = ++stableId;
                    loaded.add(headerNote);
                    headerCount = Integer.parseInt(rsBookChapterCounts.getData(0, "VerseCount"));
                }

                for (Record row : rsNotes.Rows) {
                    BibleNote note = new BibleNote(mContext);

                    note.BibleNoteGuid = row.getData("BibleNoteGuid");
                    note.NoteText = row.getData("NoteText");
                    note.RefBookIndex = row.getData("RefBookIndex");
                    note.RefChapter = row.getData("RefChapter");
                    note.RefVerse = row.getData("RefVerse");
                    note.UserName = row.getData("username");
                    note.stableId = ++stableId;

                    if (headerCount > 0) {
                        note.NoteTitle = getHeadings(noteCount)
                                .concat(":")
                                .concat(row.getData("RefVerse"));
                        headerCount--;
                    } else {
                        noteCount++;
                        // If the notes outnumber the counted groups, the note is still added, but
                        // with no title and no new header.
                        if (noteCount < rsBookChapterCounts.recordCount) {
                            note.NoteTitle = getHeadings(noteCount)
                                    .concat(":")
                                    .concat(row.getData("RefVerse"));

                            BibleNote headerNote = new BibleNote(mContext);
                            headerNote.NoteText = getHeadings(noteCount);
                            headerNote.viewType = 2;
                            headerNote.stableId = ++stableId;
                            loaded.add(headerNote);

                            // Minus one because the current note already belongs to the new group.
                            headerCount = Integer.parseInt(rsBookChapterCounts.getData(noteCount, "VerseCount")) - 1;
                        }
                    }
                    loaded.add(note);
                }
                // Picks the first entry whose verse, book and chapter all equal the selected ones.
                // Empty reference fields count as 0.
                for (BibleNote note : loaded) {
                    if (Integer.parseInt(TextUtils.isEmpty(note.RefVerse) ? "0" : note.RefVerse) == selectedVerse.mVerse) {
                        if (Integer.parseInt(TextUtils.isEmpty(note.RefBookIndex) ? "0" : note.RefBookIndex) == selectedVerse.mBook) {
                            if (Integer.parseInt(TextUtils.isEmpty(note.RefChapter) ? "0" : note.RefChapter) == selectedVerse.mChapter) {
                                scrollToPosition = loaded.indexOf(note);
                                break;
                            }
                        }
                    }
                }
                // The result is unused; onResultReceived copies the loaded list into mNotes.
                return null;
            }

            @Override
            public void onResultReceived(Recordset result) {
                mNotes.clear();
                mNotes.addAll(loaded);
                mAdapter.notifyDataSetChanged();
                if (!mNotes.isEmpty()) {
                    // The flag is read once by NoteViewHolder.setData, which opens the keyboard on
                    // that note. Header cells ignore it.
                    mNotes.get(scrollToPosition).isFocusable = true;
                }
                mRecyclerView.scrollToPosition(scrollToPosition);
                // Rebinding the target makes setData see the flag even if the cell was already
                // bound before the flag was set.
                mAdapter.notifyItemChanged(scrollToPosition);
            }
        });
        mTask.execute();
    }

    class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.BaseViewHolder> {

        private RecyclerItemClickListener mClickListener;

        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 1 gets the editable note cell. Every other type, headers included, gets the
            // header cell.
            if (viewType == 1) {
                return new NoteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_note, parent, false));
            } else {
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_note_header, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            holder.setData(mNotes.get(position));

            // pos is fixed at bind time. On focus loss, the trimmed text is written to the note
            // bound at that time and saved off the main thread.
            final int pos = position;
            final BibleNote boundNote = mNotes.get(pos);
            // Only note cells save on focus loss. The listener is replaced at each bind, so it
            // writes to the note from the latest bind.
            if (holder instanceof NoteViewHolder) {
                ((NoteViewHolder) holder).etNote.setTag(position);
                ((NoteViewHolder) holder).etNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (!hasFocus) {
                            if (v instanceof EditText) {
                                EditText editText = (EditText) v;
                                final BibleNote note = boundNote;
                                note.NoteText = editText.getText().toString().trim();
                                new DbHandlerTask<Void>(new DbHandlerTask.CallBacks<Void>() {
                                    @Override
                                    public Void doInBackGround() {
                                        note.save();
                                        return null;
                                    }

                                    @Override
                                    public void onResultReceived(Void result) {

                                    }
                                }).execute();
                            }
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mNotes.size();
        }

        @Override
        public int getItemViewType(int position) {
            return mNotes.get(position).viewType;
        }

        @Override
        public long getItemId(int position) {
            return mNotes.get(position).stableId;
        }

        abstract class BaseViewHolder extends RecyclerView.ViewHolder {

            public BaseViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            public abstract void setData(BibleNote note);
        }

        class NoteViewHolder extends BaseViewHolder implements View.OnClickListener {
            public EditText etNote;
            private BibleNote note;
            private TextView txtVerseRef;
            public View viewForeground;

            public NoteViewHolder(@NonNull View itemView) {
                super(itemView);
                etNote = itemView.findViewById(R.id.etNote);
                txtVerseRef = itemView.findViewById(R.id.txtVerseNum);
                viewForeground = itemView.findViewById(R.id.foreground);

                itemView.setOnClickListener(this);
            }

            public void setData(BibleNote note) {
                this.note = note;
                etNote.setText(note.NoteText);
                txtVerseRef.setText(note.NoteTitle);
                if (note.isFocusable) {
                    // Cleared first, so the synthetic tap runs once per load and not on every
                    // rebind.
                    note.isFocusable = false;
                    // After 200 ms, a fake press and release at (0, 0) focuses the EditText, and
                    // the selection then puts the cursor after the last character.
                    etNote.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            etNote.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                            etNote.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                            etNote.setSelection(etNote.getText().length());
                        }
                    }, 200);
                }
            }

            @Override
            public void onClick(View v) {
                // A holder that is being removed or is not yet laid out has no adapter position,
                // so such clicks are dropped.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Header cells have no click listener, so only note rows reach onItemClick.
                mClickListener.onItemClick(v, getAdapterPosition(), 0);
            }
        }

        class HeaderViewHolder extends BaseViewHolder {

            private TextView txtHeader;

            public HeaderViewHolder(@NonNull View itemView) {
                super(itemView);
                txtHeader = itemView.findViewById(R.id.txt_header);
            }

            public void setData(BibleNote note) {
                txtHeader.setText(note.NoteText);
            }
        }

        public void setItemClickListener(RecyclerItemClickListener itemClickListener) {
            mClickListener = itemClickListener;
        }
    }

    @Override
    public void onItemClick(View view, int position, int id) {

        Utilities.HideKeyboard((FragmentActivity) mContext);
        ((ActivityMain) mContext).enableBibleToolbarBack(true);
        ((ActivityMain) mContext).showBibleToolbar();

        // Opens the pager at this note's book, chapter and verse, parsed from its string reference
        // fields, and pushes it onto the bottom navigation stack.
        BibleNote note = mNotes.get(position);
        Bundle bundle = new Bundle();
        bundle.putBoolean("enable_up", true);
        bundle.putInt("selected_book", Integer.parseInt(note.RefBookIndex));
        bundle.putInt("selected_chapter", Integer.parseInt(note.RefChapter));
        bundle.putInt("selected_verse", Integer.parseInt(note.RefVerse));
        MemoryBiblePagerFragment pagerFragment = new MemoryBiblePagerFragment();
        pagerFragment.setArguments(bundle);
        BottomNavigationController.getInstance().pushFragment(pagerFragment);
    }

    /**
     * Returns the book name for the group's book index, a space, then the chapter. It works only
     * after the load has filled rsBookChapterCounts.
     */
    private String getHeadings(int positon) {
        int bookIndex = Integer.valueOf(rsBookChapterCounts.getData(positon, "RefBookIndex"));
        String book = Versification.getInstance().getBibleBookName(bookIndex);
        String chapter = rsBookChapterCounts.getData(positon, "RefChapter");
        return book.concat(" ").concat(chapter);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int index) {
        Utilities.HideKeyboard((FragmentActivity) mContext);
        // Only note rows can be deleted. A swiped header is left in place.
        if (viewHolder instanceof NotesAdapter.NoteViewHolder) {
            String title = mNotes.get(viewHolder.getAdapterPosition()).NoteTitle;
            final BibleNote deletedItem = mNotes.get(viewHolder.getAdapterPosition());
            final int deletedIndex = viewHolder.getAdapterPosition();
            // The entry leaves the list at once, while the database change waits until the
            // snackbar closes without undo.
            mNotes.remove(deletedIndex);
            mAdapter.notifyItemRemoved(deletedIndex);
            // Each snackbar keeps its own flag; UNDO sets it, so onDismissed skips the cleanup.
            final boolean[] undone = {false};
            Snackbar snackbar = Snackbar.make(getView(), "Note for " + title + " removed!", Snackbar.LENGTH_LONG);
            snackbar.setAction("UNDO", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNotes.add(deletedIndex, deletedItem);
                    mAdapter.notifyItemInserted(deletedIndex);
                    undone[0] = true;
                }
            });
            snackbar.setActionTextColor(Color.YELLOW);
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    super.onDismissed(transientBottomBar, event);
                    if (!undone[0]) {
                        // drop the header only when its group has no notes left
                        if (deletedIndex > 0 && mNotes.get(deletedIndex - 1).viewType == 2
                                && (deletedIndex >= mNotes.size() || mNotes.get(deletedIndex).viewType == 2)) {
                            mNotes.remove(deletedIndex - 1);
                            mAdapter.notifyItemRemoved(deletedIndex - 1);
                        }
                        // The row is kept but NoteText is emptied, so later loads skip it unless
                        // it is the selected verse.
                        new DbHandlerTask<Void>(new DbHandlerTask.CallBacks<Void>() {
                            @Override
                            public Void doInBackGround() {
                                Query.UPDATE("BibleNotes")
                                        .SET("NoteText", "")
                                        .WHERE("BibleNoteGuid", deletedItem.BibleNoteGuid)
                                        .ExecuteNonQuery(mContext);
                                return null;
                            }

                            @Override
                            public void onResultReceived(Void result) {

                            }
                        }).execute();
                    }
                }
            });
            snackbar.show();
        }
    }
}
