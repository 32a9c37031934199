/*
 * Runs a typing drill for one verse or for a run of combined verses, taking the rows from a
 * Recordset chosen by the fragment arguments. loadVerse builds the shown text with parts hidden
 * according to sMode (Type, Memorize, Master or ProblemAreas). The TextWatcher on txtInput then
 * grades each key, either letter by letter or as the first letter of the next word. Each graded
 * key is appended to ssbCompletedText and the same range of ssbOriginalText is recoloured, so the
 * two builders must stay aligned offset for offset. Finishing a verse saves a MemoryVerseStat,
 * updates the error heat map, may advance the review bucket and award points through
 * incrementAndSyncCurrentVerse, then opens FragTypingComplete. Recording uses MediaRecorder,
 * playback is driven through STAudioService by broadcasts, illustrations download on a
 * DbHandlerTask, and receivers live from onResume to onPause.
 */
package com.welvanex.fenvomex;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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

import com.welvanex.DbHandlerTask;
import com.welvanex.SyncWorker;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVerseStat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import com.welvanex.dal.MemoryVerseHeatMap;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.joda.time.DateTime;

public class FragMemorizeOld extends STFragment implements DbHandlerTask.CallBacks<Void>  {

    private TextView tvOriginal;   // TextView showing the original text
    private EditText txtInput;     // EditText receiving the typed input
    /**
     * Start intent for STAudioService; playAudio builds a new one with the full playback setup
     * each time playback starts.
     */
    private Intent intStAudioService;
	/**
	 * Gate for the TextWatcher. It is false while a key is graded, so the re-entrant
	 * afterTextChanged caused by input.clear() is dropped. It also stays false after the last key
	 * of a verse until loadVerse opens it again.
	 */
	private boolean bListenForTextChanges = true;
	private CharSequence sOverlayText = "";
	/**
	 * ssbOriginalText is the verse as shown, carrying the colour spans. ssbCompletedText is the
	 * echo of what has been graded so far, and its length is the offset where the next graded
	 * range starts in ssbOriginalText.
	 */
	private SpannableStringBuilder ssbOriginalText, ssbCompletedText = null;
    /**
     * sMode is Type, Memorize, Master, ProblemAreas or empty (review list). loadVerse and the
     * completion logic branch on it, and most changes are also written to the typing_mode
     * preference.
     */
    public String sMode, sVerseGuid, sVerseReference;
	private ScrollView svVerseText;  // ScrollView control for the verse text
	/**
	 * Categories of the current verse, refreshed each time the options menu is built; menu ids
	 * from 100 index into these rows.
	 */
	Recordset rsCategories;
	/**
	 * Rows of the verses being drilled, selected through getVerseIndex. Several handlers rewrite
	 * columns of the current row in place so this screen matches the database without reloading
	 * the whole set.
	 */
	public Recordset rsCollectionVerses;
	private Recordset rsCollections, rsVerse;   // Recordsets for data storage
	private SeekBar sbVolume;        // SeekBar control for audio playback volume
	private ToneGenerator tg = null; // ToneGenerator for sound effects
	/**
	 * Maps each typed ASCII key to every verse character accepted for it, so a slip onto a
	 * neighbouring key still grades as correct.
	 */
	private HashMap<Character, String> hmKeyMappings; // key mappings

	/**
	 * Review bucket of the current verse, parsed in SetStatusBarText and replaced when a review
	 * advances it; used to build the friendly bucket text in messages.
	 */
	public int iCurrentBucket;
	/**
	 * Offset in sFullVerseText of the next character to grade in letter-by-letter mode.
	 */
	private int iCurrentChar;
	private String sUserMessage;

	private String sCurrentWord;
	/**
	 * First-letter mode position: iWordIndex indexes asVerseWords, and iCharacterPosition is the
	 * matching offset in ssbOriginalText where the next word's range starts.
	 */
	private int iWordIndex, iCharacterPosition;
	/**
	 * Characters or words filled in automatically, for the current verse and for the whole
	 * combined run; both are subtracted from the accuracy denominators.
	 */
	private int iSkippedChars, iTotalSkippedChars;
	/**
	 * asVerseWords holds the verse words and, outside combined mode, the reference words appended
	 * after them. asVerseReferenceWords is the reference split on spaces, colons and dashes, with
	 * multi-digit numbers broken into single digits.
	 */
	private ArrayList<String> asVerseWords, asVerseReferenceWords;
	private boolean bBeepOnError, bVibrateOnError, bFirstLetterOnly;
	/**
	 * Correct keys for the current verse and summed over a combined run.
	 */
	private int iKeyStrokesCorrect, iTotalKeyStrokesCorrect;
	/**
	 * iBlanksCount is the number of keys expected for the verse in first-letter mode, and
	 * iTotalBlanksCount is its sum over a combined run; iSentenceCount counts empty words stepped
	 * over.
	 */
	private int iTotalBlanksCount, iBlanksCount, iSentenceCount;
	/**
	 * Verse number (the row's RefVerseStart) that combined mode puts before each verse and fills
	 * in unless the user types a digit.
	 */
	private String sVerseStart;


    private RelativeLayout llMemorize;
	/**
	 * When true, the input switches to a numeric type while the next expected character or word
	 * begins with a digit.
	 */
	private boolean bAutoChangeToNumericKeyboard = true;

    public FragmentActivity context;
    /**
     * Set once a mode has been chosen, which stops loadVerse from deriving one from the memorized
     * flag.
     */
    private boolean mIsModeSelected;
    /**
     * Set after loadVerse has matched sVerseGuid against the rows, so the GUID search runs only on
     * the first load.
     */
    private boolean mIsVerseMatched;
    private Button btnMusic;
    private LinearLayout llShuffle, llReferenceDrill;
    private ToggleButton tbShuffle, tbReferenceDrill;
    private TextView tvStats, tvPlayNext;
    private Handler referenceDrillHandler;
    private Runnable referenceDrillRunnable;
    private boolean bReloadKeyboard;
    private boolean bShowIllustrations;
    /**
     * Cleared before navigating away so onResume reloads the verse on return.
     */
    private boolean bVerseLoaded = false;
    /**
     * Suppresses the Play Reference listener while that listener flips the toggle's checked state
     * itself.
     */
    private boolean bChangingMultiToggle = false;
    private String sCollectionGuid;

    /**
     * Position in the play order. It is the raw row index unless bRandomize is set; then
     * getVerseIndex maps it through aiRandomVerseIndices.
     */
    public int _verseIndex;
    /**
     * Positions in asVerseWords of the parts after the first in a compound word, checked with the
     * already advanced word index so the echo joins those parts with '-' instead of a space.
     */
    private ArrayList<Integer> aiDashIndices;
    /**
     * Shuffled permutation of row indices, used while bRandomize is set; also exchanged with the
     * audio service in broadcasts.
     */
    private int[] aiRandomVerseIndices;
    private AndroidBug5497Workaround androidBug5497Workaround;
    /**
     * True when the arguments carry reviewAll: verses from iStartingVerseIndex on are typed as one
     * continuous passage.
     */
    private boolean bCombineVerses;
    private boolean bReviewing;
    private boolean bShowMemorizeAndMasterItButtons;
    private Button btnPauseResume;
    private Button btnPlay;
    private Button btnRecord;
    private Button btnStop;
    /**
     * Points gathered across a combined run, shown in the final dialog.
     */
    private int iPointsGivenCombined;
    /**
     * First verse of a combined run, or the verse typing began at; cmdNext and cmdPrevious wrap
     * relative to it.
     */
    private int iStartingVerseIndex;
    /**
     * Number of verses in a combined run that earned points, used in the final message.
     */
    private int iSuccessfullyReviewed;
    private BitmapDrawable img;
    private ImageView imgAudioRecorder;
    private ImageView ivIllustration;
    private LinearLayout llControls;
    private LinearLayout llPlayEachEntry;
    private LinearLayout llPlayOnlyTheNext;
    private MediaRecorder mRecorder;
    private DbHandlerTask<Void> mTask;
    private ProgressBar pbPlayNext;
    private String sFilePath;
    private String sForceVerseGuid;
    private String sFullVerseText;
    private String sTranslation;
    private String sVerseText;
    /**
     * Comma-separated indices of mistakes for the current verse. It starts as ",", so a length of
     * 1 means no mistakes, and SaveHeatMap stores it as the newest attempt.
     */
    private StringBuilder sbErrorIndices;
    /**
     * Reference text echoed so far in first-letter mode; its length picks the separator placed
     * before each reference digit.
     */
    private StringBuilder sbTypedReference;
    private ToggleButton tbPlayCollection;
    private ToggleButton tbPlayReference;
    private TextView tvPlayEachEntry;
    public boolean bRandomize = false;
    public boolean bChoosingTypingModeForReview = false;
    private boolean bIsScrolling = false;
    private boolean bLoadKeyboard = false;
    private boolean bInitialVerseLoad = true;
    public boolean bShowingModalFragment = false;
    /**
     * Set by incrementAndSyncCurrentVerse when a review moves the verse to another bucket; passed
     * on to the completion dialog.
     */
    private boolean bReviewBucketAdvance = false;
    /**
     * Points given for the current verse, added to by the completion logic and reset after the
     * dialog shows them.
     */
    int iPointsGiven = 0;
    private boolean bRecording = false;
    private boolean bRecordingReference = false;
    public boolean bPlaying = false;
    private boolean bReferenceRecorded = false;
    private boolean bPlayingReference = false;
    /**
     * Raised around this fragment's own synchronous msg_VerseEdited broadcasts so
     * reloadVerseBroadcastReceiver ignores them.
     */
    private boolean bIgnoreReload = false;
    /**
     * How many times each entry plays, kept between 1 and 25 by the plus and minus buttons.
     */
    private int iPlayEachEntry = 1;
    private int iPlayCount = 1;
    /**
     * Number of verses after iStartIndex to play; a value of 0 makes the progress bar show full.
     */
    private int iPlayNext = 0;
    private int iStartIndex = 0;
    /**
     * Playback volume from the seek bar, sent to the audio service with every control update.
     */
    private int iVolume = 80;

    // Reward points
    public final int ciPointsMastered = 2;
    public final int ciPointsReviewed = 4;
    public final int ciPointsReviewedMemorizeIt = 2;
    public final int ciPointsReviewedFirstTry = 6;
    public final int ciPointsReviewedFirstTryMemorizeIt = 3;
    public final int ciPointsAdditionalReview = 1;
    public final int ciPointsOneHundredPercent = 1;
    public final int ciPointsReviewedAudio = 2;
    public final int ciPointsAllVersesCurrent = 25;

