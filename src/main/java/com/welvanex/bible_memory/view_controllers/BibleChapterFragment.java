/*
 * Shows one Bible chapter as styled text, marks the user's memory verses, notes and tags, and
 * turns taps into verse selection or navigation. loadChapter runs a DbHandlerTask in which
 * Versification builds the chapter into mSpannableChapterBuilder; icons and colored underlines are
 * added to that builder, and the UI thread then shows it and scrolls to the requested verse.
 * onTouch maps a tap to a character offset and checks the spans there in a fixed order: note or
 * tag icons first, then verse text, then cross-references. A verse tap toggles its gray background
 * and reports the sorted selection to the hosting activity's VerseSelectedListener.
 * selectAllVerses, removeSelectedBackground and the highlight helpers all read
 * mSpannableChapterBuilder, so they need a finished load before they are called.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.ChapterParser;
import com.welvanex.bible_memory.bible_utilities.CustomColoredUnderlineSpan;
import com.welvanex.bible_memory.bible_utilities.CustomConstraint;
import com.welvanex.bible_memory.bible_utilities.NoteSpan;
import com.welvanex.bible_memory.bible_utilities.RefSpan;
import com.welvanex.bible_memory.bible_utilities.TagNoteSpan;
import com.welvanex.bible_memory.bible_utilities.TagSpan;
import com.welvanex.bible_memory.bible_utilities.VerseNumberSpan;
import com.welvanex.bible_memory.bible_utilities.VerseSpan;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.bible_utilities.VersificationListener;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.Query;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Record;
import com.welvanex.fenvomex.Recordset;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Listens for touches on its own chapter TextView; a touch is acted on only when the finger lifts.
 */
public class BibleChapterFragment extends STFragment implements View.OnTouchListener {

    private FragmentActivity context;
    private int mBibleIndex;
    private CustomConstraint mMain;
    private int mChapter;
    private TextView txtTest;
    private ScrollView svChapter;
    private FrameLayout mContainer;
    private DbHandlerTask<SpannableString> mHighLightTask;
    private DbHandlerTask<Void> mLoadChapterTask;
    /**
     * Character offset where the requested verse starts, used for the scroll after loading; it
     * stays 0 when no verse is requested or none matches.
     */
    int startPos;
    /**
     * Style table handed over by the chapter loader together with the text.
     */
    private HashMap<String, HashMap<String, Object>> mStyles;
    /**
     * The built chapter text; the load sets it, and the icon, underline, select-all and
     * clear-selection steps all change this same object.
     */
    private SpannableStringBuilder mSpannableChapterBuilder;
    /**
     * Verse numbers the user has picked, kept in ascending order; it is replaced by an empty list
     * on view creation and when the selection is cleared.
     */
    private ArrayList<Integer> mSelectedVerses;
    private String mCurrentChapterName;
    /**
     * Rows from the memory-verse query for this book and chapter, passed unchanged to the
     * selection listener.
     */
    private Recordset mUserVerses;
    /**
     * Per-verse memory state: 1 means memorized with days left before the next review, -1
     * memorized with no days left (zero or past due), 0 saved but not yet memorized.
     */
    private HashMap<Integer, Integer> mVerseStatuses;
    private int mSelectedVerse;
    /**
     * Per-verse days until the next review, taken from the query's Priority column; unmemorized
     * verses get 0.0.
     */
    private HashMap<Integer, Double> mVersePriority;
    private VerseSelectedListener mVerseSelectedListener;

    private boolean mIsReadOnlyMode;
    /**
     * Set only when the load task's result arrives, and cleared again at the start of every
     * loadChapter call.
     */
    private boolean mChapterLoaded;

    /**
     * Packs every value into the arguments bundle so onCreate can read them back, also after the
     * system recreates the fragment.
     */
    public static Fragment getInstance(int bibleIndex, int chapter, int selectedVerse, boolean isReadOnlyMode){
        Bundle bundle = new Bundle();
        bundle.putInt("bibleVersion", bibleIndex);
        bundle.putInt("chapter", chapter);
        bundle.putInt("selected_verse", selectedVerse);
        bundle.putBoolean("read_only_mode", isReadOnlyMode);

        Fragment f = new BibleChapterFragment();
        f.setArguments(bundle);
        return f;
    }

