/*
 * Shows the Bible as one swipeable pager with a page for every chapter of every book, flattened
 * into a single position index, and, outside read-only mode, keeps the shared Versification state
 * in step with the page the user lands on. onCreate turns the arguments into a selected book,
 * chapter and verse and a stored VerseReference. onCreateView then shows one of three screens: a
 * get-started screen while the "is_started" preference is unset, a license screen for an
 * unaccepted translation other than KJV, or the chapter pager directly. Read-only mode draws its
 * own header with a close button instead of touching the activity toolbar, and skips writing the
 * swipe, mem and license flags. Page selection, resume handling, titles and the get-started
 * download path all convert between (book, chapter) and pager position by summing chapter counts
 * taken from Versification.
 */
package com.welvanex.bible_memory.view_controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.ChapterParser;
import com.welvanex.bible_memory.bible_utilities.CustomColoredUnderlineSpan;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.bible_utilities.VersificationListener;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.RewardsSystemMethods;
import com.welvanex.fenvomex.Utilities;
import com.fenvomex.bibleintelligence.BibleIntelligence;
import com.fenvomex.bibleintelligence.BibleIntelligenceFragment;
import com.fenvomex.bibleintelligence.BibleIntelligenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.zip.ZipUtil;

/**
 * Serves as its own ViewPager page-change listener and as the click listener for the guide OK
 * views and the read-only close button, so onClick and the page callbacks share the fields below.
 */