    /**
     * Opens the keyboard on txtInput when another screen broadcasts msg_ShowKeyboard; StopPlayback
     * sends that message too.
     */
    BroadcastReceiver showKeyboardBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            txtInput.requestFocus();
            Utilities.ShowKeyboard(FragMemorizeOld.this.context, txtInput);
        }
    };

    /**
     * Hides the keyboard on msg_HideKeyboard, which onActivityResult sends after the music picker
     * returns.
     */
    BroadcastReceiver hideKeyboardBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.HideKeyboard(FragMemorizeOld.this.context);
        }
    };

    /**
     * Reloads the rows and the verse when another screen reports an edit. It is skipped when this
     * fragment sent the message itself or when there are no rows.
     */
    BroadcastReceiver reloadVerseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!bIgnoreReload && rsCollectionVerses != null && rsCollectionVerses.recordCount.intValue() != 0) {
                bShowingModalFragment = false;
                LoadCollection(false);
                loadVerse();
                txtInput.requestFocus();
                Utilities.ShowKeyboard(getActivity(), txtInput);
            }
        }
    };

    /**
     * After a cancelled edit, rebuilds the menu, drops the modal flag and returns focus and
     * keyboard to the typing field.
     */
    BroadcastReceiver verseEditCancelledBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().supportInvalidateOptionsMenu();
            bShowingModalFragment = false;
            txtInput.requestFocus();
            Utilities.ShowKeyboard(getActivity(), txtInput);
        }
    };

    // Audio playback moved to another verse: load it and credit an audio review if due
    BroadcastReceiver versePlayingAtIndexBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (rsCollectionVerses != null && rsCollectionVerses.recordCount.intValue() != 0) {
                // The current index stands when the extra is missing; the shuffled order is
                // replaced by whatever the service sends.
                _verseIndex = intent.getIntExtra("verseIndex", _verseIndex);
                aiRandomVerseIndices = intent.getIntArrayExtra("aiRandomVerseIndices");
                loadVerse();
                // Only memorized verses earn credit here, and at least one hour must pass since
                // LastMemorizedOn, so replaying a verse within the hour adds no further stat or
                // points.
                if (rsCollectionVerses.getRow(getVerseIndex()).getData("memorized").equals("1")) {
                    MemoryVerse memoryVerse = new MemoryVerse(context, sVerseGuid);
                    if (Utilities.hoursBetween(memoryVerse.LastMemorizedOn.toString(), Utilities.getDateTime()) >= 1) {
                        MemoryVerseStat memoryVerseStat = new MemoryVerseStat(context);
                        memoryVerseStat.MemoryVerseGuid = sVerseGuid;
                        memoryVerseStat.pctAccuracy = "";
                        // TypingMode 3 marks an audio review, next to 0, 1 and 2, which the typing
                        // paths use for Type, Memorize and Master.
                        memoryVerseStat.TypingMode = "3";
                        memoryVerseStat.Success = "1";
                        memoryVerseStat.ExtraReview = "0";
                        memoryVerseStat.Reviewing = "1";
                        memoryVerseStat.WPM = "";
                        memoryVerseStat.save();
                        Toast.makeText(context,
                                "+".concat(Integer.toString(RewardsSystemMethods.givePoints(2, context)))
                                        .concat(" ").concat(getString(R.string.memorize_pts)),
                                Toast.LENGTH_SHORT).show();
                    }
                    // NextReviewOn is computed from the bucket and the old LastMemorizedOn, so it
                    // must run before LastMemorizedOn is overwritten on the next line.
                    memoryVerse.NextReviewOn = Utilities.nextReviewDateForBucket(memoryVerse.CurrentBucket,
                            memoryVerse.LastMemorizedOn);
                    memoryVerse.LastMemorizedOn = Utilities.getDateTime();
                    memoryVerse.save();
                    // Keeps the in-memory row in step so later checks on this screen see the new
                    // time.
                    rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "LastMemorizedOn",
                            memoryVerse.LastMemorizedOn.toString());
                }
                Utilities.HideKeyboard(getActivity());
                // The controls appear 250 ms after the keyboard hide is requested.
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

    /**
     * Mirrors a bucket change made elsewhere into the current row. A real bucket gets a priority
     * equal to the days until nextReviewOn, while -1, 0 or an empty bucket clear it, which
     * SetStatusBarText then shows as not set.
     */
    BroadcastReceiver reviewBucketChangeBroadcastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sCurrentBucket = intent.getStringExtra("currentBucket");
            rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "currentBucket", sCurrentBucket);
            if (!sCurrentBucket.equals("-1") && !sCurrentBucket.equals("") && !sCurrentBucket.equals("0")) {
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "priority",
                        Float.toString(Utilities.daysBetweenFloat(Utilities.getDateTime(),
                                intent.getStringExtra("nextReviewOn"))));
            } else {
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "priority", null);
            }
        }
    };

    /**
     * Row indices chosen for a combined run, read from the ai_verses argument;
     * LoadCombinedVerseText and setVerseTextColours rely on it.
     */
    List<Integer> aiVersesToType = new ArrayList<>();
    /**
     * Offset in ssbOriginalText where each verse of a combined run starts, keyed by row index.
     */
    HashMap<Integer, Integer> dVerseStartIndices = new HashMap<>();
    private int iLeftOffset = 0;

    /**
     * Fragments need a public no-argument constructor; all inputs arrive through getArguments.
     */
    public FragMemorizeOld() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle("FragMemorize");

        context = getActivity();

        // Show dialog if it hasn't been shown yet
        if (!Utilities.GetPreferenceBoolean("TypingScreen", context)) {
            // The flag is saved before the dialog shows, so the intro appears only on the first
            // visit to this screen.
            Utilities.SavePreferenceBoolean("TypingScreen", true, context);
            new AlertStacked(context)
                    .setTitle(getResources().getString(R.string.memorize_typing_title))
                    .setMessage(getResources().getString(R.string.memorize_typing_msg))
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .setNeutralButton(getResources().getString(R.string.memorize_prefs), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Utilities.HideKeyboard(context);
                            Utilities.transact(context, new FragPreference(), "FragPreferences", false);
                        }
                    })
                    .show();
        }
        // collectionGuid picks the source in LoadCollection: a category guid, or the special
        // values review and Master.
        sCollectionGuid = getArguments().getString("collectionGuid");
        sForceVerseGuid = getArguments().getString("sForceVerseGuid");
        sVerseGuid = getArguments().getString("memoryVerseGuid");
        // iIndex is the starting position; loadVerse replaces it once if memoryVerseGuid matches a
        // row.
        _verseIndex = getArguments().getInt("iIndex");
        iStartingVerseIndex = _verseIndex;
        // Only the presence of reviewAll matters, not its value.
        bCombineVerses = getArguments().getString("reviewAll") != null;

		// Data
        LoadCollection(savedInstanceState == null);

		// TypingMode preference 0 selects first-letter mode, where one key stands for a whole
		// word.
		bFirstLetterOnly = Utilities.GetPreferenceInt("TypingMode", 0, context) == 0;

        bAutoChangeToNumericKeyboard = Utilities.GetPreferenceBoolean("AutoChangeToNumericKeyboard", !Utilities.IsSamsungGalaxyS4(), context);

		// Load key mappings
		LoadKeyMappings();

        // Clears the cross-screen preference flags so onViewCreated acts only on flags set after
        // this fragment was created.
        resetDataPassingFlags();

        setHasOptionsMenu(true);

		mIsVerseMatched = false;
    }

    /**
     * Builds the menu unless a modal fragment covers the screen. Ids 11 and 12 open edit and
     * drawing, and ids from 100 are the verse's categories. Phones in portrait get modes 14–16
     * plus a Typing Mode action; tablets and landscape get an options entry (13) and direct
     * actions for the three modes.
     */
    @Override
    @TargetApi(11)
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

        if(!bShowingModalFragment) {
            menu.addSubMenu(0, 11, 0, getResources().getString(R.string.memorize_edit));
            menu.addSubMenu(0, 12, 0, getResources().getString(R.string.memorize_draw));
            // Categories are fetched for the current row on every menu build. Uncategorized is
            // left out but keeps its index, so the ids can have gaps.
            if (rsCollectionVerses.recordCount > 0) {
                rsCategories = ScriptureBrain.getInstance(context).getCategoriesForVerse(rsCollectionVerses.getRow(getVerseIndex()).getData("memoryVerseGuid"));
                for(int iCategory = 0; iCategory < rsCategories.recordCount; iCategory++) {
                    String sCategory = rsCategories.getRow(iCategory).getData("CategoryName");
                    if(sCategory != null && !sCategory.equals("Uncategorized")) {
                        menu.addSubMenu(0, 100 + iCategory, 0, sCategory);
                    }
                }
            }

            if (!Utilities.isTablet(context) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                menu.add(0, 14, 0, getResources().getString(R.string.memorize_type_it));
                menu.add(0, 15, 0, getResources().getString(R.string.memorize_it));
                menu.add(0, 16, 0, getResources().getString(R.string.memorize_master_it));

                MenuItem miTitle = menu.add(getResources().getString(R.string.memorize_typing_mode))
                        .setTitle(getResources().getString(R.string.memorize_typing_mode))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                selectTypingMode();
                                return false;
                            }
                        });
                miTitle.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            else {
                menu.addSubMenu(0, 13, 0, getResources().getString(R.string.memorize_typing_options));

                MenuItem miTitle = menu.add(getResources().getString(R.string.memorize_type_it))
                        .setTitle(getResources().getString(R.string.memorize_type_it))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                setTypingModeLocal(getResources().getString(R.string.memorize_type));
                                return false;
                            }
                        });
                miTitle.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                miTitle = menu.add(getResources().getString(R.string.memorize_it))
                        .setTitle(getResources().getString(R.string.memorize_it))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                setTypingModeLocal(getResources().getString(R.string.memorize));
                                return false;
                            }
                        });
                miTitle.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                miTitle = menu.add(getResources().getString(R.string.memorize_master_it))
                        .setTitle(getResources().getString(R.string.memorize_master_it))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                setTypingModeLocal(getResources().getString(R.string.memorize_master));
                                return false;
                            }
                        });
                miTitle.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
    }

    /**
     * Dispatches the ids set in onCreateOptionsMenu. bVerseLoaded is cleared before leaving for
     * another screen so onResume reloads the verse on return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == 11)   {
			StopPlayback();     // Stop playback of audio when opening edit screen

			FragEditVerse fragEditVerse = new FragEditVerse();
			Bundle bundle = new Bundle();
			bundle.putString("verseGuid", sVerseGuid);
			bundle.putInt("from", 1);
			fragEditVerse.setArguments(bundle);

            Utilities.HideKeyboard(context);
            bVerseLoaded = false;
			Utilities.transact(context, fragEditVerse, "FragEditVerse");
        }
        else if (id == 12)   {
            // Drawing illustrations needs a license; unlicensed users get an upgrade prompt
            // instead.
            if (!Utilities.isLicensed(context)) {
                new AlertStacked(context)
                        .setTitle(getResources().getString(R.string.memorize_upgrade))
                        .setMessage(getResources().getString(R.string.memorize_upgrade_msg_ill))
                        .setPositiveButton(getResources().getString(R.string.memorize_upgrade_btn), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                bVerseLoaded = false;
                                Utilities.HideKeyboard(context);
                                Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
                            }
                        })
                        .setNeutralButton(getResources().getString(R.string.memorize_upgrade_no), null)
                        .setCancelable(true)
                        .show();
            } else {
                FragIllustrations fragIllustrations = new FragIllustrations();
                Bundle bundle = new Bundle();
                bundle.putString("sVerseGuid", sVerseGuid);
                fragIllustrations.setArguments(bundle);
                bVerseLoaded = false;
                Utilities.transact(context, fragIllustrations, "FragIllustrations", true, true);
            }
        }
        else if (id == 13)   { // Display typing mode picker dialog
			
			selectTypingMode();
		}
		else if (id == 14) { // Set typing mode to 'Type It'
			
			setTypingModeLocal(getResources().getString(R.string.memorize_type));
		}
		else if (id == 15) {  // Set typing mode to 'Memorize It'
			
			setTypingModeLocal(getResources().getString(R.string.memorize));
		}
		else if (id == 16) { // Set typing mode to 'Master It'
			
			setTypingModeLocal(getResources().getString(R.string.memorize_master));
		}
		else if (item.getItemId() >= 100)   {
			
			StopPlayback(); // Stop playback of audio when opening a category
	
			FragCollectionViewer fragColletionViewer = new FragCollectionViewer();
			Bundle bundle = new Bundle();
			// id - 100 is the row in rsCategories as of the last menu build.
			bundle.putString("collectionGuid", rsCategories.getRow(id - 100).getData("CategoryGuid"));
			fragColletionViewer.setArguments(bundle);
            Utilities.HideKeyboard(context);

            bVerseLoaded = false;
            Utilities.transact(context, fragColletionViewer, "FragCollectionViewer");
		}

        return super.onOptionsItemSelected(item);
    }

	/**
	 * Create the memorize view
	 */
	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container, 
			Bundle savedInstanceState) {

		// Inflates the layout, wires every audio control and the swipe handler, and installs the
		// TextWatcher that grades keys; the verse itself is loaded later, in onViewCreated or
		// onResume.
		final View v = inflater.inflate(R.layout.frag_memorize, container, false);
		llMemorize = (RelativeLayout) v.findViewById(R.id.llMemorize);
		llPlayEachEntry = (LinearLayout) v.findViewById(R.id.llPlayEachEntry);
		llPlayOnlyTheNext = (LinearLayout) v.findViewById(R.id.llPlayOnlyTheNext);
		llReferenceDrill = (LinearLayout) v.findViewById(R.id.llReferenceDrill);
		llShuffle = (LinearLayout) v.findViewById(R.id.llShuffle);
		ivIllustration = (ImageView) v.findViewById(R.id.ivIllustration);
		imgAudioRecorder = (ImageView) v.findViewById(R.id.imgAudioRecorder);
		llControls = (LinearLayout) v.findViewById(R.id.llControls);
		// Hidden until playback starts; the playback paths reveal it after a short delay.
		llControls.setVisibility(View.GONE);

		//"Play Collection"
		tbPlayCollection = (ToggleButton) v.findViewById(R.id.tbPlayCollection);
		// Restored from the Audio_PlayEntireCollection preference; each change is saved back and
		// pushed to the audio service.
		tbPlayCollection.setChecked(Utilities.GetPreferenceBoolean("Audio_PlayEntireCollection", false, context));
		tbPlayCollection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {

				Utilities.SavePreferenceBoolean("Audio_PlayEntireCollection", isChecked, context);
				SendAudioControlValues();
			}
		});

		//"Reference Drill" checkbox
		tbReferenceDrill = (ToggleButton) v.findViewById(R.id.tbReferenceDrill);
		tbReferenceDrill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {

				SendAudioControlValues();
			}
		});

		//Create the progress bar highlighting how many verses will be played further down the collection
		pbPlayNext = (ProgressBar) v.findViewById(R.id.pbPlayNext);

		tvPlayNext = (TextView) v.findViewById(R.id.tvPlayNext);

		//Play Reference - cycles through FIRST, LAST and off
		tbPlayReference = (ToggleButton) v.findViewById(R.id.tbPlayReference);
		// Three-state cycle off, FIRST, LAST, off. Checking from off shows FIRST. Unchecking while
		// FIRST relabels it LAST and checks it again. Unchecking while LAST relabels it FIRST and
		// leaves it off.
		tbPlayReference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				//Ignore events triggered by the change below
				if (bChangingMultiToggle) {
					return;
				}

				//Going off from FIRST moves to LAST instead
				if (!isChecked && tbPlayReference.getTextOn().equals("FIRST")) {
					tbPlayReference.setTextOn("LAST");
					//Prevent any events from firing when we change the toggle state
					bChangingMultiToggle = true;
					tbPlayReference.setChecked(true);
					bChangingMultiToggle = false;
				} else {
					tbPlayReference.setTextOn("FIRST");
				}

				//Fire everything after 250ms
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						SendAudioControlValues();
					}
				}, 250);
			}
		});

		//Volume slider
		sbVolume = (SeekBar) v.findViewById(R.id.sbVolume);
		sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every step of the slider is sent straight to the audio service.
				iVolume = progress;
				SendAudioControlValues();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		//Pick or stop the background music
		btnMusic = (Button) v.findViewById(R.id.btnMusic);
		btnMusic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					//Get permission if we don't have it
					// From API 33 audio files are read with READ_MEDIA_AUDIO; the storage grant is for older versions.
					String sPermission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? "android.permission.READ_MEDIA_AUDIO" : Manifest.permission.READ_EXTERNAL_STORAGE;
					// Without the read permission the request is made and this click ends; the
					// user presses again once it is granted.
					if (context.checkSelfPermission(sPermission) != PackageManager.PERMISSION_GRANTED) {

						//Get the permission...
						requestPermissions(new String[]{sPermission}, 12);
						return;
					}
				}

				//Check whether or not we have a music track set
				if (!Utilities.GetPreferenceString("BGMusic", context.getApplicationContext()).equals("")) {

					new AlertStacked(context)
							.setTitle(getResources().getString(R.string.memorize_music_title))
							.setMessage(getResources().getString(R.string.memorize_music_msg))
							.setPositiveButton(getResources().getString(R.string.memorize_music_btn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									//Pause playback
									context.sendBroadcast(new Intent("msg_Pause"));

									//Take them to the gallery...
									Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
									Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.memorize_music_gallery));
									// Request code 1; onActivityResult forwards the returned URI
									// as the new background track.
									startActivityForResult(chooser, 1);
								}
							})
							.setNeutralButton(getResources().getString(R.string.memorize_music_stop), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									//Remove the background music reference...
									Utilities.SavePreferenceString("BGMusic", "", context);
									// The cleared preference is matched by broadcasting an empty
									// path.
									context.sendBroadcast(new Intent("msg_SetBGMusic").putExtra("sPathAndFileName", ""));
								}
							})
							.setNegativeButton(getResources().getString(R.string.cancel), null)
							.show();
				} else {

					//Pause playback
					context.sendBroadcast(new Intent("msg_Pause"));

					//Take them to the gallery...
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
					Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.memorize_music_gallery));
					startActivityForResult(chooser, 1);
				}
			}
		});

		//Stop playback button
		btnStop = (Button) v.findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				StopPlayback();
			}
		});

		//Start recording button
		btnRecord = (Button) v.findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Recording needs a license; unlicensed users get the upgrade prompt and nothing
				// is recorded.
				if (!Utilities.isLicensed(context)) {

					new AlertStacked(context)
							.setTitle(getResources().getString(R.string.memorize_upgrade))
							.setMessage(getResources().getString(R.string.memorize_upgrade_msg_audio))
							.setPositiveButton(getResources().getString(R.string.memorize_upgrade_btn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									//Go to upgrade page
									bVerseLoaded = false;
									Utilities.HideKeyboard(context);
									Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
								}
							})
							.setNeutralButton(getResources().getString(R.string.memorize_upgrade_no), null)
							.setCancelable(true)
							.show();

					return;
				}

				//Check whether we're currently recording (to stop)...
				if (bRecording) {

					//When you stop recording a reference, badge the user!
					if (bRecordingReference) {
						RewardsSystemMethods.giveBadge(getResources().getString(R.string.memorize_recording_artist), context);
					}

					//Done recording, for now, either way...
					StopRecording(false);

				} else {    //Start recording

					//Change the text to tell the user what will happen...
					btnRecord.setText(getResources().getString(R.string.memorize_recording_stop));

					//If the user has already made an audio recording...
					if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {

						final View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_overwrite_recording, null);

						//Allow them to overwrite just this portion...
						final Dialog dlgOverwrite = new AlertDialog.Builder(context)
								.setTitle(getResources().getString(R.string.memorize_recording_overwrite))
								.setView(dialogView)
								.create();

						//Just the verse
						((Button) dialogView.findViewById(R.id.btnYes)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								dlgOverwrite.dismiss();
								beginRecording(false, 1);
							}
						});

						//Rerecord just the reference
						((Button) dialogView.findViewById(R.id.btnRerecord)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								dlgOverwrite.dismiss();
								beginRecording(true, 1);
							}
						});

						//Delete the recording
						((Button) dialogView.findViewById(R.id.btnDelete)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								dlgOverwrite.dismiss();
								new AlertStacked(context)
										.setTitle(getResources().getString(R.string.memorize_recording_delete))
										.setMessage(getResources().getString(R.string.memorize_recording_delete_msg))
										.setPositiveButton(getResources().getString(R.string.memorize_recording_delete_yes), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

												//Set the button back to normal...
												btnRecord.setText(getResources().getString(R.string.memorize_recording_delete_rec));

												//Delete the file...
												File fDestination = new File(getFileName(false));
												if (fDestination.exists()) {
													fDestination.delete();
												}

												//Delete the reference file...
												fDestination = new File(getFileName(true));
												if (fDestination.exists()) {
													fDestination.delete();
												}

												//Mark the verse as having no recording
												rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "VerseAudioRecorded", "0");

												//Mark the scripture reference as having no recording
												rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "ReferenceAudioRecorded", "0");

												//Commit to DB...
												MemoryVerse mvOriginal = new MemoryVerse(context, rsCollectionVerses.getRow(getVerseIndex()).getData("memoryVerseGuid"));

												//Update the fields...
												mvOriginal.ReferenceAudioRecorded = "0";
												mvOriginal.VerseAudioRecorded = "0";

												//Save...
												mvOriginal.save();

												//Keep this fragment from reloading itself in response to its own edit
												bIgnoreReload = true;
												// sendBroadcastSync delivers before it returns, so
												// bIgnoreReload covers the whole dispatch and only
												// other listeners react.
												LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("msg_VerseEdited"));
												bIgnoreReload = false;
											}
										}).
										setNegativeButton(getResources().getString(R.string.memorize_recording_delete_no), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {

												//Set the button back to normal...
												btnRecord.setText(getResources().getString(R.string.memorize_recording_delete_rec));
											}
										}).
										show();

							}
						});

						//User wants to Cancel - the button should be back to normal (no recording in progress)
						((Button) dialogView.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {

								//Set the button back to record again...
								btnRecord.setText(getResources().getString(R.string.memorize_recording_delete_rec));

								dlgOverwrite.dismiss();
							}
						});

						dlgOverwrite.show();

					} else {
						//Just make a new recording
						beginRecording(false, 1);
					}
				}
			}
		});

		//Playback button
		btnPlay = (Button) v.findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!Utilities.isLicensed(context)) {

					new AlertStacked(context)
							.setTitle(getResources().getString(R.string.memorize_upgrade))
							.setMessage(getResources().getString(R.string.memorize_upgrade_msg_audio))
							.setPositiveButton(getResources().getString(R.string.memorize_upgrade_btn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									//Go to upgrade page
									bVerseLoaded = false;
									Utilities.HideKeyboard(context);
									Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
								}
							})
							.setNeutralButton(getResources().getString(R.string.memorize_upgrade_no), null)
							.setCancelable(true)
							.show();

					return;
				}

				// READ_PHONE_STATE is requested before playback; request 11 in
				// onRequestPermissionsResult then calls playAudio whatever the answer.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

					//Get permission if we don't have it
					if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

						//Get the permission...
						requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 11);
					} else {
						playAudio();
					}
				} else {
					playAudio();
				}
			}
		});

		//Pause/Resume playback button
		btnPauseResume = (Button) v.findViewById(R.id.btnPauseResume);
		btnPauseResume.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The label shows the state: the play label means paused, so a click resumes and
				// shows the pause bars, and the reverse.
				if (btnPauseResume.getText().toString().equals(getResources().getString(R.string.memorize_play))) {
					context.sendBroadcast(new Intent("msg_Resume"));
					btnPauseResume.setText("| |");
				} else {
					context.sendBroadcast(new Intent("msg_Pause"));
					btnPauseResume.setText(getResources().getString(R.string.memorize_play));
				}
			}
		});

		//Play each entry
		tvPlayEachEntry = (TextView) v.findViewById(R.id.tvPlayEachEntry);
		((Button) v.findViewById(R.id.btnPlayEachEntryPlus)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				iPlayEachEntry++;
				// Capped at 25 plays per entry.
				if (iPlayEachEntry > 25) {
					iPlayEachEntry = 25;
				}
				SendAudioControlValues();
			}
		});
		((Button) v.findViewById(R.id.btnPlayEachEntryMinus)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				iPlayEachEntry--;
				if (iPlayEachEntry < 1) {
					iPlayEachEntry = 1;
				}
				SendAudioControlValues();
			}
		});

		//Play collection +/-
		((Button) v.findViewById(R.id.btnPlayNextPlus)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				//The count starts from the current verse
				if (iPlayNext == 0) {
					// The first press anchors the count to the current verse.
					iStartIndex = _verseIndex;
				}

				// Grows only while iStartIndex + iPlayNext is below the last row. Example: with 10
				// rows and a start of 6, the bar maximum is 3 and iPlayNext can reach 3.
				if ((iPlayNext + iStartIndex) < (rsCollectionVerses.recordCount - 1)) {
					iPlayNext++;
				}

				pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
				// An iPlayNext of 0 fills the bar.
				pbPlayNext.setProgress((iPlayNext > 0) ? iPlayNext : pbPlayNext.getMax());
				SendAudioControlValues();
			}
		});
		((Button) v.findViewById(R.id.btnPlayNextMinus)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (iPlayNext > 0) {
					iPlayNext--;
				}

				pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
				pbPlayNext.setProgress((iPlayNext > 0) ? iPlayNext : pbPlayNext.getMax());
				SendAudioControlValues();
			}
		});

		//Randomize?
		tbShuffle = (ToggleButton) v.findViewById(R.id.tbShuffle);
		tbShuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// Switching shuffle on draws a fresh order; switching it off only clears the flag
				// and keeps the old array.
				bRandomize = isChecked;

				if (isChecked) loadRandomVerseIndices();

				SendAudioControlValues();
			}
		});

		LinearLayout llContainer = (LinearLayout) v.findViewById(R.id.llContainer);
		svVerseText = (ScrollView) v.findViewById(R.id.svVerseText);
		tvOriginal = (TextView) v.findViewById(R.id.tvOriginal);
		txtInput = (EditText) v.findViewById(R.id.txtInput);
		tvStats = (TextView) v.findViewById(R.id.tvStats);

		// Base colour for text without spans. Grey spans elsewhere use the same value, which
		// onSaveInstanceState uses to skip them.
		tvOriginal.setTextColor(Color.parseColor("#999999"));

		//Set font size
		int nFontSize = Utilities.GetPreferenceInt("FontSize", 2, context);

		// FontSize preference 0 to 4 picks one of five dimensions; any other value keeps the
		// layout's size.
		if (nFontSize == 0) {
			tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimensionPixelSize(R.dimen.Font_XSmall2));
		} else if (nFontSize == 1) {
			tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimensionPixelSize(R.dimen.Font_XSmall));
		} else if (nFontSize == 2) {
			tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimensionPixelSize(R.dimen.Font_Medium));
		} else if (nFontSize == 3) {
			tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimensionPixelSize(R.dimen.Font_XLarge));
		} else if (nFontSize == 4) {
			tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimensionPixelSize(R.dimen.Font_XLarge2));
		}

		// Asks the parents of the container not to intercept touches, so the scroll view's swipe
		// handling receives them.
		llContainer.requestDisallowInterceptTouchEvent(true);

		//Swipe touch handler
		svVerseText.setOnTouchListener(new OnSwipeTouchListener(context) {

			/**
			 * Show the keyboard on touch unless audio is playing
			 */
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Touching the text brings the keyboard back except during playback, when it stays
				// hidden.
				if (!bPlaying)
					Utilities.ShowKeyboard(context, txtInput);

				return super.onTouch(v, event);
			}

			/**
			 * OnSwipeRight - shows the previous verse in the collection.
			 */
			public void onSwipeRight() {

				//While in combined verse mode, do the default behavior
				if (bCombineVerses) {

					Log.e("Swipe Previous", "Swipe Previous");

					//Load previous verse...
					cmdPrevious();
				} else {

					//Slide the text out to the right
					TranslateAnimation anim = new TranslateAnimation(0, svVerseText.getWidth(), 0, 0);
					anim.setDuration(100);
					anim.setAnimationListener(new Animation.AnimationListener() {

						/**
						 * Loads the previous verse once the text has slid out and slides it back in
						 */
						public void onAnimationEnd(Animation animation) {

							//Get rid of the animation...
							svVerseText.clearAnimation();

							cmdPrevious();

							//Keep playback in step with the shown verse
							if (bPlaying) {

								// If the newly shown verse has a recording the service moves to
								// it; otherwise playback stops, so audio follows the verse on
								// screen.
								if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
									context.sendBroadcast(new Intent("msg_ChangeVerseIndex").putExtra("_verseIndex", _verseIndex));
								} else {
									StopPlayback();
								}
							}

							//Move the new view in...
							TranslateAnimation anim = new TranslateAnimation((-1 * svVerseText.getWidth()), 0, 0, 0);
							anim.setDuration(100);
							anim.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation animation) {
									svVerseText.clearAnimation();
								}

								public void onAnimationRepeat(Animation animation) {
								}

								public void onAnimationStart(Animation animation) {
								}
							});

							//Begin the animation
							svVerseText.startAnimation(anim);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});

					//Begin the animation
					svVerseText.startAnimation(anim);
				}
			}

			/**
			 * OnSwipeLeft - shows the next verse in the collection.
			 */
			public void onSwipeLeft() {

				//While in combined verse mode, do the default behavior
				if (bCombineVerses) {

					Log.e("Swipe Previous", "Swipe Previous");

					//Load the previous verse...
					cmdPrevious();
				} else {

					//Slide the text out to the left
					TranslateAnimation anim = new TranslateAnimation(0, (-1 * svVerseText.getWidth()), 0, 0);
					anim.setDuration(100);
					anim.setAnimationListener(new Animation.AnimationListener() {

						/**
						 * Loads the next verse once the text has slid out and slides it back in
						 */
						public void onAnimationEnd(Animation animation) {

							//Get rid of the animation...
							svVerseText.clearAnimation();

							//Load the next verse...
							cmdNext(false);

							//Keep playback in step with the shown verse
							if (bPlaying) {

								if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
									context.sendBroadcast(new Intent("msg_ChangeVerseIndex").putExtra("_verseIndex", _verseIndex));
								} else {
									StopPlayback();
								}
							}

							//Move the new view in...
							TranslateAnimation anim = new TranslateAnimation(svVerseText.getWidth(), 0, 0, 0);
							anim.setDuration(100);
							anim.setAnimationListener(new Animation.AnimationListener() {
								public void onAnimationEnd(Animation animation) {
									svVerseText.clearAnimation();
								}

								public void onAnimationRepeat(Animation animation) {
								}

								public void onAnimationStart(Animation animation) {
								}
							});

							//Begin the animation
							svVerseText.startAnimation(anim);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});

					//Begin the animation
					svVerseText.startAnimation(anim);
				}
			}
		});

		//##------------------------------------####
		//## Start of input event monitoring....    ##
		//##------------------------------------####

		txtInput.addTextChangedListener(new TextWatcher() {

			// Time of the last accepted key; a key within 50 ms of it is dropped.
			private long lTimeStamp = 0; //Time of the last accepted keystroke

			// Grades one key per call; txtInput is cleared after every key, so only the last
			// character is read. The key is checked against the next character or, in first-letter
			// mode, the next word's first letter. The result is echoed into ssbCompletedText and
			// coloured in ssbOriginalText, and the last key scores the verse.
			public void afterTextChanged(Editable input) {

				//Ignore input while a keystroke is being processed
				if (!bListenForTextChanges) {
					input.clear();
					return;
				}

				//Analyze each key stroke to see if it matches what we're expecting, if so show the modification...
				String sReceivedKey = input.toString();

				// When several characters are present at once, only the last one is graded.
				if (sReceivedKey.length() > 1) {

					//Get the last character only
					sReceivedKey = sReceivedKey.substring(sReceivedKey.length() - 1, sReceivedKey.length());
				}

				if (sReceivedKey == null || sReceivedKey.equals(null) || sReceivedKey.toString().equals("") || sReceivedKey.length() <= 0) {
					input.clear();
					return;
				}

				//Ignore SPACEBAR hits in first letter only mode
				if ((bFirstLetterOnly) && sReceivedKey.toString().equals(" ")) {
					input.clear();
					return;
				}

				//NOTE: Avoid receiving input faster than 50 ms
				long lCurrentTime = new DateTime().getMillis();
				// A key within 50 ms returns before the gate closes and without clearing the
				// field, so it stays there until a later callback reads the last character.
				if (lCurrentTime < (lTimeStamp + 50)) {
					return;
				} else {
					lTimeStamp = lCurrentTime;
				}

				//Set this to false so we don't receive new events until we are done
				bListenForTextChanges = false;

				//Convert to lowercase
				String sReceivedChar = sReceivedKey.toString().toLowerCase();

				//Let the title fade out as they work on the verse...
				int nAlpha;
				// The title fades as progress grows. Example in first-letter mode: with 27 words,
				// iWordIndex 9 gives (10 / 20) * 255 = 127, so the title alpha becomes 128. It
				// reaches full fade 7 words, or 49 characters, before the end.
				if (bFirstLetterOnly) {
					nAlpha = (int) (((iWordIndex + 1.0f) / (asVerseWords.size() - 7.0f)) * 255.0f);
				} else {
					nAlpha = (int) (((iCurrentChar + 1.0f) / (sFullVerseText.length() - 49.0f)) * 255.0f);
				}

				//Prevent oversteps... (and keep in mind we take it from 255!)
				if (nAlpha >= 255) {
					nAlpha = 255;
				}

				// setTitle receives 255 - nAlpha, so the title goes from opaque to invisible as
				// typing proceeds.
				setTitle(getActivity(), sVerseReference, 255 - nAlpha);

				//Number of characters before the verse number in combined mode (none on the first verse)
				int iNumerics = 1;
				// The first verse of a combined run has no leading space, so its number starts at
				// offset 0 rather than 1.
				if ((bCombineVerses) && (_verseIndex == iStartingVerseIndex)) {
					iNumerics = 0;
				}

				//At the start of the verse in Memorize or Master mode, change the alpha of the image
				if (((bFirstLetterOnly) && (iWordIndex == 0)) || ((!bFirstLetterOnly) && (iCurrentChar == 0))) {
					// At the first key of a verse in Memorize or Master, the illustration dims to
					// alpha 15.
					if ((sMode.equals("Memorize")) || (sMode.equals("Master"))) {
						setIllustrationAlpha(15, img);
					}
				}

				//Check a whole letter - NORMAL MODE -
				if (!bFirstLetterOnly) {

					//Characters filled in automatically before the typed one
					String sCurrentChar = "";
					boolean bInsertedVerseStart = false;
					String sCorrectKey;
					char cReceivedKey, cCorrectKey;

					//The verse characters the typed key stands for
					if (isAscii(sReceivedChar.charAt(0))) {
						sCorrectKey = hmKeyMappings.get(sReceivedChar.charAt(0));
					} else {
						sCorrectKey = String.valueOf(sReceivedChar.charAt(0));
					}

					cReceivedKey = sReceivedChar.charAt(0);

					//The expected character from the verse, lowercased
					cCorrectKey = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));

					//We need to skip ahead if it's the beginning of a verse...
					if (bCombineVerses) {

						//On a following verse the first character is filled in
						if ((_verseIndex > iStartingVerseIndex) && (iCurrentChar == 0)) {

							iSkippedChars++;
							iCurrentChar++;
							sCurrentChar += cCorrectKey;

							//Grab the NEXT char from the verse...
							cCorrectKey = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
						}

						//Now we need to check for verse numbers at the beginning...
						if (iCurrentChar == iNumerics + 0) {

							//Unless the user typed a digit, fill in the verse number
							Pattern rgxIsInteger = Pattern.compile("[0-9]");
							if (!rgxIsInteger.matcher(Character.toString(cReceivedKey)).matches()) {

								int nAutoFilledChars = sVerseStart.length();

								//Add them to the skip total for stats processing later
								iSkippedChars += nAutoFilledChars;

								//Update the position we're at in the full verse because we just skipped ahead...
								iCurrentChar += nAutoFilledChars;
								sCurrentChar += sVerseStart;

								//Grab the NEXT char from the verse...
								cCorrectKey = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
								bInsertedVerseStart = true;
							}
						}
					}

					//Autocomplete characters that aren't letters or digits, unless the user typed that very character
					Pattern rgxIsValidKey = Pattern.compile("[^a-zA-Z0-9]");

					boolean bWasAutoCompletedChar = false;
					boolean bReachedVerseEnd = false;
					// Punctuation and spaces are filled in until a letter or digit is expected,
					// unless the key is that very character. Example: at ", joy" a typed 'j' fills
					// ',' and ' ' (two skips) and grades 'j'. A typed ',' matches the comma itself
					// and counts as correct.
					while (rgxIsValidKey.matcher(Character.toString(cCorrectKey)).matches()) {

						if (cCorrectKey == cReceivedKey) {
							bWasAutoCompletedChar = true;
							break;
						}

						//Skip this character
						iSkippedChars++;
						iCurrentChar++;
						sCurrentChar += cCorrectKey;

						//Make sure we don't go too far...
						if (iCurrentChar < sFullVerseText.length()) {
							cCorrectKey = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
						} else {
							// Reaching the end here means only filler remained: no key is graded,
							// and the end-of-verse check below fires.
							bReachedVerseEnd = true;
							break;
						}
					}

					boolean bWrongKey = false;
					if (!bReachedVerseEnd) {

						//Either they typed the correct char, or an incorrect one
						iCurrentChar++;

						//Phone keypad for digits, text keyboard otherwise
						if ((bAutoChangeToNumericKeyboard) && (iCurrentChar < sFullVerseText.length()) && (Character.toString(sFullVerseText.charAt(iCurrentChar)).matches("\\d+"))) {
							txtInput.setInputType(3);
						} else {
							txtInput.setInputType(524417);
						}

						// Wrong when the key was neither the filler itself nor mapped to the
						// expected character. Example: 'a' maps to "aqwsz", so an expected 's'
						// counts as correct but an expected 'd' does not.
						if (!bWasAutoCompletedChar && ((sCorrectKey == null) || (sCorrectKey.indexOf(cCorrectKey) < 0))) {
							//Wrong key
							int nFinalChar = (iCurrentChar - 1);

							//If we're combining, leave out the inserted verse number
							if (bCombineVerses) {
								// The stored index is relative to the verse text without its
								// prefix. Example: " 16For" with a wrong key at 'F' gives
								// iCurrentChar 4, so 3 - 2 - 1 = 0, the first letter of the verse
								// text.
								nFinalChar -= sVerseStart.length();
								nFinalChar -= (getVerseIndex() == iStartingVerseIndex) ? 0 : 1;
							}

							//Track the errors
							sbErrorIndices.append(Integer.toString(nFinalChar));
							sbErrorIndices.append(',');

							//Check for and execute vibration
							if (bVibrateOnError) {
								// Vibration and beep failures are ignored so grading carries on.
								try {
									Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
									vibrator.vibrate(250);
								} catch (Exception e) {
								}
							}

							//Check for and execute beep
							if (bBeepOnError) {
								try {
									if (tg != null) {
										tg.startTone(ToneGenerator.TONE_PROP_BEEP);
									}
								} catch (Exception e) {
								}
							}
							bWrongKey = true;
						} else {
							//Got it right!
							iKeyStrokesCorrect++;
						}
					}

					int nVerseStartLength = sVerseStart.length();

					//Add all the filled in characters + the one the user typed
					SpannableStringBuilder ssbBuffer;
					SpannableStringBuilder ssbOriginalBuffer;

					// The echo holds the filled characters plus the graded position, taken from
					// the verse rather than the key, so it shows the verse's own spelling.
					ssbBuffer = new SpannableStringBuilder(sCurrentChar + (bReachedVerseEnd ? "" : sFullVerseText.charAt(iCurrentChar - 1)));
					ssbOriginalBuffer = new SpannableStringBuilder(sCurrentChar + (bReachedVerseEnd ? "" : sFullVerseText.charAt(iCurrentChar - 1)));

					//Shrink the verse numbers...
					if (bCombineVerses) {
						// Verse numbers get the same 0.45 size used in LoadCombinedVerseText: the
						// whole number when it was filled in, or the typed digit while the
						// position is still inside the number.
						if (bInsertedVerseStart) {
							ssbBuffer.setSpan(new RelativeSizeSpan(0.45f), iNumerics, iNumerics + nVerseStartLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							ssbOriginalBuffer.setSpan(new RelativeSizeSpan(0.45f), iNumerics, iNumerics + nVerseStartLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						} else if (iCurrentChar <= (nVerseStartLength + iNumerics)) {
							ssbBuffer.setSpan(new RelativeSizeSpan(0.45f), sCurrentChar.length(), ssbBuffer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							ssbOriginalBuffer.setSpan(new RelativeSizeSpan(0.45f), sCurrentChar.length(), ssbBuffer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}

					//Append this new stack to the current completed text, but keep track of the size before we do
					int nSBLength = ssbCompletedText.length();
					ssbCompletedText.append(ssbBuffer);

					//Also apply all these spans to the original text
					int nFinalLength = ssbCompletedText.length();
					// Earlier colour spans are cut out of the range first, so the new red or black
					// span is the only foreground colour there.
					splitSpansFromRange(nSBLength, nFinalLength, ssbOriginalText);

					//Red for a wrong key, black otherwise
					if (bWrongKey) {
						ssbOriginalText.setSpan(new ForegroundColorSpan(0xFFFF0000), nSBLength, nFinalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						ssbOriginalText.setSpan(new ForegroundColorSpan(0xFF000000), nSBLength, nFinalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}

					// The view is refreshed from a posted runnable, after this callback returns.
					new Handler().postDelayed(new Runnable() {
						public void run() {

							tvOriginal.setText(ssbOriginalText);
						}
					}, 1L);
				} else //Check a word!
				{

					//Skip blank words in the verse
					int iLetterSkips = 0;
					// Empty entries come from doubled whitespace or the leading space of a
					// combined verse. Each adds one space to the echo and sets the one-character
					// shift used for the coloured range.
					while (iWordIndex < asVerseWords.size()) {

						if ((asVerseWords.get(iWordIndex)).length() == 0) {

							ssbCompletedText.append(" ");

							//And let the user skip ahead...
							iWordIndex++;
							iSentenceCount++;
							iLetterSkips = 1;
						} else {
							break;
						}
					}

					//The verse characters the typed key stands for
					String sCorrectKey;
					if (isAscii(sReceivedChar.charAt(0))) {
						sCorrectKey = hmKeyMappings.get(sReceivedChar.charAt(0));
					} else {
						sCorrectKey = String.valueOf(sReceivedChar.charAt(0));
					}

					//Get the current word we're working with....
					sCurrentWord = asVerseWords.get(iWordIndex);
					int nCurrentWordLength = sCurrentWord.length();

					//The first character of the word, lowercased
					char cCorrectChar = sCurrentWord.toLowerCase().charAt(0);

					//We need to check for verse numbers at the beginning...
					if ((bCombineVerses) && (iWordIndex == iNumerics)) {

						//Unless the user typed a digit, fill in the verse number
						Pattern rgxIsInteger = Pattern.compile("[0-9]");
						if (!rgxIsInteger.matcher(Character.toString(sReceivedChar.charAt(0))).matches()) {

							int nAutoFilledChars = sVerseStart.length();

							//Add them to the skip total for stats processing later
							iSkippedChars += nAutoFilledChars;

							//Update the position we're at in the full verse because we just skipped ahead...
							iWordIndex += nAutoFilledChars;
							iCharacterPosition += nAutoFilledChars;
							ssbCompletedText.append(sVerseStart);

							//Reset all that we've already checked...
							sCurrentWord = asVerseWords.get(iWordIndex);
							nCurrentWordLength = sCurrentWord.length();
							cCorrectChar = sCurrentWord.toLowerCase().charAt(0);
						}
					}

					// Leading quotes, brackets, dashes and asterisks are passed over to reach the
					// first real letter. i starts at 1 because charAt(0) was already read; a word
					// made only of such marks ends on its last character.
					int i = 1;

					//Skip any punctuation at the beginning of the word...
					while ((i < sCurrentWord.length()) && ((cCorrectChar == '\'') || (cCorrectChar == '"') ||
							(cCorrectChar == '(') || (cCorrectChar == '-') || (cCorrectChar == '*') || (cCorrectChar == '[') || (cCorrectChar == '{') ||
							(cCorrectChar == '<')))
					{
						cCorrectChar = sCurrentWord.toLowerCase().charAt(i);
						i++;
					}

					//Check against user's
					int nWrongWordGuesses = 0;
					// Correct when the expected first letter is among the characters mapped to the
					// typed key.
					if ((sCorrectKey != null) && (sCorrectKey.indexOf(cCorrectChar) >= 0)) { //They got it right!

						iKeyStrokesCorrect++;
					} else { //They got it wrong

						// As in letter mode, the stored index counts words of the verse text
						// alone. In combined mode the digit words and, after the first verse, the
						// empty leading word are subtracted.
						int nFinalWordCount = iWordIndex;

						//If we're combining, leave out the inserted verse number
						if (bCombineVerses) {
							nFinalWordCount -= sVerseStart.length();
							nFinalWordCount -= (getVerseIndex() == iStartingVerseIndex) ? 0 : 1;
						}

						sbErrorIndices.append(Integer.toString(nFinalWordCount));
						sbErrorIndices.append(',');

						//Check for and execute vibration
						if (bVibrateOnError) {
							try {
								Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
								vibrator.vibrate(250);
							} catch (Exception e) {
							}
						}

						//Check for and execute beep
						if (bBeepOnError) {
							try {
								if (tg != null) {
									tg.startTone(ToneGenerator.TONE_PROP_BEEP);
								}
							} catch (Exception e) {
							}
						}

						nWrongWordGuesses++;
					}

					//Separator before the word
					String sWhitespace = "";

					//No separator before the first word or inside the inserted verse number
					if ((iWordIndex != 0) && (!bCombineVerses || (iWordIndex > (sVerseStart.length() + iNumerics)))) {
						sWhitespace += ' ';
					}

					iWordIndex++;
					String sNextWord = "";
					if (iWordIndex < asVerseWords.size()) //Make sure we don't get an index out of bounds exception
					{
						sNextWord = asVerseWords.get(iWordIndex);
					}
					// Branches on where the next word lies: exactly at the start of the reference,
					// still in the verse, or inside the reference.
					if (iWordIndex == asVerseWords.size() - asVerseReferenceWords.size()) { //The reference comes next

						// Switches to the numeric keyboard before the first reference word when it
						// begins with a digit; bReloadKeyboard notes the change.
						if ((bAutoChangeToNumericKeyboard) && (sNextWord.matches("\\d+.*"))) {
							txtInput.setInputType(3);
							bReloadKeyboard = true;
						}
					} else if (iWordIndex < asVerseWords.size() - asVerseReferenceWords.size()) {
						//Words joined by a dash
						if (aiDashIndices.contains(iWordIndex)) {
							sWhitespace = "-";
						}
					} else {

						//In the reference, take the separator from the reference text
						if (sCurrentWord.matches("\\d+.*")) {

							int nLastReferenceIdx = sbTypedReference.length() - 1;
							if (nLastReferenceIdx >= 0) {
								sWhitespace = sVerseReference.substring(nLastReferenceIdx, nLastReferenceIdx + 1);

								if (sWhitespace.matches("\\d+.*")) {
									sWhitespace = "";
								}
							} else {
								sWhitespace = " ";
							}
						}

						//Phone keypad for digits, text keyboard otherwise
						if ((bAutoChangeToNumericKeyboard) && (sNextWord.matches("\\d+.*"))) {
							txtInput.setInputType(3);
						} else {
							txtInput.setInputType(524417);
						}

						sbTypedReference.append(sWhitespace + sCurrentWord);
						bReloadKeyboard = true;
					}

					ssbCompletedText.append(sWhitespace + sCurrentWord);

					//The span of this word in the original text
					int nStartingPos = iCharacterPosition + iLetterSkips;
					int nEndingPos = iCharacterPosition + iLetterSkips + sWhitespace.length() + nCurrentWordLength;

					//Also apply spans to the original text...
					splitSpansFromRange(nStartingPos, nEndingPos, ssbOriginalText);

					//Red for a wrong word, black otherwise
					if (nWrongWordGuesses > 0) {
						ssbOriginalText.setSpan(new ForegroundColorSpan(0xFFFF0000), nStartingPos, nEndingPos, 0);
					} else {
						ssbOriginalText.setSpan(new ForegroundColorSpan(0xFF000000), nStartingPos, nEndingPos, 0);
					}

					new Handler().postDelayed(new Runnable() {
						public void run() {

							tvOriginal.setText(ssbOriginalText);
						}
					}, 1L);

					// Moves past this word so the next range starts where it ends.
					iCharacterPosition += (nCurrentWordLength + sWhitespace.length() + iLetterSkips);
				}

				//Verse is done. User wins!
				boolean bResumeListening = true;
				// Done when every word has been graded in first-letter mode, or the last character
				// in letter mode.
				if (((bFirstLetterOnly) && (iWordIndex >= asVerseWords.size())) || ((!bFirstLetterOnly) && (iCurrentChar == sFullVerseText.length()))) { //Last word in the verse, or last character
					bResumeListening = false;
					String sHighlightButton = getResources().getString(R.string.memorize_highlight_next);

					float fAccuracy = 0.0f;

					bShowMemorizeAndMasterItButtons = false;

					//Don't include skipped characters in the accuracy
					if (bFirstLetterOnly) {
						// Filled-in words are left out of the denominator. Example: 10 expected
						// keys, none filled, 9 correct gives 90.0%, which meets the default target
						// of 90.
						fAccuracy = ((float) iKeyStrokesCorrect / (float) (iBlanksCount - iSkippedChars)) * 100.0f;
						iTotalBlanksCount += iBlanksCount;
					} else {
						fAccuracy = ((float) iKeyStrokesCorrect / (((float) sFullVerseText.length() - iSkippedChars))) * 100.0f;
					}

					// Run totals take this verse's figures before the next loadVerse resets them.
					iTotalKeyStrokesCorrect += iKeyStrokesCorrect;
					iTotalSkippedChars += iSkippedChars;

					// The floored value is used for the Memorize and Master comparisons and for
					// the shown text; Type compares the unfloored value.
					int nAccuracy = (int) Math.floor(fAccuracy);
					int nTargetAccuracy = Utilities.GetPreferenceInt("TargetAccuracy", 90, getActivity());

					// The Memorized flag is read before any update and decides between learning
					// and review messages.
					boolean bIsMemorized = (rsCollectionVerses.getRow(getVerseIndex()).getData("Memorized").equals("1"));

					// Type always stores a success stat with TypingMode 0; accuracy only changes
					// the message and the suggested next button.
					if (sMode.equals("Type")) {

						//Store the stat for this attempt...
						MemoryVerseStat sAttempt = new MemoryVerseStat(context);
						sAttempt.MemoryVerseGuid = sVerseGuid;
						sAttempt.pctAccuracy = Integer.toString((int) fAccuracy);
						sAttempt.TypingMode = "0";
						sAttempt.Success = "1";
						sAttempt.WPM = ""; //Words per minute
						sAttempt.Reviewing = ((bIsMemorized) ? "1" : "0");
						sAttempt.ExtraReview = "0";

						//Record the stats
						sAttempt.save();

						//Handle messaging, etc
						if (fAccuracy >= nTargetAccuracy) {
							sUserMessage = getResources().getString(R.string.memorize_type_success);
							sHighlightButton = "cmdMemorizeIt";
						} else {
							sUserMessage = getResources().getString(R.string.memorize_type_failure) + (((bFirstLetterOnly) ? getResources().getString(R.string.memorize_first_letter) : ""));
							sHighlightButton = "cmdTypeIt";
						}
					} else if (sMode.equals("Memorize") || sMode.equals("ProblemAreas")) {

						// Memorize and ProblemAreas push this attempt's mistakes into the heat map
						// before scoring.
						SaveHeatMap();

						if (nAccuracy >= nTargetAccuracy) {

							// An unmemorized verse that passes is steered towards Master. A
							// memorized one counts as a review, and the code returned by
							// incrementAndSyncCurrentVerse picks the message: 0 extra review, 1
							// reviewed, 2 advanced, 3 bucket unchanged, 4 locked.
							if (!bIsMemorized) {
								sUserMessage = getResources().getString(R.string.memorize_memorize_success);
								sHighlightButton = "cmdMasterIt";
							} else {
								sUserMessage = getResources().getString(R.string.memorize_review_success);
								sHighlightButton = "cmdNext";

								switch (incrementAndSyncCurrentVerse(false, (int) fAccuracy)) {
									case 0:
										sUserMessage = getResources().getString(R.string.memorize_review_additional);
										break;
									case 1:
										sUserMessage = getResources().getString(R.string.memorize_review_success);
										break;
									case 2:
										sUserMessage = getResources().getString(R.string.memorize_review_advanced).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									case 3:
										sUserMessage = getResources().getString(R.string.memorize_review_maxed).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									case 4:
										sUserMessage = getResources().getString(R.string.memorize_review_locked).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									default:
										break;
								}
							}

							//Tell the rest of the app the verse changed, without reloading this fragment
							bIgnoreReload = true;
							LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("msg_VerseEdited"));
							bIgnoreReload = false;
						} else {

							//Record the stats
							MemoryVerseStat sAttempt = new MemoryVerseStat(context);
							sAttempt.MemoryVerseGuid = sVerseGuid;
							sAttempt.pctAccuracy = Integer.toString((int) fAccuracy);
							sAttempt.TypingMode = "1";
							sAttempt.Success = "0";
							sAttempt.WPM = ""; //Words per minute
							sAttempt.Reviewing = ((bIsMemorized) ? "1" : "0");
							sAttempt.ExtraReview = "0";

							//Record the stats
							sAttempt.save();

							//Ask the user to try it again
							sHighlightButton = "cmdRetry";
							if (!bIsMemorized) {
									sUserMessage = getResources().getString(R.string.memorize_memorize_failure).replace("~placeholder1~", Integer.toString(nTargetAccuracy));
							} else {
									sUserMessage = getResources().getString(R.string.memorize_memorize_failure_repeat).replace("~placeholder1~", Integer.toString(nTargetAccuracy));
							}
						}
					} else if (sMode.equals("Master")) {

						// Master also pushes this attempt's mistakes into the heat map first.
						SaveHeatMap();

						if (nAccuracy >= nTargetAccuracy) {

							//+1 point if they got 100%!
							if (nAccuracy == 100) {
								iPointsGiven += RewardsSystemMethods.givePoints(1, context);
							}

							// Passing Master on an unmemorized verse marks it memorized inside
							// incrementAndSyncCurrentVerse and gives the mastery points.
							if (!bIsMemorized) {
								sUserMessage = getResources().getString(R.string.memorize_master_success);
								sHighlightButton = "cmdNext";

								incrementAndSyncCurrentVerse(true, (int) fAccuracy);
							} else {
								sUserMessage = getResources().getString(R.string.memorize_review_success);

								switch (incrementAndSyncCurrentVerse(false, (int) fAccuracy)) {
									case 0:
										sUserMessage = getResources().getString(R.string.memorize_review_additional);
										break;
									case 1:
										sUserMessage = getResources().getString(R.string.memorize_review_success);
										break;
									case 2:
										sUserMessage = getResources().getString(R.string.memorize_review_advanced).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									case 3:
										sUserMessage = getResources().getString(R.string.memorize_review_maxed).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									case 4:
										sUserMessage = getResources().getString(R.string.memorize_review_locked).replace("~placeholder1~", Utilities.bucketToFriendlyString(iCurrentBucket, context));
										break;
									default:
										break;
								}
								sHighlightButton = "cmdNext";
							}

							//Tell the rest of the app the verse changed, without reloading this fragment
							bIgnoreReload = true;
							LocalBroadcastManager.getInstance(context).sendBroadcastSync(new Intent("msg_VerseEdited"));
							bIgnoreReload = false;
						} else {

							//Record the stats
							MemoryVerseStat sAttempt = new MemoryVerseStat(context);
							sAttempt.MemoryVerseGuid = sVerseGuid;
							sAttempt.pctAccuracy = Integer.toString((int) fAccuracy);
							sAttempt.TypingMode = "2";
							sAttempt.Success = "0";
							sAttempt.WPM = ""; //Words per minute
							sAttempt.Reviewing = "0";
							sAttempt.ExtraReview = "0";

							if (!bIsMemorized) {
								sUserMessage = getResources().getString(R.string.memorize_master_failure).replace("~placeholder1~", Integer.toString(nTargetAccuracy));
							} else {
								sUserMessage = getResources().getString(R.string.memorize_master_failure_repeat).replace("~placeholder1~", Integer.toString(nTargetAccuracy));
							}

							//Record the stats
							sAttempt.save();

							sHighlightButton = "cmdRetry";
						}
					}

					// Sync starts after every finished verse, whether or not it passed.
					Utilities.startSyncService(context);

					// In combined mode each verse shows a toast with its accuracy and any points.
					// Then the next verse loads in place or, if the run has ended, the final
					// dialog opens.
					if (bCombineVerses) {

						//The (accuracy) part of the full message
						String sCompleted = getResources().getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(nAccuracy));

						//Mention any points given
						if (iPointsGiven > 0) {

							sCompleted += getResources().getString(R.string.memorize_points).replace("~placeholder1~", Integer.toString(iPointsGiven));

							iSuccessfullyReviewed++;
							iPointsGivenCombined += iPointsGiven;
							iPointsGiven = 0;
						}

						if (bReviewBucketAdvance) {
							sCompleted += "  " + Utilities.bucketToFriendlyString(iCurrentBucket, context);
						}

						Toast toastAccuracy = Toast.makeText(context, sCompleted, Toast.LENGTH_LONG);
						toastAccuracy.show();

						//At the last verse, or when the next one isn't memorized, the combined run is done
						if ((_verseIndex >= (rsCollectionVerses.recordCount - 1)) || (!rsCollectionVerses.getRow(_verseIndex + 1).getData("memorized").equals("1"))) {

							//Accuracy over all the combined verses
							final int nFinalAccuracy = (bFirstLetterOnly ? ((int) (((float) iTotalKeyStrokesCorrect / (iTotalBlanksCount - iTotalSkippedChars)) * 100.0f)) : (int) ((((float) iTotalKeyStrokesCorrect / (float) (ssbCompletedText.length() - iTotalSkippedChars)) * 100.0f)));

							new Handler().postDelayed(new Runnable() {
								public void run() {

									String sCompleted = getResources().getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(nFinalAccuracy));

									//Setup the reference of the combined verses
									String sVerseRef = "";
									String sEndingVerse = rsCollectionVerses.getRow(_verseIndex).getData("refVerseEnd");
									String sStartingVerse = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refVerseStart");
									String sBook = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refBook");
									String sChapter = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refChapter");

									// Number of verses covered, from the starting verse's start to
									// the current verse's end. Example: 16 to 18 gives 3.
									int nVerseSpan = Integer.parseInt(sEndingVerse) - Integer.parseInt(sStartingVerse) + 1;

										//Prepare the merged reference...
										sVerseRef = sBook + ' ' + sChapter + ':' + sStartingVerse + '-' + sEndingVerse;

									//We are back at the beginning
									_verseIndex = iStartingVerseIndex;

									bReviewBucketAdvance = false;

									//Determine what message we'll send...
									String sMessageCode = "";
									if (sMode.equals("Type")) {
										sUserMessage = getResources().getString(R.string.memorize_type_review_success);
										sMessageCode = "cmdMemorizeIt";
									} else
									{
										sUserMessage = getResources().getString(R.string.memorize_master_review_success).replace("~placeholder1~", Integer.toString(iSuccessfullyReviewed)).replace("~placeholder2~", Integer.toString(nVerseSpan));
										sMessageCode = "cmdNext";
									}

									final FragTypingComplete dialogFrag = new FragTypingComplete();
									Bundle args = new Bundle();
									args.putString("accuracy", sCompleted);
									args.putString("message", sUserMessage);
									args.putString("title", sVerseRef);
									args.putString("verseGuid", null); //null in this case
									args.putString("highlightButton", sMessageCode);
									args.putBoolean("reviewBucketAdvance", bReviewBucketAdvance);
									args.putInt("pointsGiven", iPointsGivenCombined);
									dialogFrag.setArguments(args);
									bShowingModalFragment = true;
									getActivity().invalidateOptionsMenu();
									Utilities.transact(getActivity(), dialogFrag, "FragTypingComplete", false);
								}
							}, 500L);
							Utilities.HideKeyboard(context);
						} else //Show them the next verse...
						{
							// A verse below target in the middle of a run still advances; a
							// one-time tip points to swiping right to go back.
							if (nAccuracy < nTargetAccuracy) {
								Utilities.oneTimeTipWithId("SwipeRightToGoBack", getResources().getString(R.string.memorize_swipe_right_title), getResources().getString(R.string.memorize_swipe_right_msg), context);
							}

							//Show the next verse...
							_verseIndex++;
							loadVerse();

							// The gate reopens because typing continues on the next verse.
							bResumeListening = true;
						}

					} else {

						final String sFinalHighlightButton = sHighlightButton;

						new Handler().postDelayed(new Runnable() {
							public void run() {

								String sCompleted = "";
								int nAlgorithmSafeAccuracy = nAccuracy;

								// The accuracy line is left out of a perfect Master result.
								if (!((sMode.equals("Master")) && (nAlgorithmSafeAccuracy == 100))) {
									sCompleted = getResources().getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(nAlgorithmSafeAccuracy));
								}

								final FragTypingComplete dialogFrag = new FragTypingComplete();
								Bundle args = new Bundle();
								args.putString("accuracy", sCompleted);
								args.putString("message", sUserMessage);
								args.putString("title", getBarTitle().toString());
								args.putString("verseGuid", sVerseGuid);
								args.putString("highlightButton", sFinalHighlightButton);
								args.putBoolean("reviewBucketAdvance", bReviewBucketAdvance);
								args.putInt("pointsGiven", iPointsGiven);
								dialogFrag.setArguments(args);
								bShowingModalFragment = true;
								getActivity().invalidateOptionsMenu();
								Utilities.transact(getActivity(), dialogFrag, "FragTypingComplete", false);
								iPointsGiven = 0; //Reset once the points are shown
							}
						}, 500L);

						Utilities.HideKeyboard(context);
					}

				}

				// Moves the input to follow the last echoed character.
				scrollTextIntoView(ssbCompletedText.length());

				//Reset user input so we're ready for new stuff
				input.clear();

				//Resume listening
				if (bResumeListening)
					bListenForTextChanges = true;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		bShowingModalFragment = false;

		return v;
	}

    /**
     * Starts STAudioService with the whole playback setup when the current verse has a recording;
     * otherwise shows a message instead. The collection-only options are shown only while Play
     * Collection is on.
     */
    private void playAudio() {
        if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
            if (tbShuffle.isChecked()) {
                // A new shuffle is drawn at every start while Shuffle is checked.
                loadRandomVerseIndices();
                bRandomize = true;
            }
            if (tbPlayCollection.isChecked()) {
                llPlayOnlyTheNext.setVisibility(View.VISIBLE);
                llPlayEachEntry.setVisibility(View.VISIBLE);
                llReferenceDrill.setVisibility(View.VISIBLE);
                llShuffle.setVisibility(View.VISIBLE);
            } else {
                llPlayOnlyTheNext.setVisibility(View.GONE);
                llPlayEachEntry.setVisibility(View.GONE);
                llReferenceDrill.setVisibility(View.GONE);
                llShuffle.setVisibility(View.GONE);
            }

            intStAudioService = new Intent(context, STAudioService.class).setAction("com.welvanex.start_playback")
                    .putExtra("sCollectionGuid", sCollectionGuid)
                    .putExtra("_verseIndex", _verseIndex)
                    .putExtra("aiRandomVerseIndices", aiRandomVerseIndices)
                    .putExtra("bRandomize", bRandomize)
                    .putExtra("iVolume", iVolume)
                    .putExtra("iStartIndex", iStartIndex)
                    .putExtra("iPlayNext", iPlayNext)
                    .putExtra("sPlayReference", tbPlayReference.getText().toString())
                    .putExtra("bPlayEntireCollection", tbPlayCollection.isChecked())
                    .putExtra("bReferenceDrill", tbReferenceDrill.isChecked())
                    .putExtra("iPlayEachEntry", iPlayEachEntry)
                    .putExtra("sForceVerseGuid", sForceVerseGuid)
                    .putExtra("bCombineVerses", bCombineVerses);

            context.startService(intStAudioService);
            Utilities.HideKeyboard(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    llControls.setVisibility(View.VISIBLE);
                }
            }, 250);
            ShowAudioPanel();
        } else {
            new AlertStacked(context)
                    .setTitle(getResources().getString(R.string.memorize_play_none))
                    .setMessage(getResources().getString(R.string.memorize_play_none_msg))
                    .setPositiveButton(getResources().getString(R.string.ok), null)
                    .show();
        }
    }



    /**
     * Removes each foreground colour span touching [start, end) and puts back the parts outside
     * it. The left part reuses the span object, and the right part gets a copy when both exist.
     * Example: a span over 0–20 split by 5–8 leaves 0–5 and 8–20. A null builder does nothing.
     */
    private void splitSpansFromRange(int iNewRangeStart, int iNewRangeEnd, SpannableStringBuilder ss) {
        if (ss == null) {
            return;
        }
        ForegroundColorSpan[] spans = ss.getSpans(iNewRangeStart, iNewRangeEnd, ForegroundColorSpan.class);
        if (spans == null) {
            return;
        }
        ForegroundColorSpan span;
        int spanStart;
        int spanEnd;
        for (int i = 0; i < spans.length; i++) {
            span = spans[i];
            spanStart = ss.getSpanStart(span);
            spanEnd = ss.getSpanEnd(span);

            // remove original span
            ss.removeSpan(span);

            // add new span that uses the original range minus
            // the new range
            if (spanStart < iNewRangeStart) {
                ss.setSpan(span, spanStart, iNewRangeStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (spanEnd > iNewRangeEnd) {
                ss.setSpan(spanStart < iNewRangeStart ? new ForegroundColorSpan(span.getForegroundColor()) : span, iNewRangeEnd, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private void scrollTextIntoView(int iIndex) {
        // Sets txtInput's top margin to the bottom of the line holding the offset, so the input
        // sits just under the text being typed. Before the TextView has a layout, nothing happens.
        Layout layout = tvOriginal.getLayout();
        if (layout == null) {
            return;
        }

        // move the input's top margin down to the bottom of the line holding the given offset
        int lineTop = layout.getLineForOffset(iIndex);
        int lineBottom = layout.getLineBottom(lineTop);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) txtInput.getLayoutParams();
        margins.topMargin = lineBottom;
        txtInput.setLayoutParams(margins);
    }

    /**
     * Decides how to show the verse once the view exists. Flags left in preferences by the
     * typing-complete and typing-mode screens are handled first. Otherwise a saved session is
     * restored or the current verse is loaded, the audio panel's visibility is set, and the audio
     * side is asked for the active verse.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().invalidateOptionsMenu();

        // Back from the completion dialog: the chosen mode is applied, and if the review frequency
        // was changed there, the new bucket, priority and max bucket are copied into the row.
        if (Utilities.GetPreferenceBoolean("is_from_typing_complete", context)) {
            Utilities.SavePreferenceBoolean("is_from_typing_complete", false, context);
            String sTypingMode = Utilities.GetPreferenceString("typing_mode", context);
            setTypingMode(sTypingMode);
            if (Utilities.GetPreferenceBoolean("is_review_freq_changed", false, context)) {
                Utilities.SavePreferenceBoolean("is_review_freq_changed", false, context);

                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "currentBucket",
                        Utilities.GetPreferenceString("set_review_freq", context));
                String sDate = Utilities.GetPreferenceString("set_next_review_on", context);
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "priority",
                        (TextUtils.isEmpty(sDate) ? null : String.valueOf(Utilities.daysBetweenFloat(Utilities.getDateTime(), Utilities.GetPreferenceString("set_next_review_on", context)))));
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "MaxBucket",
                        Utilities.GetPreferenceString("set_memorized", context));
                SetStatusBarText();
            }
        } else {
            if (Utilities.GetPreferenceBoolean("is_from_typing_mode", context)) {
                Utilities.SavePreferenceBoolean("is_from_typing_mode", false, context);
                // The typing mode screen can hand off to flash cards; otherwise its mode is
                // applied and the rest of the setup is skipped.
                if (Utilities.GetPreferenceBoolean("is_flash_card", context)) {
                    Utilities.SavePreferenceBoolean("is_flash_card", false, context);
                    loadFlashCards();
                } else {
                    String sTypingMode = Utilities.GetPreferenceString("typing_mode", context);
                    setTypingMode(sTypingMode);
                    return;
                }
            }

            // A recreated fragment takes its mode from the saved bundle and writes it back to
            // typing_mode.
            if (savedInstanceState != null) {
                sMode = savedInstanceState.getString("sMode");
                if (sMode == null)
                    sMode = "";
                Utilities.SavePreferenceString("typing_mode", sMode, context);
            }
            // A full restore needs the echo, the typed reference and the span list; if any is
            // missing, the verse is simply loaded.
            if (savedInstanceState != null && savedInstanceState.getString("ssbCompletedText") != null && savedInstanceState.getString("sbTypedReference") != null
                    && savedInstanceState.getIntArray("aiSpans") != null) {
                bShowingModalFragment = savedInstanceState.getBoolean("bShowingModalFragment");
                _verseIndex = savedInstanceState.getInt("_verseIndex");
                iStartingVerseIndex = savedInstanceState.getInt("iStartingVerseIndex");
                aiRandomVerseIndices = savedInstanceState.getIntArray("aiRandomVerseIndices");
                bPlaying = savedInstanceState.getBoolean("bPlaying");
                mIsModeSelected = savedInstanceState.getBoolean("IsModeSelected");
                bFirstLetterOnly = savedInstanceState.getBoolean("bFirstLetterOnly");

                // A combined run past its first verse rebuilds the whole passage here, since
                // loadVerse rebuilds it only on the first verse.
                if (bCombineVerses) {
                    if (_verseIndex > iStartingVerseIndex) {
                        LoadCombinedVerseText();
                    }
                }

                if (!bCombineVerses && bPlaying) {
                    ShowAudioPanel();
                }


                // While a modal fragment was showing, the verse is not reloaded underneath it.
                if (!bShowingModalFragment) {
                    loadVerse();
                    txtInput.requestFocus();
                }

                // The echo is reset from its saved text after loadVerse cleared it, so its length
                // again points at the next graded offset.
                ssbCompletedText = new SpannableStringBuilder(savedInstanceState.getString("ssbCompletedText"));
                if (ssbOriginalText == null)
                    return;
                // Saved spans are triples of start, end and colour, reapplied on top of the
                // freshly built text.
                int[] aiSpans = savedInstanceState.getIntArray("aiSpans");
                for (int iPos = 0; iPos < aiSpans.length; iPos = iPos + 3) {
                    splitSpansFromRange(aiSpans[iPos], aiSpans[iPos + 1], ssbOriginalText);
                    ssbOriginalText.setSpan(new ForegroundColorSpan(aiSpans[iPos + 2]), aiSpans[iPos], aiSpans[iPos + 1], 0);
                }

                // The gate is closed while the text is set and opened again right after.
                bListenForTextChanges = false;
                tvOriginal.setText(ssbOriginalText);
                tvOriginal.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollTextIntoView(ssbCompletedText.length());

                    }
                }, 200);
                bListenForTextChanges = true;

                // Position fields are restored for the active check mode only; the other mode's
                // fields keep the values loadVerse gave them.
                if (bFirstLetterOnly) {
                    iCharacterPosition = savedInstanceState.getInt("iCharacterPosition");
                    iWordIndex = savedInstanceState.getInt("iWordIndex");
                    iSentenceCount = savedInstanceState.getInt("iSentenceCount");
                    iBlanksCount = savedInstanceState.getInt("iBlanksCount");
                    sbTypedReference = new StringBuilder(savedInstanceState.getString("sbTypedReference"));
                } else {
                    iCurrentChar = savedInstanceState.getInt("iCurrentChar");
                    sFullVerseText = savedInstanceState.getString("sFullVerseText");
                }
                if ((bFirstLetterOnly && iWordIndex > 0) || (!bFirstLetterOnly && iCurrentChar > 0)) {
                    if (sMode.equals("Memorize") || sMode.equals("Master"))
                        setIllustrationAlpha(15, img);
                }

                iSkippedChars = savedInstanceState.getInt("iSkippedChars");
                iSuccessfullyReviewed = savedInstanceState.getInt("iSuccessfullyReviewed");
                iPointsGivenCombined = savedInstanceState.getInt("iPointsGivenCombined");

                iKeyStrokesCorrect = savedInstanceState.getInt("iKeyStrokesCorrect");
                iTotalKeyStrokesCorrect = savedInstanceState.getInt("iTotalKeyStrokesCorrect");

                iTotalBlanksCount = savedInstanceState.getInt("iTotalBlanksCount");
                iTotalSkippedChars = savedInstanceState.getInt("iTotalSkippedChars");

                tbPlayReference.setText(savedInstanceState.getString("Audio_PlayReference"));
                tbPlayCollection.setChecked(savedInstanceState.getBoolean("Audio_PlayEntireCollection"));
                tbReferenceDrill.setChecked(savedInstanceState.getBoolean("Audio_ReferenceDrill"));
                tbShuffle.setChecked(savedInstanceState.getBoolean("Audio_Shuffle"));
                iPlayEachEntry = savedInstanceState.getInt("Audio_PlayEachEntry");
                iStartIndex = savedInstanceState.getInt("Audio_StartIndex");
                iPlayNext = savedInstanceState.getInt("Audio_PlayNext");
                // Same bar rule as the plus and minus buttons: an iPlayNext of 0 fills the bar.
                pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
                pbPlayNext.setProgress(iPlayNext > 0 ? iPlayNext : pbPlayNext.getMax());
                if (tbPlayCollection.isChecked()) {
                    llPlayOnlyTheNext.setVisibility(View.VISIBLE);
                    llPlayEachEntry.setVisibility(View.VISIBLE);
                    llReferenceDrill.setVisibility(View.VISIBLE);
                    llShuffle.setVisibility(View.VISIBLE);
                } else {
                    llPlayOnlyTheNext.setVisibility(View.GONE);
                    llPlayEachEntry.setVisibility(View.GONE);
                    llReferenceDrill.setVisibility(View.GONE);
                    llShuffle.setVisibility(View.GONE);
                }
            } else if (rsCollectionVerses.recordCount > 0) {
                loadVerse();
                txtInput.requestFocus();
                txtInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtInput.requestFocus();
                    }
                }, 100);
            }

            LinearLayout llAudioPanel = (LinearLayout) view.findViewById(R.id.llAudioPanel);
            // The audio panel is hidden in combined mode, and in landscape unless playing or on a
            // tablet.
            if (!bCombineVerses && (Utilities.isTablet(context) || bPlaying || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
                llAudioPanel.setVisibility(View.VISIBLE);
            } else {
                llAudioPanel.setVisibility(View.GONE);
            }

            context.sendBroadcast(new Intent("msg_RequestSwapToActiveVerse"));
        }

        // The keyboard is opened 150 ms later, after the setup above has run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utilities.ShowKeyboard(context, txtInput);
            }
        }, 150);
    }

    /**
     * Register broadcast receivers and set up the tone generator
     */
    @Override
    public void onResume() {
        // Registers the in-app receivers and the playback receiver, creates the beep generator,
        // hides ads and the bottom bar, and reloads the verse if it was marked stale.
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(showKeyboardBroadcastReceiver, new IntentFilter("msg_ShowKeyboard"));
        LocalBroadcastManager.getInstance(context).registerReceiver(hideKeyboardBroadcastReceiver, new IntentFilter("msg_HideKeyboard"));
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadVerseBroadcastReceiver, new IntentFilter("msg_VerseEdited"));
        LocalBroadcastManager.getInstance(context).registerReceiver(verseEditCancelledBroadcastReceiver, new IntentFilter("msg_VerseCancelled"));
        LocalBroadcastManager.getInstance(context).registerReceiver(reviewBucketChangeBroadcastReciever, new IntentFilter("msg_ReviewBucketChanged"));
        // Registered on the activity context rather than LocalBroadcastManager, so it receives
        // broadcasts sent with Context.sendBroadcast.
        context.registerReceiver(versePlayingAtIndexBroadcastReceiver, new IntentFilter("msg_VersePlayingAtIndex"));

        try {
            // If creation fails, tg stays null, which the beep code checks before use.
            this.tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        } catch (Exception ex) {
        }

        ActivityMain am = (ActivityMain) context;
        am.hideAds();
        am.hideBottomBar();
        if (!bVerseLoaded) {
            loadVerse();
            txtInput.requestFocus();
        }
    }

    @Override
    public void onPause() {
        // Undoes onResume: receivers, tone generator, ads and bottom bar. It also stops a
        // recording in progress without the reference prompt and cancels a pending illustration
        // download.
        super.onPause();
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored here.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(showKeyboardBroadcastReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(hideKeyboardBroadcastReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadVerseBroadcastReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(verseEditCancelledBroadcastReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(reviewBucketChangeBroadcastReciever);
            context.unregisterReceiver(versePlayingAtIndexBroadcastReceiver);
        } catch (IllegalArgumentException ex) {
        }
        if (this.tg != null) {
            this.tg.release();
            this.tg = null;
        }
        if (bRecording)
            StopRecording(true);

        if (!Utilities.isLicensed(context)) {
            ActivityMain am = (ActivityMain) context;
            am.showAds();
        }

        if (mTask != null)
            mTask.cancel(true);
        ActivityMain am = (ActivityMain) context;
        am.showBottomBar();
    }

    private void LoadCombinedVerseText() {
        // Build complete verse text and set initial concealment
        ssbOriginalText = new SpannableStringBuilder();
        // The title's end verse comes from the last row in the recordset.
        String sEndRef = rsCollectionVerses.getRow(rsCollectionVerses.recordCount - 1).getData("refVerseEnd");

        for (int i = iStartingVerseIndex; i < rsCollectionVerses.recordCount; i++) {
            int iStartIndex = ssbOriginalText.length();
            dVerseStartIndices.put(i, iStartIndex);
            // Every row from the start gets an offset. Only the row just before the first chosen
            // verse, and the chosen range up to the last one, are appended to the text.
            if (i < aiVersesToType.get(0) - 1 || i > aiVersesToType.get(aiVersesToType.size() - 1))
                continue;

            if (ssbOriginalText.length() > 0) {
                char c = ssbOriginalText.charAt(ssbOriginalText.length() - 1);
                int iPos = ssbOriginalText.length() - 1;
                while (c == '"' || c == '\'' || c == ')' || c == ']' || c == '}') {
                    c = ssbOriginalText.charAt(iPos - 1);
                    iPos--;
                }
            }

            String sRefVerseStart = rsCollectionVerses.getRow(i).getData("RefVerseStart");
            ssbOriginalText.append((i == iStartingVerseIndex ? "" : " "));
            int iRefStart = ssbOriginalText.length();
            int iRefEnd = iRefStart + sRefVerseStart.length();
            ssbOriginalText.append(sRefVerseStart);
            ssbOriginalText.setSpan(new RelativeSizeSpan(0.45f), iRefStart, iRefEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Runs of whitespace collapse to one space, as loadVerse does, so offsets match the
            // text being typed.
            sFullVerseText = rsCollectionVerses.getRow(i).getData("VerseText").replaceAll("\\s{2,}", " ");
            ssbOriginalText.append(sFullVerseText);

            if (bFirstLetterOnly) {
                String sVerseText = sFullVerseText;
                String sRefVerse = "";

                // Add a space after each character of the reference part
                for (int iPos = 0; iPos < sRefVerseStart.length(); iPos++)
                    sRefVerse += sRefVerseStart.charAt(iPos) + " ";

                // Rebuilt per verse in loadVerse's layout (empty leading word, one word per number
                // digit, then the verse words), so the heat map below sees this verse's words.
                sVerseText = (i == iStartingVerseIndex ? "" : " ") + sRefVerse + sVerseText;
                asVerseWords = new ArrayList<>(Arrays.asList(sVerseText.split("(?s)[\\s\\r\\n]")));

                if (bCombineVerses)
                    asVerseReferenceWords = new ArrayList<>(0);
                else
                    asVerseReferenceWords = new ArrayList<>(Arrays.asList(sVerseReference.split("[\\s:-]")));

                // Parse out words with hypens and add them as separate words
                for (int j = 0; j < asVerseWords.size(); j++) {
                    if (asVerseWords.get(j).matches("(.+)-(.+)")) {
                        String[] sSubWords = asVerseWords.get(j).split("-");
                        asVerseWords.remove(j);
                        for (int k = 0; k < sSubWords.length; k++) {
                            asVerseWords.add(j + k, sSubWords[k]);
                        }
                        j = j + sSubWords.length - 1;
                    }
                }
            } else {
                sFullVerseText = (i == iStartingVerseIndex ? "" : " ") + sRefVerseStart + sFullVerseText;
            }

            // The verse's start offset and number length let the heat map turn stored indices back
            // into positions in the passage.
            displayCombinedHeatMap(ssbOriginalText, rsCollectionVerses.getRow(i).getData("MemoryVerseGuid"), iStartIndex, sRefVerseStart.length());
        }

        // Colouring runs from the row before the first chosen verse (or row 0) to the last chosen
        // verse. Memorized chosen verses get the current mode; the others are shown as Type, or as
        // Memorize when the mode is anything else.
        for (int i = (aiVersesToType.get(0) == 0 ? 0 : aiVersesToType.get(0) - 1); i <= aiVersesToType.get(aiVersesToType.size() - 1) && i < rsCollectionVerses.recordCount; i++) {
            if (rsCollectionVerses.getData(i, "Memorized").equalsIgnoreCase("1") && i!=aiVersesToType.get(0) - 1)
                setVerseTextColours(i, sMode);
            else
                setVerseTextColours(i, (sMode.equalsIgnoreCase("Type") ? "Type" : "Memorize"));
        }

        tvOriginal.setText(ssbOriginalText);
        // The title runs from the starting verse's book, chapter and verse to the end verse taken
        // above.
        sVerseReference = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refBook") + " " + rsCollectionVerses.getRow(iStartingVerseIndex).getData("refChapter") + ":" + rsCollectionVerses.getRow(iStartingVerseIndex).getData("refVerseStart") + "-" + sEndRef;
        setTitle(sVerseReference);
    }

    private void setVerseTextColours(int iVerse, String sMode) {
        // Applies the mode's hiding to one verse of the combined passage. Verses not chosen are
        // hidden over their own range. Master hides the whole passage. Memorize hides alternate
        // words. ProblemAreas and other modes grey everything.
        int iStart = dVerseStartIndices.get(iVerse) == null ? 0
                : dVerseStartIndices.get(iVerse);
        int iLength = getVerseLength(iVerse);

        if (!aiVersesToType.contains(iVerse)) {
            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iStart, iStart + iLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (sMode.equals("Master")) {
            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, ssbOriginalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (sMode.equals("Memorize")) { //memorize
            // Each match is a separator run, a word and its following separators, so matches land
            // on every other word. Example "For God so loved" matches " God " and " loved ". The
            // normal pass hides those and greys "so"; the inverted pass hides "For" and "so" and
            // greys the matches. The stored flag flips each call, and matching covers the whole
            // passage.
            Pattern patternCategoryName = Pattern.compile("(\\s|:|-)+\\S+?((\\s|:|-)+|$)");

            Matcher matcherCategory = patternCategoryName.matcher(ssbOriginalText);
            int iIndex = 0;

            if (Utilities.GetPreferenceBoolean("InvertMemorizeIt", false, context)) {
                Utilities.SavePreferenceBoolean("InvertMemorizeIt", false, context);
                while (matcherCategory.find()) {
                    ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iIndex, matcherCategory.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), matcherCategory.start(), matcherCategory.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    iIndex = matcherCategory.end();
                }
            } else {
                Utilities.SavePreferenceBoolean("InvertMemorizeIt", true, context);
                while (matcherCategory.find()) {
                    ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), matcherCategory.start(), matcherCategory.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if (iIndex > 0) {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), iIndex, matcherCategory.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    iIndex = matcherCategory.end();
                }
            }
        } else if (sMode.equals("ProblemAreas")) {
            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, ssbOriginalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, ssbOriginalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private int getVerseEndIndex(int iVerse) {
        // A verse ends where the next verse starts, or at the last index of the text for the final
        // verse.
        return dVerseStartIndices.get(iVerse + 1) != null ? dVerseStartIndices.get(iVerse + 1) : ssbOriginalText.length() - 1;
    }

    private int getVerseLength(int iVerse) {
        // Length of a verse's range in the combined passage; a missing start counts as 0.
        return getVerseEndIndex(iVerse) - (dVerseStartIndices.get(iVerse) == null ? 0 : dVerseStartIndices.get(iVerse));
    }

    private void displayCombinedHeatMap(SpannableStringBuilder ssb, String sGuid, int iDashCount, int iDashIndex) {
        // Shades missed words or letters of one verse from its three latest saved attempts. An
        // index found in attempt 1, 2 or 3 adds 3, 2 or 1, so weights run from 1 to 6, and the red
        // background alpha is the weight over Utilities.Factorial(3), times 100. iDashCount
        // receives the verse's start offset and iDashIndex its number length.
        MemoryVerseHeatMap mvHeatMap = new MemoryVerseHeatMap(context, sGuid);

        String[][] aasAttemptData = new String[5][]; //only the first 3 attempts are evaluated below
        int[] aiCursor = {0, 0, 0, 0, 0};

        //fills the attempt arrays with word or letter indices
        if (bFirstLetterOnly) {
            aasAttemptData[0] = Utilities.splitAndIgnoreEmpty(mvHeatMap.WordsAttempt1.toString(), ",");
            aasAttemptData[1] = Utilities.splitAndIgnoreEmpty(mvHeatMap.WordsAttempt2.toString(), ",");
            aasAttemptData[2] = Utilities.splitAndIgnoreEmpty(mvHeatMap.WordsAttempt3.toString(), ",");
            aasAttemptData[3] = Utilities.splitAndIgnoreEmpty(mvHeatMap.WordsAttempt4.toString(), ",");
            aasAttemptData[4] = Utilities.splitAndIgnoreEmpty(mvHeatMap.WordsAttempt5.toString(), ",");
        } else {
            aasAttemptData[0] = Utilities.splitAndIgnoreEmpty(mvHeatMap.LettersAttempt1.toString(), ",");
            aasAttemptData[1] = Utilities.splitAndIgnoreEmpty(mvHeatMap.LettersAttempt2.toString(), ",");
            aasAttemptData[2] = Utilities.splitAndIgnoreEmpty(mvHeatMap.LettersAttempt3.toString(), ",");
            aasAttemptData[3] = Utilities.splitAndIgnoreEmpty(mvHeatMap.LettersAttempt4.toString(), ",");
            aasAttemptData[4] = Utilities.splitAndIgnoreEmpty(mvHeatMap.LettersAttempt5.toString(), ",");
        }

        //skips a leading empty entry
        for (int i = 0; i < 3; i++) {
            if (aasAttemptData[i][0].equals("")) {
                aiCursor[i] = 1;
            }
        }

        if (bFirstLetterOnly) {
            int iWordStart = 0;
            for (int iIndex = 0; iIndex < asVerseWords.size(); iIndex++) {
                int iWeight = 0;
                for (int iAttempt = 0; iAttempt < 3; iAttempt++) { //iterates over attempts
                    // Stored indices exclude the verse prefix, so the prefix word count (an empty
                    // word on later verses plus one per number digit) is subtracted before
                    // comparing. Each cursor moves on only when it matches, so the stored lists
                    // must be in ascending order.
                    if (aasAttemptData[iAttempt].length > aiCursor[iAttempt] &&
                            iIndex - ((iDashCount == 0 ? 0 : 1) + iDashIndex) == Integer.parseInt(aasAttemptData[iAttempt][aiCursor[iAttempt]])) {
                        iWeight += (3 - iAttempt);
                        aiCursor[iAttempt]++;
                    }
                }
                if (iWeight > 0) {
                    int iWordEnd = iWordStart + (asVerseWords.get(iIndex).length() + iDashCount);
                    if (iWordEnd <= ssb.length()) {
                        ssb.setSpan(new BackgroundColorSpan(Color.argb((int) (((float) iWeight / Utilities.Factorial(3)) * 100), 200, 0, 0)), iWordStart + iDashCount, iWordEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (sMode.equals("ProblemAreas")) {
                        int iEnd = iWordStart + asVerseWords.get(iIndex).length();
                        if (iEnd <= ssb.length()) {
                            ssb.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iWordStart + iDashCount, iEnd + iDashCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                // Adds the word's length plus the separators that come before the next word in the
                // passage.
                iWordStart += (iIndex == 0 && iDashCount > 0 ? 1 : 0) + //adds one if there is a beginning verse from a combined exercise
                        ((iDashCount == 0 && iIndex >= iDashIndex) || iIndex > iDashIndex ? 1 : 0) + //accounts for dash and space
                        asVerseWords.get(iIndex).length();
            }
        } else { //characters only
            for (int iIndex = 0; iIndex < sFullVerseText.length(); iIndex++) {
                int iWeight = 0;
                for (int iAttempt = 0; iAttempt < 3; iAttempt++) {
                    if (aasAttemptData[iAttempt].length > aiCursor[iAttempt] &&
                            iIndex - ((iDashCount == 0 ? 0 : 1) + iDashIndex) == Integer.parseInt(aasAttemptData[iAttempt][aiCursor[iAttempt]])) {
                        iWeight += (3 - iAttempt);
                        aiCursor[iAttempt]++;
                    }
                }
                if (iWeight > 0) {
                    if (iIndex + iDashCount + 1 <= ssb.length()) {
                        ssb.setSpan(new BackgroundColorSpan(Color.argb((int) (((float) iWeight / Utilities.Factorial(3)) * 100), 200, 0, 0)), iIndex + iDashCount, iIndex + iDashCount + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // In Memorize, a missed letter is also hidden so only its shading shows.
                        if (sMode.equals("Memorize")) {
                            ssb.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iIndex + iDashCount, iIndex + iDashCount + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
    }

    public void loadVerse() {
        // Prepares the current row for typing: resets per-verse counters, reads the row's fields,
        // picks a default mode and builds the word list or full text for the active check mode.
        // Outside combined mode it builds ssbOriginalText with the mode's hiding and heat map; the
        // first verse of a combined run rebuilds the passage and resets the run totals. It ends by
        // opening the TextWatcher gate.
        sbErrorIndices = new StringBuilder(",");

        iSkippedChars = 0; //reinitialize skipped chars here for new verse
        iBlanksCount = 0; //reinitialize blanks count here for new verse
        iSentenceCount = 0;
        iWordIndex = 0;
        iKeyStrokesCorrect = 0;
        iCurrentChar = 0;

        bVibrateOnError = Utilities.GetPreferenceBoolean("VibrateOnError", true, getActivity());
        bShowIllustrations = Utilities.GetPreferenceBoolean("ShowIllustrations", true, context);
        bBeepOnError = Utilities.GetPreferenceBoolean("BeepOnError", false, getActivity());

        bReviewBucketAdvance = false;

        SetStatusBarText();

        //finds the index of the requested verse once
        if (!mIsVerseMatched) {
            // The verse named by memoryVerseGuid is looked up once by GUID, ignoring case; without
            // a GUID the index from the arguments stands.
            if (!TextUtils.isEmpty(sVerseGuid)) {
                for (int iIndex = 0; iIndex < rsCollectionVerses.recordCount; iIndex++) {
                    if (sVerseGuid.equalsIgnoreCase(rsCollectionVerses.getRow(iIndex).getData("memoryverseguid"))) {
                        _verseIndex = iIndex;
                        iStartingVerseIndex = _verseIndex;
                        mIsVerseMatched = true;
                        break;
                    }
                }
            } else {
                mIsVerseMatched = true;
            }
        }

        //updates VerseGuid variable for use by the following methods
        sVerseGuid = rsCollectionVerses.getRow(getVerseIndex()).getData("memoryverseguid");
        sVerseReference = rsCollectionVerses.getRow(getVerseIndex()).getData("Reference");
        sVerseText = rsCollectionVerses.getRow(getVerseIndex()).getData("VerseText").trim().replaceAll("\\s{2,}", " ");
        sTranslation = rsCollectionVerses.getRow(getVerseIndex()).getData("Abbreviation");
        sVerseStart = rsCollectionVerses.getRow(getVerseIndex()).getData("RefVerseStart");

        updateTitle(sVerseReference);

        if (!mIsModeSelected) {
            // With no mode chosen, memorized verses default to Master; others are left null and
            // become Type further down.
            sMode = rsCollectionVerses.getRow(getVerseIndex()).getData("memorized").equalsIgnoreCase("1") ? "Master" : null;
            if (sMode != null) {
                Utilities.SavePreferenceString("typing_mode", sMode, context);
            }
        }

        // Combined verses get the number as a prefix, spaced into single-digit words in
        // first-letter mode. Example: "16" gives " 1 6 For God...".
        if (bCombineVerses) {
            if (bFirstLetterOnly) {
                String sFirstLetters = "";
                for (int iVerseStartCharIndex = 0; iVerseStartCharIndex < sVerseStart.length(); iVerseStartCharIndex++) {
                    sFirstLetters += sVerseStart.charAt(iVerseStartCharIndex) + " ";
                }
                sVerseText = " " + sFirstLetters + sVerseText;
            } else {
                sVerseText = " " + sVerseStart + sVerseText;
            }

            // Only the first verse of a run clears the echo and totals; later verses keep
            // appending to the same passage.
            if (_verseIndex == iStartingVerseIndex) { //first verse of a combined exercise
                svVerseText.post(new Runnable() {
                    public void run() {
                        svVerseText.scrollTo(0, 0);
                    }
                });
                LoadCombinedVerseText();

                // The first verse has no leading space in the passage, so it is dropped here too.
                sVerseText = sVerseText.substring(1); //removes leading space
                // Turns off keyboard suggestions for typing in combined mode.
                txtInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                ssbCompletedText = new SpannableStringBuilder();
                iPointsGiven = 0;
                iPointsGivenCombined = 0;
                iSuccessfullyReviewed = 0;
                iCharacterPosition = 0;
                iTotalKeyStrokesCorrect = 0;
                iTotalBlanksCount = 0;
                iTotalSkippedChars = 0;
            }
        } else {
            svVerseText.post(new Runnable() {
                public void run() {
                    svVerseText.scrollTo(0, 0);
                }
            });
            iCharacterPosition = 0;
            ssbCompletedText = new SpannableStringBuilder();
            FlashArrows();

            //updates options menu
            if (!bInitialVerseLoad) {
                getActivity().invalidateOptionsMenu();
            }
        }

        LoadIllustration();

        ArrayList<Integer> aiERLocations = new ArrayList<>();

        if (bFirstLetterOnly) { // perfect candidate for a class
            sbTypedReference = new StringBuilder();
            // Splits on every single whitespace character, so doubled spaces leave empty words
            // that the watcher steps over.
            asVerseWords = new ArrayList<String>(Arrays.asList(sVerseText.split("(?s)[\\s\\r\\n]")));
            if (bCombineVerses) {
                asVerseReferenceWords = new ArrayList<String>(0);
            } else {
                asVerseReferenceWords = new ArrayList<String>(Arrays.asList(sVerseReference.split("[\\s:-]")));
            }
            aiDashIndices = new ArrayList<Integer>();

            for (int iWordIndex = 0; iWordIndex < asVerseWords.size(); iWordIndex++) {
                // Compound words such as "one-on-one" become separate words, and aiDashIndices
                // records where '-' joins them. iBlanksCount adds one per compound and one per
                // non-empty word.
                if (asVerseWords.get(iWordIndex).matches("(.+)-(.+)")) { //should catch a compound dash, ie.  one-on-one
                    String[] sCompounds = asVerseWords.get(iWordIndex).split("-");
                    asVerseWords.remove(iWordIndex);
                    for (int iCompoundIndex = 0; iCompoundIndex < sCompounds.length; iCompoundIndex++) {
                        asVerseWords.add(iWordIndex + iCompoundIndex, sCompounds[iCompoundIndex]);

                        if (iCompoundIndex > 0) {
                            aiDashIndices.add(iWordIndex + 1 + iCompoundIndex); //stores locations (index) of dashes
                        }
                    }
                    iWordIndex += sCompounds.length - 1; //takes away one since the index is already incremented
                    iBlanksCount++; //accounts for dash
                }
                if (!asVerseWords.get(iWordIndex).equals("")) {
                    iBlanksCount++; //accounts for the space between words
                }
            }

            if (!bCombineVerses) {
                for (int iERWordIndex = 0; iERWordIndex < asVerseReferenceWords.size(); iERWordIndex++) {
                    String sERWord = asVerseReferenceWords.get(iERWordIndex);
                    // Multi-digit reference numbers become one word per digit so each digit is
                    // typed, and their positions go to aiERLocations so displayHeatMap keeps the
                    // digits adjacent. Example: "John 3:16" gives John, 3, 1, 6 and four blanks.
                    if (sERWord.length() > 1 && Utilities.IsInteger(sERWord)) { //integers must be removed so they can be broken into individual digits
                        aiERLocations.add(asVerseWords.size() + iERWordIndex);
                        String sDigit = sERWord.substring(0, 1); //gets the first digit of an integer
                        asVerseReferenceWords.remove(iERWordIndex);
                        asVerseReferenceWords.add(iERWordIndex, sDigit);
                        for (int iCharIndex = 1; iCharIndex < sERWord.length(); iCharIndex++) {
                            sDigit = sERWord.substring(iCharIndex, iCharIndex + 1);
                            asVerseReferenceWords.add(++iERWordIndex, sDigit);
                            iBlanksCount++;
                        }
                    }
                    if (!asVerseReferenceWords.get(iERWordIndex).equals("")) {
                        iBlanksCount++; //accounts for the space between words
                    }
                }
                asVerseWords.addAll(asVerseReferenceWords); //adds the reference words after the verse words for the total count
            }
        } else {
            // In letter mode the text to type is the verse, a space and the reference, the same
            // layout as ssbOriginalText below.
            sFullVerseText = sVerseText + (bCombineVerses ? "" : (" " + sVerseReference));
        }

        if (!bCombineVerses) {
            // Outside combined mode the shown text is rebuilt from scratch with the same layout as
            // sFullVerseText.
            ssbOriginalText = new SpannableStringBuilder(sVerseText + " " + sVerseReference);
            if (sMode == null) {
                sMode = "Type";
                Utilities.SavePreferenceString("typing_mode", sMode, context);
            }

            // Master hides everything. Memorize hides alternate words as described at
            // setVerseTextColours and flips the stored InvertMemorizeIt flag on each load. Other
            // modes keep the base grey.
            if (sMode.equals("Master")) {
                ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, (sVerseText + " " + sVerseReference).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else if (sMode.equals("Memorize")) { //memorize
                Pattern patternCategoryName = Pattern.compile("(\\s|:|-)+\\S+?((\\s|:|-)+|$)");
                Matcher matcherCategory = patternCategoryName.matcher(sVerseText + " " + sVerseReference);
                int iIndex = 0;

                if (Utilities.GetPreferenceBoolean("InvertMemorizeIt", false, context)) {
                    Utilities.SavePreferenceBoolean("InvertMemorizeIt", false, context);
                    while (matcherCategory.find()) {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iIndex, matcherCategory.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), matcherCategory.start(), matcherCategory.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        iIndex = matcherCategory.end();
                    }
                } else {
                    Utilities.SavePreferenceBoolean("InvertMemorizeIt", true, context);
                    while (matcherCategory.find()) {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), matcherCategory.start(), matcherCategory.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (iIndex > 0) {
                            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), iIndex, matcherCategory.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        iIndex = matcherCategory.end();
                    }
                }
            } else {
                sMode.equals("ProblemAreas");
            }

            // Heat map shading goes on last, over the hiding.
            displayHeatMap(aiERLocations, ssbOriginalText);
            tvOriginal.setText(ssbOriginalText);
        }

        bListenForTextChanges = true;
        bInitialVerseLoad = false;
        bVerseLoaded = true;
    }

    private void FlashArrows() {
        int iActualVerseCount = rsCollectionVerses.recordCount;
    }

    private void LoadIllustration() {
        // Loads the verse's picture from the app files directory when illustrations are on and the
        // row is marked Illustrated. A missing file starts the background download. An unreadable
        // one is deleted and loaded again, which then takes the download path. Type mode shows it
        // dimmed to 15, other modes at 255.
        if (bShowIllustrations) {
            if (rsCollectionVerses.getRow(getVerseIndex()).getData("Illustrated").equals("1")) {
                sFilePath = context.getFilesDir().getAbsolutePath() + "/" + sVerseGuid + ".png";
                File file = new File(sFilePath);
                if (!file.exists()) {
                    Toast.makeText(context, getResources().getString(R.string.memorize_downloading), Toast.LENGTH_LONG).show();

                    mTask = new DbHandlerTask<Void>(this);
                    mTask.execute();

                } else {
                    img = bitmapToDrawable(sFilePath);
                    if (img == null) {
                        file = new File(sFilePath);
                        if (file.exists()) {
                            file.delete();
                        }
                        LoadIllustration();
                    } else {
                        ivIllustration.setImageDrawable(img);

                        if (sMode != null && sMode.equals("Type")) {
                            setIllustrationAlpha(15, img);
                        } else { //illustration full brightness
                            setIllustrationAlpha(255, img);
                        }

                    }
                }
            } else {
                img = null;
            }
        } else {
            img = null;
        }
    }

    public void setIllustrationAlpha(int alpha, BitmapDrawable d) {
        if (d != null) {
            d.setAlpha(alpha);
        }
    }

    private BitmapDrawable bitmapToDrawable(String sFilePathLocal) {
        // Decodes the file and copies it into a mutable ARGB_8888 bitmap. A missing file, a failed
        // decode (a null bitmap makes copy throw) or any other error yields null. The stream is
        // closed in every case.
        Bitmap bmap;
        FileInputStream fis = null;
        try {
            File f = new File(sFilePathLocal);
            fis = new FileInputStream(f);
            bmap = BitmapFactory.decodeStream(fis).copy(Bitmap.Config.ARGB_8888, true); //for the .copy to execute the bitmap has to be initially decoded
        } catch (FileNotFoundException e) {
            Log.e("Scripture Typer", "File Read Error ||| " + e.getMessage());
            bmap = null;
        } catch (Exception ee) {
            Log.e("Scripture Typer", "Bitmap.copy error in fragmemorize" + ee.getMessage());
            bmap = null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        // Returns null when the file could not be read or decoded.
        if (bmap == null) {
            return null;
        }
        return new BitmapDrawable(getResources(), bmap);
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        // Saves the typing session for recreation: the echo text, the foreground spans as
        // start/end/colour triples, the active mode's position fields, the counters, the play
        // order and the audio settings. onViewCreated reads them back under the same keys.
        super.onSaveInstanceState( outState );

        // Only save state once the views are set up
        if ( tvOriginal != null) {
            // save the individual variables
            outState.putInt( "iStartingVerseIndex", iStartingVerseIndex );

            // save the list of color spans so they can be reapplied
            ForegroundColorSpan[] foregroundSpans = ssbOriginalText.getSpans( 0, ssbOriginalText.length(), ForegroundColorSpan.class );
            int[] iSpans = new int[ foregroundSpans.length * 3 ];
            for ( int i = 0; i < iSpans.length; i += 3 ) {
                ForegroundColorSpan thisSpan = foregroundSpans[ i / 3 ];

                // Transparent and gray spans are skipped
                if ( thisSpan.getForegroundColor() != 0 && thisSpan.getForegroundColor() != Color.parseColor( "#999999" ) ) {
                    iSpans[ i ] = ssbOriginalText.getSpanStart( thisSpan );
                    iSpans[ i + 1 ] = ssbOriginalText.getSpanEnd( thisSpan );
                    iSpans[ i + 2 ] = thisSpan.getForegroundColor();
                }
            }

            outState.putIntArray( "aiSpans", iSpans );
            outState.putString( "ssbCompletedText", ssbCompletedText.toString() );

            // Save current position in verse
            if ( bFirstLetterOnly ) {
                outState.putInt( "iCharacterPosition", iCharacterPosition );
                outState.putInt( "iWordIndex", iWordIndex );
                outState.putInt( "iBlanksCount", iBlanksCount );
                outState.putInt( "iSentenceCount", iSentenceCount );
                outState.putString( "sbTypedReference", sbTypedReference.toString() );
            } else {
                outState.putInt( "iCurrentChar", iCurrentChar );
                outState.putString( "sFullVerseText", sFullVerseText );
            }

            // Save counters
            outState.putInt( "iSkippedChars", iSkippedChars );
            outState.putInt( "iSuccessfullyReviewed", iSuccessfullyReviewed );
            outState.putInt( "iPointsGivenCombined", iPointsGivenCombined );
            outState.putInt( "iKeyStrokesCorrect", iKeyStrokesCorrect );
            outState.putInt( "iTotalKeyStrokesCorrect", iTotalKeyStrokesCorrect );
            outState.putInt( "iTotalBlanksCount", iTotalBlanksCount );
            outState.putInt( "iTotalSkippedChars", iTotalSkippedChars );
            outState.putBoolean( "bFirstLetterOnly", bFirstLetterOnly );

            outState.putInt( "_verseIndex", _verseIndex );
            outState.putIntArray( "aiRandomVerseIndices", aiRandomVerseIndices );

            // Save view state
            outState.putBoolean( "bShowingModalFragment", bShowingModalFragment );
            outState.putBoolean( "bPlaying", bPlaying );
            outState.putBoolean( "IsModeSelected",  mIsModeSelected ) ;
            outState.putString("sMode", sMode);
 
            outState.putString("Audio_PlayReference", tbPlayReference.getText().toString());
            outState.putBoolean("Audio_PlayEntireCollection", tbPlayCollection.isChecked());
            outState.putBoolean("Audio_ReferenceDrill", tbReferenceDrill.isChecked());
            outState.putBoolean("Audio_Shuffle", tbShuffle.isChecked());
            outState.putInt("Audio_PlayEachEntry", iPlayEachEntry);
            outState.putInt("Audio_StartIndex",iStartIndex);
            outState.putInt("Audio_PlayNext",iPlayNext);
        }
    }


    private void SetStatusBarText() {
        // Shows the review status of the current row. Priority is days until the next review:
        // between -1 and 0 is due now, under a day shows hours, and under an hour shows minutes.
        // -1 or less shows as past with that day count. Example: 0.02 days is 0.48 hours, shown as
        // 28 minutes. A null priority means not set, and bucket -1 means no reviews.
        String sStatusText = "";
        String sFriendlyReviewIn = "";

        // Update the status bar text
        if ( rsCollectionVerses.getRow( getVerseIndex() ).getData( "Memorized" ).equals( "1" ) ) {
            int iNoReview = 0;
            int iNotSet = 0;
            float fPriority;
            String sPriority = rsCollectionVerses.getRow( getVerseIndex() ).getData( "priority" );
            if ( sPriority == null ) {
                sPriority = rsCollectionVerses.getRow( getVerseIndex() ).getData( "currentBucket" );
                if ( sPriority != null && sPriority.equals( "-1" ) )
                    iNoReview = 1;
                iNotSet = 1;
                sPriority = getResources().getString( R.string.memorize_priority_no );
                fPriority = 0;
            } else {
                fPriority = Float.parseFloat( sPriority );
                if ( fPriority > -1 && fPriority < 0 ) {
                    sPriority = getResources().getString( R.string.memorize_priority_now );
                } else if ( fPriority >= 0 ) {
                    if ( fPriority < 1 ) {
                        fPriority *= 24;
                        if ( fPriority < 1 ) {
                            sPriority = getResources().getString( R.string.memorize_priority_minutes ).replace( "~placeholder1~", Integer.toString( ( int ) ( fPriority * 60 ) ) );
                        } else {
                            sPriority = getResources().getString( R.string.memorize_priority_hours ).replace( "~placeholder1~", Integer.toString( ( int ) fPriority ) );
                        }
                    }
                } else {
                    sPriority = getResources().getString( R.string.memorize_priority_past ).replace( "~placeholder1~", Integer.toString( ( int ) fPriority ) );
                }
            }
            if ( iNotSet == 0 ) {
                iCurrentBucket = Integer.parseInt( rsCollectionVerses.getRow( getVerseIndex() ).getData( "currentBucket" ).toString() );
                sFriendlyReviewIn = Utilities.bucketToFriendlyString( iCurrentBucket, context );
            }
            sStatusText = sFriendlyReviewIn;
            if ( iNoReview != 0 ) {
                sStatusText += getResources().getString( R.string.memorize_review_no );
            } else if ( iNotSet != 0 ) {
                sStatusText += getResources().getString( R.string.memorize_review_not_set );
            } else if ( fPriority > 0 ) {
                sStatusText += getResources().getString( R.string.memorize_review_soon ).replace( "~placeholder1~", sPriority );
            } else {
                sStatusText += getResources().getString( R.string.memorize_review_now );
            }
        } else {
            sStatusText = sStatusText + getResources().getString( R.string.memorize_review_unmastered );
        }
        tvStats.setText( sStatusText );
    }

    private void displayHeatMap( ArrayList< Integer > aiRemoveIndices, SpannableStringBuilder ssbOriginalText ) {
        // Shades missed words or letters of a single verse from its three latest attempts,
        // weighting them 3, 2 and 1 from newest to oldest. It runs when ShowHeatMap is on (its
        // default follows the license) or the mode is ProblemAreas. ProblemAreas also hides missed
        // words, and Memorize hides missed letters.
        if ( !Utilities.GetPreferenceBoolean( "ShowHeatMap", Utilities.isLicensed(context), context ) && !sMode.equals( "ProblemAreas" ) )
            ;
        else {
            int[] aiCursor = new int[5];
            String[][] asCursor = new String[5][];
            MemoryVerseHeatMap mvh = new MemoryVerseHeatMap(context, sVerseGuid!=null?sVerseGuid:sCollectionGuid);

            if (bFirstLetterOnly) {
                asCursor[0] = Utilities.splitAndIgnoreEmpty(mvh.WordsAttempt1.toString(), ",");
                asCursor[1] = Utilities.splitAndIgnoreEmpty(mvh.WordsAttempt2.toString(), ",");
                asCursor[2] = Utilities.splitAndIgnoreEmpty(mvh.WordsAttempt3.toString(), ",");
                asCursor[3] = Utilities.splitAndIgnoreEmpty(mvh.WordsAttempt4.toString(), ",");
                asCursor[4] = Utilities.splitAndIgnoreEmpty(mvh.WordsAttempt5.toString(), ",");
            } else {
                asCursor[0] = Utilities.splitAndIgnoreEmpty(mvh.LettersAttempt1.toString(), ",");
                asCursor[1] = Utilities.splitAndIgnoreEmpty(mvh.LettersAttempt2.toString(), ",");
                asCursor[2] = Utilities.splitAndIgnoreEmpty(mvh.LettersAttempt3.toString(), ",");
                asCursor[3] = Utilities.splitAndIgnoreEmpty(mvh.LettersAttempt4.toString(), ",");
                asCursor[4] = Utilities.splitAndIgnoreEmpty(mvh.LettersAttempt5.toString(), ",");
            }

            int iCurrentErrorIndex = 0;
            // Each attempt's cursor starts at its first index of 0 or more, or at 1 when its first
            // entry is empty.
            for (int iMemoryIndex = 0; iMemoryIndex < 3; iMemoryIndex++) {
                if (asCursor[iMemoryIndex][0].length() > 0) {
                    for (int iCursorIndex = 0; iCursorIndex < asCursor[iMemoryIndex].length; iCursorIndex++) {
                        if (Integer.parseInt(asCursor[iMemoryIndex][iCursorIndex]) >= iCurrentErrorIndex) {
                            aiCursor[iMemoryIndex] = iCursorIndex;
                            break;
                        }
                    }
                } else {
                    aiCursor[iMemoryIndex] = 1; // don't try to look at any of the missed characters for this rep
                }
            }

            if (bFirstLetterOnly) {
                int iErrorWordIndex = 0;
                int iCharsSkipped = 0;
                for (int iWordIndex = 0; iWordIndex < asVerseWords.size(); iWordIndex++) {
                    int iPercent = 0;
                    // weight recent attempts more heavily
                    for (int iMemoryIndex = 0; iMemoryIndex < 3; iMemoryIndex++) {
                        if (asCursor[iMemoryIndex].length > aiCursor[iMemoryIndex] && iWordIndex == Integer.parseInt(asCursor[iMemoryIndex][aiCursor[iMemoryIndex]])) {
                            iPercent += (3 - iMemoryIndex);
                            aiCursor[iMemoryIndex]++;
                        }
                    }

                    if (iPercent > 0) {
                        if ((iCharsSkipped + asVerseWords.get(iWordIndex).length()) <= ssbOriginalText.length())
                            ssbOriginalText.setSpan(new BackgroundColorSpan(Color.argb((int) (((float) iPercent / Utilities.Factorial(3)) * (float) 100), 200, 0, 0)), iCharsSkipped, iCharsSkipped + asVerseWords.get(iWordIndex).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (sMode.equals("ProblemAreas")) // hide the word's text, leaving only the highlight
                            if ((iCharsSkipped + asVerseWords.get(iWordIndex).length()) <= ssbOriginalText.length())
                                ssbOriginalText.setSpan(new ForegroundColorSpan(0), iCharsSkipped, iCharsSkipped + asVerseWords.get(iWordIndex).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // aiRemoveIndices marks digits split from a multi-digit reference number; no
                    // space follows them, so "16" stays two adjacent characters.
                    if ((iErrorWordIndex < aiRemoveIndices.size()) && (aiRemoveIndices.get(iErrorWordIndex) == iWordIndex)) {
                        iCharsSkipped += asVerseWords.get(iWordIndex).length(); // removed word: no trailing space
                        iErrorWordIndex++;
                    } else
                        iCharsSkipped += (asVerseWords.get(iWordIndex).length() + 1); // accounts for spaces between words
                }
            } else { // not first letter only
                for (int iCharIndex = 0; iCharIndex < sFullVerseText.length(); iCharIndex++) {
                    int iPercent = 0;

                    // weight recent attempts more heavily
                    for (int iMemoryIndex = 0; iMemoryIndex < 3; iMemoryIndex++) {
                        if (asCursor[iMemoryIndex].length > aiCursor[iMemoryIndex] && iCharIndex == Integer.parseInt(asCursor[iMemoryIndex][aiCursor[iMemoryIndex]])) {
                            iPercent += (3 - iMemoryIndex);
                            aiCursor[iMemoryIndex]++;
                        }
                    }

                    if (iPercent > 0) {
                        if ((iCharIndex + 1) <= ssbOriginalText.length()) {
                            ssbOriginalText.setSpan(new BackgroundColorSpan(Color.argb((int) (((float) iPercent / Utilities.Factorial(3)) * (float) 100), 200, 0, 0)), iCharIndex, iCharIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            if (sMode.equals("Memorize")) // hide the letter, leaving only the highlight
                                ssbOriginalText.setSpan(new ForegroundColorSpan(0), iCharIndex, iCharIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
    }

    private void LoadCollection(boolean bInitializing) {
        // Change the mode in memory if needed
        if ( sForceVerseGuid != null ) {
            _verseIndex = 0;
            rsCollectionVerses = ScriptureBrain.getInstance(context).loadSingleVerseDS( sForceVerseGuid );
            if ( bInitializing) {
                // put the user right into Type mode
                sMode = "Type";
            }
        } else if ( sCollectionGuid.equals( "review" ) ) {
            bReviewing = true;
            rsCollectionVerses = ScriptureBrain.getInstance( getActivity() ).getCachedReviewList();
            if ( bInitializing ) {
                sMode = "";
            }
        } else {
            if ( sCollectionGuid.equals( "Master" ) ) { // detect the special case of Master Collection; needs special querying
                rsCollectionVerses = ScriptureBrain.getInstance( context ).loadAllUserVerses();
                if ( bInitializing ) {
                    sMode = "Type";
                }
            } else {
                Bundle bInitValues = getArguments();
                if (bInitValues != null) {
                    rsCollectionVerses = (Recordset) bInitValues.getSerializable( "record_set" );
                    aiVersesToType = bInitValues.getIntegerArrayList( "ai_verses" );
                    if ( aiVersesToType == null)
                        aiVersesToType = new ArrayList<>();

                    if ( bCombineVerses ) {
                        // A combined run starts at the first chosen row, or row 0 if none were
                        // passed.
                        iStartingVerseIndex = aiVersesToType.isEmpty() ? 0 : aiVersesToType.get( 0 );
                    }
                }
                if ( rsCollectionVerses == null ) {
                    rsCollectionVerses = ScriptureBrain.getInstance( getActivity() ).loadVersesInCategory( sCollectionGuid );
                }
                if ( bInitializing ) {
                    if ( bCombineVerses ) {
                        sMode = "Master";
                    } else {
                        sMode = "Type";
                    }
                }
            }
        }
        if ( bInitializing ) {
            Utilities.SavePreferenceString( "typing_mode", sMode, context );
        }
    }

    private void SaveHeatMap() {
        // Pushes this attempt's error list onto the five-attempt history for the active check
        // mode, dropping the oldest. The list keeps its leading comma and loses the trailing one,
        // so ",3,7," is stored as ",3,7", and no errors store an empty string. A record is created
        // when the verse has none.
        MemoryVerseHeatMap mvh = new MemoryVerseHeatMap(context, sVerseGuid);
        boolean bCreateRecord = (mvh.MemoryVerseGuid == null || mvh.MemoryVerseGuid.equals(""));

        mvh.MemoryVerseGuid = sVerseGuid;
        if (bFirstLetterOnly) {
            mvh.WordsAttempt5 = mvh.WordsAttempt4;
            mvh.WordsAttempt4 = mvh.WordsAttempt3;
            mvh.WordsAttempt3 = mvh.WordsAttempt2;
            mvh.WordsAttempt2 = mvh.WordsAttempt1;
            mvh.WordsAttempt1 = (sbErrorIndices.length() == 1 ? "" : sbErrorIndices.toString().substring(0, sbErrorIndices.length() - 1));
        } else {
            mvh.LettersAttempt5 = mvh.LettersAttempt4;
            mvh.LettersAttempt4 = mvh.LettersAttempt3;
            mvh.LettersAttempt3 = mvh.LettersAttempt2;
            mvh.LettersAttempt2 = mvh.LettersAttempt1;
            mvh.LettersAttempt1 = (sbErrorIndices.length() == 1 ? "" : sbErrorIndices.toString().substring(0, sbErrorIndices.length() - 1));
        }

        if (bCreateRecord) {
            mvh.create();
        } else {
            mvh.save();
        }
    }

    private void StopRecording( boolean bSkipPrompt ) {
        // Stops and releases the recorder and resets the buttons. A good take marks the verse or
        // reference as recorded in the row and database and queues the file for upload. After a
        // verse take it offers to record the reference, unless bSkipPrompt is set.
        btnRecord.setText( getResources().getString( R.string.memorize_rec ) );
        // stop recording and free up resources
        boolean bStopFailed = false;
        if ( bRecording) {
            // MediaRecorder.stop() throws a RuntimeException when nothing usable was recorded. The
            // failure is noted so the recorder is still released below and the take is not kept.
            try {
                mRecorder.stop();
            } catch (Exception ex) {
                bStopFailed = true;
            }
        }

        if ( mRecorder != null ) {
            mRecorder.release();
        }
        mRecorder = null;
        bRecording = false;
        btnPlay.setEnabled( true );
        btnRecord.getBackground().setColorFilter( null );
        if ( bStopFailed ) {
            return;
        }

        // record locally before sending to server
        rsCollectionVerses.replaceObjectInColumnAtRow( getVerseIndex(), bRecordingReference ? "ReferenceAudioRecorded" : "VerseAudioRecorded", "1" );
        MemoryVerse updateMemoryVerse = new MemoryVerse( context, sVerseGuid );
        if ( bRecordingReference ) {
            updateMemoryVerse.ReferenceAudioRecorded = "1";
            updateMemoryVerse.LastReferenceRecordingDate = Utilities.getDateTime();
        } else {
            updateMemoryVerse.VerseAudioRecorded = "1";
            updateMemoryVerse.LastVerseRecordingDate = Utilities.getDateTime();
        }
        updateMemoryVerse.save();
        // need the filename to upload to server
        File fileTemp = new File( getFileName( bRecordingReference ) );

        // Adds the file to the upload queue and starts the sync worker, which uploads the queued
        // files in the background before it syncs.
        SyncWorker.startWithFileUpload( context, fileTemp.getAbsolutePath() );

        // ask if the user would like to record the reference, too, if the user just recorded the verse
        if ( bRecordingReference == false && bSkipPrompt == false ) {
            new AlertStacked( context ).setTitle( getResources().getString( R.string.memorize_record_ref_title ) ).setMessage( this.getResources().getString( R.string.memorize_record_ref_msg ) )
                    .setPositiveButton( getResources().getString( R.string.memorize_record_ref_yes ), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            beginRecording( true, 1 );
                            btnRecord.setText( getResources().getString( R.string.memorize_record_ref_stop ) );
                        }
                    } ).setNegativeButton( getResources().getString( R.string.memorize_record_ref_no ), null ).show();
        }
    }

    public void SendAudioControlValues() {
        // Shows the collection-only controls while Play Collection is on, and broadcasts every
        // current playback setting so the running service can pick them up.
        if ( tbPlayCollection.isChecked() ) {
            llPlayOnlyTheNext.setVisibility( LinearLayout.VISIBLE );
            llPlayEachEntry.setVisibility( LinearLayout.VISIBLE );
            llReferenceDrill.setVisibility( LinearLayout.VISIBLE );
            llShuffle.setVisibility( LinearLayout.VISIBLE );
        } else {
            llPlayOnlyTheNext.setVisibility( LinearLayout.GONE );
            llPlayEachEntry.setVisibility( LinearLayout.GONE );
            llReferenceDrill.setVisibility( LinearLayout.GONE );
            llShuffle.setVisibility( LinearLayout.GONE );
        }
        Intent intent = new Intent( "msg_SendAudioControlValues" ).putExtra( "iVolume", iVolume ).putExtra( "iStartIndex", iStartIndex ).putExtra( "iPlayNext", iPlayNext ).putExtra( "sPlayReference", tbPlayReference.getText().toString() ).putExtra( "bRandomize", tbShuffle.isChecked() )
                .putExtra( "bPlayEntireCollection", tbPlayCollection.isChecked() ).putExtra( "bReferenceDrill", tbReferenceDrill.isChecked() ).putExtra( "iPlayEachEntry", iPlayEachEntry ).putExtra( "aiRandomVerseIndices", aiRandomVerseIndices );
        context.sendBroadcast( intent );
    }

    public void cmdNext(boolean showKeyboard) {
        // Outside combined mode, moves to the next row, wrapping to iStartingVerseIndex with a new
        // shuffle if shuffling; in combined mode the index is left as it is. Unmemorized verses
        // are switched to Type before loading.
        if ( bCombineVerses == false ) {
            _verseIndex++;
            if ( _verseIndex >= rsCollectionVerses.recordCount ) {
                _verseIndex = iStartingVerseIndex;
                if ( bRandomize ) {
                    loadRandomVerseIndices();
                }
            }
        }
        if ( !rsCollectionVerses.getRow( getVerseIndex() ).getData( "memorized" ).equals( "1" ) ) { // memorization mode is not valid for an unmemorized verse
            sMode = "Type";
            Utilities.SavePreferenceString( "typing_mode", sMode, context );
        }
        loadVerse();
        if (showKeyboard)
            Utilities.ShowKeyboard( context, txtInput );
    }

    public void cmdPrevious() {
        // In combined mode, erases what was typed for the current verse and reloads it. At the
        // very start of a verse it erases the previous verse and reloads that instead, and does
        // nothing on the first verse. Outside combined mode it steps back, wrapping to the last
        // row.
        if ( bCombineVerses ) {
            // Restart the current verse (unless we're at the beginning of a verse, then jump back to the previous one)
            if ( (bFirstLetterOnly && iWordIndex > 0) || (!bFirstLetterOnly && iCurrentChar > 0) ) {
                // find where the current verse starts
                RelativeSizeSpan[] spanArray = ssbOriginalText.getSpans( 0, ssbCompletedText.length(), RelativeSizeSpan.class );
                // The last verse-number span inside the typed part marks where the current verse
                // begins; one is subtracted for its leading space, except on the first verse.
                int iInitialLength = ssbOriginalText.getSpanStart( spanArray[ spanArray.length - 1 ] ) - (_verseIndex == iStartingVerseIndex ? 0 : 1); // accounts for the removed leading space, if needed
                int iFinalLength = ssbCompletedText.length();
                // delete the text typed for this verse
                ssbCompletedText.delete( iInitialLength, iFinalLength );

                // update the indexes that track the user's current typing position
                iCharacterPosition = ssbCompletedText.length();

                // offset the decrement below so the current verse is reloaded
                _verseIndex++;

                splitSpansFromRange( iInitialLength, iFinalLength, ssbOriginalText );
                // The erased range is hidden again with a transparent span.
                ssbOriginalText.setSpan( new ForegroundColorSpan( 0 ), iInitialLength, iFinalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

                tvOriginal.setText( ssbOriginalText );

            } else // remove the previous verse's text and reload it
                if ( _verseIndex == iStartingVerseIndex )
                    return;
                else {
                    // find where the previous verse starts
                    RelativeSizeSpan[] spanArray = ssbOriginalText.getSpans( 0, ssbCompletedText.length(), RelativeSizeSpan.class );
                    int iInitialLength = ssbOriginalText.getSpanStart( spanArray[ spanArray.length - 1 ] ) - (_verseIndex - 1 == iStartingVerseIndex ? 0 : 1); // accounts for the removed leading space, if needed
                    int iFinalLength = ssbCompletedText.length();
                    // delete the text typed for that verse
                    ssbCompletedText.delete( iInitialLength, iFinalLength );

                    // update the indexes that track the user's current typing position
                    iCharacterPosition = ssbCompletedText.length();

                    splitSpansFromRange( iInitialLength, iFinalLength, ssbOriginalText );
                    ssbOriginalText.setSpan( new ForegroundColorSpan( 0 ), iInitialLength, iFinalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

                    tvOriginal.setText( ssbOriginalText );
                }
        }
        // Load the previous verse
        _verseIndex--;
        if ( _verseIndex < iStartingVerseIndex ) {
            _verseIndex = rsCollectionVerses.recordCount - 1;
            if ( bRandomize ) {
                loadRandomVerseIndices();
            }
        }
        loadVerse();
    }

	public void selectTypingMode() {
		// Stops playback and opens FragTypingMode for the current verse. With an empty mode (the
		// review list) it uses a plain transaction, otherwise transactFromTop.
		StopPlayback();
		FragTypingMode fragTypingMode = new FragTypingMode();
		Bundle bundle = new Bundle();
		bundle.putString("sVerseGuid", this.sVerseGuid);
		bundle.putString("sVerseReference", this.sVerseReference);
		fragTypingMode.setArguments(bundle);
		this.bShowingModalFragment = true;
		this.getActivity().invalidateOptionsMenu();
		if (sMode.equals("")) {
			Utilities.transact(context, fragTypingMode, "FragTypingMode", false);
		} else {
			Utilities.transactFromTop(context, fragTypingMode, "FragTypingMode", false);
		}
	}

	private int incrementAndSyncCurrentVerse(boolean bVerseMemorized, int iPercentCorrect) {
		// Records a successful attempt and updates schedule and rewards, adding points to
		// iPointsGiven. Returns -1 for a new mastery, 0 extra review, 1 review after a recent
		// failure, 2 bucket advanced, 3 bucket unchanged, 4 MaxBucket -1. It counts as scheduled
		// when there are no successes, an hour has passed since the last, or NextReviewOn is
		// before now.
		MemoryVerse objMemoryVerse = new MemoryVerse(context, this.rsCollectionVerses.getRow(getVerseIndex()).getData("MemoryVerseGuid"));
		MemoryVerseStat objMemoryVerseStat = new MemoryVerseStat(context);
		int sNewBucket = 0;
		objMemoryVerseStat.MemoryVerseGuid = sVerseGuid;
		objMemoryVerseStat.pctAccuracy = Integer.toString(iPercentCorrect);
		objMemoryVerseStat.TypingMode = sMode.equals("Type") ? "0" : (sMode.equals("Memorize") ? "1" : "2");
		objMemoryVerseStat.Success = "1";
		objMemoryVerseStat.ExtraReview = "0";
		final int iVerseCount = Integer.parseInt(objMemoryVerse.RefVerseEnd.toString()) - Integer.parseInt(objMemoryVerse.RefVerseStart.toString()) + 1;
		final int iVerseCharacters = objMemoryVerse.VerseText.length();
		int iAvgWordCount = iVerseCharacters / 5;
		// Example: verses 16–18 (count 3) with 300 characters estimate 60 words, which is not
		// below 3, so the weight is 3. Mastering then asks for 6 points, and a clean Master review
		// for 18.
		int iVerseWeight = iAvgWordCount < iVerseCount ? 1 : iVerseCount; // short passages fall back to a weight of 1
		boolean bIncrementNext = true;

		if (objMemoryVerse.SuccessCount.equals("") || objMemoryVerse.SuccessCount.equals("0") || Utilities.hoursBetween(objMemoryVerse.LastMemorizedOn.toString(), Utilities.getDateTime()) >= 1 || Utilities.compareDates(objMemoryVerse.NextReviewOn.toString(), Utilities.getDateTime()) < 0) {
			objMemoryVerse.LastMemorizedOn = Utilities.getDateTime();
			objMemoryVerse.SuccessCount = Integer.toString(objMemoryVerse.SuccessCount.equals("") || objMemoryVerse.SuccessCount.equals("0") ? 1 : Integer.parseInt(objMemoryVerse.SuccessCount.toString()) + 1);
			if (bVerseMemorized) {
				objMemoryVerse.CurrentBucket = "0";
				objMemoryVerse.MaxBucket = "0";
				objMemoryVerse.MemorizedOn = objMemoryVerse.LastMemorizedOn;
				objMemoryVerse.Memorized = "1";
				objMemoryVerseStat.Reviewing = "0";
				rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "Memorized", "1");
				// just mastered verse. Give points and certificates/rewards
				iPointsGiven += RewardsSystemMethods.givePoints(iVerseWeight * 2, context);
				// give a reward if a user has mastered enough Verses.
				int iVersesMastered = ScriptureBrain.getInstance(context).getVersesMasteredCount() + 1;
				// Badge thresholds use the mastered count including this verse; the thresholds
				// from 100 up need a license, and each threshold reached calls giveBadge.
				if (iVersesMastered >= 50) {
					RewardsSystemMethods.giveBadge("Jubilee", context);
				}
				if (Utilities.isLicensed(context)) {
					if (iVersesMastered >= 5000) {
						RewardsSystemMethods.giveBadge("Quinmillennial", context);
					}
					if (iVersesMastered >= 4000) {
						RewardsSystemMethods.giveBadge("Quadrimillennial", context);
					}
					if (iVersesMastered >= 3000) {
						RewardsSystemMethods.giveBadge("Trimillennial", context);
					}
					if (iVersesMastered >= 2000) {
						RewardsSystemMethods.giveBadge("Bimillennial", context);
					}
					if (iVersesMastered >= 1000) {
						RewardsSystemMethods.giveBadge("Millennial", context);
					}
					if (iVersesMastered >= 500) {
						RewardsSystemMethods.giveBadge("Quincentennial", context);
					}
					if (iVersesMastered >= 200) {
						RewardsSystemMethods.giveBadge("Bicentennial", context);
					}
					if (iVersesMastered >= 100) {
						RewardsSystemMethods.giveBadge("Centennial", context);
					}
				}
				// Master Collector: unless already held, the query looks at the user's copies of
				// public collections other than Top 100 Verses. It takes the fewest unmastered
				// verses among them, or 99 when there are none, so 0 means one copy is fully
				// mastered.
				int iCount = Integer.parseInt(Query.SELECT("COUNT(*)").FROM("Badges a JOIN UsersXBadges b ON b.BadgeGuid = a.BadgeGuid").WHERE("Title", "Master Collector").AND("UserName", ScriptureBrain.getInstance(context).sUserName).ExecuteString(context));
				if (iCount == 0) {
					iCount = Integer.parseInt(Query.SELECT("COALESCE(MIN(VersesNotMastered), 99) AS MinCollectionVersesMastered").FROM("( SELECT b.categoryname, (SELECT COUNT(*)      FROM          MemoryVersesXCategories c      JOIN          MemoryVerses d ON          d.deleted = 0 AND          d.Memorized = 0 AND          d.memoryverseguid = c.MemoryVerseGUID      WHERE          c.CategoryGUID = b.CategoryGUID AND          c.Deleted = 0) AS VersesNotMastered      FROM          Categories a      JOIN Categories b ON          b.UserName = '" + String.valueOf(ScriptureBrain.getInstance(context).sUserName).replace("'", "''") + "' AND          b.Deleted = 0 AND          b.SourceCategoryGUID = a.CategoryGUID      WHERE          a.Deleted = 0 AND          a.IsPublic = 1 AND          a.CategoryName <> 'Top 100 Verses' )a").ExecuteString(context));
					if (iCount == 0) {
						iPointsGiven += RewardsSystemMethods.giveBadge("Master Collector", context);
					}
				}
				// Bible Scholar uses the same query limited to the Top 100 Verses collection.
				iCount = Integer.parseInt(Query.SELECT("COUNT(*)").FROM("Badges a JOIN UsersXBadges b ON b.BadgeGuid = a.BadgeGuid").WHERE("Title", "Bible Scholar").AND("UserName", ScriptureBrain.getInstance(context).sUserName).ExecuteString(context));
				if (iCount == 0) {
					iCount = Integer.parseInt(Query.SELECT("COALESCE(MIN(VersesNotMastered), 99) AS MinCollectionVersesMastered").FROM("( " + "SELECT " + "   b.categoryname, " + "(SELECT " + "   COUNT(*) " + "FROM " + "   MemoryVersesXCategories c " + "JOIN " + "   MemoryVerses d ON " + "       d.deleted = 0 AND " + "       d.Memorized = 0 AND " + "       d.memoryverseguid = c.MemoryVerseGUID " + "WHERE " + "   c.CategoryGUID = b.CategoryGUID AND " + "   c.Deleted = 0 " + ") AS VersesNotMastered " + "FROM Categories a " + "JOIN " + "   Categories b ON " + "       b.UserName = '" + String.valueOf(ScriptureBrain.getInstance(context).sUserName).replace("'", "''") + "' AND " + "       b.Deleted = 0 AND " + "       b.SourceCategoryGUID = a.CategoryGUID " + "WHERE " + "   a.Deleted = 0 AND " + "   a.IsPublic = 1 AND " + "   a.CategoryName = 'Top 100 Verses') a").ExecuteString(context));
					if (iCount == 0) {
						iPointsGiven += RewardsSystemMethods.giveBadge("Bible Scholar", context);
					}
				}
				sNewBucket = -1;

			} else {
				objMemoryVerseStat.Reviewing = "1";
				Utilities.SavePreferenceBoolean("ShowAds", true, context);
				// Counts failed attempts at this verse in the last 6 hours.
				int iCount = DBAccess.getInstance(context).GetRecordCount("SELECT COUNT(*) FROM MemoryVerseStats WHERE Success = 0 AND datetime(ModifiedOn) > datetime('now', '-6 hours') AND MemoryVerseGuid = '" + String.valueOf(sVerseGuid).replace("'", "''") + "'", true);
				// No failed attempt in the last 6 hours: advance to the next bucket
				if (iCount == 0) {
					if (!objMemoryVerse.MaxBucket.equals("-1")) {
						CharSequence sPreBucket = objMemoryVerse.CurrentBucket;
						objMemoryVerse.CurrentBucket = Utilities.getNextBucket(objMemoryVerse.CurrentBucket, context);
						iCurrentBucket = Integer.parseInt(objMemoryVerse.CurrentBucket.toString());
						// If getNextBucket returns the same bucket, the result is code 3; a new
						// bucket gives 2.
						if (sPreBucket.equals(objMemoryVerse.CurrentBucket)) {
							sNewBucket = 3;
						} else {
							sNewBucket = 2;
						}
						objMemoryVerse.MaxBucket = Utilities.getNextBucket(objMemoryVerse.MaxBucket, context);
						this.bReviewBucketAdvance = true;
					} else {
						sNewBucket = 4;
					}
					// Clean review: 3 points per weight in Memorize, 6 otherwise. After a recent
					// failure it is 2 or 4.
					iPointsGiven += RewardsSystemMethods.givePoints(sMode.equals("Memorize") ? iVerseWeight * 3 : iVerseWeight * 6, context);
				} else {
					sNewBucket = 1;
					iPointsGiven += RewardsSystemMethods.givePoints(sMode.equals("Memorize") ? iVerseWeight * 2 : iVerseWeight * 4, context);
				}
				// award the user for reviewing
				iPointsGiven += RewardsSystemMethods.giveBadge("Reviewer", context);
				UserReward objReward = new UserReward(context, ScriptureBrain.getInstance(context).sUserName);
				// The all-current reward is checked at most once per 8 hours; the verse is saved
				// first so the counts include this review.
				if (objReward.STAllVersesCurrent == null || objReward.STAllVersesCurrent.toString().equals("") || Utilities.hoursBetween(objReward.STAllVersesCurrent.toString(), Utilities.getDateTime()) >= 8) {
					objMemoryVerse.save();
					if (ScriptureBrain.getInstance(getActivity()).getVersesCurrentCount() == ScriptureBrain.getInstance(getActivity()).getVersesMasteredCount()) {
						// all verses are current: record it and reward the user
						objReward.STAllVersesCurrent = Utilities.getDateTime();
						objReward.save();

						// Endurance is tried from 5 mastered verses; if it gives nothing, 25
						// points and a message are given instead.
						int iEnduranceResult = 0;
						if (ScriptureBrain.getInstance(context).getVersesMasteredCount() >= 5) {
							iEnduranceResult = RewardsSystemMethods.giveBadge("Endurance", context);
						}
						if (iEnduranceResult > 0) {
							iPointsGiven += iEnduranceResult;
						} else {
							// award 25 points for being current
							int iCurrentPoints = 25;
							iPointsGiven += RewardsSystemMethods.givePoints(iCurrentPoints, context);
							new AlertStacked(context).setTitle(getResources().getString(R.string.memorize_review_complete_title)).setMessage(getResources().getString(R.string.memorize_review_complete_msg).replace("~placeholder1~", Integer.toString(iCurrentPoints))).setPositiveButton(getResources().getString(R.string.ok), null).show();
						}
					}
				}
			}

			// The row takes the new success count and time so later checks on this screen see
			// them.
			rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "SuccessCount", objMemoryVerse.SuccessCount.toString());
			rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "LastMemorizedOn", objMemoryVerse.LastMemorizedOn.toString());
		} else {
			bIncrementNext = false;
			objMemoryVerseStat.Reviewing = "1";
			objMemoryVerseStat.ExtraReview = "1";
			// count verse words and award points. No other rewards for Extra Review.
			iPointsGiven += RewardsSystemMethods.givePoints(iVerseWeight * 1, context);
		}
		// Only scheduled reviews and masteries move NextReviewOn, computed from the possibly new
		// bucket and the current time.
		if (bIncrementNext) {
			objMemoryVerse.NextReviewOn = Utilities.nextReviewDateForBucket(objMemoryVerse.CurrentBucket, Utilities.getDateTime());
			objMemoryVerse.save();
		}
		objMemoryVerseStat.save();
		// check for the next review with every advancing of verse.
		ScriptureBrain.getInstance(context).setReviewNotification();

		return sNewBucket;
	}

	public void setTypingMode(String sPressedButtonValue) {
		// perform an auto-advance if a pending cmdNext flag was saved.
		if (Utilities.GetPreferenceBoolean("cmdNext", context)) {
			Utilities.SavePreferenceBoolean("cmdNext", false, context);
			cmdNext(true);
			txtInput.requestFocus();
		} else {
			mIsModeSelected = true;
			bShowingModalFragment = Utilities.GetPreferenceBoolean("show_modal_fragment", context);
			bChoosingTypingModeForReview = false;
			sMode = sPressedButtonValue;
			txtInput.requestFocus();
			Utilities.ShowKeyboard(getActivity(), txtInput);
			// restart from the starting verse when verses are combined
			if (bCombineVerses) {
				_verseIndex = iStartingVerseIndex;
			}
			loadVerse();
		}
	}

	public void setTypingModeLocal(String sPressedButtonValue) {
		// Same as setTypingMode for the menu choices: saves the mode, returns focus and reloads
		// the verse, restarting a combined run.
		mIsModeSelected = true;
		bChoosingTypingModeForReview = false;
		sMode = sPressedButtonValue;
		Utilities.SavePreferenceString("typing_mode", sMode, context);
		txtInput.requestFocus();
		Utilities.ShowKeyboard(getActivity(), txtInput);
		if (bCombineVerses) {
			_verseIndex = iStartingVerseIndex;
		}
		loadVerse();

	}

	public void loadFlashCards() {
		// When licensed, pops two fragments off the bottom navigation stack and opens flash cards
		// at the current row; otherwise shows the upgrade prompt.
		if (!Utilities.isLicensed(context)) {
			new AlertStacked(context).setTitle(getResources().getString(R.string.memorize_flash_card_upgrade_title)).setMessage(getResources().getString(R.string.memorize_flash_card_upgrade_msg)).setPositiveButton(getResources().getString(R.string.memorize_flash_card_upgrade_btn), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					bVerseLoaded = false;
					Utilities.HideKeyboard(context);
					Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
				}
			}).setNeutralButton(getResources().getString(R.string.memorize_flash_card_upgrade_no), null).setCancelable(true).show();
		} else {
			BottomNavigationController.getInstance().popFragment();
			BottomNavigationController.getInstance().popFragment();
			FragFlashCard fragFlashCards = new FragFlashCard();
			Bundle bundle = new Bundle();
			bundle.putInt("iVerseIndex", getVerseIndex());
			bundle.putString("collectionGuid", this.sCollectionGuid);
			fragFlashCards.setArguments(bundle);
			bVerseLoaded = false;
			Utilities.transact(context, fragFlashCards, "FragFlashCard");
		}
	}

	@SuppressWarnings("deprecation")
	public static void setKeyboardFocus(final EditText primaryTextField) {
		// One second later, sends a synthetic touch down and up at (0, 0) to the field so it takes
		// focus as if tapped.
		new Handler().postDelayed(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				float x = 0.0f;
				float y = 0.0f;
				int metaState = 0;

				MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, metaState);
				primaryTextField.dispatchTouchEvent(motionEvent);

				motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, metaState);
				primaryTextField.dispatchTouchEvent(motionEvent);
			}
		}, 1000);
	}

	public int getVerseIndex() {
		// Row for the current position: taken through the shuffled order while bRandomize is set,
		// otherwise _verseIndex itself. aiRandomVerseIndices must be filled whenever bRandomize is
		// true.
		if (bRandomize) {
			return aiRandomVerseIndices[_verseIndex];
		} else {
			return _verseIndex;
		}
	}

	private void LoadKeyMappings() {
		// Each letter maps to itself plus its keyboard neighbours, and the tablet table accepts a
		// few more neighbours than the phone one. Digits and brackets accept only themselves.
		// Space is added only in letter mode, since first-letter mode ignores spaces.
		hmKeyMappings = new HashMap<Character, String>();
		if (ScriptureBrain.getInstance(getActivity()).IsTablet()) {
			hmKeyMappings.put('a', "aqwsz");
			hmKeyMappings.put('b', "bvghn");
			hmKeyMappings.put('c', "cxdfv");
			hmKeyMappings.put('d', "dserfx");
			hmKeyMappings.put('e', "ewsdr");
			hmKeyMappings.put('f', "fdrtgc");
			hmKeyMappings.put('g', "gftyhv");
			hmKeyMappings.put('h', "hgyujb");
			hmKeyMappings.put('i', "iujko");
			hmKeyMappings.put('j', "jhuikn");
			hmKeyMappings.put('k', "kjiolm");
			hmKeyMappings.put('l', "lkop");
			hmKeyMappings.put('m', "mnk");
			hmKeyMappings.put('n', "nbhjm");
			hmKeyMappings.put('o', "oipkl");
			hmKeyMappings.put('p', "pol");
			hmKeyMappings.put('q', "qwa");
			hmKeyMappings.put('r', "redft");
			hmKeyMappings.put('s', "sawedzx");
			hmKeyMappings.put('t', "trfgy");
			hmKeyMappings.put('u', "uyhji");
			hmKeyMappings.put('v', "vcfgb");
			hmKeyMappings.put('w', "wqase");
			hmKeyMappings.put('x', "xzsdc");
			hmKeyMappings.put('y', "ytghu");
			hmKeyMappings.put('z', "zasx");
			hmKeyMappings.put('0', "0");
			hmKeyMappings.put('1', "1");
			hmKeyMappings.put('2', "2");
			hmKeyMappings.put('3', "3");
			hmKeyMappings.put('4', "4");
			hmKeyMappings.put('5', "5");
			hmKeyMappings.put('6', "6");
			hmKeyMappings.put('7', "7");
			hmKeyMappings.put('8', "8");
			hmKeyMappings.put('9', "9");
			hmKeyMappings.put('(', "(");
			hmKeyMappings.put(')', ")");
			hmKeyMappings.put('[', "[");
			hmKeyMappings.put(']', "]");
		} else {
			hmKeyMappings.put('a', "aqwsz");
			hmKeyMappings.put('b', "bvhn");
			hmKeyMappings.put('c', "cxfv");
			hmKeyMappings.put('d', "dserfx");
			hmKeyMappings.put('e', "ewsdr");
			hmKeyMappings.put('f', "fdrtgc");
			hmKeyMappings.put('g', "gftyhv");
			hmKeyMappings.put('h', "hgyujb");
			hmKeyMappings.put('i', "iujko");
			hmKeyMappings.put('j', "jhuikn");
			hmKeyMappings.put('k', "kjiolm");
			hmKeyMappings.put('l', "lkop");
			hmKeyMappings.put('m', "mnk");
			hmKeyMappings.put('n', "nbjm");
			hmKeyMappings.put('o', "oipkl");
			hmKeyMappings.put('p', "pol");
			hmKeyMappings.put('q', "qwa");
			hmKeyMappings.put('r', "redft");
			hmKeyMappings.put('s', "sawedz");
			hmKeyMappings.put('t', "trfgy");
			hmKeyMappings.put('u', "uyhji");
			hmKeyMappings.put('v', "vcgb");
			hmKeyMappings.put('w', "wqase");
			hmKeyMappings.put('x', "xzdc");
			hmKeyMappings.put('y', "ytghu");
			hmKeyMappings.put('z', "zsx");
			hmKeyMappings.put('0', "0");
			hmKeyMappings.put('1', "1");
			hmKeyMappings.put('2', "2");
			hmKeyMappings.put('3', "3");
			hmKeyMappings.put('4', "4");
			hmKeyMappings.put('5', "5");
			hmKeyMappings.put('6', "6");
			hmKeyMappings.put('7', "7");
			hmKeyMappings.put('8', "8");
			hmKeyMappings.put('9', "9");
			hmKeyMappings.put('(', "(");
			hmKeyMappings.put(')', ")");
			hmKeyMappings.put('[', "[");
			hmKeyMappings.put(']', "]");
		}
		if (!bFirstLetterOnly)
			hmKeyMappings.put(' ', " ");
	}

	// random sort algorithm.
	public void loadRandomVerseIndices() {
		// Builds a shuffled permutation of all rows by rejection: each slot redraws until it gets
		// an unused number, and slots start at -1 so they never match a draw. Example with 3 rows:
		// draws 2, then 2 again (redrawn to 0), then 1 give [2, 0, 1].
		boolean bNoDups;
		Random oRand = new Random();
		int iRandNum;
		aiRandomVerseIndices = new int[rsCollectionVerses.recordCount];
		// init values to -1
		for (int i = 0; i < rsCollectionVerses.recordCount; i++) {
			aiRandomVerseIndices[i] = -1;
		}
		for (int i = 0; i < rsCollectionVerses.recordCount; i++) {
			// get a random number
			iRandNum = oRand.nextInt(rsCollectionVerses.recordCount);
			// redraw while the number was already chosen
			do {
				bNoDups = false;
				for (int j = 0; j < rsCollectionVerses.recordCount; j++) {
					if (aiRandomVerseIndices[j] == iRandNum) {
						iRandNum = oRand.nextInt(rsCollectionVerses.recordCount);
						bNoDups = true;
						break;
					}
				}
			} while (bNoDups);
			// record the new verse
			aiRandomVerseIndices[i] = iRandNum;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result carrying data is sent as the new background track, and the keyboard is hidden
		// 50 ms after returning.
		super.onActivityResult(requestCode, resultCode, data);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// hide the keyboard after returning
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideKeyboard"));
			}
		}, 50);
		if (data != null) {
			context.sendBroadcast(new Intent("msg_SetBGMusic").putExtra("sPathAndFileName", data.getDataString()));
		}
	}

	public String playReference() {
		// Returns FIRST or LAST while the Play Reference toggle is on, otherwise NO.
		if (this.tbPlayReference.isChecked()) {
			return this.tbPlayReference.getTextOn().toString();
		}
		return "NO";
	}

    //region Audio Playback Code
    private void ShowAudioPanel()
    {
        // Switches the panel to playback controls and sets bPlaying; bPlayingReference is set when
        // the reference is recorded and set to play first.
        String sPlayReference;

        // Is the reference of the current verse recorded?
        bReferenceRecorded = rsCollectionVerses.getRow(getVerseIndex()).getData("ReferenceAudioRecorded").equals("1");
        sPlayReference = playReference();

        bPlayingReference = bReferenceRecorded && sPlayReference.equals("FIRST");
        bPlaying = true;

        btnStop.setVisibility(Button.VISIBLE);
        imgAudioRecorder.setVisibility(ImageView.GONE);
        sbVolume.setVisibility(SeekBar.VISIBLE);

        btnPlay.setVisibility(Button.GONE);
        btnPauseResume.setVisibility(Button.VISIBLE);
        btnPauseResume.setText("| |");

        btnRecord.setVisibility(Button.GONE);
        btnMusic.setVisibility(Button.VISIBLE);
    }

    public void StopPlayback()
    {
        //broadcast a request to stop playback
        context.sendBroadcast(new Intent("msg_StopPlayback"));
        // A stop is always broadcast; only while playing does it restore the record controls, drop
        // the shuffle and ask for the keyboard again.
        if (bPlaying)
        {
            bPlaying = false;

            btnPlay.setVisibility(Button.VISIBLE);
            btnPauseResume.setVisibility(Button.GONE);
            btnPauseResume.setText("| |");
            btnStop.setVisibility(Button.GONE);
            sbVolume.setVisibility(SeekBar.GONE);
            imgAudioRecorder.setVisibility(ImageView.VISIBLE);
            btnMusic.setVisibility(Button.GONE);
            btnRecord.setVisibility(Button.VISIBLE);
            llControls.setVisibility(LinearLayout.GONE);

            aiRandomVerseIndices = null;
            bRandomize = false;

            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowKeyboard"));
        }
    }

    public String getFileName(boolean isReference)
    {
        // Recording path in the app files directory, named by the row's verse GUID, with _ref
        // added for the reference.
        return context.getFilesDir().getAbsolutePath() + "/" + this.rsCollectionVerses.getRow(getVerseIndex()).getData("memoryVerseGuid") + (isReference ? "_ref" : "") + ".caf";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request 10 (microphone) starts recording when granted, or offers app settings when the
        // system will no longer ask. Request 11 starts playback.
        if (requestCode == 10)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                beginRecording(false, 1);
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO))
            {
                //Never Ask Again selected, or device policy prohibits the app from having that permission.
                settingsDialog();
            }
        } else if (requestCode == 11)
            playAudio();
    }

    private void beginRecording(final boolean bRecordingReference, final int fiAttempt)
    {
        // Prepares MediaRecorder for the verse or reference file, then asks the user to start. A
        // failed start retries with the next attempt number, which lowers the encoder settings,
        // and attempt 4 shows the error. Without microphone permission it requests code 10 and
        // returns; onRequestPermissionsResult calls back in once granted.
        this.bRecording = true;
        btnPlay.setEnabled(false);
        this.bRecordingReference = bRecordingReference;
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 10);

                    btnRecord.setText( getResources().getString(R.string.memorize_recording_delete_rec));
                    bRecording = false;
                    return;
                }
            }

            if (mRecorder != null)
                mRecorder.release();
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // Any old take is deleted before recording over it.
            File file = new File(getFileName(this.bRecordingReference));
            if (file.exists())
                file.delete();
            file = new File(getFileName(this.bRecordingReference));
            mRecorder.setOutputFile(file.getAbsolutePath());
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // each retry falls back to less demanding encoder settings
            if (fiAttempt == 1)
            {
                // Attempt 1 asks for 96 kbit/s at 44.1 kHz, attempt 2 for 64 kbit/s at 44.1 kHz,
                // and attempt 3 sets only 64 kbit/s.
                mRecorder.setAudioEncodingBitRate(96000);
                mRecorder.setAudioSamplingRate(44100);

            } else if (fiAttempt == 2)
            {
                mRecorder.setAudioEncodingBitRate(64000);
                mRecorder.setAudioSamplingRate(44100);
            } else if (fiAttempt == 3)
            {
                mRecorder.setAudioEncodingBitRate(64000);
            }

        } catch (Exception ex)
        {
            new AlertStacked(context)
                    .setTitle(getResources().getString(R.string.memorize_record_error))
                    .setMessage((ex.getMessage() + " " + ex.getStackTrace()))
                    .setPositiveButton(getResources().getString(R.string.ok), null).show();
            bRecording = false;
            return;
        }

        try
        {
            mRecorder.prepare();
            new AlertStacked(context)
                    .setTitle(getResources().getString(R.string.memorize_record_title))
                    .setMessage(getResources().getString(R.string.memorize_record_msg))
                    .setPositiveButton(getResources().getString(R.string.memorize_record_start), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bRecording = true;
                            btnPlay.setEnabled(false);
                            btnRecord.getBackground().setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xFFAA0000));
                            btnRecord.setText(getResources().getString(R.string.memorize_recording_stop));
                            try {
                                mRecorder.start();
                            } catch (Exception ex) {
                                if (fiAttempt >= 4) {
                                    new AlertStacked(context)
                                            .setTitle(getResources().getString(R.string.memorize_record_start_error))
                                            .setMessage((ex.getMessage() + " " + ex.getStackTrace()))
                                            .setPositiveButton(getResources().getString(R.string.ok), null).show();
                                    btnRecord.setText(getResources().getString(R.string.memorize_recording_delete_rec));
                                } else
                                    beginRecording(FragMemorizeOld.this.bRecordingReference, fiAttempt + 1);
                                bRecording = false;
                            }
                        }
                    }).show();
        } catch (IOException ex)
        {
            mRecorder.release();
            mRecorder = null;
            bRecording = false;
            btnPlay.setEnabled(true);
            btnRecord.getBackground().setColorFilter(null);
            btnRecord.setText(getResources().getString(R.string.memorize_recording_delete_rec));
            Toast.makeText(context,getResources().getString(R.string.memorize_record_unsupported).replace("~placeholder1~", ex.getMessage()) , Toast.LENGTH_LONG).show();
        }

    }

    private void settingsDialog()
    {
        // Offers to open this app's system settings page so the permission can be granted there.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false).setPositiveButton(R.string.dialog_setting_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setTitle("Permission Alert");
        builder.setMessage(R.string.dialog_message);
        builder.create().show();
    }
    //endregion

    //region load_background_task
    @Override
    public Void doInBackGround() {
        // Runs on DbHandlerTask's worker and downloads the illustration to the sFilePath that
        // LoadIllustration set.
        ScriptureBrain.getInstance(context).downloadMediaFile(sFilePath);
        return null;
    }

    @Override
    public void onResultReceived(final Void result) {
        // A cancelled task, which onPause causes, leaves the view untouched; otherwise the
        // downloaded file is decoded and dimmed for Type mode.
        if (!mTask.isCancelled()) {
            final BitmapDrawable drawable = bitmapToDrawable(sFilePath);
            ivIllustration.setImageDrawable(drawable);
            if (sMode.equals("Type"))
                setIllustrationAlpha(15, drawable);
            else
                setIllustrationAlpha(255, drawable);
        }
    }
    //endregion

    private void resetDataPassingFlags() {
        // These flags carry results from the typing-complete, typing-mode and flash-card screens
        // to onViewCreated.
        Utilities.SavePreferenceBoolean("is_from_typing_complete", false, context);
        Utilities.SavePreferenceBoolean("is_from_typing_mode", false, context);
        Utilities.SavePreferenceBoolean("is_review_freq_changed", false, context);
        Utilities.SavePreferenceBoolean("is_flash_card", false, context);
    }

    public static boolean isAscii(char v) {
        // Values below 128 are the ASCII range that hmKeyMappings is looked up for.
        return v < 128;
    }

    /**
     * Drag helper for the verse text. A mostly horizontal scroll shifts the scroll view's padding
     * to move the text sideways, then restores the vertical scroll position. onDown returns true
     * so the later gesture events are delivered.
     */
    public class SwipeListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent detector) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent detector, MotionEvent e2, float distanceX, float distanceY) {
            bIsScrolling = true;

            // Horizontal movement wins only when it exceeds vertical movement by more than one
            // pixel.
            if (Math.abs(distanceX) > Math.abs(distanceY) + 1f)
            {
                final int iScrollY = svVerseText.getScrollY();
                final int iPadding = (int) distanceX + svVerseText.getPaddingRight();
                svVerseText.setPadding(-1 * iPadding, svVerseText.getPaddingTop(), iPadding, svVerseText.getPaddingBottom());

                svVerseText.post(new Runnable() {
                    @Override
                    public void run() {
                        svVerseText.scrollTo(0, iScrollY);
                    }
                });
            }
            return super.onScroll(detector, e2, distanceX, distanceY);
        }
    }
}