    /**
     * Same as the four-argument version with read-only mode off, so taps are handled.
     */
    public static Fragment getInstance(int bibleIndex, int chapter, int selectedVerse) {
        return getInstance(bibleIndex, chapter, selectedVerse, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        Bundle args = getArguments();

        // Missing keys fall back to book 1, chapter 1 and verse 1; with no bundle at all,
        // mSelectedVerse keeps its default of 0, so no scroll target is looked up.
        if (args != null) {
            mBibleIndex = args.getInt("bibleVersion", 1);
            mChapter = args.getInt("chapter", 1);
            mSelectedVerse = args.getInt("selected_verse", 1);
            mIsReadOnlyMode = args.getBoolean("read_only_mode", false);
        }
        else {
            mBibleIndex = 1;
            mChapter = 2;
            mIsReadOnlyMode = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_memory_bible, container, false);
        txtTest = (TextView) rootView.findViewById(R.id.txt_title);
        svChapter = (ScrollView) rootView.findViewById(R.id.sv_chapter);
        mContainer = (FrameLayout) rootView.findViewById(R.id.fl);
        txtTest.setOnTouchListener(this);
        txtTest.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utilities.getBaseFontSize(context));

        mSelectedVerses = new ArrayList<>();

        // A fresh creation, or a view recreated before any text was built, starts a load; a
        // recreated view whose builder already exists does not start one.
        if (savedInstanceState == null || mSpannableChapterBuilder == null) {
            loadChapter();
        }

        // The root layout is a CustomConstraint; injectView reads its actualXPos and actualYPos to
        // decide whether the popup fits.
        mMain = (CustomConstraint) rootView;
        if (getParentFragment() instanceof MemoryBiblePagerFragment) {
            ((MemoryBiblePagerFragment) getParentFragment()).setupBibleIntelligenceButton(rootView);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both checks are needed: a still-running task, or a finished one whose reference onPause
        // kept, stops a second load from starting.
        if (mLoadChapterTask == null && !mChapterLoaded) {
            loadChapter();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the activity does not implement VerseSelectedListener, selection changes are still
        // drawn but nobody is told about them.
        if(context instanceof VerseSelectedListener) {
            mVerseSelectedListener = (VerseSelectedListener)context;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The chapter load is cancelled when the fragment pauses. If it had not finished, a later
        // resume restarts it.
        if(mLoadChapterTask != null) {
            mLoadChapterTask.cancel(true);
            // Once the chapter is loaded the reference is kept, so onResume's null check fails and
            // the text is not loaded again.
            if (!mChapterLoaded) mLoadChapterTask = null;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Loading runs in two stages: doInBackGround fills the builder, status maps and spans, and
     * onResultReceived shows the result. Calling it again throws away the old builder reference
     * and starts over.
     */
    public void loadChapter() {
        mChapterLoaded = false;
        mLoadChapterTask = new DbHandlerTask<Void>(new DbHandlerTask.CallBacks<Void>() {
            @Override
            public Void doInBackGround() {

                // The listener does all the chapter preparation, in this order: find the scroll
                // target, store the text, add icons, query memory verses, then underline them.
                final VersificationListener versificationListener = new VersificationListener() {
                    @Override
                    public void onComplete(SpannableStringBuilder spannableStringBuilder, HashMap<String, HashMap<String, Object>> styles, HashMap<String, List<ChapterParser.Note>> references) {
                        if (spannableStringBuilder != null) {
                            if (mSelectedVerse > 0) {

                                // Stops at the first VerseSpan whose ref equals the requested
                                // verse. For example, with mSelectedVerse 5, startPos becomes the
                                // start offset of the first span tagged 5 that getSpans returns.
                                VerseSpan[] spans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), VerseSpan.class);

                                if (spans.length >  0) {

                                    for (VerseSpan span : spans) {
                                        if (span.getRef() == mSelectedVerse) {
                                            startPos = spannableStringBuilder.getSpanStart(span);
                                            break;
                                        }
                                    }

                                }
                            }

                            mStyles = styles;
                            mSpannableChapterBuilder = spannableStringBuilder;

                            // Icons go in before underlining; each icon placeholder carries a
                            // VerseSpan for its verse, so the underline step also sees it as part
                            // of that verse.
                            addNotesAndTagIcons(mSpannableChapterBuilder);

                            Versification.getInstance().getCurrentChapterAndBook();

                            // Builds a reference such as "Book 3:16-18", or "Book 3:16" when start
                            // and end match. Priority is the largest number of days from now until
                            // NextReviewOn within each group. Only undeleted rows for this user,
                            // book name and chapter are returned, sorted by start verse and then
                            // by end verse in descending order.
                            mUserVerses = Query.SELECT( "a.refbook || ' ' || a.refchapter || ':' || a.refversestart || CASE WHEN a.refversestart != a.refverseend THEN '-' || a.refverseend ELSE '' END as Reference, max(memorized) AS memorized, MAX(JulianDay(NextReviewOn) - JulianDay('now')) AS Priority, CurrentBucket, MaxBucket, refBook, refChapter, refVerseStart, refVerseEnd, verseAudioRecorded, referenceAudioRecorded, lastMemorizedOn")
                                    .FROM("memoryverses a LEFT JOIN Bibles c ON a.BibleId = c.BibleId")
                                    .WHERE("a.deleted", "0")
                                    .AND("username", Utilities.getUserName(context))
                                    .AND("refBook", Versification.getInstance().getBibleBookName(mBibleIndex))
                                    .AND("refChapter", String.valueOf(mChapter))
                                    .GROUPBY("Reference, successcount, reference, CurrentBucket, MaxBucket, refBook, refChapter, refVerseStart, refVerseEnd, verseAudioRecorded, referenceAudioRecorded, lastMemorizedOn")
                                    .ORDERBY("a.refversestart, a.refverseend desc")
                                    .ExecuteRecordset(context);

                            mVerseStatuses = new HashMap<>();
                            mVersePriority = new HashMap<>();

                            if (mUserVerses.recordCount > 0) {

                                UnderlineSpan verseSpan = new UnderlineSpan();

                                for (Record memorizedVerse : mUserVerses.Rows) {

                                    // Each row covers verses reference_start to reference_end. For
                                    // example, a memorized row 16-18 with priority 3.5 gives
                                    // verses 16, 17 and 18 status 1, priority 3.5 and the
                                    // current-verse color.
                                    int reference_start = Integer.valueOf(memorizedVerse.getData("refVerseStart"));
                                    int reference_end = Integer.valueOf(memorizedVerse.getData("refVerseEnd"));
                                    boolean memorized = memorizedVerse.getData("memorized").equalsIgnoreCase("1");

                                    // A verse that appears in several rows is overwritten each
                                    // time, so the status from the last row in query order wins.
                                    for (int k = reference_start; k <= reference_end; k++) {

                                        if (memorized) {
                                            // An empty priority is read as "0", which falls into
                                            // the overdue branch below.
                                            Double priority = Double.valueOf(TextUtils.isEmpty(memorizedVerse.getData("priority")) ? "0" : memorizedVerse.getData("priority"));
                                            if(priority > 0) {
                                                mVerseStatuses.put(k, 1);
                                                mVersePriority.put(k, priority);
                                                setVerseUnderliningStyling(k, context.getResources().getColor(R.color.current_verse));
                                            }
                                            else {
                                                mVerseStatuses.put(k, -1);
                                                mVersePriority.put(k, priority);
                                                setVerseUnderliningStyling(k, context.getResources().getColor(R.color.over_due_verse));
                                            }
                                        }
                                        else {
                                            mVerseStatuses.put(k, 0);
                                            mVersePriority.put(k, 0.0);
                                            setVerseUnderliningStyling(k, context.getResources().getColor(R.color.selected_verse));
                                        }
                                    }
                                }
                            }
                         }
                    }
                };

              // The chapter is looked up by the current translation id plus this fragment's book
              // index and chapter; the listener above receives the parsed text.
              Versification.getInstance().loadBibleChapter(Versification.getInstance().getCurrentBibleTranslationId(), mBibleIndex, mChapter, versificationListener);

                return null;
            }


            @Override
            public void onResultReceived(Void param) {
                // Line spacing needs a context from getActivity, so it is set only while the
                // fragment is still attached.
                mChapterLoaded = true;

                if (BibleChapterFragment.this.isAdded()) {
                    setLineSpacing();
                }

                // The text is set after a 50 ms delay, and the scroll follows 100 ms after that so
                // the TextView has built its Layout. getLayout is still checked for null before
                // use.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        txtTest.setText(mSpannableChapterBuilder);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (txtTest.getLayout() != null) {
                                    svChapter.setSmoothScrollingEnabled(true);
                                    // Scrolls by the top of the line that holds startPos. The
                                    // scroll is relative, so it lands on the verse only when the
                                    // view starts at the top.
                                    svChapter.smoothScrollBy(0, txtTest.getLayout().getLineTop(txtTest.getLayout().getLineForOffset(startPos)));
                                }
                            }
                        },100);
                    }
                }, 50);
            }
        });
        mLoadChapterTask.execute();
    }

    /**
     * Shows a popup listing the icons at a tapped spot. Only one popup exists at a time: index 0
     * of the container is kept and any view at index 1 is replaced.
     */
    private void injectView(float x, float y, TagNoteSpan[] spans) {

        if (mContainer.getChildCount() > 1) {
            mContainer.removeViewAt(1);
        }

        TagNotesListView tag_note_window = new TagNotesListView(context, spans, 0);

        int margin_top = 20;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // A measure spec of 0 is MeasureSpec.UNSPECIFIED, so the popup reports the size it wants
        // before it is laid out.
        tag_note_window.measure(0, 0);

        // Flips the popup to the left of the tap when it would cross the right edge. For example,
        // width 1080, actualXPos 900 and popup width 300 give 1200 > 1080, so x moves 300 to the
        // left and the animation runs from the other side.
        if (mMain.getWidth() < (mMain.actualXPos + tag_note_window.getMeasuredWidth())){
            x -= tag_note_window.getMeasuredWidth();
            tag_note_window.setReverseXAxisAnim(true);
        }
        // When flipped up, y drops by the height plus the margin and topMargin adds the margin
        // back. For example, y=1500 and height 400 give y=1080 and top margin 1100, so the popup's
        // bottom edge sits at the tap.
        if (mMain.getHeight() < (mMain.actualYPos + tag_note_window.getMeasuredHeight())){
            y -= tag_note_window.getMeasuredHeight() + margin_top;
            tag_note_window.setReverseYAxisAnim(true);
        }

        params.leftMargin = (int)x;
        params.topMargin = (int)y + margin_top;

        mContainer.addView(tag_note_window, params);
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {

        // Read-only mode ignores every touch, so verses cannot be selected and links cannot be
        // followed.
        if (mIsReadOnlyMode) return false;

        final int offset;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for ACTION_DOWN is what makes the ACTION_UP for the same gesture
                // arrive here.
                return true;

            case MotionEvent.ACTION_UP:

                TextView widget = (TextView) view;
                Layout layout = widget.getLayout();

                // Adds the TextView's own scroll to turn touch coordinates into layout
                // coordinates; these same values later place the popup.
                float textViewXY = ev.getX() + txtTest.getScrollX();
                float textViewYDown = ev.getY() + txtTest.getScrollY();

                Log.d("ACtual", ev.getY()+"");

                int line = layout.getLineForVertical((int) textViewYDown);
                offset = layout.getOffsetForHorizontal(line, textViewXY);

                final SpannableString text = new SpannableString(txtTest.getText());

                // With start equal to end, getSpans returns the TagNoteSpans that touch the tapped
                // offset. Icons sit next to each other, so a tap on a boundary can hit two of
                // them.
                TagNoteSpan[] tagNoteSpans = text.getSpans(offset, offset, TagNoteSpan.class);
                if (tagNoteSpans.length == 1) {

                    // The reference uses Versification's current translation, book and chapter,
                    // not this fragment's mBibleIndex and mChapter, plus the verse stored on the
                    // icon.
                    final Versification.VerseReference verseReference = new Versification.VerseReference(
                            Versification.getInstance().getCurrentBibleTranslationId(),
                            Versification.getInstance().getCurrentBibleBookIndex(),
                            Versification.getInstance().getCurrentBibleChapter(),
                            tagNoteSpans[0].getVerseNumber(),
                            0
                    );

                    // addNotesAndTagIcons gives note icons type 1 and tag icons type 2, so this
                    // branch opens the notes screen and the other opens tags.
                    if (tagNoteSpans[0].getType() == 1) {
                        BottomNavigationController.getInstance().pushFragment(BibleNotesFragment.newInstance(verseReference));
                    }
                    else {
                        BottomNavigationController.getInstance().pushFragment(BibleTagsFragment.newInstance(verseReference, false));
                    }

                    return false;
                }
                else if (tagNoteSpans.length > 1) {

                    injectView(textViewXY, textViewYDown, tagNoteSpans);
                    return false;

                }
                else if (mContainer.getChildCount() > 1) {
                    mContainer.removeViewAt(1);
                    return false;
                }

                // crossref and toggleRef are written in doInBackGround and read in
                // onResultReceived, so they carry the tap's outcome between the two threads.
                mHighLightTask = new DbHandlerTask<SpannableString>(new DbHandlerTask.CallBacks<SpannableString>() {
                    boolean crossref;
                    int toggleRef;

                    @Override
                    public SpannableString doInBackGround() {
                        SpannableString ss = new SpannableString(txtTest.getText());

                        NoteSpan[] noteSpans = ss.getSpans(offset, offset, NoteSpan.class);
                        TagSpan[] tagSpans = ss.getSpans(offset, offset, TagSpan.class);

                        // A tap on a note span returns the text unchanged: no verse is toggled,
                        // but the listener is still called and the same text is set again.
                        if (noteSpans.length > 0) {

                            return ss;

                        }
                        else {

                            int ref = 0;

                            if (ss.getSpans(offset, offset, TagSpan.class).length > 0) {

                            }

                            // The verse number comes from the first VerseSpan at the offset; 0
                            // means the tap was outside any verse span, and only then are
                            // cross-references checked.
                            VerseSpan[] spans = ss.getSpans(offset, offset, VerseSpan.class);

                            if (spans.length > 0) {
                                ref = spans[0].getRef();
                            }

                            if (ref != 0) {

                                // The verse is recorded here and its selection is toggled on the
                                // UI thread when the result arrives.
                                toggleRef = ref;

                            }
                            else {
                                RefSpan[] refSpans = ss.getSpans(offset, offset, RefSpan.class);
                                if (refSpans.length > 0) {
                                    String refSpan = refSpans[0].getRef();
                                    Log.d("CrossRef", "Raw cross-reference text: '" + refSpan + "'");

                                    // Split by multiple delimiters: whitespace, colon, dash, comma
                                    String[] reference = refSpan.split("\\s|:|-|,");
                                    Log.d("CrossRef", "Split parts: " + Arrays.toString(reference));

                                    // Validate the parsed reference
                                    if (reference.length >= 3 && !reference[2].isEmpty()) {
                                        String bookCode = reference[0];
                                        int chapter = Integer.valueOf(reference[1]);
                                        int verse = Integer.valueOf(reference.length > 2 ? reference[2] : "1");

                                        String[] codes = Versification.getInstance().getUSXBookCodes();
                                        // The book index is the code's position in Versification's
                                        // USX code list; indexOf gives -1 when the code is not
                                        // listed.
                                        int bible_book_id = Arrays.asList(codes).indexOf(bookCode);

                                        Log.d("CrossRef", "Book code: '" + bookCode + "', Chapter: " + chapter + ", Verse: " + verse);
                                        Log.d("CrossRef", "Book index found: " + bible_book_id);
                                        Log.d("CrossRef", "Available USX codes sample: " + Arrays.toString(Arrays.copyOf(codes, Math.min(10, codes.length))));

                                        // The target is stored in the Versification singleton
                                        // rather than on the task, and onResultReceived reads it
                                        // back from there when it builds the arguments.
                                        if (!mIsReadOnlyMode) {
                                            Versification.getInstance().setCurrentBibleBookIndex(bible_book_id);
                                            Versification.getInstance().setCurrentBibleChapter(chapter);
                                            Versification.getInstance().setCurrentBibleVerse(verse);
                                            Versification.getInstance().setFutureUserPosition();

                                            crossref = true;

                                            Log.d("CrossRef", "Updated Versification state - Book: " + bible_book_id + ", Chapter: " + chapter + ", Verse: " + verse);
                                        } else {
                                            Log.d("CrossRef", "Read-only mode - not updating Versification state");
                                        }
                                    } else {
                                        Log.w("CrossRef", "Invalid cross-reference format: " + refSpan + " (parts: " + reference.length + ")");
                                    }
                                }
                            }
                        }
                        return ss;
                    }

                    @Override
                    public void onResultReceived(SpannableString result) {

                        if (crossref) {
                            // Get the current values from Versification before creating the bundle
                            int selectedBookIndex = Versification.getInstance().getCurrentBibleBookIndex();
                            int selectedChapter = Versification.getInstance().getCurrentBibleChapter();
                            int selectedVerse = Versification.getInstance().getCurrentBibleVerse();

                            Log.d("CrossRef", "Creating bundle with - Book: " + selectedBookIndex + ", Chapter: " + selectedChapter + ", Verse: " + selectedVerse);
                            Log.d("CrossRef", "Book name: " + Versification.getInstance().getBibleBookName(selectedBookIndex));

                            // The pushed pager opens read-only at the target verse, so taps inside
                            // it cannot start another jump.
                            Bundle args = new Bundle();
                            args.putBoolean("enable_up", true);
                            args.putBoolean("read_only_mode", true);
                            args.putInt("selected_book", selectedBookIndex);
                            args.putInt("selected_chapter", selectedChapter);
                            args.putInt("selected_verse", selectedVerse);

                            Fragment f = new MemoryBiblePagerFragment();

                            f.setArguments(args);

                            if (!mIsReadOnlyMode) Versification.getInstance().setPrevLevelTranslation();

                            BottomNavigationController.getInstance().pushFragment(f);
                        }
                        else {
                            // mSelectedVerses is kept sorted so listeners get verses in
                            // ascending order.
                            if (toggleRef != 0) {
                                if (mSelectedVerses.contains(toggleRef)) {
                                    // The Integer cast selects remove(Object). Without it, verse 3
                                    // would be taken as list index 3 and would remove whatever
                                    // verse sits fourth in the list.
                                    mSelectedVerses.remove((Integer)toggleRef);
                                    // The highlight is added to the result copy, not to
                                    // mSpannableChapterBuilder, so it lasts only until the
                                    // builder's text is shown again.
                                    verseHighlight(offset, result, toggleRef, Color.TRANSPARENT);
                                }
                                else {
                                    mSelectedVerses.add(toggleRef);
                                    Collections.sort(mSelectedVerses);
                                    verseHighlight(offset, result, toggleRef, Color.parseColor("#D0C9C9"));
                                }
                            }
                            // Called on every tap that reaches this point, including note taps and
                            // taps that toggled nothing, each time with the full current
                            // selection.
                            if (mVerseSelectedListener != null) {
                                mVerseSelectedListener.onVerseSelected(mSelectedVerses.size(), mSelectedVerses, mVerseStatuses, mSpannableChapterBuilder, mUserVerses);
                            }
                            txtTest.setText(result);
                        }

                    }

                });

                mHighLightTask.execute();
                break;
        }
        return false;
    }

    /**
     * Looks for the verse's spans only from 500 characters before to 500 after the tap, with the
     * start clamped at 0; for example, offset 1200 searches 700 to 1700. The loop stops at the
     * first span with a higher ref, so it relies on spans coming back in verse order.
     */
    private void verseHighlight(int offset, SpannableString ss, int ref, int CurrentColor) {
        int start = offset - 500;
        VerseSpan[] spans2;
        if (start < 0) {
            spans2 = ss.getSpans(0, offset + 500, VerseSpan.class);
        } else {
            spans2 = ss.getSpans(start, offset + 500, VerseSpan.class);
        }

        for (VerseSpan span2 : spans2) {
            if (span2.getRef() == ref) {
                int start_pos = ss.getSpanStart(span2);
                int end_pos = ss.getSpanEnd(span2);

                ss.setSpan(new BackgroundColorSpan(CurrentColor), start_pos, end_pos, 0);
            }

            if (span2.getRef() > ref) {
                break;
            }
        }
    }

    /**
     * Clears the selection by laying transparent backgrounds over every span of each selected
     * verse on the builder, shows the builder again, and empties the list. The listener is not
     * told, and nothing happens when the selection is already empty.
     */
    public void removeSelectedBackground() {

        if (mSelectedVerses != null && !mSelectedVerses.isEmpty()) {

            for  (Integer verse : mSelectedVerses) {

                // Every verse span is scanned once per selected verse, because a verse can be
                // split over several spans, including icon placeholders.
                VerseSpan[] spans = mSpannableChapterBuilder.getSpans(0, mSpannableChapterBuilder.length(), VerseSpan.class);

                for (VerseSpan span : spans) {
                    if (span.getRef() == verse) {
                        int start_pos = mSpannableChapterBuilder.getSpanStart(span);
                        int end_pos = mSpannableChapterBuilder.getSpanEnd(span);
                        mSpannableChapterBuilder.setSpan(new BackgroundColorSpan(Color.TRANSPARENT), start_pos, end_pos, 0);
                    }
                }
            }

            if (mSpannableChapterBuilder != null) {
                txtTest.setText(mSpannableChapterBuilder);
            }

            mSelectedVerses = new ArrayList<>();
         }

    }

    /**
     * Selects every span with a positive verse number; the contains check keeps one entry per
     * verse even when a verse has several spans. The text is set and the listener called only when
     * at least one verse was found.
     */
    public void selectAllVerses() {

        mSelectedVerses = new ArrayList<>();

        VerseSpan[] spans = mSpannableChapterBuilder.getSpans(0, mSpannableChapterBuilder.length(), VerseSpan.class);

        for (VerseSpan span : spans) {

            if (span.getRef() > 0) {

                if (!mSelectedVerses.contains(span.getRef())) {
                    mSelectedVerses.add(span.getRef());
                }

                int start_pos = mSpannableChapterBuilder.getSpanStart(span);
                int end_pos = mSpannableChapterBuilder.getSpanEnd(span);

                // Unlike a tap, this writes the gray background onto mSpannableChapterBuilder
                // itself.
                mSpannableChapterBuilder.setSpan(new BackgroundColorSpan(Color.parseColor("#D0C9C9")), start_pos, end_pos, 0);
            }
        }

        Collections.sort(mSelectedVerses);

        if (mSelectedVerses.size() > 0) {

            txtTest.setText(mSpannableChapterBuilder);

            if (mVerseSelectedListener != null) {
                mVerseSelectedListener.onVerseSelected(mSelectedVerses.size(), mSelectedVerses, mVerseStatuses, mSpannableChapterBuilder, mUserVerses);
            }

        }
    }

    /**
     * Underlines the run of spans for one verse with the given color and a scaled thickness. It
     * returns at the first non-matching span after a match, so only the first group of that
     * verse's spans, in getSpans order, is styled.
     */
    private void setVerseUnderliningStyling(int verse, int color) {

        VerseSpan[] spans = mSpannableChapterBuilder.getSpans(0, mSpannableChapterBuilder.length(), VerseSpan.class);
        boolean found = false;

        for (VerseSpan span : spans) {

            if (span.getRef() == verse) {

                found = true;

                int start_pos = mSpannableChapterBuilder.getSpanStart(span);
                int end_pos = mSpannableChapterBuilder.getSpanEnd(span);

                mSpannableChapterBuilder.setSpan(new CustomColoredUnderlineSpan(color, Utilities.getScaledFontSize(context, 1f)), start_pos, end_pos, 0);
            }
            else if (found) {
                return;
            }
        }

    }

    private void setLineSpacing() {
        if(context == null) context = (FragmentActivity) getActivity();
        // Extra spacing is half the stored font size: 27 on tablets by default gives 13.5 px, 19
        // on phones gives 9.5 px, with the multiplier left at 1.
        int font_height = Preferences.getInt("BibleFontSize", Utilities.isTablet(context) ? 27 : 19);
        float line_height = font_height * .5f;
        txtTest.setLineSpacing(line_height, 1);
    }

    /**
     * Inserts an icon after each verse that has a note or tags, so the builder gets longer and the
     * span offsets after each insertion move forward.
     */
    private void addNotesAndTagIcons(SpannableStringBuilder spannableStringBuilder) {

        if (spannableStringBuilder == null) return;

        // Tag links are filtered by user, book index and chapter, and both the link and the tag
        // must not be deleted; the rows carry the verse and the tag's color.
        Recordset row_tags = Query.SELECT("RefVerse, TagColor")
                .FROM("BibleTagsXVerses a JOIN BibleTags b on a.BibleTagGuid = b.BibleTagGuid and b.deleted = 0")
                .WHERE("a.username", Utilities.getUserName(context))
                .AND("RefBookIndex", String.valueOf(mBibleIndex))
                .AND("RefChapter", String.valueOf(mChapter))
                .AND("a.Deleted = 0")
                .ORDERBY("RefVerse")
                .ExecuteRecordset(context);

        // Notes count only when their text is not empty; the cursor is read into a list and closed
        // before any text changes.
        Cursor c = Query.SELECT("RefVerse")
                .FROM("BibleNotes")
                .WHERE("username", Utilities.getUserName(context))
                .AND("NoteText <> ''")
                .AND("RefBookIndex", String.valueOf(mBibleIndex))
                .AND("RefChapter", String.valueOf(mChapter))
                .ORDERBY("RefVerse")
                .ExecuteCursor(context);

        List<Integer> row_notes = new ArrayList<>();

        while (c.moveToNext()) {
            row_notes.add(Integer.valueOf(c.getString(c.getColumnIndex("RefVerse"))));
        }

        c.close();

        // After reversing, element 0 is the highest noted verse, which the max_verse check below
        // reads.
        Collections.reverse(row_notes);

        VerseNumberSpan[] verseNumbers = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), VerseNumberSpan.class);

        int max_verse;

        // When the chapter has neither notes nor tags the method returns here, before any drawable
        // is loaded.
        if (!row_notes.isEmpty() && row_tags.recordCount > 0) {
            max_verse = Math.max(row_notes.get(0), Integer.parseInt(row_tags.getData(row_tags.recordCount - 1, "RefVerse")));
        }
        else if (!row_notes.isEmpty()) {
            max_verse = row_notes.get(0);
        }
        else if (row_tags.recordCount > 0) {
            max_verse = Integer.parseInt(row_tags.getData(row_tags.recordCount - 1, "RefVerse"));
        }
        else {
            return;
        }

        Drawable note_icon = context.getResources().getDrawable(R.drawable.ic_note_out_line);
        // The note icon is half a line wide plus 20 px and one line tall; it is built from the
        // TextView's line height at this moment.
        note_icon.setBounds(0, 0, txtTest.getLineHeight() / 2 + 20, txtTest.getLineHeight());

        String line_ending = System.getProperty("line.separator");

        SpannableStringBuilder nbsp;
        SpannableString nbsp_string;

        // Verses are walked from the highest down so each insertion only shifts text after it, and
        // the stored end offsets of the lower verses still point at the right places. Every verse
        // number span is visited, and each is matched by its own verse number.
        for (int vm = verseNumbers.length - 1; vm >= 0; vm--) {

            VerseNumberSpan verseNumberSpan = verseNumbers[vm];

            if (row_notes.contains(verseNumberSpan.getVerseNumber())) {
                nbsp = new SpannableStringBuilder();
                // A one-character placeholder carries the image, a VerseSpan so selection and
                // underlining treat the icon as part of its verse, and the TagNoteSpan that
                // onTouch checks first.
                nbsp_string = new SpannableString("\u2060");

                ImageSpan note_image = new ImageSpan(note_icon, ImageSpan.ALIGN_BASELINE);
                nbsp_string.setSpan(note_image, 0, nbsp_string.length(), 0);

                VerseSpan verseSpan = new VerseSpan(verseNumberSpan.getVerseNumber());
                nbsp_string.setSpan(verseSpan, 0, nbsp_string.length(), 0);

                TagNoteSpan tagNoteSpan = new TagNoteSpan(verseNumberSpan.getVerseNumber(), 1);
                nbsp_string.setSpan(tagNoteSpan, 0, nbsp_string.length(), 0);

                nbsp.append(nbsp_string).append(" ");

                CharSequence spannableString = mSpannableChapterBuilder.subSequence(verseNumberSpan.getVerseEnd() - 1, verseNumberSpan.getVerseEnd());

                // When the verse ends with a line separator the icon goes in before it and stays
                // on the verse's line. For example, with verse end 120 and a separator at 119, the
                // insertion is made at 119.
                if (spannableString.toString().equals(line_ending)) {
                    mSpannableChapterBuilder.insert(verseNumberSpan.getVerseEnd() - 1, nbsp);
                } else {
                    mSpannableChapterBuilder.insert(verseNumberSpan.getVerseEnd(), nbsp);
                }
            }

            // Only the tag rows whose RefVerse matches this verse number are kept; each gets its
            // own icon.
            Recordset tags = row_tags.filterOn("RefVerse", String.valueOf(verseNumberSpan.getVerseNumber()), true);

            for (Record tag : tags.Rows) {

                nbsp = new SpannableStringBuilder();
                nbsp_string = new SpannableString("\u2060");

                // mutate gives this icon its own drawable state, so tinting it does not recolor
                // other icons loaded from the same resource.
                Drawable tag_icon = context.getResources().getDrawable(R.drawable.ic_tag_grey_filled).mutate();
                tag_icon.setBounds(0, 0, txtTest.getLineHeight() + 20, txtTest.getLineHeight());
                // TagColor must be a string that Color.parseColor accepts; the same color is also
                // stored on the TagNoteSpan.
                int color = Color.parseColor(tag.getData("TagColor"));
                DrawableCompat.setTint(tag_icon, color);

                ImageSpan tag_image = new ImageSpan(tag_icon, ImageSpan.ALIGN_BASELINE);
                nbsp_string.setSpan(tag_image, 0, nbsp_string.length(), 0);

                VerseSpan verseSpan = new VerseSpan(verseNumberSpan.getVerseNumber());
                nbsp_string.setSpan(verseSpan, 0, nbsp_string.length(), 0);

                TagNoteSpan tagNoteSpan = new TagNoteSpan(verseNumberSpan.getVerseNumber(), 2, color);
                nbsp_string.setSpan(tagNoteSpan, 0, nbsp_string.length(), 0);

                nbsp.append(nbsp_string).append(" ");

                CharSequence spannableString = mSpannableChapterBuilder.subSequence(verseNumberSpan.getVerseEnd() - 1, verseNumberSpan.getVerseEnd());

                if (spannableString.toString().equals(line_ending)) {
                    mSpannableChapterBuilder.insert(verseNumberSpan.getVerseEnd() - 1, nbsp);
                } else {
                    mSpannableChapterBuilder.insert(verseNumberSpan.getVerseEnd(), nbsp);
                }
            }
        }
    }

    /**
     * The book index this fragment was created for, also used in the note and tag queries.
     */
    public int getBibleBookIndex() {
        return mBibleIndex;
    }
    /**
     * The chapter number from the arguments, or the onCreate default when there were none.
     */
    public int getChapter() {
        return mChapter;
    }
}
