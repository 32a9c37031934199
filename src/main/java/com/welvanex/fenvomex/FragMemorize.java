package com.welvanex.fenvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVerseStat;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.step_view.StepClickListener;
import com.welvanex.step_view.StepView;
import com.fenvomex.bibleintelligence.BibleIntelligence;
import com.fenvomex.bibleintelligence.BibleIntelligenceHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class FragMemorize extends STFragment implements DbHandlerTask.CallBacks<Void>, View.OnClickListener, StepClickListener {
    private static final long RECORD_BUTTON_DEBOUNCE_TIME = 1000L;
    private static final int ciPointsAdditionalReview = 1;
    private static final int ciPointsAllVersesCurrent = 25;
    private static final int ciPointsMastered = 2;
    private static final int ciPointsOneHundredPercent = 1;
    private static final int ciPointsReviewed = 4;
    private static final int ciPointsReviewedAudio = 2;
    private static final int ciPointsReviewedFirstTry = 6;
    private static final int ciPointsReviewedFirstTryMemorizeIt = 3;
    private static final int ciPointsReviewedMemorizeIt = 2;

    //DB Stuff
    private DbHandlerTask<Void> mTask;
    private DbHandlerTask<Void> mMemorizeTask;
    private DbHandlerTask<Void> mNoteTagTask;

    private String sCollectionGuid;
    private String sForceVerseGuid;
    private String sVerseGuid;
    private String sVerseText;
    private String sFullVerseText;
    private String sVerseReference;
    private String sUserMessage;
    private String sTranslation;
    private String sMode;
    private String noteGuid;

    private Recordset rsCollectionVerses;
    private Recordset rsCategories;

    private int _verseIndex;
    private int iWordIndex;
    private int iCharacterPosition;
    private int iSentenceCount;
    private int iStartingVerseIndex;
    private int iFlashTypingMode;
    private int iSelectedTypingMode;

    private String sVerseStart;
    private ArrayList<String> asVerseWords;
    private ArrayList<String> asVerseReferenceWords;
    private boolean bCombineVerses;
    private int[] aiRandomVerseIndices;
    private boolean bFirstLetterOnly;
    private ArrayList<Integer> aiDashIndices;
    private int iSkippedChars;
    private int iTotalSkippedChars;
    private int iBlanksCount;
    private int iTotalBlanksCount;

    private int iCurrentBucket;
    private int iSuccessfullyReviewed;

    private boolean bBeepOnError = false;
    private boolean bVibrateOnError = false;
    private boolean bContinueAdvancesVerse = false;
    private boolean bShowIllustrations;
    private boolean bFlashNextButton;

    private int iKeyStrokesCorrect;
    private int iTotalKeyStrokesCorrect;

    //key map
    private HashMap<Character, String> hmKeyMappings;

    private boolean bListenForTextChanges = true;

    private AndroidBug5497Workaround androidBug5497Workaround;

    private boolean isRed;

    private SpannableStringBuilder ssbCompletedText = null;

    private SpannableStringBuilder ssbOriginalText;

    private boolean bRandomize = false;

    private boolean bInitialVerseLoad = true;

    private FragmentActivity context;
    private LocalBroadcastManager localMgr;

    private View mainView;

    private int iCurrentChar;
    private String sCurrentWord;

    private boolean bShowingModalFragment = false;

    private ToneGenerator tg = null;

    private boolean bReviewBucketAdvance = false;
    private int iPointsGiven = 0;
    private int iPointsGivenCombined;

    private boolean bAutoChangeToNumericKeyboard = true;

    //UI stuff
    private RelativeLayout llMemorize;
    private LinearLayout llControls;
    private EditText txtInput;
    private TextView tvStats;
    private TextView tvOriginal;
    private SeekBar sbVolume;
    private TextView tvPlayNext;
    private TextView tvPlayEachEntry;
    private ImageView ivIllustration;
    private String illustration;
    private BitmapDrawable img;
    private ToggleButton tbPlayCollection;
    private ToggleButton tbPlayReference;
    private ToggleButton tbReferenceDrill;
    private ToggleButton tbShuffle;
    private List<String> tagColors;
    private int tagColorIndex = 0;

    private boolean mIsModeSelected;
    private boolean mIsVerseMatched;
    private ProgressBar mModeProgress;

    private int selectedStep;

    private Handler mHandler;
    private Handler mRecColorHandler;

    private ScrollView svVerseText;

    private boolean bVerseLoaded = false;

    //audio stuff
    private MediaRecorder mRecorder;
    private boolean bChangingMultiToggle = false;
    private long lastRecordButtonClick = 0L;

    // playback
    private int iVolume;
    private LinearLayout llPlayEachEntry;
    private LinearLayout llPlayOnlyTheNext;
    private LinearLayout llShuffle;
    private LinearLayout llReferenceDrill;
    private Intent intStAudioService;
    private boolean bRecording = false;
    private boolean bRecordingReference = false;
    private boolean bPlaying = false;
    private boolean bReferenceRecorded = false;
    private boolean bPlayingReference = false;
    private StringBuilder sbTypedReference;
    private ProgressBar pbPlayNext;
    private ImageView btnRecord;
    private ImageView btnPlay;
    private ImageView btnPauseResume;
    private ImageView btnStop;
    private ImageView btnMusic;
    private int iPlayEachEntry = 1;
    private int iPlayNext = 0;
    private int iStartIndex = 0;

    private boolean bIgnoreReload = false;

    private int originalSoftInputMode = -1;

    private StepView mStepView;

    private String strSpecialChars = " \"'~!@#$%^&*(_+-=[{;':,./<?\\|`\u2018\u201c";
    private List<Integer> aiVersesToType = new ArrayList<>();
    private HashMap<Integer, Integer> dVerseStartIndices = new HashMap<>();
    /**
     * Matches a run of spaces, colons or hyphens, then the shortest run of non-space characters,
     * then more separators or the end of the text; in "John 3:16" the first match is " 3:".
     */
    private final Pattern pattern = Pattern.compile("(\\s|:|-)+\\S+?((\\s|:|-)+|$)");

    private BroadcastReceiver showKeyboardBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            txtInput.requestFocus();
            // The receiver's context parameter hides the field, so the fragment's activity is
            // named explicitly.
            Utilities.ShowKeyboard(FragMemorize.this.context, txtInput);
        }
    };

    private BroadcastReceiver hideKeyboardBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.HideKeyboard(FragMemorize.this.context);
        }
    };

    // reload the collection and the verse unless a reload is being ignored
    private BroadcastReceiver reloadVerseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped while reloads are ignored, and when the collection is missing or empty,
            // since loadVerse needs a row to read.
            if (!bIgnoreReload && rsCollectionVerses != null && rsCollectionVerses.recordCount.intValue() != 0) {
                // Clearing this flag lets onCreateOptionsMenu add its items again the next time
                // the menu is built.
                bShowingModalFragment = false;
                LoadCollection(false);
                loadVerse(false);
                txtInput.requestFocus();
                Utilities.ShowKeyboard(getActivity(), txtInput);
            }
        }
    };

    private BroadcastReceiver verseEditCancelledBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rebuilt menu reads bShowingModalFragment, which is cleared next, so the full
            // item list returns.
            getActivity().supportInvalidateOptionsMenu();
            bShowingModalFragment = false;
            txtInput.requestFocus();
            Utilities.ShowKeyboard(getActivity(), txtInput);
        }
    };

    // follow the audio service to the verse being played and record an audio review for memorized verses
    private BroadcastReceiver versePlayingAtIndexBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (rsCollectionVerses != null && rsCollectionVerses.recordCount.intValue() != 0) {
                // Without a "verseIndex" extra the current index is kept.
                _verseIndex = intent.getIntExtra("verseIndex", _verseIndex);
                // Replaced on every broadcast; Android returns null when the extra is absent.
                aiRandomVerseIndices = intent.getIntArrayExtra("aiRandomVerseIndices");
                loadVerse(false);
                // Only verses whose "memorized" column is exactly "1" count as an audio review;
                // others are just displayed.
                if (rsCollectionVerses.getRow(getVerseIndex()).getData("memorized").equals("1")) {
                    MemoryVerse verse = new MemoryVerse(context, sVerseGuid);
                    // only give points once an hour has passed since the last review
                    if (Utilities.hoursBetween(verse.LastMemorizedOn.toString(), Utilities.getDateTime()) >= 1) {
                        MemoryVerseStat stat = new MemoryVerseStat(context);
                        stat.MemoryVerseGuid = sVerseGuid;
                        stat.pctAccuracy = "";
                        stat.TypingMode = "3";
                        stat.Success = "1";
                        stat.ExtraReview = "0";
                        stat.Reviewing = "1";
                        stat.WPM = "";
                        stat.save();
                        // Two points, the same value as ciPointsReviewedAudio.
                        Toast.makeText(context, "+" + Integer.toString(RewardsSystemMethods.givePoints(2, context)) + " "
                                + getString(R.string.memorize_pts), Toast.LENGTH_SHORT).show();
                    }
                    // NextReviewOn must be computed from the previous LastMemorizedOn, so this has
                    // to run before the next line overwrites it.
                    verse.NextReviewOn = Utilities.nextReviewDateForBucket(verse.CurrentBucket, verse.LastMemorizedOn);
                    verse.LastMemorizedOn = Utilities.getDateTime();
                    verse.save();
                    // The in-memory row gets the same timestamp, so later checks against this row
                    // see the new review time without a reload.
                    rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "LastMemorizedOn",
                            verse.LastMemorizedOn.toString());
                }
                Utilities.HideKeyboard(getActivity());
                // The controls appear 250 ms after the keyboard is hidden rather than at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        llControls.setVisibility(View.VISIBLE);
                    }
                }, 250L);
                ShowAudioPanel();
            }
        }
    };

    // keep the bucket and priority of the current verse in sync with the review result
    private BroadcastReceiver reviewBucketChangeBroadcastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sBucket = intent.getStringExtra("currentBucket");
            // The bucket is written first; the priority below depends on the same broadcast.
            rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "currentBucket", sBucket);
            // Buckets "-1", "" and "0" get a null priority; any other bucket gets the fractional
            // days from now until "nextReviewOn".
            if (!sBucket.equals("-1") && !sBucket.equals("") && !sBucket.equals("0")) {
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "priority",
                        Float.toString(Utilities.daysBetweenFloat(Utilities.getDateTime(),
                                intent.getStringExtra("nextReviewOn"))));
            } else {
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "priority", null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("FragMemorize");

        Log.d("FragMemorize", "onCreate called, savedInstanceState: " + (savedInstanceState != null));
        context = getActivity();
        localMgr = LocalBroadcastManager.getInstance(context);

        // show helpful tip on how to change typing mode
        if (!Preferences.getBoolean("TypingScreen")) {
            // make sure we don't bring it up again
            Preferences.putBoolean("TypingScreen", true);

            // show the dialog
            new AlertStacked(context).setTitle(R.string.memorize_typing_title)
                    .setMessage(R.string.memorize_typing_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.memorize_prefs, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utilities.HideKeyboard(context);
                            Utilities.transact(new FragPreference(), false);
                        }
                    }).show();
        }

        //get the collection guid
        sCollectionGuid = getArguments().getString("collectionGuid");
        // May be null when the caller sets no forced verse.
        sForceVerseGuid = getArguments().getString("sForceVerseGuid");

        sVerseGuid = getArguments().getString("memoryVerseGuid");
        _verseIndex = getArguments().getInt("iIndex");
        iStartingVerseIndex = _verseIndex;

        // Any value under "reviewAll", even an empty string, turns combining on; only its absence
        // turns it off.
        bCombineVerses = getArguments().getString("reviewAll") != null;

        if (savedInstanceState != null) {
            // State saved across re-creation wins over the launch arguments.
            _verseIndex = savedInstanceState.getInt("_verseIndex", _verseIndex);
            iStartingVerseIndex = savedInstanceState.getInt("iStartingVerseIndex",
                    iStartingVerseIndex);
            // A saved guid replaces the argument only when one was saved.
            sVerseGuid = savedInstanceState.getString("sVerseGuid") != null ? savedInstanceState.getString("sVerseGuid") : sVerseGuid;
            // TypingMode 0 means first-letter-only typing; the preference is only the fallback
            // when no saved state exists.
            bFirstLetterOnly = savedInstanceState.getBoolean("bFirstLetterOnly", Preferences.getInt("TypingMode", 0) == 0);
        } else {
            bFirstLetterOnly = Preferences.getInt("TypingMode", 0) == 0;
        }

        // call load collection and check if we've been rotated
        LoadCollection(savedInstanceState == null);

        // load the flags
        bAutoChangeToNumericKeyboard = Preferences.getBoolean("AutoChangeToNumericKeyboard", !Utilities.IsSamsungGalaxyS4());

        // load our key mappings
        LoadKeyMappings();

        // load the data passing flags
        resetDataPassingFlags();

        // show the options menu
        setHasOptionsMenu(true);

        mIsVerseMatched = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // if we are showing a modal fragment then don't show the menu
        if (bShowingModalFragment) {
            // Returning after super leaves the menu empty while a modal fragment is shown.
            return;
        }

        // These ids are matched in onOptionsItemSelected; 14 to 16 are handled there but never
        // added here.
        menu.addSubMenu(0, 11, 0, R.string.memorize_edit);
        menu.addSubMenu(0, 12, 0, R.string.memorize_draw);

        menu.addSubMenu(0, 17, 0, R.string.memorize_typing_preference);

        menu.addSubMenu(0, 18, 0, R.string.memorize_typing_flash_card);

        if (BibleIntelligence.isEnabled()) {
            menu.addSubMenu(0, 19, 0, R.string.memorize_bible_intelligence);
        }

        // rsCollectionVerses must already be set by LoadCollection in onCreate, or this throws.
        if (rsCollectionVerses.recordCount > 0) {
            // get the categories of the current verse
            rsCategories = ScriptureBrain.getInstance(context).getCategoriesForVerse(rsCollectionVerses.getRow(getVerseIndex())
                    .getData("memoryVerseGuid"));
            // display categories in the submenu
            for (int i = 0; i < rsCategories.recordCount; i++) {
                String sData = rsCategories.getRow(i).getData("CategoryName");
                // Skipped rows keep their index, so each id still maps to the right row after
                // subtracting 100.
                if (sData != null && !sData.equals("Uncategorized")) {
                    // Ids start at 100 to stay clear of the fixed items numbered 11 to 19.
                    menu.addSubMenu(0, i + 100, 0, sData);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave this screen set bVerseLoaded to false so the verse is loaded again on
        // return.
        if (item.getItemId() == 11) {
            // stop any playing audio
            StopPlayback();

            FragEditVerseNew fevn = new FragEditVerseNew();
            Bundle args = new Bundle();
            args.putString("verseGuid", sVerseGuid);
            args.putInt("from", 1);
            fevn.setArguments(args);
            Utilities.HideKeyboard(context);

            // make sure we have to reload when we come back
            bVerseLoaded = false;

            Utilities.transact(fevn);
        } else if (item.getItemId() == 12) {
            // Illustrations need a license; without one the user is offered the upgrade screen
            // instead.
            if (!Utilities.isLicensed(context)) {
                new AlertStacked(context).setTitle(R.string.memorize_upgrade)
                        .setMessage(R.string.memorize_upgrade_msg_ill)
                        .setPositiveButton(R.string.memorize_upgrade_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // make sure we have to reload when we come back
                                bVerseLoaded = false;

                                Utilities.HideKeyboard(context);
                                Utilities.transact(new FragSubscriptionUpgrade());
                            }
                        }).setNeutralButton(R.string.memorize_upgrade_no, null).setCancelable(true)
                        .show();
            } else {
                Utilities.HideKeyboard(getActivity());

                // The illustrations screen opens 300 ms after the keyboard is hidden rather than
                // at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // show modal fragment
                        FragIllustrations fi = new FragIllustrations();
                        Bundle args = new Bundle();
                        args.putString("sVerseGuid", sVerseGuid);
                        fi.setArguments(args);

                        // make sure we have to reload when we come back
                        bVerseLoaded = false;

                        Utilities.transact(fi, true, true);
                    }
                }, 300);
            }
        } else if (item.getItemId() == 14) {
            setTypingModeLocal(getString(R.string.memorize_type), false);
        } else if (item.getItemId() == 15) {
            setTypingModeLocal(getString(R.string.memorize), false);
        } else if (item.getItemId() == 16) {
            setTypingModeLocal(getString(R.string.memorize_master), false);
        } else if (item.getItemId() == 17) {
            Utilities.HideKeyboard(context);
            BottomNavigationController.getInstance().pushFragment(new FragPreference());

        } else if (item.getItemId() == 18) {
            loadFlashCards(false);

        } else if (item.getItemId() == 19) {
            // show Bible Intelligence for the verse, falling back to KJV
            String localTranslation = TextUtils.isEmpty(Versification.getInstance().getCurrentBibleTranslationId()) ? "KJV" : Versification.getInstance().getCurrentBibleTranslationId();
            BibleIntelligenceHelper.showBibleIntelligence(context, null, null, null, sVerseReference, localTranslation);

        } else if (item.getItemId() >= 100) {
            // stop any playing audio
            StopPlayback();
            FragCollectionViewer fv = new FragCollectionViewer();
            Bundle args = new Bundle();
            // Uses the rsCategories read when the menu was built, so the id only maps correctly if
            // the menu was rebuilt for the current verse.
            args.putString("collectionGuid", rsCategories.getRow(item.getItemId() - 100)
                    .getData("CategoryGuid"));
            fv.setArguments(args);
            Utilities.HideKeyboard(context);

            // make sure we have to reload when we come back
            bVerseLoaded = false;

            Utilities.transact(fv);
        }
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }
}