public class MemoryBiblePagerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager mViewPager;
    private BibleChapterAdapter mBibleChapterAdapter;
    private DbHandlerTask<String> mLicenseTask;
    /**
     * One chapter fragment per pager page, filled by BibleChapterAdapter.init, so an index here
     * equals a pager position; it stays null until an adapter has been built, and onPageSelected,
     * reload and the selection helpers index it directly.
     */
    private Fragment[] mFragments;
    /**
     * Written by the listener passed to loadBibleChapter inside the license task and read when
     * that task reports back, so it carries the license text between the two callbacks.
     */
    private SpannableStringBuilder mLicenseText;
    /**
     * The translation, book, chapter, verse and pager position this fragment treats as current;
     * onPageSelected compares new positions against mCurrentUserPos, and the read-only paths keep
     * it updated even though they leave Versification untouched.
     */
    private Versification.VerseReference mStoredVerse;
    /**
     * Book index from the arguments, 0-based and defaulting to 0; the chapter below is 1-based
     * (position math subtracts 1) and defaults to -1, as does the verse.
     */
    private int mSelectedBook;
    private int mSelectedChapter;
    private int mSelectedVerse;
    /**
     * Handed to enableBibleToolbarBack whenever the normal-mode toolbar is shown.
     */
    private boolean mIsUpNavEnable;
    private boolean mIsReadOnlyMode;
    /**
     * Only set when the host context implements VerseSelectedListener; onPageScrolled does nothing
     * while it is null.
     */
    private VerseSelectedListener mVerseSelectedListener;
    /**
     * Set by onResume after it applies a chapter chosen elsewhere; it makes onResume skip its own
     * position resync and makes the next onPageSelected skip its update, which then clears the
     * flag.
     */
    private boolean mIsChapterSelected;

    private View vNavGuide;
    private View vGuideMem;
    private View txtGuideOk;
    private View txtGuideDrag;
    private View txtGuideChapter;
    private View headerContainer;
    private TextView crossRefTitle;
    private ImageView crossRefCloseButton;
    private Button bibleIntelligenceButton;
    private Context context;

    public MemoryBiblePagerFragment() {}

    public boolean isReadOnlyMode() {
        return mIsReadOnlyMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Default snapshot taken from the current Versification state, kept when the fragment is
        // created without arguments.
        mStoredVerse = new Versification.VerseReference(Versification.getInstance().getCurrentBibleTranslationId(),
                Versification.getInstance().getCurrentBibleBookIndex(), Versification.getInstance().getCurrentBibleChapter(),
                Versification.getInstance().getCurrentBibleVerse(), Versification.getInstance().getCurrentUserPosition());
        if(getArguments() != null) {
            Bundle args = getArguments();
            mIsUpNavEnable = getArguments().getBoolean("enable_up", false);
            mIsReadOnlyMode = args.getBoolean("read_only_mode", false);
            mSelectedBook = args.getInt("selected_book", 0);
            mSelectedChapter = args.getInt("selected_chapter", -1);
            mSelectedVerse = args.getInt("selected_verse", -1);

            // Outside read-only mode the requested book, chapter and verse become the global
            // position before setFutureUserPosition is called, so everything reading Versification
            // afterwards follows this fragment.
            if (!mIsReadOnlyMode) {
                Versification.getInstance().setCurrentBibleVerse(mSelectedVerse);
                Versification.getInstance().setCurrentBibleBookIndex(mSelectedBook);
                Versification.getInstance().setCurrentBibleChapter(mSelectedChapter);
                Versification.getInstance().setFutureUserPosition();
            }
            
            // Always store current cross-reference details
            if (mIsReadOnlyMode) {
                // Read-only mode leaves the global position alone, so the pager index is computed
                // here from the requested book and chapter; with book 0 holding 50 chapters, book
                // 1 chapter 3 gives 50 + 2 = 52.
                int currentUserPosition = calculateViewPagerPosition(mSelectedBook, mSelectedChapter);
                mStoredVerse = new Versification.VerseReference(Versification.getInstance().getCurrentBibleTranslationId(),
                        mSelectedBook, mSelectedChapter, mSelectedVerse, currentUserPosition);
            } else {
                mStoredVerse = new Versification.VerseReference(Versification.getInstance().getCurrentBibleTranslationId(),
                        mSelectedBook, mSelectedChapter, mSelectedVerse, Versification.getInstance().getCurrentUserPosition());
            }
        }
        // Records the selected book in the crash report context before any of the view setup below
        // can fail.
        Utilities.addCrashReportContext(context, "verseDetails: selected_book=" + mSelectedBook);
        
        // An empty translation id falls back to KJV and is written back into Versification, so the
        // adapter and every later read see the same id.
        String translationId = Versification.getInstance().getCurrentBibleTranslationId();
        Log.d("MemoryBiblePager", "onCreate - Current translation ID: '" + translationId + "'");
        
        // Initialize translation ID if not set
        if (TextUtils.isEmpty(translationId)) {
            Log.d("MemoryBiblePager", "No translation set, defaulting to KJV");
            Versification.getInstance().setCurrentBibleTranslationId("KJV");
            translationId = "KJV";
        }
        
        if (!TextUtils.isEmpty(translationId)) {
            // Building the adapter here means mFragments exists before onCreateView; the adapter's
            // constructor reads the chapter counts of whichever translation Versification holds at
            // this moment.
            mBibleChapterAdapter = new BibleChapterAdapter(getChildFragmentManager());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout holds the pager together with the get-started, license and guide views that
        // the branches below switch on.
        View v = inflater.inflate(R.layout.fragment_memory_pager_bible, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.view_pager);
        vNavGuide = v.findViewById(R.id.ll_guide);
        vGuideMem = v.findViewById(R.id.ll_guide_mem);
        txtGuideOk = v.findViewById(R.id.txt_guide_ok);
        
        // Initialize header views for read-only mode
        headerContainer = v.findViewById(R.id.header_container);
        // The header views are looked up whatever the mode, but only setupReadOnlyHeader makes the
        // header visible; the null checks elsewhere cover layouts without them.
        crossRefTitle = (TextView) v.findViewById(R.id.txt_cross_ref_title);
        crossRefCloseButton = (ImageView) v.findViewById(R.id.btn_cross_ref_close);
        
        // Configure header for read-only mode
        if (mIsReadOnlyMode) {
            // Shows the header with its close button and an initial "Book chapter" title from the
            // arguments; the get-started and license branches call it again and then replace the
            // title with "My Bible".
            setupReadOnlyHeader();
        }
        
        // The translation id is read again rather than reused from onCreate, and gets the same KJV
        // fallback.
        String translationId = Versification.getInstance().getCurrentBibleTranslationId();
        Log.d("MemoryBiblePager", "onCreateView - Translation ID: '" + translationId + "'");
        
        // Initialize translation ID if not set
        if (TextUtils.isEmpty(translationId)) {
            Log.d("MemoryBiblePager", "Translation ID empty in onCreateView, setting to KJV");
            Versification.getInstance().setCurrentBibleTranslationId("KJV");
            translationId = "KJV";
        }
        
        // Three-way choice: no Bible started yet, a license still to accept, or straight to the
        // pager. Whatever the branch, the adapter block at the end of this method still runs when
        // an adapter exists.
        boolean isStarted = Preferences.getBoolean("is_started", false);
        Log.d("MemoryBiblePager", "onCreateView - is_started preference: " + isStarted);
        Log.d("MemoryBiblePager", "onCreateView - Translation ID: '" + translationId + "'");
        Log.d("MemoryBiblePager", "onCreateView - mBibleChapterAdapter null: " + (mBibleChapterAdapter == null));
        
        if (!isStarted) {
            // Configure header for read-only mode when showing get started
            if (mIsReadOnlyMode) {
                // The get-started layout has its own header and close button, so both headers are
                // configured in read-only mode.
                setupReadOnlyHeader();
                // Also setup the get_started header
                setupGetStartedHeader(v);
                // Set specific title for verse selection "My Bible"
                if (crossRefTitle != null) {
                    crossRefTitle.setText(getString(R.string.my_bible));
                    Log.d("MemoryBiblePager", "Read-only mode (unpurchased): Set header title to 'My Bible'");
                }
            } else if (getActivity() != null) {
                ((ActivityMain) getActivity()).showToolbar();
                ((ActivityMain) getActivity()).setToolbarTitle(getString(R.string.my_bible));
            }
            // In normal mode the activity toolbar keeps the "My Bible" title set just above while
            // this screen is visible.
            v.findViewById(R.id.get_started).setVisibility(View.VISIBLE);

            // In read-only mode the button downloads KJV and opens the requested chapter in place;
            // otherwise it opens the Bible list in the same container this fragment occupies.
            v.findViewById(R.id.btn_get_started)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mIsReadOnlyMode) {
                                // Auto-download KJV and start reading for cross-reference
                                autoDownloadKJVAndStartReading();
                            } else {
                                // Normal navigation to Bible list
                                Fragment f = BibleListFragment.newInstance(false, false);
                                navigateToSameContainer(f);
                            }
                        }
                    });
        } else if (!Preferences.getBoolean(translationId.concat("LicenseAccepted"), false) && !translationId.equalsIgnoreCase("KJV")) {
            // Configure header for read-only mode when showing license
            if (mIsReadOnlyMode) {
                setupReadOnlyHeader();
                // Set specific title for verse selection "My Bible"
                if (crossRefTitle != null) {
                    crossRefTitle.setText(getString(R.string.my_bible));
                    Log.d("MemoryBiblePager", "Read-only mode (license): Set header title to 'My Bible'");
                }
            } else if (getActivity() != null) {
                ((ActivityMain) getActivity()).showToolbar();
                ((ActivityMain) getActivity()).setToolbarTitle(getString(R.string.my_bible));
            }
            // Reached only when the user has started, the "<id>LicenseAccepted" flag is false and
            // the id is not KJV in any letter case; for id NIV the key checked is
            // "NIVLicenseAccepted".
            v.findViewById(R.id.license).setVisibility(View.VISIBLE);
            final TextView txtLicense = (TextView) v.findViewById(R.id.txt_license);
            TextView txtAccept = (TextView) v.findViewById(R.id.txt_accept);
            // Tapping accept hides the license screen, resets the position when not read-only and
            // attaches the pager at the stored position with the matching title.
            txtAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    // Read-only mode never persists acceptance, so the same translation shows its
                    // license again the next time the fragment opens.
                    if (!mIsReadOnlyMode) {
                        Preferences.putBoolean(Versification.getInstance().getCurrentBibleTranslationId().concat("LicenseAccepted"), true);
                    }
                    v.findViewById(R.id.license).setVisibility(View.GONE);
                    // Only manipulate the main toolbar if not in read-only mode (user initiated)
                    if (!mIsReadOnlyMode) {
                        ((ActivityMain) context).showBibleToolbar();
                        ((ActivityMain) context).enableBibleToolbarBack(mIsUpNavEnable);
                        ((ActivityMain) context).setBibleToolbarReadOnlyMode(mIsReadOnlyMode);
                    } else {
                        Log.d("MemoryBiblePager", "Read-only mode: Not manipulating toolbar during license acceptance to maintain clean interface");
                    }
                    if (mBibleChapterAdapter == null) {
                        mBibleChapterAdapter = new BibleChapterAdapter(getChildFragmentManager());
                    }
                    // Moves the global position to the first page: book 0, chapter 1, verse 0,
                    // pager position 0.
                    if (!mIsReadOnlyMode) {
                        Versification.getInstance().setCurrentBibleBookIndex(0);
                        Versification.getInstance().setCurrentBibleChapter(1);
                        Versification.getInstance().setCurrentBibleVerse(0);
                        Versification.getInstance().setCurrentBibleVerse(0);
                        Versification.getInstance().setCurrentUserPosition(0);
                    }
                    // Rebuilt from Versification after the reset above; in read-only mode nothing
                    // was reset, so it takes whatever position Versification already holds.
                    mStoredVerse = new Versification.VerseReference(Versification.getInstance().getCurrentBibleTranslationId(),
                            Versification.getInstance().getCurrentBibleBookIndex(), Versification.getInstance().getCurrentBibleChapter(),
                            Versification.getInstance().getCurrentBibleVerse(), Versification.getInstance().getCurrentUserPosition());
                    mViewPager.setAdapter(mBibleChapterAdapter);
                    Log.d("MemoryBiblePager", "Setting ViewPager to position (license flow): " + mStoredVerse.mCurrentUserPos);
                    // Passing false jumps without a scroll animation, so the intermediate pages
                    // are not selected one by one.
                    mViewPager.setCurrentItem(mStoredVerse.mCurrentUserPos, false);
                    
                    // Set initial title correctly for read-only mode
                    if (mIsReadOnlyMode) {
                        String bookTitle = Versification.getInstance().getBibleBookName(mSelectedBook);
                        Log.d("MemoryBiblePager", "Setting initial title in read-only mode: " + bookTitle + " " + mSelectedChapter);
                        setPageTitle(bookTitle, mSelectedChapter);
                    } else {
                        setPageTitle(Versification.getInstance().getCurrentBibleBookName(),
                                Versification.getInstance().getCurrentBibleChapter());
                    }
                    // The swipe guide appears once per install, until its OK sets "swipe", and
                    // never in read-only mode.
                    if (!Preferences.getBoolean("swipe", false) && !mIsReadOnlyMode) {
                        vNavGuide.setVisibility(View.VISIBLE);
                        navGuideInit();
                    }
                }
            });
            // Loads the license text off the main thread through loadBibleChapter with book 0 and
            // chapter -1; the accept view is enabled and the text shown only in onResultReceived.
            mLicenseTask = new DbHandlerTask<String>(new DbHandlerTask.CallBacks<String>() {
                @Override
                public String doInBackGround() {
                    Versification.getInstance().loadBibleChapter(0, -1, null, new VersificationListener() {
                        @Override
                        public void onComplete(SpannableStringBuilder s, HashMap<String, HashMap<String, Object>> linkData, HashMap<String, List<ChapterParser.Note>> notesData) {
                            mLicenseText = s;
                        }
                    });
                    // The check reads mLicenseText straight after the call, so only a result
                    // delivered before loadBibleChapter returns counts here; when it is still
                    // empty the same load is tried exactly once more.
                    if (TextUtils.isEmpty(mLicenseText)) {
                        Versification.getInstance().loadBibleChapter(0, -1, null, new VersificationListener() {
                            @Override
                            public void onComplete(SpannableStringBuilder s, HashMap<String, HashMap<String, Object>> linkData, HashMap<String, List<ChapterParser.Note>> notesData) {
                                mLicenseText = s;
                            }
                        });
                    }
                    // The return value carries nothing; onResultReceived reads mLicenseText
                    // instead of its argument.
                    return null;
                }

                @Override
                public void onResultReceived(String s) {
                    v.findViewById(R.id.txt_accept).setEnabled(true);
                    txtLicense.setText(mLicenseText);
                }
            });
            // The task is cancelled in onPause and onDestroy and is not restarted on resume, only
            // on the next onCreateView.
            mLicenseTask.execute();
        } else {
            // Started and either KJV or an accepted license: show the pager at once.
            if (mBibleChapterAdapter == null) {
                mBibleChapterAdapter = new BibleChapterAdapter(getChildFragmentManager());
            }
            // Only manipulate the main toolbar if not in read-only mode (user initiated)
            if (!mIsReadOnlyMode) {
                ((ActivityMain) context).showBibleToolbar();
                ((ActivityMain) context).enableBibleToolbarBack(mIsUpNavEnable);
                ((ActivityMain) context).setBibleToolbarReadOnlyMode(mIsReadOnlyMode);
            } else {
                // In read-only mode the activity toolbar is left as the caller set it.
                Log.d("MemoryBiblePager", "Read-only mode: Not manipulating toolbar to maintain clean interface from BibleIntelligence");
            }
            // Same one-time swipe guide as in the license flow.
            if (!Preferences.getBoolean("swipe", false) && !mIsReadOnlyMode) {
                vNavGuide.setVisibility(View.VISIBLE);
                navGuideInit();
            }
            // Only sync with stored verse in non-readonly mode
            if (!mIsReadOnlyMode) {
                // Pushes the stored chapter, book and pager position back into Versification so
                // the global state matches the page about to be shown.
                Versification.getInstance().setCurrentBibleChapter(mStoredVerse.mChapter);
                Versification.getInstance().setCurrentBibleBookIndex(mStoredVerse.mBook);
                Versification.getInstance().setCurrentUserPosition(mStoredVerse.mCurrentUserPos);
            }
        }

        // Handled in onClick, which hides the guide and, outside read-only mode, sets the "swipe"
        // flag.
        txtGuideOk.setOnClickListener(this);

        if (mBibleChapterAdapter != null) {
            Log.d("MemoryBiblePager", "Setting ViewPager adapter with translation: " + translationId);
            mViewPager.setAdapter(mBibleChapterAdapter);
            // The page-change listener is registered only here, once for each created view; the
            // adapters set later by the license flow or setupBibleChapterAdapter go onto this same
            // pager and keep it.
            mViewPager.addOnPageChangeListener(this);
            // Jumps without animation to the stored position; in read-only mode that is the one
            // computed in onCreate from the requested book and chapter.
            mViewPager.setCurrentItem(mStoredVerse.mCurrentUserPos, false);
            
            // Set initial title correctly for read-only mode
            if (mIsReadOnlyMode) {
                String bookTitle = Versification.getInstance().getBibleBookName(mSelectedBook);
                Log.d("MemoryBiblePager", "Setting initial title in read-only mode: " + bookTitle + " " + mSelectedChapter);
                setPageTitle(bookTitle, mSelectedChapter);
            } else {
                setPageTitle(Versification.getInstance().getCurrentBibleBookName(), Versification.getInstance().getCurrentBibleChapter());
            }
        } else {
            Log.e("MemoryBiblePager", "BibleChapterAdapter is null - ViewPager will show empty/loading state. Translation ID: " + translationId);
        }

        return v;
    }
    
    /**
     * Called from onViewCreated once the layout is inflated; the id may resolve to a Button, used
     * as is, or to a ViewGroup, on which findViewById is called with the same id.
     */
    void setupBibleIntelligenceButton(View rootView) {
        // Try to find button directly first
        View buttonView = rootView.findViewById(R.id.bibleIntelligenceButton);
        if (buttonView instanceof Button) {
            bibleIntelligenceButton = (Button) buttonView;
        } else if (buttonView instanceof ViewGroup) {
            // Fallback: try searching within the included layout
            bibleIntelligenceButton = ((ViewGroup) buttonView).findViewById(R.id.bibleIntelligenceButton);
        }
        
        // Hidden in read-only mode; otherwise wired to showBibleIntelligence and shown or hidden
        // according to the feature switch.
        if (bibleIntelligenceButton != null) {
            // Hide button in read-only mode
            if (mIsReadOnlyMode) {
                bibleIntelligenceButton.setVisibility(View.GONE);
            } else {
                bibleIntelligenceButton.setOnClickListener(v -> showBibleIntelligence());
                updateBibleIntelligenceVisibility();
            }
        }
    }
    
    private void updateBibleIntelligenceVisibility() {
        // isAdded guards the onResume call and calls made before the button is found; a disabled
        // feature hides the button, and the alpha of 0.5 only matters if that visibility is
        // changed elsewhere.
        if (bibleIntelligenceButton != null && isAdded()) {
            boolean isEnabled = BibleIntelligence.isEnabled();
            bibleIntelligenceButton.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
            bibleIntelligenceButton.setEnabled(isEnabled);
            bibleIntelligenceButton.setAlpha(isEnabled ? 1.0f : 0.5f);
        }
    }
    
    /**
     * Opens the assistant for the current book and chapter in the current translation, returning
     * silently when the feature is off or the Versification instance, book name or translation
     * abbreviation is missing.
     */
    private void showBibleIntelligence() {
        if (!BibleIntelligence.isEnabled()) {
            return;
        }
        
        Versification versification = Versification.getInstance();
        if (versification == null) {
            return;
        }
        
        String book = versification.getCurrentBibleBookName();
        if (book == null) {
            return;
        }
        
        int chapter = versification.getCurrentBibleChapter();
        // Only verse 1 is passed, whatever verse is selected on the page.
        int[] verseNumbers = {1};
        
        // Get translation using the Versification.BibleTranslation class
        Versification.BibleTranslation currentTranslation = versification.getCurrentBibleTranslation();
        if (currentTranslation != null && currentTranslation.mAbbreviation != null) {
            BibleIntelligenceHelper.showBibleIntelligence(getActivity(), book, chapter, 
                verseNumbers, null, currentTranslation.mAbbreviation);
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has returned the view, so the button search covers the whole
        // inflated layout.
        setupBibleIntelligenceButton(view);
    }

    /**
     * Refreshes the assistant button, applies a chapter chosen on another screen through the
     * activity's shared data map, and otherwise pulls the pager back to the stored position.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("MemoryBiblePager", "onResume called");
        boolean isStarted = Preferences.getBoolean("is_started", false);
        String translationId = Versification.getInstance().getCurrentBibleTranslationId();
        Log.d("MemoryBiblePager", "onResume - is_started: " + isStarted);
        Log.d("MemoryBiblePager", "onResume - currentTranslation: " + translationId);
        Log.d("MemoryBiblePager", "onResume - mBibleChapterAdapter null: " + (mBibleChapterAdapter == null));
        
        // Update button visibility when resuming
        updateBibleIntelligenceVisibility();
        
        // Check for a newly selected chapter
        if (getActivity() instanceof ActivityMain && !mIsReadOnlyMode) {
            // Only an ActivityMain host in normal mode can hand over a chosen chapter; read-only
            // mode ignores these keys completely.
            Map<String, Object> dataReceived = ((ActivityMain) getActivity()).getDataReceived();
            if (dataReceived != null && dataReceived.containsKey("chapter_selected")) {
                Boolean chapterSelected = (Boolean) dataReceived.get("chapter_selected");
                if (chapterSelected != null && chapterSelected) {
                    // Both indices must be present; with only one of them the entry is left in the
                    // map and nothing changes.
                    Integer newBookIndex = (Integer) dataReceived.get("bible_book_index");
                    Integer newChapter = (Integer) dataReceived.get("bible_chapter");
                    if (newBookIndex != null && newChapter != null) {
                        Log.d("MemoryBiblePager", "onResume - New chapter selected: Book " + newBookIndex + ", Chapter " + newChapter);
                        
                        // Update Versification with the new selection (always start at verse 1)
                        Versification.getInstance().setCurrentBibleBookIndex(newBookIndex);
                        // The verse is forced to 1 for a chapter chosen this way, whatever verse
                        // was set before.
                        Versification.getInstance().setCurrentBibleChapter(newChapter);
                        Versification.getInstance().setCurrentBibleVerse(1);
                        
                        // Calculate and update the position
                        int newPosition = calculateViewPagerPosition(newBookIndex, newChapter);
                        // Worked example: book 2 chapter 5, with books 0 and 1 holding 50 and 40
                        // chapters, gives 50 + 40 + 4 = 94.
                        Versification.getInstance().setCurrentUserPosition(newPosition);
                        
                        // Update stored verse reference
                        mStoredVerse.mBook = newBookIndex;
                        // The stored verse is updated in place, so onPageSelected compares its
                        // adjacency check against the new position.
                        mStoredVerse.mChapter = newChapter;
                        mStoredVerse.mVerse = 1;
                        mStoredVerse.mCurrentUserPos = newPosition;
                        
                        // Update ViewPager to show the new chapter
                        if (mBibleChapterAdapter != null && mViewPager.getAdapter() != null) {
                            // The pager is moved only once an adapter is attached; the stored
                            // position is updated either way.
                            Log.d("MemoryBiblePager", "onResume - Setting ViewPager to new position: " + newPosition);
                            mViewPager.setCurrentItem(newPosition, false);
                            setPageTitle(Versification.getInstance().getBibleBookName(newBookIndex), newChapter);
                        }
                        
                        // Clear the data so we don't process it again
                        dataReceived.remove("chapter_selected");
                        // Removing the three keys keeps later resumes from applying the same
                        // choice again.
                        dataReceived.remove("bible_book_index");
                        dataReceived.remove("bible_chapter");
                        
                        // Mark that a chapter was selected to prevent onPageSelected from overriding
                        mIsChapterSelected = true;
                    }
                }
            }
        }
        
        // Normal-mode resync to the stored position, skipped right after a chapter selection so it
        // cannot undo that jump; unlike the other calls it uses the one-argument setCurrentItem.
        if (mBibleChapterAdapter != null && mViewPager.getAdapter() != null && !mIsReadOnlyMode && !mIsChapterSelected) {
            // Only force position sync in normal mode when not selecting a new chapter
            Log.d("MemoryBiblePager", "onResume - Setting ViewPager position: " + mStoredVerse.mCurrentUserPos);
            mViewPager.setCurrentItem(mStoredVerse.mCurrentUserPos);
        } else if (mIsReadOnlyMode) {
            Log.d("MemoryBiblePager", "onResume - Skipping position set in read-only mode (already set correctly)");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops a pending license load from writing to a view that is no longer in
        // front.
        if (mLicenseTask != null) {
            mLicenseTask.cancel(true);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that don't implement VerseSelectedListener leave the field null, which turns off
        // the scroll-time selection reset.
        if (context instanceof VerseSelectedListener) {
            mVerseSelectedListener = (VerseSelectedListener) context;
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup errors are logged and swallowed, and super.onDestroy sits in finally so the
        // fragment lifecycle completes whatever fails.
        try {
            // Only restore translation if not in read-only mode
            if (!mIsReadOnlyMode) {
                // Normal mode swaps back to the translation id that Versification saved as
                // previous; read-only mode skips the call.
                Versification.getInstance().restorePrevTranslationId();
            }
            
            Log.d("MemoryBiblePager", "onDestroy - Read-only mode: " + mIsReadOnlyMode + ", not manipulating toolbar state");
            
            // Clean up any running tasks
            if (mLicenseTask != null) {
                mLicenseTask.cancel(true);
                mLicenseTask = null;
            }
        } catch (Exception e) {
            Log.e("MemoryBiblePager", "Error in onDestroy: " + e.getMessage());
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Called continuously while a page is dragged; each call clears the listener's verse
        // selection with zero and nulls, then removes the highlight on the fragment at the current
        // left page.
        if (mVerseSelectedListener != null) {
            mVerseSelectedListener.onVerseSelected(0, null, null, null, null);
            ((BibleChapterFragment) mFragments[position]).removeSelectedBackground();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only a move of exactly one page from the stored position is treated as a swipe; with
        // stored position 10, selecting 11 or 9 updates state, while selecting 40 only clears
        // mIsChapterSelected.
        if (!mIsChapterSelected && ((position == mStoredVerse.mCurrentUserPos + 1) || (position == mStoredVerse.mCurrentUserPos - 1))) {
            Versification v = Versification.getInstance();
            // The chapter and book come from the fragment at that index, since mFragments is in
            // pager order.
            int chapterSelected = ((BibleChapterFragment) mFragments[position]).getChapter();
            int bookSelected = ((BibleChapterFragment) mFragments[position]).getBibleBookIndex();
            // Only update Versification in non-readonly mode
            if (!mIsReadOnlyMode) {
                v.setCurrentBibleChapter(chapterSelected);
                v.setCurrentBibleBookIndex(bookSelected);
                v.setCurrentUserPosition(position);
            }
            // Read-only mode still tracks the swipe in mStoredVerse so the next adjacency check
            // and the close flow use the page actually shown.
            mStoredVerse.mTranslation = Versification.getInstance().getCurrentBibleTranslationId();
            mStoredVerse.mBook = bookSelected;
            mStoredVerse.mChapter = chapterSelected;
            mStoredVerse.mVerse = v.getCurrentBibleVerse();
            mStoredVerse.mCurrentUserPos = position;
            // Read-only titles look the book up by index because Versification's current book was
            // not changed; normal mode can use the current book name just set.
            if (mIsReadOnlyMode) {
                setPageTitle(v.getBibleBookName(bookSelected), chapterSelected);
            } else {
                setPageTitle(v.getCurrentBibleBookName(), mStoredVerse.mChapter);
            }
        } else {
            // After processing the chapter selection, reset the flag
            mIsChapterSelected = false;
        }
        // Checked on every selection, including the skipped ones.
        showOnBoardNav(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void reload() {
        // Reloads the current chapter and its neighbours when they exist; at position 0 only pages
        // 0 and 1 reload, and at the last position only the last two.
        if (mStoredVerse.mCurrentUserPos > 0)
            ((BibleChapterFragment) mFragments[mStoredVerse.mCurrentUserPos - 1]).loadChapter();
        ((BibleChapterFragment) mFragments[mStoredVerse.mCurrentUserPos]).loadChapter();
        if (mStoredVerse.mCurrentUserPos < mFragments.length -1)
            ((BibleChapterFragment) mFragments[mStoredVerse.mCurrentUserPos + 1]).loadChapter();
    }

    /**
     * Acts only on the fragment at the stored position, which onPageSelected keeps current.
     */
    public void removeSelectedVerses() {
        ((BibleChapterFragment) mFragments[mStoredVerse.mCurrentUserPos]).removeSelectedBackground();
    }

    /**
     * Same indexing as removeSelectedVerses: only the page at the stored position is affected.
     */
    public void selectAllVerses() {
        ((BibleChapterFragment) mFragments[mStoredVerse.mCurrentUserPos]).selectAllVerses();
    }

    private void showOnBoardNav(int position) {
        // The memory guide shows from the fourth page (position 3) on, on every qualifying
        // selection until its OK sets "mem"; read-only mode never shows it.
        if (position > 2 && !Preferences.getBoolean("mem", false) && !mIsReadOnlyMode) {
            showOnBoardingMem();
        }
    }

    private void showOnBoardingMem() {
        // Builds three guide lines, each with its own coloured underline and a font size from
        // getScaledFontSize(context, 19), appended into one block.
        SpannableString grey = new SpannableString(getString(R.string.bible_guide_grey).concat("\n"));
        grey.setSpan(new CustomColoredUnderlineSpan(Color.parseColor("#777777")), 0, grey.length(), 0);
        grey.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context,19)), 0, grey.length(), 0);
        SpannableString red = new SpannableString(getString(R.string.bible_guide_red).concat("\n"));
        red.setSpan(new CustomColoredUnderlineSpan(Color.parseColor("#CB2322")), 0, red.length(), 0);
        red.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context,19)), 0, red.length(), 0);
        SpannableString green = new SpannableString(getString(R.string.bible_guide_green).concat("\n"));
        green.setSpan(new CustomColoredUnderlineSpan(Color.parseColor("#00AA00")), 0, green.length(), 0);
        green.setSpan(new AbsoluteSizeSpan((int) Utilities.getScaledFontSize(context,19)), 0, green.length(), 0);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(grey).append(red).append(green);
        // The grey foreground is set on the whole builder after appending, so all three lines
        // share one text colour and differ only in underline colour.
        sb.setSpan(new ForegroundColorSpan(Color.parseColor("#777777")), 0, sb.length(), 0);
        ((TextView) vGuideMem.findViewById(R.id.txt_guide_mem_detail)).setText(sb);
        ((TextView) vGuideMem.findViewById(R.id.txt_guide_verse)).setText(getString(R.string.bible_guide_verse).concat("\n").concat(getString(R.string.bible_guide_versea)));
        vGuideMem.findViewById(R.id.txt_guide_mem_ok).setOnClickListener(this);
        vGuideMem.setVisibility(View.VISIBLE);
    }

    private void setPageTitle(String book, int chapter) {
        if (getActivity() != null) {
            String title;
            if (book.equalsIgnoreCase("title")) {
                title = chapter == 1 ? getString(R.string.my_bible) : getString(R.string.bible_copyright);
            } else {
                title = book.concat(" ").concat(String.valueOf(chapter));
            }
            
            // In read-only mode, update only the header title, not the main toolbar
            if (mIsReadOnlyMode) {
                // Read-only mode writes only into its own header; normal mode writes the
                // activity's Bible toolbar title.
                if (crossRefTitle != null) {
                    crossRefTitle.setText(title);
                    Log.d("MemoryBiblePager", "Read-only mode: Updated header title to '" + title + "' (not modifying main navigation bar)");
                }
            } else {
                // In normal mode, update the main toolbar
                ((ActivityMain) getActivity()).setBibleToolbarTitle(title);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both guide OK buttons hide their overlay every time, but only normal mode stores the
        // flag that keeps them hidden later.
        switch (view.getId()) {
            case R.id.txt_guide_ok:
                vNavGuide.setVisibility(View.GONE);
                if (!mIsReadOnlyMode) {
                    Preferences.putBoolean("swipe", true);
                }
                break;
            case R.id.txt_guide_mem_ok:
                vGuideMem.setVisibility(View.GONE);
                if (!mIsReadOnlyMode) {
                    Preferences.putBoolean("mem", true);
                }
                break;
            case R.id.bibleIntelligenceButton:
                showBibleIntelligence();
                break;
            case R.id.btn_cross_ref_close:
                handleCrossRefClose();
                break;
        }
    }

    /**
     * Serves the prebuilt mFragments array to the pager; the array is built once in the
     * constructor, so a change of translation or chapter counts needs a new adapter, which
     * setupBibleChapterAdapter creates.
     */
    public class BibleChapterAdapter extends FragmentPagerAdapter {

        public BibleChapterAdapter(FragmentManager fm) {
            super(fm);
            init();
        }

        private void init() {
            Log.d("BibleChapterAdapter", "=== Adapter Initialization Debug ===");
            // Every index from 0 to counts.size() - 1 must give a book name present in the count
            // map, because the int unboxing below throws for an absent name.
            HashMap<String, Integer> counts = Versification.getInstance().getChapterCounts();
            List<Integer> limits = new ArrayList<>();
            int size = 0;
            
            Log.d("BibleChapterAdapter", "Chapter counts map has " + counts.size() + " books");
            
            for (int i = 0; i < counts.size(); i++) {
                String bookName = Versification.getInstance().getBibleBookName(i);
                int bookChapters = Versification.getInstance().getChapterCounts().get(bookName);
                Log.d("BibleChapterAdapter", "Book[" + i + "] = '" + bookName + "' has " + bookChapters + " chapters, total so far: " + size);
                size += bookChapters;
                // limits holds running totals, so counts of 50, 40 and 27 chapters give limits
                // [50, 90, 117] and a total size of 117 pages.
                limits.add(size);
            }
            
            Log.d("BibleChapterAdapter", "Total chapter count across all books: " + size);
            Log.d("BibleChapterAdapter", "Creating " + size + " fragments");
            
            mFragments = new Fragment[size];
            int count = 0;
            int book = 0;
            int chapter = 1;
            while (count < size) {
                // When the page counter reaches the next running total, the walk moves to the next
                // book and restarts at chapter 1; with the totals above, page 50 becomes book 1
                // chapter 1.
                if (!limits.isEmpty() && count == limits.get(0)) {
                    book++;
                    limits.remove(0);
                    chapter = 1;
                    Log.d("BibleChapterAdapter", "Moving to next book at position " + count + ": book " + book + " (" + Versification.getInstance().getBibleBookName(book) + ")");
                }
                // Only the fragment for the requested book and chapter gets mSelectedVerse; every
                // other page gets verse 0.
                boolean isTargetChapter = (mSelectedBook == book && mSelectedChapter == chapter);
                Log.d("BibleChapterAdapter", "Position[" + count + "] = " + Versification.getInstance().getBibleBookName(book) + " " + chapter + 
                      (isTargetChapter ? " (TARGET CHAPTER)" : ""));
                
                if (isTargetChapter) {
                    // chapter++ passes the current chapter number and then advances it for the
                    // next page.
                    mFragments[count] = BibleChapterFragment.getInstance(book, chapter++, mSelectedVerse, mIsReadOnlyMode);
                } else {
                    mFragments[count] = BibleChapterFragment.getInstance(book, chapter++, 0, mIsReadOnlyMode);
                }
                count++;
            }
            Log.d("BibleChapterAdapter", "Adapter initialization complete - " + mFragments.length + " fragments created");
        }

        @Override
        public int getCount() {
            // The page count equals the total number of chapters across all books.
            return mFragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance rather than creating one; the logging only reports its
            // type.
            Fragment fragment = mFragments[position];
            if (fragment instanceof BibleChapterFragment) {
                Log.d("BibleChapterAdapter", "getItem(position=" + position + ") returning BibleChapterFragment");
            } else {
                Log.d("BibleChapterAdapter", "getItem(position=" + position + ") returning fragment type: " + 
                      (fragment != null ? fragment.getClass().getSimpleName() : "null"));
            }
            return fragment;
        }
    }

    /**
     * Turns a book index and 1-based chapter into a pager position by adding the chapter counts of
     * all earlier books; a book name missing from the map adds nothing.
     */
    private int calculateViewPagerPosition(int bookIndex, int chapter) {
        // Calculate the position in ViewPager based on book and chapter
        int position = 0;
        HashMap<String, Integer> counts = Versification.getInstance().getChapterCounts();
        
        // Add up chapters from all previous books
        for (int i = 0; i < bookIndex; i++) {
            String bookName = Versification.getInstance().getBibleBookName(i);
            Integer bookChapters = counts.get(bookName);
            // Example: with books 0 and 1 holding 50 and 40 chapters, book 2 chapter 1 gives 90 +
            // 0 = 90.
            if (bookChapters != null) {
                position += bookChapters;
            }
        }
        
        // Add the chapter number within the current book (chapter 1 = position 0)
        position += (chapter - 1);
        
        Log.d("MemoryBiblePager", "Position calculation: bookIndex=" + bookIndex + ", chapter=" + chapter + ", totalPosition=" + position);
        return position;
    }

    private List<Integer> getSelectedVerses() {
        // Always returns an empty list
        return new ArrayList<>();
    }

    /**
     * Frames the guide strings with arrow characters that point at what each label describes.
     */
    private void navGuideInit() {
        ((TextView) vNavGuide.findViewById(R.id.txt_guide_chapter)).setText("↑\n".concat(getString(R.string.bible_guide_chap)));
        ((TextView) vNavGuide.findViewById(R.id.txt_guide_drag)).setText("↑\n ".concat(getString(R.string.bible_guide_scroll).concat("\n↓")));
        ((TextView) vNavGuide.findViewById(R.id.txt_guide_swipe)).setText("← ".concat(getString(R.string.bible_guide_swipe)).concat(" →"));
    }
    
    private void setupReadOnlyHeader() {
        // Does nothing when the layout has no header container; otherwise shows it, routes the
        // close button through onClick to handleCrossRefClose and sets a "Book chapter" title from
        // the arguments.
        if (headerContainer != null) {
            headerContainer.setVisibility(View.VISIBLE);
            Log.d("MemoryBiblePager", "Read-only mode: Showing header with close button");
            
            // Set up close button click listener
            if (crossRefCloseButton != null) {
                crossRefCloseButton.setOnClickListener(this);
            }
            
            // Set initial title from bundle data
            if (crossRefTitle != null) {
                // Build title from book and chapter data
                String bookName = Versification.getInstance().getBibleBookName(mSelectedBook);
                // The title uses the raw mSelectedChapter, so the argument default of -1 would
                // show as "Book -1".
                String title = bookName + " " + mSelectedChapter;
                crossRefTitle.setText(title);
                Log.d("MemoryBiblePager", "Read-only mode: Set header title to '" + title + "' from bundle data");
            }
        }
    }
    
    private void setupGetStartedHeader(View rootView) {
        // Find the get started header container and setup its close button
        View getStartedView = rootView.findViewById(R.id.get_started);
        // The get-started screen carries a second header whose close button calls
        // handleCrossRefClose directly rather than going through onClick.
        if (getStartedView != null) {
            View getStartedHeaderContainer = getStartedView.findViewById(R.id.header_container_get_started);
            if (getStartedHeaderContainer != null) {
                getStartedHeaderContainer.setVisibility(View.VISIBLE);
                Log.d("MemoryBiblePager", "Read-only mode: Showing get_started header with close button");
                
                // Find and setup the close button
                ImageView closeButtonGetStarted = (ImageView) getStartedView.findViewById(R.id.btn_cross_ref_close_get_started);
                if (closeButtonGetStarted != null) {
                    closeButtonGetStarted.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleCrossRefClose();
                        }
                    });
                }
                
                Log.d("MemoryBiblePager", "Read-only mode: Get started header configured with close button");
            }
        }
    }
    
    /**
     * Dismisses this read-only view: it logs the fragment manager state, pops this fragment in the
     * way that fits its container, re-shows a hidden assistant fragment in that container, and
     * logs the state again 100 ms later.
     */
    private void handleCrossRefClose() {
        Log.d("MemoryBiblePager", "===============================================");
        Log.d("MemoryBiblePager", "=== BIBLE READ-ONLY CLOSE BUTTON CLICKED ===");
        Log.d("MemoryBiblePager", "===============================================");
        
        // Log current fragment's state
        Log.d("MemoryBiblePager", "This fragment state:");
        Log.d("MemoryBiblePager", "  Class: " + this.getClass().getSimpleName());
        Log.d("MemoryBiblePager", "  Tag: " + this.getTag());
        Log.d("MemoryBiblePager", "  isAdded: " + this.isAdded());
        Log.d("MemoryBiblePager", "  isVisible: " + this.isVisible());
        Log.d("MemoryBiblePager", "  isRemoving: " + this.isRemoving());
        Log.d("MemoryBiblePager", "  isReadOnlyMode: " + this.isReadOnlyMode());
        
        // FragmentManager state before dismissal
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Log.d("MemoryBiblePager", "BEFORE dismissal - FragmentManager state:");
        Log.d("MemoryBiblePager", "  backStackEntryCount: " + fragmentManager.getBackStackEntryCount());
        Log.d("MemoryBiblePager", "  total fragments: " + fragmentManager.getFragments().size());
        
        // Log all fragments in the activity
        fragmentManager.getFragments().forEach(fragment -> {
            Log.d("MemoryBiblePager", "  Fragment: " + fragment.getClass().getSimpleName() + 
                  " (tag: " + fragment.getTag() + ", added: " + fragment.isAdded() + 
                  ", visible: " + fragment.isVisible() + ", removing: " + fragment.isRemoving() + ")");
        });
        
        // Log back stack entries
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            Log.d("MemoryBiblePager", "  BackStack[" + i + "]: name='" + entry.getName() + "', id=" + entry.getId());
        }
        
        // Determine the correct container - this must dismiss this fragment, never navigate
        int currentContainer = getCurrentContainer();
        // The container decides the dismissal: frameLeft pops the activity's own back stack,
        // anything else goes through BottomNavigationController.
        Log.d("MemoryBiblePager", "handleCrossRefClose: Current container ID: " + currentContainer);
        Log.d("MemoryBiblePager", "  R.id.frameLeft = 2131296629");
        Log.d("MemoryBiblePager", "  R.id.frameRight = 2131296630");
        
        try {
            // Only dismiss this specific fragment, do not navigate
            if (currentContainer == R.id.frameLeft) {
                // Tablet landscape: dismiss the Bible cross-reference fragment
                Log.d("MemoryBiblePager", "handleCrossRefClose: Using frameLeft navigation");
                // Popping happens only with a non-empty back stack; otherwise a warning is logged
                // and the view stays.
                if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    Log.d("MemoryBiblePager", "Calling fragmentManager.popBackStack()");
                    getActivity().getSupportFragmentManager().popBackStack();
                    Log.d("MemoryBiblePager", "fragmentManager.popBackStack() completed");
                    
                    // Check for hidden Bible Intelligence fragments after popBackStack
                    try {
                        Log.d("MemoryBiblePager", "=== BIBLE READ-ONLY DISMISSAL: Restoring hidden Bible Intelligence in frameLeft ===");
                        FragmentManager activityFragmentManager = getActivity().getSupportFragmentManager();
                        
                        // Look for hidden Bible Intelligence fragments in the same container
                        for (Fragment fragment : activityFragmentManager.getFragments()) {
                            // Looks for another hidden fragment in the same container that is an
                            // assistant fragment by class or by the tag "BibleIntelligence"; only
                            // the first match is shown.
                            if (fragment != null && fragment != this && 
                                fragment.isHidden() && 
                                fragment.getId() == R.id.frameLeft) {
                                
                                // Check if this is a Bible Intelligence fragment by class or tag
                                boolean isBibleIntelligence = fragment instanceof BibleIntelligenceFragment ||
                                                             (fragment.getTag() != null && fragment.getTag().equals("BibleIntelligence"));
                                
                                if (isBibleIntelligence) {
                                    Log.d("MemoryBiblePager", "Showing hidden Bible Intelligence fragment: " + fragment.getClass().getSimpleName());
                                    // commitAllowingStateLoss lets this transaction run even if
                                    // the activity has already saved its state.
                                    activityFragmentManager.beginTransaction()
                                        .show(fragment)
                                        .commitAllowingStateLoss();
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MemoryBiblePager", "Error showing hidden Bible Intelligence in frameLeft: " + e.getMessage());
                    }
                } else {
                    Log.w("MemoryBiblePager", "No back stack entries in frameLeft, cannot pop");
                }
            } else {
                // Phone or tablet portrait: dismiss via the normal navigation system
                Log.d("MemoryBiblePager", "handleCrossRefClose: Using BottomNavigationController for frameRight");
                Log.d("MemoryBiblePager", "Calling BottomNavigationController.getInstance().popFragment()");
                // Phones and portrait tablets leave through the shared navigation controller, then
                // re-show a hidden assistant fragment in frameRight the same way.
                BottomNavigationController.getInstance().popFragment();
                Log.d("MemoryBiblePager", "BottomNavigationController.getInstance().popFragment() completed");
                
                // Check for hidden Bible Intelligence fragments after popFragment
                try {
                    Log.d("MemoryBiblePager", "=== BIBLE READ-ONLY DISMISSAL: Restoring hidden Bible Intelligence in frameRight ===");
                    FragmentManager activityFragmentManager = getActivity().getSupportFragmentManager();
                    
                    // Look for hidden Bible Intelligence fragments in the same container
                    for (Fragment fragment : activityFragmentManager.getFragments()) {
                        if (fragment != null && fragment != this && 
                            fragment.isHidden() && 
                            fragment.getId() == R.id.frameRight) {
                            
                            // Check if this is a Bible Intelligence fragment by class or tag
                            boolean isBibleIntelligence = fragment instanceof BibleIntelligenceFragment ||
                                                         (fragment.getTag() != null && fragment.getTag().equals("BibleIntelligence"));
                            
                            if (isBibleIntelligence) {
                                Log.d("MemoryBiblePager", "Showing hidden Bible Intelligence fragment: " + fragment.getClass().getSimpleName());
                                activityFragmentManager.beginTransaction()
                                    .show(fragment)
                                    .commitAllowingStateLoss();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("MemoryBiblePager", "Error showing hidden Bible Intelligence in frameRight: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e("MemoryBiblePager", "Error closing cross-reference: " + e.getMessage());
            Log.e("MemoryBiblePager", "Exception type: " + e.getClass().getSimpleName());
            // Fallback: just try to pop the back stack if we have one
            if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // If anything in the dismissal threw, the back stack is popped once more when it
                // has entries.
                Log.d("MemoryBiblePager", "Using fallback navigation");
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
        
        // Log state after dismissal with a small delay to allow transactions to complete
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed check only logs, and is skipped when the fragment has been detached
                // by then.
                if (getActivity() != null) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    Log.d("MemoryBiblePager", "AFTER dismissal - FragmentManager state:");
                    Log.d("MemoryBiblePager", "  backStackEntryCount: " + fm.getBackStackEntryCount());
                    Log.d("MemoryBiblePager", "  total fragments: " + fm.getFragments().size());
                    
                    // Log all remaining fragments
                    fm.getFragments().forEach(fragment -> {
                        Log.d("MemoryBiblePager", "  Fragment: " + fragment.getClass().getSimpleName() + 
                              " (tag: " + fragment.getTag() + ", added: " + fragment.isAdded() + 
                              ", visible: " + fragment.isVisible() + ", removing: " + fragment.isRemoving() + ")");
                    });
                    
                    // Log remaining back stack entries
                    for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                        FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
                        Log.d("MemoryBiblePager", "  BackStack[" + i + "]: name='" + entry.getName() + "', id=" + entry.getId());
                    }
                    
                    Log.d("MemoryBiblePager", "=== BIBLE READ-ONLY DISMISSAL COMPLETE ===");
                }
            }
        }, 100); // Small delay to allow fragment transactions to complete
    }
    
    /**
     * Opens the given fragment in the container this one sits in, so a list opened from the left
     * pane stays in the left pane.
     */
    private void navigateToSameContainer(Fragment targetFragment) {
        // Determine which container the current fragment is in and navigate within the same container
        Log.d("MemoryBiblePager", "navigateToSameContainer: Determining target container");
        int currentContainer = getCurrentContainer();
        Log.d("MemoryBiblePager", "navigateToSameContainer: Target container ID: " + currentContainer);
        
        // In frameLeft the fragment replaces the pane's content under the tag
        // "BibleListFromReadBible" and is added to the activity back stack, so Back returns here.
        if (currentContainer == R.id.frameLeft) {
            // Cross-reference is in the left container (tablet landscape), navigate within frameLeft
            if (getActivity() != null) {
                Log.d("MemoryBiblePager", "MODAL_DEBUG: navigateToSameContainer: Using frameLeft navigation");
                Log.d("MemoryBiblePager", "MODAL_DEBUG: Adding fragment with tag 'BibleListFromReadBible' to frameLeft back stack");
                // This adds to frameLeft's back stack independently of the main back navigation system
                getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frameLeft, targetFragment, "BibleListFromReadBible")
                    .addToBackStack("BibleListFromReadBible")
                    .commit();
                    
                Log.d("MemoryBiblePager", "MODAL_DEBUG: Fragment transaction committed");
                
                // Trigger modal overlay for tablet landscape mode with delay to ensure fragment is loaded
                if (getActivity() instanceof ActivityMain) {
                    boolean isTablet = Utilities.isTablet(getActivity());
                    boolean isLandscape = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                    
                    // The modal overlay is posted 100 ms later on the main looper and only on a
                    // tablet in landscape; other configurations only log.
                    if (isTablet && isLandscape) {
                        Log.d("MemoryBiblePager", "MODAL_DEBUG: Triggering modal overlay with 100ms delay (tablet landscape only)");
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("MemoryBiblePager", "MODAL_DEBUG: Calling setModalOverlayVisible(true) - tablet landscape");
                                ((ActivityMain) getActivity()).setModalOverlayVisible(true);
                            }
                        }, 100);
                    } else {
                        Log.d("MemoryBiblePager", "MODAL_DEBUG: Skipping modal overlay (phone or tablet portrait - not needed)");
                        Log.d("MemoryBiblePager", "MODAL_DEBUG: Device info - isTablet: " + isTablet + ", isLandscape: " + isLandscape);
                    }
                }
            }
        } else {
            // Cross-reference is in the right container (default), use BottomNavigationController
            Log.d("MemoryBiblePager", "navigateToSameContainer: Using frameRight navigation (BottomNavigationController)");
            // Any container other than frameLeft, including the frameRight default, uses the
            // navigation controller's push.
            BottomNavigationController.getInstance().pushFragment(targetFragment);
        }
    }
    
    /**
     * Runs from the read-only get-started button; it stops without a message when the context is
     * gone, the mode is not read-only, or any translation directory from the fixed list already
     * exists, in which case the get-started screen stays as it is.
     */
    private void autoDownloadKJVAndStartReading() {
        Log.d("MemoryBiblePager", "autoDownloadKJVAndStartReading: Starting KJV auto-download process");
        
        // Check if context is null
        if (getContext() == null) {
            Log.e("MemoryBiblePager", "autoDownloadKJVAndStartReading: Context is null, cannot proceed");
            return;
        }
        
        // Only auto-download in read-only mode
        if (!mIsReadOnlyMode) {
            Log.d("MemoryBiblePager", "autoDownloadKJVAndStartReading: Not in read-only mode, skipping auto-download");
            return;
        }
        
        // Only proceed if no translations are downloaded (first-time user scenario)
        if (hasAnyTranslationsDownloaded()) {
            Log.d("MemoryBiblePager", "autoDownloadKJVAndStartReading: Translations already exist, skipping auto-download");
            return;
        }
        
        String kjvTranslationId = "KJV";
        // KJV counts as downloaded when its directory exists.
        boolean kjvDownloaded = isTranslationDownloaded(kjvTranslationId);
        Log.d("MemoryBiblePager", "autoDownloadKJVAndStartReading: KJV downloaded: " + kjvDownloaded);
        
        if (kjvDownloaded) {
            // KJV is already downloaded, proceed directly to Bible reading
            proceedToBibleReading();
        } else {
            // Download KJV with a custom completion callback
            Log.d("MemoryBiblePager", "autoDownloadKJVAndStartReading: Starting KJV download");
            // The download shows progress, unpacks, fills the search table and then calls
            // proceedToBibleReading.
            downloadKJVWithCustomCallback();
        }
    }
    
    private boolean isTranslationDownloaded(String translationId) {
        if (getContext() == null) return false;
        
        // The id is lowercased for the path, so "KJV" is looked up in the "kjv" directory; only
        // the directory's existence is tested, not its contents.
        File translationDir = new File(Utilities.getDocDirectoryPath(getContext(), translationId.toLowerCase()));
        boolean exists = translationDir.exists();
        Log.d("MemoryBiblePager", "isTranslationDownloaded: " + translationId + " -> " + exists + " (path: " + translationDir.getAbsolutePath() + ")");
        return exists;
    }
    
    private boolean hasAnyTranslationsDownloaded() {
        if (getContext() == null) return false;
        
        // Check for common Bible translations
        String[] commonTranslations = {"KJV", "NIV", "ESV", "NASB", "NLT", "CSB", "NKJV", "HCSB", "NET"};
        
        // Checks a fixed list of nine translation ids in order and returns at the first directory
        // found; translations outside the list are not detected.
        for (String translationId : commonTranslations) {
            if (isTranslationDownloaded(translationId)) {
                Log.d("MemoryBiblePager", "hasAnyTranslationsDownloaded: Found downloaded translation: " + translationId);
                return true;
            }
        }
        
        Log.d("MemoryBiblePager", "hasAnyTranslationsDownloaded: No translations found");
        return false;
    }
    
    private void downloadKJVWithCustomCallback() {
        Log.d("MemoryBiblePager", "downloadKJVWithCustomCallback: Starting custom KJV download");
        
        // Safety check to prevent crashes if context is null
        if (getContext() == null) {
            Log.e("MemoryBiblePager", "downloadKJVWithCustomCallback: Context is null");
            return;
        }
        
        // The dialog is shown before the download and dismissed on each exit path: empty archive,
        // unpack failure and task result.
        ProgressDialog pd = new ProgressDialog(getContext());
        String fileName = "kjv.zip";
        String bibleFreeLicense = "FREE";
        
        // Add license tracking
        RewardsSystemMethods.addBibleLicense("KJV", bibleFreeLicense,
                new UserReward(getContext(), Utilities.getUserName(getContext())), getContext());
        
        // The KJV entry must exist in bibleTranslations and provide mUrl; the download address is
        // the remote host followed by that relative path.
        final Versification.BibleTranslation bibleTranslation = (Versification.BibleTranslation) Versification.getInstance().bibleTranslations().get("KJV");
        String lowercaseID = "kjv";
        final String urlSource = bibleTranslation.mUrl;
        // The unpack target is the same "kjv" directory that isTranslationDownloaded checks, so a
        // finished unpack makes later checks report KJV as present.
        final String urlDestination = Utilities.getDocDirectoryPath(getContext(), lowercaseID);
        
        pd.setMessage("Downloading KJV Bible...");
        pd.show();
        
        Utilities.downloadFileAsync(getContext(), fileName, Utilities.getRemoteHost().concat(urlSource), new Runnable() {
            @Override
            public void run() {
                // The archive is expected beside the target directory with a .zip suffix;
                // File.length returns 0 for a missing file as well as an empty one, so both count
                // as a failed download.
                final File zipfile = new File(urlDestination + ".zip");
                
                // An empty file means the download failed
                if (zipfile.length() == 0) {
                    Toast.makeText(getContext(), "Download failed. Please try again.", Toast.LENGTH_LONG).show();
                    pd.dismiss();
                    return; // Don't continue processing
                }
                
                // Unpack and install in the background
                DbHandlerTask<String> dbTask = new DbHandlerTask<String>(new DbHandlerTask.CallBacks<String>() {
                    @Override
                    public String doInBackGround() {
                        // Unpacking and database work run inside the task's background step; a
                        // null return means failure and is reported in onResultReceived.
                        pd.setMessage("Installing KJV Bible...");
                        
                        try {
                            // Extracts the whole archive into the translation directory, which
                            // must then contain the search database file used below.
                            ZipUtil.unpack(zipfile, new File(urlDestination));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "Bible installation failed. Please try downloading again.", Toast.LENGTH_LONG).show();
                            pd.dismiss();
                            return null;
                        }
                        
                        // The search rows are copied by attaching the downloaded
                        // "BibleSearch-KJV.db" file as schema SearchDB to the app's database.
                        DBAccess mAdptr = DBAccess.getInstance(getContext());
                        
                        // Copy the search index into the main database
                        mAdptr.attachToAnotherDatabase(urlDestination + "/"
                                + "BibleSearch-" + lowercaseID.toUpperCase() + ".db", "SearchDB");
                        try {
                            // A plain CREATE TABLE fails when the table already exists; that
                            // SQLiteException is printed and ignored so the copy still runs.
                            mAdptr.executeSQL("CREATE TABLE BibleSearch (BibleVerseId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, TranslationId TEXT NOT NULL, BookIndex INTEGER NOT NULL, ChapterNumber INTEGER NOT NULL, VerseNumber INTEGER NOT NULL, VerseText TEXT NOT NULL);");
                        } catch (SQLiteException e) {
                            e.printStackTrace();
                        }
                        // Deleting earlier KJV rows first means a repeated install replaces the
                        // rows instead of adding a second copy.
                        mAdptr.executeSQL("DELETE FROM BibleSearch WHERE TranslationId = '" + "KJV" + "'");
                        mAdptr.executeSQL("INSERT INTO BibleSearch (TranslationId, BookIndex, ChapterNumber, verseNumber, VerseText) SELECT TranslationId, BookIndex, ChapterNumber, verseNumber, VerseText FROM SearchDB.BibleSearch");
                        // The attached file is detached once its rows are copied into BibleSearch.
                        mAdptr.detachDatabase("SearchDB");
                        
                        // Mark that at least one Bible has been installed (KJV)
                        Preferences.putBoolean("is_started", true);
                        
                        // Any non-null result counts as success for onResultReceived.
                        return "SUCCESS";
                    }
                    
                    @Override
                    public void onResultReceived(String r) {
                        pd.dismiss();
                        // A failed install only logs, leaving the get-started screen in place so
                        // the button can be pressed again.
                        if (r != null) {
                            Log.d("MemoryBiblePager", "downloadKJVWithCustomCallback: KJV download and installation complete");
                            // Proceed to Bible reading
                            proceedToBibleReading();

                        } else {
                            Log.e("MemoryBiblePager", "downloadKJVWithCustomCallback: Installation failed");
                        }
                    }
                });
                dbTask.execute();
            }
        });
    }
    
    /**
     * Switches Versification to KJV, moves its global position to the requested chapter when the
     * arguments are valid, marks the user as started, and swaps the get-started screen for the
     * pager.
     */
    private void proceedToBibleReading() {
        Log.d("MemoryBiblePager", "proceedToBibleReading: Setting up Bible reading with KJV");
        
        // Set KJV as the current translation
        Versification.getInstance().setCurrentBibleTranslationId("KJV");
        
        // Set the position to the cross-reference if specified (use the parameters passed to this fragment)
        if (mIsReadOnlyMode && mSelectedBook >= 0 && mSelectedChapter > 0) {
            // The requested book and chapter are applied only when the book is 0 or more and the
            // chapter 1 or more; a verse is applied only when it is above 0.
            Versification.getInstance().setCurrentBibleBookIndex(mSelectedBook);
            Versification.getInstance().setCurrentBibleChapter(mSelectedChapter);
            if (mSelectedVerse > 0) {
                Versification.getInstance().setCurrentBibleVerse(mSelectedVerse);
            }
            Log.d("MemoryBiblePager", "proceedToBibleReading: Set position to Book: " + mSelectedBook + ", Chapter: " + mSelectedChapter + ", Verse: " + mSelectedVerse);
        }
        
        // Mark as started
        Preferences.putBoolean("is_started", true);
        
        // Hide the get started screen and show Bible content
        if (getView() != null) {
            // Without a view, for example after the fragment was detached during the download, the
            // preference is still set but no pager is built.
            getView().findViewById(R.id.get_started).setVisibility(View.GONE);
            
            // Initialize the Bible view with KJV
            initializeBibleView();
        }
        
        Log.d("MemoryBiblePager", "proceedToBibleReading: Bible reading view initialized with KJV");
    }
    
    /**
     * Builds the stored verse from the requested values when they are valid in read-only mode, and
     * from Versification otherwise, then creates the adapter and sets the header or toolbar.
     */
    private void initializeBibleView() {
        if (getView() == null || getContext() == null) return;
        
        String translationId = Versification.getInstance().getCurrentBibleTranslationId();
        Log.d("MemoryBiblePager", "initializeBibleView: Current translation: " + translationId);
        
        // Use the current position, but use cross-reference position if provided
        int selectedBook = (mIsReadOnlyMode && mSelectedBook >= 0) ? mSelectedBook : Versification.getInstance().getCurrentBibleBookIndex();
        // The stored position keeps Versification's current value, while setupBibleChapterAdapter
        // computes the page it actually shows.
        int selectedChapter = (mIsReadOnlyMode && mSelectedChapter > 0) ? mSelectedChapter : Versification.getInstance().getCurrentBibleChapter();
        int selectedVerse = (mIsReadOnlyMode && mSelectedVerse > 0) ? mSelectedVerse : Versification.getInstance().getCurrentBibleVerse();
        int currentUserPosition = Versification.getInstance().getCurrentUserPosition();
        
        // Replaced rather than updated, so later swipes are compared against this fresh position.
        mStoredVerse = new Versification.VerseReference(translationId, selectedBook, selectedChapter, selectedVerse, currentUserPosition);
        
        // Setup the ViewPager and adapter
        setupBibleChapterAdapter(translationId);
        
        // Configure header for read-only mode
        if (mIsReadOnlyMode) {
            // Read-only mode shows its own header; normal mode restores the activity toolbar with
            // the "My Bible" title.
            setupReadOnlyHeader();
            Log.d("MemoryBiblePager", "initializeBibleView: Read-only header configured");
        } else if (getActivity() != null) {
            // Show toolbar for fresh start
            ((ActivityMain) getActivity()).showToolbar();
            ((ActivityMain) getActivity()).setToolbarTitle(getString(R.string.my_bible));
        }
    }
    
    private void setupBibleChapterAdapter(String translationId) {
        // Needs both the pager and a context; without them neither the adapter nor the title
        // changes.
        if (mViewPager != null && getContext() != null) {
            Log.d("MemoryBiblePager", "setupBibleChapterAdapter: Setting up adapter with translation: " + translationId);
            
            // Create new adapter with current translation
            mBibleChapterAdapter = new BibleChapterAdapter(getChildFragmentManager());
            // A new adapter rebuilds mFragments from the chapter counts of the translation that is
            // now current.
            mViewPager.setAdapter(mBibleChapterAdapter);
            
            // Calculate position based on selected book and chapter (especially for cross-reference mode)
            int targetPosition = calculateViewPagerPosition();
            
            // The position comes from the no-argument variant, which prefers the requested book
            // and chapter in read-only mode.
            Log.d("MemoryBiblePager", "=== ViewPager Position Setup ===");
            Log.d("MemoryBiblePager", "Calculated position: " + targetPosition);
            Log.d("MemoryBiblePager", "Setting ViewPager to position: " + targetPosition);
            
            // Set the position
            mViewPager.setCurrentItem(targetPosition);
            
            // Set the page title for read-only mode
            if (mIsReadOnlyMode && mSelectedBook >= 0 && mSelectedChapter > 0) {
                // The title follows the same validity checks as the position, so both describe the
                // same chapter.
                String title = Versification.getInstance().getBibleBookName(mSelectedBook);
                setPageTitle(title, mSelectedChapter);
            } else {
                // Use standard title setup
                setPageTitle(Versification.getInstance().getCurrentBibleBookName(), 
                           Versification.getInstance().getCurrentBibleChapter());
            }
            
            Log.d("MemoryBiblePager", "setupBibleChapterAdapter: ViewPager position set to: " + targetPosition);
        }
    }
    
    /**
     * Same running sum as the two-argument version, but it picks the book and chapter itself and
     * logs a warning for any book name missing from the count map.
     */
    private int calculateViewPagerPosition() {
        // Calculate the ViewPager position for the desired book and chapter
        int selectedBook = (mIsReadOnlyMode && mSelectedBook >= 0) ? mSelectedBook : Versification.getInstance().getCurrentBibleBookIndex();
        // A requested chapter of 0 or less in read-only mode falls back to Versification's current
        // chapter.
        int selectedChapter = (mIsReadOnlyMode && mSelectedChapter > 0) ? mSelectedChapter : Versification.getInstance().getCurrentBibleChapter();
        
        Log.d("MemoryBiblePager", "=== calculateViewPagerPosition Debug ===");
        Log.d("MemoryBiblePager", "Read-only mode: " + mIsReadOnlyMode);
        Log.d("MemoryBiblePager", "Target book: " + selectedBook + " (" + Versification.getInstance().getBibleBookName(selectedBook) + ")");
        Log.d("MemoryBiblePager", "Target chapter: " + selectedChapter);
        
        // Example: book 1 chapter 4 with book 0 holding 50 chapters gives 50 + 3 = 53.
        int position = 0;
        Log.d("MemoryBiblePager", "Starting position: " + position);
        
        HashMap<String, Integer> counts = Versification.getInstance().getChapterCounts();
        Log.d("MemoryBiblePager", "Chapter counts map size: " + counts.size());
        
        // Calculate position by adding chapters from all books before selected book
        for (int i = 0; i < selectedBook; i++) {
            String bookName = Versification.getInstance().getBibleBookName(i);
            if (counts.containsKey(bookName)) {
                int chaptersInBook = counts.get(bookName);
                Log.d("MemoryBiblePager", "Book[" + i + "] = '" + bookName + "' has " + chaptersInBook + " chapters, position before: " + position);
                position += chaptersInBook;
                Log.d("MemoryBiblePager", "Position after adding " + bookName + ": " + position);
            } else {
                Log.w("MemoryBiblePager", "WARNING: Book '" + bookName + "' not found in chapter counts!");
            }
        }
        
        // Add the chapter offset (chapter numbers start at 1, positions start at 0)
        int chapterOffset = selectedChapter - 1;
        Log.d("MemoryBiblePager", "Adding chapter offset: " + chapterOffset + " (chapter " + selectedChapter + " - 1)");
        // Chapter 1 adds 0, so the first chapter of a book sits exactly at the sum of the earlier
        // books' chapter counts.
        position += chapterOffset;
        
        Log.d("MemoryBiblePager", "Final calculated position: " + position);
        Log.d("MemoryBiblePager", "This should show: " + Versification.getInstance().getBibleBookName(selectedBook) + " " + selectedChapter);
        
        return position;
    }
    
    /**
     * Walks up the view hierarchy from this fragment's root view to find which pane holds it; the
     * answer decides how handleCrossRefClose and navigateToSameContainer move.
     */
    private int getCurrentContainer() {
        // Default to right container for safety (phone/portrait mode)
        int container = R.id.frameRight;
        // In a fragment, we look at the parent container of the current view
        if (getView() != null && getView().getParent() != null) {
            // Without a view or a parent, the frameRight default is returned unchanged.
            ViewParent parent = getView().getParent();
            Log.d("MemoryBiblePager", "getCurrentContainer: Checking parent hierarchy");
            
            while (parent != null) {
                if (parent instanceof View) {
                    int parentId = ((View) parent).getId();
                    Log.d("MemoryBiblePager", "getCurrentContainer: Found parent with ID: " + parentId);
                    
                    // A frameLeft ancestor counts only on a tablet in landscape; otherwise the
                    // walk continues upward past it.
                    if (parentId == R.id.frameLeft) {
                        // Additional check to ensure we're actually in tablet landscape mode
                        if (getActivity() != null) {
                            boolean isTablet = Utilities.isTablet(getActivity());
                            boolean isLandscape = getActivity().getResources().getConfiguration().orientation 
                                == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                            
                            if (isTablet && isLandscape) {
                                Log.d("MemoryBiblePager", "getCurrentContainer: Confirmed frameLeft in tablet landscape mode");
                                container = R.id.frameLeft;
                                break;
                            }
                        }
                    } else if (parentId == R.id.frameRight) {
                        // The first frameRight ancestor ends the walk with the default result.
                        Log.d("MemoryBiblePager", "getCurrentContainer: Confirmed frameRight");
                        break;
                    }
                }
                parent = parent.getParent();
            }
        }
        
        Log.d("MemoryBiblePager", "getCurrentContainer: Final container ID: " + container);
        return container;
    }
    
    /**
     * Fragments hidden by a show/hide transaction keep their views, so read-only mode hides its
     * header when hidden and shows it again when shown.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d("MemoryBiblePager", "onHiddenChanged called - hidden: " + hidden + ", isReadOnlyMode: " + mIsReadOnlyMode);
        
        // Hide our header when this fragment is being hidden to prevent bar bleeding
        if (mIsReadOnlyMode && headerContainer != null) {
            if (hidden) {
                // Hide header when fragment is hidden to prevent it from bleeding through
                headerContainer.setVisibility(View.GONE);
                Log.d("MemoryBiblePager", "Fragment hidden - hiding read-only header to prevent bar bleeding");
            } else {
                // Show header when fragment is shown
                headerContainer.setVisibility(View.VISIBLE);
                Log.d("MemoryBiblePager", "Fragment shown - showing read-only header");
            }
        }
    }
}
