/*
 * Runs a verse-typing drill: it loads a recordset of verses and shows the current one with spans
 * that hide or grey the text by mode (Type, Memorize, Master, ProblemAreas). It scores each
 * keystroke in a hidden EditText against the next character, or against the first letter of the
 * next word. When a verse is finished it computes accuracy, saves stats and heat maps, advances
 * review buckets through incrementAndSyncCurrentVerse and opens a result screen. Combined sessions
 * type consecutive rows as one text, starting at iStartingVerseIndex. Recording, playback,
 * illustrations, notes and tags all use the row from getVerseIndex, and the broadcast receivers
 * are live only between onResume and onPause.
 */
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
import android.app.Dialog;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.WindowInsetsCompat;
import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.ProgressDialog;
import com.welvanex.bible_memory.view_controllers.BibleNotesFragment;
import com.welvanex.bible_memory.view_controllers.BibleTagsFragment;
import com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment;
import com.welvanex.dal.MemoryVerseHeatMap;
import com.welvanex.dal.UserReward;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.regex.Matcher;
import org.joda.time.DateTime;
import org.zeroturnaround.zip.ZipUtil;

/**
 * The fragment is its own DbHandlerTask callback for the illustration download (doInBackGround and
 * onResultReceived). It is also the click listener for the Bible, tag and note icons, and the step
 * listener for the Type/Memorize/Master step bar.
 */
public class FragMemorize extends STFragment implements DbHandlerTask.CallBacks<Void>, View.OnClickListener, StepClickListener {
    /**
     * Minimum gap in milliseconds between accepted taps on the record button. The record listener
     * drops any tap that arrives sooner than this after the previous accepted one, so a double tap
     * cannot start and stop a take at once.
     */
    private static final long RECORD_BUTTON_DEBOUNCE_TIME = 1000L;
    /**
     * Base point values passed to RewardsSystemMethods.givePoints. Most review and mastery awards
     * multiply them by iMinimumPoints from incrementAndSyncCurrentVerse; for example, mastering
     * with iMinimumPoints 2 gives 2 × ciPointsMastered = 4 points. The 100%, all-verses-current
     * and audio-review values are given as they stand.
     */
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
    /**
     * Mode task handle; cancelTask cancels it and clears it when a step is clicked.
     */
    private DbHandlerTask<Void> mMemorizeTask;
    /**
     * Background query for the current verse's note and tag colours. loadNotesAndTags replaces it
     * on each single-verse load, and onPause cancels it if it is still running.
     */
    private DbHandlerTask<Void> mNoteTagTask;

    /**
     * Selects the verse source in LoadCollection: the literal "review" gives the cached review
     * list, "Master" gives all user verses, and any other value is treated as a category guid.
     */
    private String sCollectionGuid;
    /**
     * When set, LoadCollection loads only this one verse and forces _verseIndex to 0. It is also
     * handed to the audio service with each play request.
     */
    private String sForceVerseGuid;
    /**
     * Guid of the verse on screen. On the first load it is searched for in the recordset to find
     * the starting row; after that, loadVerse overwrites it from the current row.
     */
    private String sVerseGuid;
    /**
     * Verse text trimmed, with runs of whitespace collapsed to one space. In combined mode the
     * verse number is put in front of it, spelled out digit by digit in first-letter mode.
     */
    private String sVerseText;
    /**
     * The exact string that full-text mode compares keystrokes against. For a single verse it is
     * the verse text, a space and the reference, so it lines up with ssbOriginalText character for
     * character; in combined mode it is the numbered verse text.
     */
    private String sFullVerseText;
    private String sVerseReference;
    private String sUserMessage;
    private String sTranslation;
    /**
     * Current drill mode: "Type", "Memorize", "Master", "ProblemAreas", or empty for the review
     * list. It decides which spans hide text, whether heat maps hide problem letters, and what
     * finishing a verse does.
     */
    private String sMode;
    /**
     * Filled by the loadNotesAndTags background query. A non-empty value turns the note icon red.
     */
    private String noteGuid;

    /**
     * Every verse the drill can move through. Rows are reached through getVerseIndex and patched
     * in place with replaceObjectInColumnAtRow, so flags, buckets and dates show the latest saves
     * without reloading the list.
     */
    private Recordset rsCollectionVerses;
    /**
     * Categories of the current verse, rebuilt each time the menu is built. Menu ids from 100
     * upward are row numbers in this recordset plus 100.
     */
    private Recordset rsCategories;

    /**
     * Position in the drill, which is not always a recordset row: while bRandomize is set it
     * indexes aiRandomVerseIndices. Read rows through getVerseIndex, never with this value
     * directly.
     */
    private int _verseIndex;
    /**
     * First-letter mode cursor into asVerseWords; it is the index of the next word to be typed.
     */
    private int iWordIndex;
    /**
     * First-letter mode offset into ssbOriginalText where the next word's colour span begins. It
     * grows by the separator and word lengths after each key.
     */
    private int iCharacterPosition;
    /**
     * Counts auto-filled empty or punctuation tokens in first-letter mode; it is saved and
     * restored with the other cursors.
     */
    private int iSentenceCount;
    /**
     * Row the session started on. Combined mode treats it as the first verse of the group and
     * returns to it after each pass; cmdNext and cmdPrevious wrap to it.
     */
    private int iStartingVerseIndex;
    /**
     * Values chosen by the completion branches in afterTextChanged and forwarded unchanged to
     * FragTypingCompleteNew, together with bFlashNextButton and bContinueAdvancesVerse.
     */
    private int iFlashTypingMode;
    private int iSelectedTypingMode;

    /**
     * Verse number (RefVerseStart) of the current row. Combined mode puts it in front of each
     * verse, and typing skips over it unless the key pressed is a digit.
     */
    private String sVerseStart;
    /**
     * First-letter mode tokens: the verse words split on whitespace, with hyphenated words split
     * further. For single verses the reference parts follow, with multi-digit numbers split into
     * one token per digit.
     */
    private ArrayList<String> asVerseWords;
    /**
     * Reference split on spaces, colons and hyphens; empty in combined mode, where no reference is
     * typed.
     */
    private ArrayList<String> asVerseReferenceWords;
    /**
     * True when the arguments carry any "reviewAll" value. Consecutive rows from
     * iStartingVerseIndex are then typed as one running text, with a summary screen at the end of
     * the group.
     */
    private boolean bCombineVerses;
    /**
     * Shuffle order built by loadRandomVerseIndices or received from the audio service.
     * getVerseIndex maps through it while bRandomize is set, and StopPlayback discards it.
     */
    private int[] aiRandomVerseIndices;
    /**
     * True for first-letter typing (TypingMode preference 0): one key per word, with spaces
     * ignored. False means every letter and digit is typed.
     */
    private boolean bFirstLetterOnly;
    /**
     * Word indices at which a '-' is shown instead of a space; they are recorded when a hyphenated
     * word is split in loadVerse.
     */
    private ArrayList<Integer> aiDashIndices;
    /**
     * Characters or tokens passed over without a keystroke in this verse. They are taken off the
     * accuracy denominator, so skipped punctuation and verse numbers never count against the user.
     */
    private int iSkippedChars;
    private int iTotalSkippedChars;
    /**
     * Number of slots the user must fill in first-letter mode; it is the accuracy denominator
     * there. The iTotal fields add these counts up across a combined group.
     */
    private int iBlanksCount;
    private int iTotalBlanksCount;

    /**
     * Bucket number used to build the friendly bucket text in result messages and in the status
     * line.
     */
    private int iCurrentBucket;
    /**
     * Counts the verses of a combined pass that earned points; it fills the "reviewed" figure in
     * the group summary.
     */
    private int iSuccessfullyReviewed;

    /**
     * Feedback preferences, read again on every loadVerse so changes made in settings take effect
     * on the next verse.
     */
    private boolean bBeepOnError = false;
    private boolean bVibrateOnError = false;
    /**
     * Flags handed to the result screen; the completion branches set them together with the two
     * typing-mode values.
     */
    private boolean bContinueAdvancesVerse = false;
    private boolean bShowIllustrations;
    private boolean bFlashNextButton;

    /**
     * Keystrokes accepted in the current verse; this is the accuracy numerator.
     * iTotalKeyStrokesCorrect adds them up across a combined group for the summary figure.
     */
    private int iKeyStrokesCorrect;
    private int iTotalKeyStrokesCorrect;

    //key map
    private HashMap<Character, String> hmKeyMappings;

    /**
     * Gate for afterTextChanged. It is false while a keystroke is being processed and after a
     * verse is finished, so anything typed then is cleared instead of scored.
     */
    private boolean bListenForTextChanges = true;

    /**
     * Phone-only keyboard layout helper; it is created in onResume and released in onPause.
     */
    private AndroidBug5497Workaround androidBug5497Workaround;

    /**
     * Current phase of the record-button blink, flipped on each tick.
     */
    private boolean isRed = false;

    /**
     * Text produced so far. The expected character is appended whether the key was right or wrong,
     * so its length is the progress cursor used for spans, scrolling and undo.
     */
    private SpannableStringBuilder ssbCompletedText = null;

    /**
     * Displayed verse text. Black or red ForegroundColorSpans for each keystroke are laid over the
     * mode's hiding and grey spans.
     */
    private SpannableStringBuilder ssbOriginalText;

    /**
     * While true, getVerseIndex reads rows through aiRandomVerseIndices.
     */
    private boolean bRandomize = false;

    /**
     * Skips the options-menu refresh on the very first single-verse load.
     */
    private boolean bInitialVerseLoad = true;

    private FragmentActivity context;
    private LocalBroadcastManager localMgr;

    private View mainView;

    /**
     * Full-text mode cursor into sFullVerseText. It moves past skipped punctuation and verse
     * numbers as well as typed characters.
     */
    private int iCurrentChar;
    private String sCurrentWord;

    /**
     * While true, onCreateOptionsMenu leaves the menu empty. The reload and cancel receivers clear
     * it.
     */
    private boolean bShowingModalFragment = false;

    /**
     * Beep source for errors. It is created in onResume and released in onPause, and stays null if
     * creation throws.
     */
    private ToneGenerator tg = null;

    /**
     * Set by incrementAndSyncCurrentVerse when a review moves the verse into a new bucket.
     * loadVerse resets it.
     */
    private boolean bReviewBucketAdvance = false;
    /**
     * Points earned by the current verse; reset after the result screen is shown. Combined passes
     * move it into iPointsGivenCombined after each verse.
     */
    private int iPointsGiven = 0;
    private int iPointsGivenCombined;

    /**
     * When true, the keyboard switches to digits whenever the next expected character or token
     * starts with a digit.
     */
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

    /**
     * Once the user picks a mode, loadVerse stops deriving sMode from the row's memorized flag.
     */
    private boolean mIsModeSelected;
    /**
     * False until loadVerse has found sVerseGuid in the recordset; a refresh load sets it
     * directly.
     */
    private boolean mIsVerseMatched;
    /**
     * Spinner hidden by cancelTask.
     */
    private ProgressBar mModeProgress;

    /**
     * Last step chosen on the step bar: 0 Type, 1 Memorize, 2 Master.
     */
    private int selectedStep;

    /**
     * Drives the tag colour cycle; onPause removes all of its callbacks.
     */
    private Handler mHandler;
    /**
     * Drives the record-button blink. It is created on the first blink, and its callbacks are
     * removed whenever recording stops.
     */
    private Handler mRecColorHandler;

    private ScrollView svVerseText;

    /**
     * Cleared before opening another screen, so that onResume reloads the verse on return.
     */
    private boolean bVerseLoaded = false;

    //audio stuff
    private MediaRecorder mRecorder;
    /**
     * Set while the reference toggle is re-checked in code, so that its listener ignores the echo.
     */
    private boolean bChangingMultiToggle = false;
    /**
     * Time of the last accepted record tap, for the debounce.
     */
    private long lastRecordButtonClick = 0L;

    // playback
    private int iVolume;
    /**
     * Playlist option rows, visible only while "play entire collection" is checked.
     */
    private LinearLayout llPlayEachEntry;
    private LinearLayout llPlayOnlyTheNext;
    private LinearLayout llShuffle;
    private LinearLayout llReferenceDrill;
    /**
     * Start intent of the audio service, rebuilt on each play.
     */
    private Intent intStAudioService;
    /**
     * True from the moment a recording is set up until it stops or fails.
     */
    private boolean bRecording = false;
    /**
     * Whether the take in progress is the reference rather than the verse. It picks the _ref file
     * name and the flag that gets saved.
     */
    private boolean bRecordingReference = false;
    /**
     * True between ShowAudioPanel and StopPlayback. It blocks tap-to-type and makes swipes move
     * playback to the new verse.
     */
    private boolean bPlaying = false;
    private boolean bReferenceRecorded = false;
    private boolean bPlayingReference = false;
    /**
     * Reference text typed so far in first-letter mode. Its length is used to copy separator
     * characters from sVerseReference.
     */
    private StringBuilder sbTypedReference;
    /**
     * Comma-separated error positions for the current attempt, starting with a single comma.
     * SaveHeatMap stores it without the trailing comma.
     */
    private StringBuilder sbErrorIndices;
    private ProgressBar pbPlayNext;
    private ImageView btnRecord;
    private ImageView btnPlay;
    private ImageView btnPauseResume;
    private ImageView btnStop;
    private ImageView btnMusic;
    /**
     * Repeat count for each entry, kept between 1 and 25 by the +/- buttons.
     */
    private int iPlayEachEntry = 1;
    /**
     * How many further entries to play; 0 shows the progress bar as full.
     */
    private int iPlayNext = 0;
    /**
     * Verse index taken when iPlayNext first rises from 0; the play range counts from it.
     */
    private int iStartIndex = 0;

    /**
     * Raised around this fragment's own synchronous msg_VerseEdited broadcasts, so that
     * reloadVerseBroadcastReceiver does not reload the verse in the middle of a completion.
     */
    private boolean bIgnoreReload = false;

    // Keep track of original soft input mode, so that it can be restored when fragment is paused.
    private int originalSoftInputMode = -1;

    /**
     * Kept so onPause can remove the exact listener that onResume added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    /**
     * Type/Memorize/Master step bar; it is told which step to show whenever the mode changes.
     */
    private StepView mStepView;

    /**
     * Characters treated as non-letters in first-letter mode. A token found inside this string,
     * such as a lone "-", is filled in without a keystroke, and leading characters from it are
     * passed over to reach the letter to check.
     */
    private String strSpecialChars = " \"'~!@#$%^&*(_+-=[{;':,./<?\\|`\u2018\u201c";
    /**
     * Row indices from the "ai_verses" argument. Combined loading uses the first and last entries
     * as the range of rows to display.
     */
    private List<Integer> aiVersesToType = new ArrayList<>();
    /**
     * Offset in ssbOriginalText where each combined row begins. getVerseEndIndex reads the next
     * row's entry to find where a verse ends.
     */
    private HashMap<Integer, Integer> dVerseStartIndices = new HashMap<>();
    /**
     * Memorize-mode splitter. Each match is separators, a word, then trailing separators, so one
     * match uses up the separator the next word would need. In "In the beginning God created" the
     * matches are " the " and " God ", which is every second word.
     */
    private final Pattern pattern = Pattern.compile("(\\s|:|-)+\\S+?((\\s|:|-)+|$)");

    /**
     * Registered for "msg_ShowKeyboard". StopPlayback sends it so that typing resumes after audio.
     */
    private BroadcastReceiver showKeyboardBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            txtInput.requestFocus();
            Utilities.ShowKeyboard(FragMemorize.this.context, txtInput);
        }
    };

    /**
     * Registered for "msg_HideKeyboard". onActivityResult sends it after the music picker closes.
     */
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
            // The recordset check stops a reload on an empty list. LoadCollection(false) refreshes
            // the rows without changing sMode, then loadVerse(false) restarts the verse from its
            // beginning.
            if (!bIgnoreReload && rsCollectionVerses != null && rsCollectionVerses.recordCount.intValue() != 0) {
                bShowingModalFragment = false;
                LoadCollection(false);
                loadVerse(false);
                txtInput.requestFocus();
                Utilities.ShowKeyboard(getActivity(), txtInput);
            }
        }
    };

    /**
     * Registered for "msg_VerseCancelled": it restores the options menu and the keyboard when an
     * edit screen is left without saving.
     */
    private BroadcastReceiver verseEditCancelledBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
                // The service's position replaces _verseIndex, and its shuffle array replaces
                // ours, so getVerseIndex resolves the same row that is playing.
                _verseIndex = intent.getIntExtra("verseIndex", _verseIndex);
                aiRandomVerseIndices = intent.getIntArrayExtra("aiRandomVerseIndices");
                loadVerse(false);
                // Only verses already memorized get a listening credit. The stat records typing
                // mode "3" with success, and points are given at most once an hour.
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
                        Toast.makeText(context, "+" + Integer.toString(RewardsSystemMethods.givePoints(ciPointsReviewedAudio, context)) + " "
                                + getString(R.string.memorize_pts), Toast.LENGTH_SHORT).show();
                    }
                    // The next review date is computed from the bucket and the previous
                    // LastMemorizedOn before that field is set to now.
                    verse.NextReviewOn = Utilities.nextReviewDateForBucket(verse.CurrentBucket, verse.LastMemorizedOn);
                    verse.LastMemorizedOn = Utilities.getDateTime();
                    verse.save();
                    // Mirrored into the row so the next hour check and the status text see the new
                    // time without a reload.
                    rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "LastMemorizedOn",
                            verse.LastMemorizedOn.toString());
                }
                Utilities.HideKeyboard(getActivity());
                // The audio controls panel appears 250 ms after the keyboard hide is issued.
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
            // A bucket of "-1", "0" or empty clears the priority. Any other bucket stores the
            // float day count between now and nextReviewOn, which SetStatusBarText turns into the
            // due text.
            String sBucket = intent.getStringExtra("currentBucket");
            rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "currentBucket", sBucket);
            if (!sBucket.equals("-1") && !sBucket.equals("") && !sBucket.equals("0")) {
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "priority",
                        Float.toString(Utilities.daysBetweenFloat(Utilities.getDateTime(),
                                intent.getStringExtra("nextReviewOn"))));
            } else {
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "priority", null);
            }
        }
    };

    /**
     * Reads the launch arguments, lets a saved state override the verse position, loads the
     * recordset and builds the key mappings before any view exists.
     */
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
        sForceVerseGuid = getArguments().getString("sForceVerseGuid");

        sVerseGuid = getArguments().getString("memoryVerseGuid");
        // iIndex is the starting row and also becomes iStartingVerseIndex. In combined mode
        // LoadCollection may replace it with the first "ai_verses" entry.
        _verseIndex = getArguments().getInt("iIndex");
        iStartingVerseIndex = _verseIndex;

        // Only presence matters: any non-null "reviewAll" value turns on combined mode.
        bCombineVerses = getArguments().getString("reviewAll") != null;

        // A saved state wins over the arguments, so rotation keeps the verse. bFirstLetterOnly
        // must be settled before LoadKeyMappings runs, because the space mapping depends on it;
        // TypingMode 0 means first letter.
        if (savedInstanceState != null) {
            _verseIndex = savedInstanceState.getInt("_verseIndex", _verseIndex);
            iStartingVerseIndex = savedInstanceState.getInt("iStartingVerseIndex",
                    iStartingVerseIndex);
            sVerseGuid = savedInstanceState.getString("sVerseGuid") != null ? savedInstanceState.getString("sVerseGuid") : sVerseGuid;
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

        // False makes the first loadVerse search the recordset for sVerseGuid.
        mIsVerseMatched = false;
    }

    /**
     * Rebuilds the menu on every invalidate. Ids 11 to 19 are fixed actions; ids from 100 up are
     * the current verse's categories, offset by their row in rsCategories.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // if we are showing a modal fragment then don't show the menu
        if (bShowingModalFragment) {
            return;
        }

        // Ids 11 (edit), 12 (draw), 17 (typing preference), 18 (flash cards) and 19 (Bible
        // Intelligence, added only when that feature is enabled) are handled in
        // onOptionsItemSelected.
        menu.addSubMenu(0, 11, 0, R.string.memorize_edit);
        menu.addSubMenu(0, 12, 0, R.string.memorize_draw);

        menu.addSubMenu(0, 17, 0, R.string.memorize_typing_preference);

        menu.addSubMenu(0, 18, 0, R.string.memorize_typing_flash_card);

        if (BibleIntelligence.isEnabled()) {
            menu.addSubMenu(0, 19, 0, R.string.memorize_bible_intelligence);
        }

        // Categories are queried again for the current row on each rebuild, so invalidating the
        // menu after a verse change refreshes them.
        if (rsCollectionVerses.recordCount > 0) {
            // get the categories of the current verse
            rsCategories = ScriptureBrain.getInstance(context).getCategoriesForVerse(rsCollectionVerses.getRow(getVerseIndex())
                    .getData("memoryVerseGuid"));
            // display categories in the submenu
            for (int i = 0; i < rsCategories.recordCount; i++) {
                String sData = rsCategories.getRow(i).getData("CategoryName");
                // The "Uncategorized" row is left out, but its position still counts, so menu ids
                // stay aligned with rsCategories rows.
                if (sData != null && !sData.equals("Uncategorized")) {
                    menu.addSubMenu(0, i + 100, 0, sData);
                }
            }
        }
    }

    /**
     * Every action that leaves this screen clears bVerseLoaded first, so that onResume reloads the
     * verse when the user comes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Edit: playback is stopped first so the audio service does not keep playing a verse that
        // may be changed.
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
            // Illustrations need a license; unlicensed users get the upgrade prompt instead.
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

                // The illustration screen opens 300 ms after the keyboard hide is issued.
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
            // Flash cards without clearing the back stack.
            loadFlashCards(false);

        } else if (item.getItemId() == 19) {
            // show Bible Intelligence for the verse, falling back to KJV
            String localTranslation = TextUtils.isEmpty(Versification.getInstance().getCurrentBibleTranslationId()) ? "KJV" : Versification.getInstance().getCurrentBibleTranslationId();
            BibleIntelligenceHelper.showBibleIntelligence(context, null, null, null, sVerseReference, localTranslation);

        } else if (item.getItemId() >= 100) {
            // stop any playing audio
            StopPlayback();
            // The menu id minus 100 gives the rsCategories row whose category is opened in the
            // collection viewer.
            FragCollectionViewer fv = new FragCollectionViewer();
            Bundle args = new Bundle();
            args.putString("collectionGuid", rsCategories.getRow(item.getItemId() - 100)
                    .getData("CategoryGuid"));
            fv.setArguments(args);
            Utilities.HideKeyboard(context);

            // make sure we have to reload when we come back
            bVerseLoaded = false;

            Utilities.transact(fv);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the layout and wires the audio controls, tap and swipe handling on the verse text,
     * and the TextWatcher that holds all keystroke scoring.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_memorize, container, false);

        llMemorize = (RelativeLayout) view.findViewById(R.id.llMemorize);
        llPlayEachEntry = (LinearLayout) view.findViewById(R.id.llPlayEachEntry);
        llPlayOnlyTheNext = (LinearLayout) view.findViewById(R.id.llPlayOnlyTheNext);
        llReferenceDrill = (LinearLayout) view.findViewById(R.id.llReferenceDrill);
        llShuffle = (LinearLayout) view.findViewById(R.id.llShuffle);
        ivIllustration = (ImageView) view.findViewById(R.id.ivIllustration);
        llControls = (LinearLayout) view.findViewById(R.id.llControls);
        // Audio controls stay hidden until playback starts.
        llControls.setVisibility(View.GONE);
        tbPlayCollection = (ToggleButton) view.findViewById(R.id.tbPlayCollection);
        // The toggle's state is persisted in preferences, and every change pushes the full control
        // set to the audio service.
        tbPlayCollection.setChecked(Preferences.getBoolean("Audio_PlayEntireCollection", false));
        tbPlayCollection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.putBoolean("Audio_PlayEntireCollection", isChecked);
                SendAudioControlValues();
            }
        });

        tbReferenceDrill = (ToggleButton) view.findViewById(R.id.tbReferenceDrill);
        tbReferenceDrill.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SendAudioControlValues();
            }
        });
        pbPlayNext = (ProgressBar) view.findViewById(R.id.pbPlayNext);
        mModeProgress = (ProgressBar) view.findViewById(R.id.progress);
        tvPlayNext = (TextView) view.findViewById(R.id.tvPlayNext);
        tbPlayReference = (ToggleButton) view.findViewById(R.id.tbPlayReference);
        tbPlayReference.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The three-state cycle works like this. A tap on FIRST unchecks it, and the
                // listener switches the on-text to LAST and checks it again. A tap on LAST
                // unchecks it and resets the on-text to FIRST, leaving it off. A tap while off
                // checks it on FIRST.
                if (bChangingMultiToggle) return;
                // Cycle the three-state toggle: FIRST -> LAST -> off
                if (!isChecked && tbPlayReference.getTextOn().equals("FIRST")) {
                    tbPlayReference.setTextOn("LAST");
                    bChangingMultiToggle = true;
                    // Checking it again fires this listener once more; bChangingMultiToggle makes
                    // that call return at once.
                    tbPlayReference.setChecked(true);
                    bChangingMultiToggle = false;
                } else {
                    tbPlayReference.setTextOn("FIRST");
                }
                // The new values are sent 250 ms after the change, once any programmatic re-check
                // above has finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SendAudioControlValues();
                    }
                }, 250);
            }
        });
        sbVolume = (SeekBar) view.findViewById(R.id.sbVolume);
        // The saved volume wins; the bar's layout value is used only as the default.
        iVolume = Preferences.getInt("BGMusicVolume", sbVolume.getProgress());
        sbVolume.setProgress(iVolume);
        sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Preferences.putInt("BGMusicVolume", progress);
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
        btnMusic = (ImageView) view.findViewById(R.id.btnMusic);
        btnMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android 13 (TIRAMISU) and later need READ_MEDIA_AUDIO to pick music; earlier
                // releases use READ_EXTERNAL_STORAGE.
                executeWithPermission(AudioRequestCode.MUSIC, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE");
            }
        });

        btnStop = (ImageView) view.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopPlayback();
            }
        });

        btnRecord = (ImageView) view.findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A tap before the recordset exists, or with an out-of-range shuffle position,
                // does nothing.
                if (context == null || rsCollectionVerses == null) {
                    return;
                }

                if (!isValidVerseIndex()) {
                    return;
                }

                // ignore clicks within a second of the previous one
                long now = System.currentTimeMillis();
                if (now - lastRecordButtonClick < RECORD_BUTTON_DEBOUNCE_TIME) return;
                lastRecordButtonClick = now;

                if (!Utilities.isLicensed(context)) {
                    new AlertStacked(context)
                            .setTitle(R.string.memorize_upgrade)
                            .setMessage(getString(R.string.memorize_upgrade_msg_audio).replace("~placeholder1~", getString(R.string.memorize_upgrade_msg_audio_end)))
                            .setPositiveButton(R.string.memorize_upgrade_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    bVerseLoaded = false;
                                    Utilities.HideKeyboard(context);
                                    Utilities.transact(new FragSubscriptionUpgrade());
                                }
                            })
                            .setNeutralButton(R.string.memorize_upgrade_no, null)
                            .setCancelable(true)
                            .show();
                    return;
                }

                // Recording needs RECORD_AUDIO; when it is granted, the flow continues in
                // transitionRecordingState.
                executeWithPermission(AudioRequestCode.RECORD, "android.permission.RECORD_AUDIO");
            }
        });

        btnPlay = (ImageView) view.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!Utilities.isLicensed(context)) {
                    new AlertStacked(context)
                            .setTitle(R.string.memorize_upgrade)
                            .setMessage(getString(R.string.memorize_upgrade_msg_audio).replace("~placeholder1~", getString(R.string.memorize_upgrade_msg_audio_end)))
                            .setPositiveButton(R.string.memorize_upgrade_btn, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    bVerseLoaded = false;
                                    Utilities.HideKeyboard(context);
                                    Utilities.transact(new FragSubscriptionUpgrade());
                                }
                            })
                            .setNeutralButton(R.string.memorize_upgrade_no, null)
                            .setCancelable(true)
                            .show();
                    return;
                }

                // Playback is refused when the current row has no verse recording.
                if (!rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
                    new AlertStacked(context)
                            .setTitle(R.string.memorize_play_none)
                            .setMessage(R.string.memorize_play_none_msg)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    return;
                }
                // Goes through the permission helper with the PLAY code;
                // onRequestPermissionsResult starts playAudio for that code.
                executeWithPermission(AudioRequestCode.PLAY, "android.permission.READ_PHONE_STATE");
            }
        });

        btnPauseResume = (ImageView) view.findViewById(R.id.btnPauseResume);
        btnPauseResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pause and resume are a broadcast, so this button holds no playback state of its
                // own.
                Intent intent = new Intent("com.welvanex.fenvomex.action.TOGGLE_PAUSE");
                localMgr.sendBroadcast(intent);
            }
        });
        tvPlayEachEntry = (TextView) view.findViewById(R.id.tvPlayEachEntry);
        Button btnPlayEachEntryPlus = (Button) view.findViewById(R.id.btnPlayEachEntryPlus);
        btnPlayEachEntryPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iPlayEachEntry++;
                // Clamped to the range 1 to 25.
                if (iPlayEachEntry > 25) iPlayEachEntry = 25;
                tvPlayEachEntry.setText(getPlayTimeText(iPlayEachEntry));
                SendAudioControlValues();
            }
        });
        Button btnPlayEachEntryMinus = (Button) view.findViewById(R.id.btnPlayEachEntryMinus);
        btnPlayEachEntryMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                iPlayEachEntry--;
                if (iPlayEachEntry < 1) iPlayEachEntry = 1;
                tvPlayEachEntry.setText(getPlayTimeText(iPlayEachEntry));
                SendAudioControlValues();
            }
        });
        Button btnPlayNextPlus = (Button) view.findViewById(R.id.btnPlayNextPlus);
        btnPlayNextPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first step up from 0 takes the current verse as the start of the play range.
                if (iPlayNext == 0) iStartIndex = _verseIndex;
                // The count grows only while start plus count stays below the last row. With 10
                // rows starting at 6, counts 1, 2 and 3 are allowed; 4 is refused because 3 + 6 =
                // 9 is not below 9.
                if (iPlayNext + iStartIndex < rsCollectionVerses.recordCount - 1) {
                    iPlayNext++;
                }
                tvPlayNext.setText(getPlayTimeText(iPlayNext));

                // The bar's maximum is the number of rows after the start. A count of 0 fills the
                // bar, because it means no limit.
                pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
                pbPlayNext.setProgress(iPlayNext > 0 ? iPlayNext : pbPlayNext.getMax());
                SendAudioControlValues();
            }
        });

        Button btnPlayNextMinus = (Button) view.findViewById(R.id.btnPlayNextMinus);
        btnPlayNextMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (iPlayNext > 0) {
                    iPlayNext--;
                }
                tvPlayNext.setText(getPlayTimeText(iPlayNext));

                pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
                pbPlayNext.setProgress(iPlayNext > 0 ? iPlayNext : pbPlayNext.getMax());
                SendAudioControlValues();
            }
        });

        tbShuffle = (ToggleButton) view.findViewById(R.id.tbShuffle);
        tbShuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning shuffle on builds a fresh order at once, so the broadcast carries it.
                bRandomize = isChecked;
                if (bRandomize) loadRandomVerseIndices();
                SendAudioControlValues();
            }
        });

        RelativeLayout llContainer = (RelativeLayout) view.findViewById(R.id.llContainer);

        svVerseText = (ScrollView) view.findViewById(R.id.svVerseText);
        tvOriginal = (TextView) view.findViewById(R.id.tvOriginal);
        txtInput = (EditText) view.findViewById(R.id.txtInput);
        tvStats = (TextView) view.findViewById(R.id.tvStats);
        // #999999 is the base verse colour. loadVerse puts hiding and colour spans on top of it,
        // and onSaveInstanceState leaves spans of this colour out.
        tvOriginal.setTextColor(Color.parseColor("#999999"));
        // set text size on original verse
        int fontSize = Preferences.getInt("FontSize", 2);
        // Preference values 0 to 4 pick the five size steps; any other value keeps the layout's
        // size.
        if (fontSize == 0) { //SMALLEST
            tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.Font_XSmall2));
        } else if (fontSize == 1) { //SMALL
            tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.Font_XSmall));
        } else if (fontSize == 2) { //MEDIUM
            tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.Font_Medium));
        } else if (fontSize == 3) { //LARGE
            tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.Font_XLarge));
        } else if (fontSize == 4) { //LARGEST
            tvOriginal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.Font_XLarge2));
        }
        llContainer.requestDisallowInterceptTouchEvent(true);
        // Taps focus the input and open the keyboard, and horizontal swipes change verse. The base
        // class's onTouch still runs, so its swipe callbacks fire.
        svVerseText.setOnTouchListener(new OnSwipeTouchListener(context) {
            private float startX, startY;
            private long startTime;
            private boolean isSwipeInProgress = false; // Track swipe progress

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The gesture is tracked from down to up. Moving more than 50 px in either
                // direction at any point marks it as a swipe.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = event.getX();
                        startY = event.getY();
                        startTime = System.currentTimeMillis();
                        isSwipeInProgress = false; // Reset swipe progress
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float deltaX = Math.abs(event.getX() - startX);
                        float deltaY = Math.abs(event.getY() - startY);
                        // If there's significant movement, it's likely a swipe
                        if (deltaX > 50 || deltaY > 50) {
                            isSwipeInProgress = true;
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        // A tap needs no swipe mark, under 300 ms, under 30 px of drift and no
                        // playback. A 200 ms press that ends 40 px away therefore opens nothing.
                        long duration = System.currentTimeMillis() - startTime;
                        deltaX = Math.abs(event.getX() - startX);
                        deltaY = Math.abs(event.getY() - startY);
                        // Only open keyboard if it's a tap (not a swipe)
                        if (!isSwipeInProgress && duration < 300 && deltaX < 30 && deltaY < 30 && !bPlaying) {
                            txtInput.requestFocus();
                            Utilities.ShowKeyboard(FragMemorize.this.context, txtInput);
                        }
                        break;
                }
                return super.onTouch(v, event);
            }

            // Right swipe goes to the previous verse.
            @Override
            public void onSwipeRight() {
                // Combined mode steps back at once, without the slide animation.
                if (bCombineVerses) {
                    Log.e("Swipe Previous", "Swipe Previous");
                    cmdPrevious();
                } else {
                    // The text slides out to the right, the previous verse loads when that slide
                    // ends, and the new text slides in from the left, each leg taking 100 ms.
                    TranslateAnimation slideOut = new TranslateAnimation(0, svVerseText.getWidth(), 0, 0);
                    slideOut.setDuration(100);
                    slideOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            svVerseText.clearAnimation();
                            cmdPrevious();
                            // While playing, move playback to the new verse if it has audio, otherwise stop
                            if (bPlaying) {
                                // The service only switches to a verse that has a recording;
                                // otherwise playback stops.
                                if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
                                    localMgr.sendBroadcast(new Intent("msg_ChangeVerseIndex").putExtra("_verseIndex", _verseIndex));
                                } else {
                                    StopPlayback();
                                }
                            }
                            TranslateAnimation slideIn = new TranslateAnimation(-1 * svVerseText.getWidth(), 0, 0, 0);
                            slideIn.setDuration(100);
                            slideIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    svVerseText.clearAnimation();
                                }
                            });
                            svVerseText.startAnimation(slideIn);
                        }
                    });
                    svVerseText.startAnimation(slideOut);
                }
            }

            @Override
            public void onSwipeLeft() {
                // Combined mode runs cmdPrevious for this swipe direction as well.
                if (bCombineVerses) {
                    Log.e("Swipe Previous", "Swipe Previous");
                    cmdPrevious();
                } else {
                    // The mirror of the right swipe: slide out to the left, advance with cmdNext
                    // without showing the keyboard, then slide in from the right.
                    TranslateAnimation slideOut = new TranslateAnimation(0, -1 * svVerseText.getWidth(), 0, 0);
                    slideOut.setDuration(100);
                    slideOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            svVerseText.clearAnimation();
                            cmdNext(false);
                            // While playing, move playback to the new verse if it has audio, otherwise stop
                            if (bPlaying) {
                                if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
                                    localMgr.sendBroadcast(new Intent("msg_ChangeVerseIndex").putExtra("_verseIndex", _verseIndex));
                                } else {
                                    StopPlayback();
                                }
                            }
                            TranslateAnimation slideIn = new TranslateAnimation(svVerseText.getWidth(), 0, 0, 0);
                            slideIn.setDuration(100);
                            slideIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    svVerseText.clearAnimation();
                                }
                            });
                            svVerseText.startAnimation(slideIn);
                        }
                    });
                    svVerseText.startAnimation(slideOut);
                }
            }
        });

        // Scores one keystroke per change. The EditText is cleared at the end of each pass, so it
        // normally holds only the newest key.
        txtInput.addTextChangedListener(new TextWatcher() {

            // Time of the last accepted keystroke, for the 50 ms throttle.
            long lTimeStamp = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // While gated, anything typed is discarded unscored.
                if (!bListenForTextChanges) {
                    editable.clear();
                    return;
                }

                String tmpTxt = editable.toString();

                // If more than one character is present, keep only the last one
                if (tmpTxt.length() > 1) {
                    tmpTxt = tmpTxt.substring(tmpTxt.length() - 1, tmpTxt.length());
                }

                if (null == tmpTxt || tmpTxt.equals(null)) {
                    // If nothing was typed, clear and exit function
                    editable.clear();
                    return;
                }

                if (tmpTxt.toString().equals("") || tmpTxt.length() <= 0) {
                    // If nothing was typed, clear and exit function
                    editable.clear();
                    return;
                }

                // In first-letter mode a space never counts as a key, right or wrong.
                if (bFirstLetterOnly && tmpTxt.toString().equals(" ")) {
                    // Spaces are ignored in first letter mode
                    editable.clear();
                    return;
                }

                long lTimeStampNew = new DateTime().getMillis();
                if (lTimeStampNew < lTimeStamp + 50) {
                    // If text is being changed more often than every 50ms, do nothing
                    return;
                }
                lTimeStamp = lTimeStampNew;

                // Closed until the end of this handler. The editable.clear() below fires this
                // watcher again, and the closed gate makes that nested call only clear and return.
                bListenForTextChanges = false;

                // Lower-cased so letter case never causes an error; the expected characters are
                // lower-cased too.
                String testSource = tmpTxt.toString().toLowerCase();

                // Fade the title as the verse nears completion
                float pctComplete;
                if (bFirstLetterOnly) {
                    pctComplete = (iWordIndex + 1.0f) / (asVerseWords.size() - 7.0f);
                } else {
                    pctComplete = (iCurrentChar + 1.0f) / (sFullVerseText.length() - 49.0f);
                }
                // Progress is scaled to 0–255 and the title alpha is 255 minus it, clamped so that
                // progress at or past 255 gives alpha 0.
                int iProgress = (int) (pctComplete * 255);
                setTitle(getActivity(), sVerseReference, 255 - (iProgress >= 255 ? 255 : iProgress));

                // Later rows of a group start with a space before their verse number; only the
                // group's first row has none, so only it gets offset 0.
                int _startOffset = (bCombineVerses && _verseIndex == iStartingVerseIndex) ? 0 : 1;   // adjust for start verse of combined ranges so that we take 0 char offset into account

                // On the first keystroke of Memorize or Master, the illustration is dimmed to
                // alpha 15 out of 255.
                if (((bFirstLetterOnly && iWordIndex == 0) || (!bFirstLetterOnly && iCurrentChar == 0)) && (sMode.equals("Memorize") || sMode.equals("Master"))) {
                    // Restore illustration
                    setIllustrationAlpha(15, img);
                }

                String sKeyMap = "";
                if (!bFirstLetterOnly) {

                    // An ASCII key looks up the set of expected characters it is accepted for. A
                    // non-ASCII key is accepted only for itself. An ASCII key with no entry, such
                    // as most punctuation, gives null and can only match through bSpecialMatched.
                    if (isAscii(testSource.charAt(0))) {
                        sKeyMap = hmKeyMappings.get(testSource.charAt(0));
                    } else {
                        sKeyMap = String.valueOf(testSource.charAt(0));
                    }

                    char cInput = testSource.charAt(0);
                    // Expected character at the cursor, before any skipping.
                    char cCorrect = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));

                    String strSkipped = "";
                    boolean bVerseStartSkipped = false;

                    if (bCombineVerses) {
                        // iCurrentChar 0 of a later row is its leading space.
                        if (_verseIndex > iStartingVerseIndex && iCurrentChar == 0) {
                            // skip the separator at the start of a following combined verse
                            iSkippedChars++;
                            iCurrentChar++;
                            strSkipped += cCorrect;
                            cCorrect = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
                        }

                        // The verse number is skipped unless a digit is typed. For verse "12" of a
                        // group, typing a letter at the number's position jumps the cursor past
                        // "12" and counts both characters as skipped; typing "1" checks the digits
                        // one by one.
                        if (iCurrentChar == _startOffset && !Pattern.compile("[0-9]").matcher(Character.toString(cInput)).matches()) {
                            // skip the verse number unless the user is typing digits
                            int iTmpStartIndex = sVerseStart.length();
                            iSkippedChars += iTmpStartIndex;
                            iCurrentChar += iTmpStartIndex;
                            strSkipped += sVerseStart;
                            cCorrect = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
                            bVerseStartSkipped = true;
                        }
                    }

                    // advance through characters that aren't letters or digits, unless the typed one matches
                    Pattern skippablePattern = Pattern.compile("[^a-zA-Z0-9]");
                    Matcher matcher = skippablePattern.matcher(Character.toString(cCorrect));
                    boolean bReachedEnd = false;
                    boolean bSpecialMatched = false;
                    // The loop stops on punctuation that equals the typed key (that character is
                    // then scored as typed), on a letter or digit, or past the end of the text.
                    // For expected ", and" with key 'a', the comma and space are skipped and 'a'
                    // is checked; with key ',' the comma itself matches.
                    while (matcher.matches()) {
                        if (cCorrect == cInput) {
                            bSpecialMatched = true;
                            break;
                        }
                        iSkippedChars++;
                        iCurrentChar++;
                        strSkipped += cCorrect;
                        if (iCurrentChar < sFullVerseText.length()) {
                            cCorrect = Character.toLowerCase(sFullVerseText.charAt(iCurrentChar));
                            matcher = skippablePattern.matcher(Character.toString(cCorrect));
                        } else {
                            // Running off the end means only skippable characters were left; this
                            // key is not scored.
                            bReachedEnd = true;
                            break;
                        }
                    }

                    boolean bError = false;
                    if (!bReachedEnd) {
                        // The cursor now sits after the character just scored, so the character
                        // under it decides which keyboard comes next.
                        iCurrentChar++;
                        if (bAutoChangeToNumericKeyboard && iCurrentChar < sFullVerseText.length() && Character.toString(sFullVerseText.charAt(iCurrentChar)).matches("\\d+")) {
                            //if the next char is a number, change to number keyboard
                            switchToNumericKeyboard();
                        } else {
                            // otherwise switch back to normal keyboard!
                            switchToTextKeyboard();
                        }

                        // An error unless the key matched punctuation directly, or the key's set
                        // contains the expected character. With the phone sets, 'q' typed where
                        // 'w' is expected is accepted because "qwa" contains 'w'.
                        if (!bSpecialMatched && (sKeyMap == null || sKeyMap.indexOf(cCorrect) < 0)) {
                            int _iCurrentWord = iCurrentChar - 1; // careful as iCurrentChar is global, so initialize here
                            if (bCombineVerses) {
                                // Combined positions are made relative to the verse body: the
                                // verse number length is removed, plus one for the leading space
                                // of later rows.
                                _iCurrentWord -= sVerseStart.length() + (getVerseIndex() == iStartingVerseIndex ? 0 : 1); //accomodate for the beginning of the combined verse reference
                            }
                            // These positions are what SaveHeatMap stores and what displayHeatMap
                            // later shades.
                            sbErrorIndices.append(Integer.toString(_iCurrentWord));
                            sbErrorIndices.append(',');
                            if (bVibrateOnError) {
                                try {
                                    Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                    // VibrationEffect exists from Android O (API 26); earlier
                                    // releases take a plain duration in milliseconds.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        vibe.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                                    } else {
                                        vibe.vibrate(250);
                                    }
                                } catch (Exception ex) {
                                    //Device may not have a vibe
                                }
                            }
                            if (bBeepOnError) {
                                try {
                                    if (tg != null) {
                                        tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                                    }
                                } catch (Exception ex) {
                                    //Device may not have a beep
                                }
                            }
                            bError = true;
                        } else {
                            // Only accepted keys count toward accuracy; skipped characters never
                            // do.
                            iKeyStrokesCorrect++;
                        }
                    }

                    int iTmpStartIndex = sVerseStart.length();

                    // The characters passed over plus the one just scored are appended, so the
                    // completed text keeps the same length as the part of the original it covers.
                    SpannableStringBuilder ssbTemp = new SpannableStringBuilder(strSkipped + (bReachedEnd ? "" : sFullVerseText.charAt(iCurrentChar - 1)));
                    SpannableStringBuilder trimmedString = new SpannableStringBuilder(strSkipped + (bReachedEnd ? "" : sFullVerseText.charAt(iCurrentChar - 1)));

                    if (bCombineVerses) {
                        // shrink the verse number of combined verses
                        if (bVerseStartSkipped) {
                            RelativeSizeSpan rss = new RelativeSizeSpan(.45f);
                            ssbTemp.setSpan(rss, _startOffset, iTmpStartIndex + _startOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            trimmedString.setSpan(new RelativeSizeSpan(.45f), _startOffset, iTmpStartIndex + _startOffset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        } else if (iCurrentChar <= iTmpStartIndex + _startOffset) {
                            // Without a skip, characters typed while still inside the verse number
                            // are shrunk to 45% as well.
                            ssbTemp.setSpan(new RelativeSizeSpan(.45f), strSkipped.length(), ssbTemp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            trimmedString.setSpan(new RelativeSizeSpan(.45f), strSkipped.length(), ssbTemp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    // iStart to iEnd is the range just covered. Colour spans overlapping it are
                    // cut back first, so the new black or red span is the only colour there.
                    int iStart = ssbCompletedText.length();
                    ssbCompletedText.append(ssbTemp);
                    int iEnd = ssbCompletedText.length();

                    splitSpansFromRange(iStart, iEnd, ssbOriginalText);

                    // Add responsive red/black text
                    if (bError) {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.RED), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.BLACK), iStart, iEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The view gets the recoloured text from a posted task rather than straight
                    // away.
                    Handler myHandler = new Handler();
                    myHandler.postDelayed(new Runnable() {
                        public void run() {
                            tvOriginal.setText(ssbOriginalText);
                        }
                    }, 1);

                } else { //this is if (bFirstLetterOnly)

                    boolean bSpaceAdded = false;
                    // Empty tokens, which come from doubled whitespace, and punctuation-only
                    // tokens are filled in as spaces without a keystroke. In "word - word" the
                    // lone "-" token is passed over.
                    while (iWordIndex < asVerseWords.size() && (0 == asVerseWords.get(iWordIndex).length() || strSpecialChars.contains(asVerseWords.get(iWordIndex)))) {
                        ssbCompletedText.append(" ");
                        iWordIndex++;
                        iSentenceCount++;
                        bSpaceAdded = true;
                    }

                    if (isAscii(testSource.charAt(0))) {
                        sKeyMap = hmKeyMappings.get(testSource.charAt(0));
                    } else {
                        sKeyMap = String.valueOf(testSource.charAt(0));
                    }

                    sCurrentWord = asVerseWords.get(iWordIndex);
                    int iWordLength = sCurrentWord.length();
                    // Expected first letter of the word, before any leading punctuation is
                    // skipped.
                    char cCorrect = sCurrentWord.toLowerCase().charAt(0);

                    if (bCombineVerses && iWordIndex == _startOffset && !Pattern.compile("[0-9]").matcher(Character.toString(testSource.charAt(0))).matches()) {
                        // skip the verse number unless the user is typing digits
                        int iTmpStartIndex = sVerseStart.length();
                        iSkippedChars += iTmpStartIndex;
                        // In first-letter combined mode the verse number was spelled as one token
                        // per digit, so moving forward by its length skips every digit token.
                        iWordIndex += iTmpStartIndex;
                        iCharacterPosition += iTmpStartIndex;
                        ssbCompletedText.append(sVerseStart);
                        int iEnd = ssbCompletedText.length();
                        sCurrentWord = asVerseWords.get(iWordIndex);
                        iWordLength = sCurrentWord.length();
                        cCorrect = sCurrentWord.toLowerCase().charAt(0);
                    }

                    // Leading punctuation is passed over so the letter is checked: "'Behold"
                    // expects 'b'.
                    int i = 1;
                    for (; i < sCurrentWord.length(); i++) {
                        if (strSpecialChars.contains(String.valueOf(cCorrect))) {
                            cCorrect = sCurrentWord.toLowerCase().charAt(i);
                        } else {
                            // stop at the first character that isn't special
                            break;
                        }
                    }
                    boolean bError = false;
                    // Accepted when the key's set contains the expected letter. A null set,
                    // meaning an unmapped ASCII key, is always an error.
                    if (null != sKeyMap && sKeyMap.indexOf(cCorrect) >= 0) {
                        iKeyStrokesCorrect++;
                    } else {

                        // The error is logged as a word index. Combined mode removes the
                        // verse-number tokens and, after the first row, the leading token,
                        // matching the shift displayCombinedHeatMap applies.
                        int _iCurrentWord = iWordIndex;
                        if (bCombineVerses) {
                            _iCurrentWord -= (sVerseStart.length()) + (getVerseIndex() == iStartingVerseIndex ? 0 : 1); //accomodate for the beginning of the combined verse reference + off-by-one for each combined subsequent verse
                        }
                        sbErrorIndices.append(Integer.toString(_iCurrentWord));
                        sbErrorIndices.append(',');
                        if (bVibrateOnError) {
                            try {
                                Vibrator vibe = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibe.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE));
                                } else {
                                    vibe.vibrate(250);
                                }
                            } catch (Exception ex) {
                                //Device may not have a vibe
                            }
                        }
                        if (bBeepOnError) {
                            try {
                                if (tg != null) {
                                    tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                                }
                            } catch (Exception ex) {
                                //Device may not have a beep
                            }
                        }

                        bError = true;
                    }

                    // A space goes before every word except the first. In combined mode the
                    // verse-number tokens and the first word after them are joined without spaces.
                    String strSpace = "";
                    if (iWordIndex != 0 && (!bCombineVerses || iWordIndex > sVerseStart.length() + _startOffset)) {
                        strSpace = " ";
                    }
                    // The cursor moves past the scored word before the separator rules below look
                    // at what follows it.
                    iWordIndex++;
                    String strNextWord = "";
                    if (iWordIndex < asVerseWords.size()) {
                        strNextWord = asVerseWords.get(iWordIndex);
                    }
                    // Three cases by position: the first reference token, words inside the verse
                    // body, and tokens inside the reference. Only the first reference token can
                    // switch to the numeric keyboard here.
                    if (iWordIndex == (asVerseWords.size() - asVerseReferenceWords.size())) {
                        if (bAutoChangeToNumericKeyboard && strNextWord.matches("\\d+.*")) {
                            switchToNumericKeyboard();
                        }
                    } else if (iWordIndex < (asVerseWords.size() - asVerseReferenceWords.size())) {
                        // A stored dash index is one past the part it goes before, because this
                        // check runs after the cursor has moved. For "well-pleased" at index 4,
                        // scoring "pleased" at 5 moves the cursor to 6, which is stored, so
                        // "pleased" is shown as "-pleased".
                        if (aiDashIndices.contains(iWordIndex)) {
                            strSpace = "-";
                        }
                    } else {
                        //this is the reference
                        if (sCurrentWord.matches("\\d+.*")) {
                            // The character at the typed length minus one is the one after the
                            // text typed so far, because of the leading space. For "John 3:16": "
                            // John" then " 3" (index 4 is a space), then ":1" (index 6 is ':'),
                            // then "6" with no separator, because index 8 is the digit '1'.
                            int _startIndex = sbTypedReference.length() - 1;
                            if (_startIndex >= 0) {
                                strSpace = sVerseReference.substring(_startIndex, sbTypedReference.length());
                                if (strSpace.matches("\\d+.*")) {
                                    strSpace = "";
                                }
                            } else {
                                // If the reference begins with a digit and nothing is typed yet, a
                                // plain space goes before it.
                                strSpace = " ";
                            }
                        }
                        if (bAutoChangeToNumericKeyboard && strNextWord.matches("\\d+.*")) {
                            switchToNumericKeyboard();
                        } else {
                            switchToTextKeyboard();
                        }
                        // Only reference tokens are added here, which keeps sbTypedReference in
                        // step with sVerseReference.
                        sbTypedReference.append(strSpace + sCurrentWord);
                    }
                    ssbCompletedText.append(strSpace + sCurrentWord);
                    // The coloured range covers any auto-filled space, the separator and the whole
                    // word. At position 10 with separator " " and word "light", it runs from 10 to
                    // 16.
                    int iStart = iCharacterPosition;
                    int iEnd = iCharacterPosition + +(bSpaceAdded ? 1 : 0) + strSpace.length() + iWordLength;

                    splitSpansFromRange(iStart, iEnd, ssbOriginalText);
                    int iLength = ssbOriginalText.length();
                    // Add responsive red/black text
                    if (bError) {
                        // A range that runs past the end of the text is shifted back so it ends at
                        // the last character, keeping its length.
                        if (iEnd > iLength) {
                            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.RED), iStart - (iEnd - iLength), iLength, 0);
                        } else {
                            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.RED), iStart, iEnd, 0);
                        }
                    } else {
                        // add black text for any valid correct words entered
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.BLACK), iStart, (iEnd > ssbOriginalText.length() ? ssbOriginalText.length() : iEnd), 0);
                    }

                    if (bCombineVerses) {
                        if (iWordIndex - 1 - _startOffset < sVerseStart.length()) {
                            int iEndTrim = ssbCompletedText.length();
                        }
                    }

                    Handler myHandler = new Handler();
                    myHandler.postDelayed(new Runnable() {
                        public void run() {
                            tvOriginal.setText(ssbOriginalText);
                        }
                    }, 1);

                    // advance word index
                    iCharacterPosition += iWordLength + strSpace.length() + (bSpaceAdded ? 1 : 0);
                }

                // Ends up holding the name of the button that the result screen highlights.
                StringBuilder sb2 = new StringBuilder();
                boolean bResumeListening;

                // A verse is finished when the word cursor passes the last token, or when the
                // character cursor reaches the end of sFullVerseText.
                if (bFirstLetterOnly && iWordIndex >= asVerseWords.size() || //did we hit the end?
                        (!bFirstLetterOnly && iCurrentChar == sFullVerseText.length())) {
                    sb2.append(getString(R.string.memorize_highlight_next));
                    float pctComteleted;
                    if (bFirstLetterOnly) {
                        // First-letter accuracy is accepted keys over slots minus skipped ones: 18
                        // of 20 slots with none skipped is 90%.
                        pctComteleted = ((float) iKeyStrokesCorrect / (iBlanksCount - iSkippedChars) * 100);
                        iTotalBlanksCount += iBlanksCount;
                    } else {
                        // Full-text accuracy: 45 accepted keys in a 60-character text with 10
                        // skipped is 45 / 50 = 90%.
                        pctComteleted = ((float) iKeyStrokesCorrect / (sFullVerseText.length() - iSkippedChars) * 100);
                    }
                    // Totals for the combined group summary.
                    iTotalKeyStrokesCorrect += iKeyStrokesCorrect;
                    iTotalSkippedChars += iSkippedChars;
                    // Truncated toward lower numbers, so 89.9% does not reach a pass mark of 90.
                    int iAccuracy = (int) Math.floor(pctComteleted);
                    // TargetAccuracy, default 90, is the pass mark for every mode.
                    final int iGoodEnough = Preferences.getInt("TargetAccuracy", 90);
                    // Whether the row is already memorized; that decides between learning and
                    // review messages.
                    boolean bInReview = rsCollectionVerses.getRow(getVerseIndex()).getData("Memorized").equals("1");
                    // Type never changes the verse's schedule. It only logs a stat, and on a pass
                    // it points the user to the next mode.
                    if (sMode.equals("Type")) {
                        MemoryVerseStat mvs = new MemoryVerseStat(context);
                        mvs.MemoryVerseGuid = sVerseGuid;
                        mvs.pctAccuracy = Integer.toString((int) pctComteleted);
                        mvs.TypingMode = "0";    // 0 = Type    1 = Memorize    2 = Master
                        mvs.Success = "1";
                        mvs.WPM = "";
                        mvs.Reviewing = bInReview ? "1" : "0";    // 1 is review, 0 is new
                        mvs.ExtraReview = "0";
                        mvs.save();
                        if (pctComteleted >= iGoodEnough) {
                            sUserMessage = getString(R.string.memorize_type_success);
                            sb2 = new StringBuilder("cmdMemorizeIt");
                            iSelectedTypingMode = 2;
                            iFlashTypingMode = 2;
                            bFlashNextButton = true;
                            bContinueAdvancesVerse = false;
                        } else {
                            sUserMessage = getString(R.string.memorize_type_failure) + (bFirstLetterOnly ? getString(R.string.memorize_first_letter) : "");
                            sb2 = new StringBuilder("cmdTypeIt");
                            iSelectedTypingMode = 1;
                            iFlashTypingMode = 1;
                            bFlashNextButton = false;
                            bContinueAdvancesVerse = false;
                        }
                    } else if (sMode.equals("Memorize") || sMode.equals("ProblemAreas")) {
                        // The heat map is saved on every finish, pass or fail. A pass on an
                        // unmemorized verse only suggests Master; on a memorized verse it counts
                        // as a review.
                        SaveHeatMap();
                        if (iAccuracy >= iGoodEnough) {
                            if (!bInReview) {
                                sUserMessage = getString(R.string.memorize_memorize_success);
                                sb2 = new StringBuilder("cmdMasterIt");
                                iSelectedTypingMode = 3;
                                iFlashTypingMode = 3;
                                bFlashNextButton = true;
                                bContinueAdvancesVerse = false;
                            } else if (bCombineVerses) {
                                // Inside a group the review is recorded, but no message or
                                // highlight is set, because the group summary replaces them.
                                incrementAndSyncCurrentVerse(false, (int) pctComteleted);
                                iSelectedTypingMode = 2;
                            } else {
                                sUserMessage = getString(R.string.memorize_review_success);
                                int _bucket = incrementAndSyncCurrentVerse(false, (int) pctComteleted);
                                iSelectedTypingMode = 3;
                                iFlashTypingMode = 3;
                                bFlashNextButton = true;
                                bContinueAdvancesVerse = true;
                                // The message follows the status from
                                // incrementAndSyncCurrentVerse: 4 no advance allowed, 3 same
                                // bucket, 2 advanced, 1 reviewed after a recent failure, 0 extra
                                // review.
                                switch (_bucket) {
                                    case 4:
                                        sUserMessage = getString(R.string.memorize_review_locked).concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                        break;
                                    case 3:
                                        sUserMessage = getString(R.string.memorize_review_maxed).concat(" ").concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                        break;
                                    case 2:
                                        sUserMessage = getString(R.string.memorize_review_advanced).concat(" ").concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                        break;
                                    case 1:
                                        sUserMessage = getString(R.string.memorize_review_success);
                                        break;
                                    case 0:
                                        sUserMessage = getString(R.string.memorize_review_additional);
                                        break;
                                }
                                sb2 = new StringBuilder("cmdNext");
                            }

                            // Other listeners refresh synchronously while this fragment's own
                            // reload receiver skips, because the flag is up; it is lowered before
                            // the call returns.
                            bIgnoreReload = true;
                            localMgr.sendBroadcastSync(new Intent("msg_VerseEdited"));
                            bIgnoreReload = false;
                        } else {
                            // A failed attempt leaves the verse's schedule alone and only logs a
                            // failed stat.
                            MemoryVerseStat mvs = new MemoryVerseStat(context);
                            mvs.MemoryVerseGuid = sVerseGuid;
                            mvs.pctAccuracy = Integer.toString((int) pctComteleted);
                            mvs.TypingMode = "1";    // 0 = Type    1 = Memorize    2 = Master
                            mvs.Success = "0";
                            mvs.WPM = "";
                            mvs.ExtraReview = "0";
                            if (!bInReview) {
                                sUserMessage = getString(R.string.memorize_memorize_failure);
                                // ~placeholder1~ is replaced by the pass mark.
                                sUserMessage = sUserMessage.replace("~placeholder1~", Integer.toString(iGoodEnough));
                                mvs.Reviewing = "0";    // 1 is review, 0 is new
                            } else {
                                sUserMessage = getString(R.string.memorize_memorize_failure_repeat);
                                sUserMessage = sUserMessage.replace("~placeholder1~", Integer.toString(iGoodEnough));
                                mvs.Reviewing = "1";    // 1 is review, 0 is new
                            }
                            mvs.save();
                            iSelectedTypingMode = 2;
                            iFlashTypingMode = 2;
                            bFlashNextButton = false;
                            bContinueAdvancesVerse = true;
                            sb2 = new StringBuilder("cmdRetry");
                        }
                    } else if (sMode.equals("Master")) {
                        SaveHeatMap();
                        if (iAccuracy >= iGoodEnough) {

                            // Exactly 100% earns one extra point in Master.
                            if (iAccuracy == 100) {
                                iPointsGiven += RewardsSystemMethods.givePoints(ciPointsOneHundredPercent, context);
                            }
                            if (!bInReview) {
                                sUserMessage = getString(R.string.memorize_master_success);
                                iSelectedTypingMode = 3;
                                iFlashTypingMode = 0;
                                bFlashNextButton = true;
                                bContinueAdvancesVerse = true;

                                // First pass in Master marks the verse memorized and awards
                                // mastery points and badges.
                                incrementAndSyncCurrentVerse(true, (int) pctComteleted);
                                sb2 = new StringBuilder("cmdNext");
                            } else {
                                sUserMessage = getString(R.string.memorize_review_success);
                                if (bCombineVerses) {
                                    Log.d("bCombine", "without date");
                                    // Inside a group, the review is recorded without changing the
                                    // per-verse message.
                                    incrementAndSyncCurrentVerse(false, (int) pctComteleted);
                                    iSelectedTypingMode = 3;
                                } else {
                                    int _bucket = incrementAndSyncCurrentVerse(false, (int) pctComteleted);
                                    switch (_bucket) {
                                        case 4:
                                            sUserMessage = getString(R.string.memorize_review_locked).concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                            break;
                                        case 3:
                                            sUserMessage = getString(R.string.memorize_review_maxed).concat(" ").concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                            break;
                                        case 2:
                                            sUserMessage = getString(R.string.memorize_review_advanced).concat(" ").concat(Utilities.bucketToFriendlyString(iCurrentBucket, context)).concat(".");
                                            break;
                                        case 1:
                                            sUserMessage = getString(R.string.memorize_review_success);
                                            break;
                                        case 0:
                                            sUserMessage = getString(R.string.memorize_review_additional);
                                            break;
                                    }
                                    iSelectedTypingMode = 3;
                                    iFlashTypingMode = 0;
                                    bFlashNextButton = true;
                                    bContinueAdvancesVerse = true;
                                    sb2 = new StringBuilder("cmdNext");
                                }
                            }

                            bIgnoreReload = true;
                            localMgr.sendBroadcastSync(new Intent("msg_VerseEdited"));
                            bIgnoreReload = false;
                        } else {
                            MemoryVerseStat mvs = new MemoryVerseStat(context);
                            mvs.MemoryVerseGuid = sVerseGuid;
                            mvs.pctAccuracy = Integer.toString((int) pctComteleted);
                            mvs.TypingMode = "2";    // 0 = Type    1 = Memorize    2 = Master
                            mvs.Success = "0";
                            mvs.WPM = "";
                            mvs.Reviewing = "0";    // 1 is review, 0 is new
                            if (!bInReview) {
                                sUserMessage = getString(R.string.memorize_master_failure).replace("~placeholder1~", Integer.toString(iGoodEnough));
                                mvs.ExtraReview = "0";
                            } else {
                                sUserMessage = getString(R.string.memorize_master_failure_repeat).replace("~placeholder1~", Integer.toString(iGoodEnough));
                                mvs.ExtraReview = "0";
                            }

                            iSelectedTypingMode = 3;
                            iFlashTypingMode = 3;
                            bFlashNextButton = false;
                            bContinueAdvancesVerse = true;
                            mvs.save();

                            sb2 = new StringBuilder("cmdRetry");
                        }
                    }

                    // A sync starts after every finished verse, pass or fail.
                    SyncWorker.start(context);

                    String strAccuracyPopupTitle = "";
                    if (bCombineVerses) { // handle combined references AKA 'groups'

                        // Each verse of a group gets a toast with its accuracy, the points earned
                        // and any bucket change; the summary screen appears only at the end of the
                        // group.
                        strAccuracyPopupTitle = getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(iAccuracy));
                        if (iPointsGiven > 0) {
                            //Points Given
                            strAccuracyPopupTitle += " +".concat(Integer.toString(iPointsGiven)).concat(getString(R.string.memorize_points));
                            iSuccessfullyReviewed++;
                            iPointsGivenCombined += iPointsGiven;
                            iPointsGiven = 0;
                        }

                        if (bReviewBucketAdvance) {
                            //Bucket Advance
                            strAccuracyPopupTitle += "  " + Utilities.bucketToFriendlyString(iCurrentBucket, context);
                        }

                        Toast.makeText(context, strAccuracyPopupTitle, Toast.LENGTH_LONG).show();

                        int iMaxIndex = rsCollectionVerses.recordCount - 1;
                        // The group continues while a next row exists and is memorized; the first
                        // unmemorized row, or the last row, ends it.
                        if (_verseIndex < iMaxIndex && rsCollectionVerses.getRow(_verseIndex + 1).getData("memorized").equals("1")) {

                            if (iAccuracy < iGoodEnough) {
                                Utilities.oneTimeTipWithId("SwipeRightToGoBack", getString(R.string.memorize_swipe_right_title), getString(R.string.memorize_swipe_right_msg), context);
                            }

                            // continue with the next verse of the group
                            _verseIndex++;
                            loadVerse(false);
                            bResumeListening = true;

                        } else {
                            // display an alert message
                            Handler mHandler = new Handler();
                            // Computed now, before the delayed runnable, from the totals across the
                            // whole group.
                            final int _iAccuracy = (int) (bFirstLetterOnly ? (iTotalKeyStrokesCorrect / (float) (iTotalBlanksCount - iTotalSkippedChars) * 100) : (iTotalKeyStrokesCorrect / (float) (ssbCompletedText.length() - iTotalSkippedChars) * 100));
                            // The summary uses the group totals: 90 accepted keys over 110 blanks
                            // with 10 skipped gives 90%.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String strAccuracyPopupMsg = getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(_iAccuracy));

                                    String sEnd = rsCollectionVerses.getRow(_verseIndex).getData("refVerseEnd");
                                    String sStart = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refVerseStart");
                                    String sBook = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refBook");
                                    String sChapter = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refChapter");
                                    // The title and verse count come from the first row's start
                                    // and the current row's end: verses 3 to 7 give a count of 5.
                                    int iCount = Integer.parseInt(sEnd) - Integer.parseInt(sStart) + 1;
                                    _verseIndex = iStartingVerseIndex; // Return back to the first verse
                                    bReviewBucketAdvance = false;
                                    String sHighlightButton;
                                    if (sMode.equals("Type")) {
                                        sUserMessage = getString(R.string.memorize_type_review_success);
                                        sHighlightButton = "cmdMemorizeIt";
                                    } else {
                                        sUserMessage = getString(R.string.memorize_master_review_success).replace("~placeholder1~", Integer.toString(iSuccessfullyReviewed)).replace("~placeholder2~", Integer.toString(iCount));
                                        sHighlightButton = "cmdNext";
                                    }

                                    // Show the typing complete screen for the whole group
                                    Bundle args = new Bundle();
                                    FragTypingCompleteNew ftcn = new FragTypingCompleteNew();

                                    args.putString("accuracy", strAccuracyPopupMsg);
                                    args.putString("message", sUserMessage);
                                    args.putString("title", sBook + " " + sChapter + ":" + sStart + "-" + sEnd);
                                    args.putString("verseGuid", null);
                                    args.putString("highlightButton", sHighlightButton);
                                    args.putBoolean("reviewBucketAdvance", bReviewBucketAdvance);
                                    args.putInt("pointsGiven", iPointsGivenCombined);
                                    args.putInt("iSelectedTypingMode", iSelectedTypingMode);
                                    args.putInt("iFlashTypingMode", iFlashTypingMode);
                                    args.putBoolean("bFlashNextButton", bFlashNextButton);
                                    args.putBoolean("bContinueAdvancesVerse", bContinueAdvancesVerse);
                                    // Next on the group summary always leaves the drill.
                                    args.putBoolean("bNextButtonExits", true);
                                    ftcn.setArguments(args);

                                    // Set before the menu is invalidated, so the rebuilt menu
                                    // stays empty while the result screen shows.
                                    bShowingModalFragment = true;
                                    getActivity().invalidateOptionsMenu();
                                    Utilities.transact(ftcn, false);

                                }
                            }, 500);

                            Utilities.HideKeyboard(context);
                            bResumeListening = false;
                        }
                    }
                    else { // handle single verse

                        // display an alert message
                        Handler mHandler = new Handler();
                        final String sHighlightButton = sb2.toString();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delayed task checks isAdded, because the user may leave
                                // during the 500 ms wait.
                                if (isAdded()) {

                                    String strAccuracyPopupMsg = getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(iAccuracy));

                                    // add point message
                                    String strAccuracyPopupMsgPoints;
                                    // Master at 100% adds the bonus-point note to the accuracy
                                    // line.
                                    if ((iAccuracy == 100) && (sMode.equals("Master"))) {
                                        strAccuracyPopupMsgPoints = strAccuracyPopupMsg.concat(" +1 ").concat(getString(R.string.memorize_master_review_accuracy_one));
                                    } else {
                                        strAccuracyPopupMsgPoints = getString(R.string.memorize_accuracy).replace("~placeholder1~", Integer.toString(iAccuracy));
                                    }

                                    // Show the typing complete screen
                                    Bundle args = new Bundle();
                                    FragTypingCompleteNew ftcn = new FragTypingCompleteNew();

                                    args.putString("accuracy", strAccuracyPopupMsgPoints);
                                    args.putString("message", sUserMessage);
                                    args.putString("title", getBarTitle().toString());
                                    args.putString("verseGuid", sVerseGuid);
                                    args.putString("highlightButton", sHighlightButton);
                                    args.putBoolean("reviewBucketAdvance", bReviewBucketAdvance);
                                    args.putInt("pointsGiven", iPointsGiven);
                                    args.putInt("iSelectedTypingMode", iSelectedTypingMode);
                                    args.putInt("iFlashTypingMode", iFlashTypingMode);
                                    args.putBoolean("bFlashNextButton", bFlashNextButton);
                                    args.putBoolean("bContinueAdvancesVerse", bContinueAdvancesVerse);

                                    boolean isNextButtonExit = false;
                                    // Next leaves only after Master on the last row of the list.
                                    if (getVerseIndex() == rsCollectionVerses.recordCount - 1 && sMode.equalsIgnoreCase("Master")) {
                                        isNextButtonExit = true;
                                    }

                                    args.putBoolean("bNextButtonExits", isNextButtonExit);

                                    ftcn.setArguments(args);

                                    bShowingModalFragment = true;
                                    getActivity().invalidateOptionsMenu();
                                    Utilities.transact(ftcn, false);
                                    // Reset once the count has been handed to the result screen.
                                    iPointsGiven = 0;
                                }
                            }
                        }, 500);

                        // The keyboard is hidden and input stays closed while the result screen
                        // takes over.
                        Utilities.HideKeyboard(context);
                        bResumeListening = false;
                    }
                } else {
                    // Not finished, so input is reopened for the next key.
                    bResumeListening = true;
                }

                // The input box moves down to the line that holds the cursor.
                scrollTextIntoView(ssbCompletedText.length());

                // clear the view before you finish
                editable.clear();

                // input stays blocked while the completion screen is shown
                if (bResumeListening) {
                    bListenForTextChanges = true;
                }
            }
        });
        // A new view never starts with the menu suppressed.
        bShowingModalFragment = false; //reset flag
        view.findViewById(R.id.iv_bible_chapter).setOnClickListener(this);
        view.findViewById(R.id.iv_tag).setOnClickListener(this);
        view.findViewById(R.id.iv_note).setOnClickListener(this);
        mStepView = (StepView) view.findViewById(R.id.stepView);
        // Step labels are dropped on phones in landscape.
        if (!Utilities.isTablet(context) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mStepView.noLabels();
        }
        mStepView.setStepClickListener(this);
        mHandler = new Handler();
        ((ActivityMain) context).showToolbar();
        return view;
    }

	/**
	 * On API 36 and later the field keeps the text class and passes the private option "nm" to the
	 * keyboard. The input is restarted so an open keyboard picks the change up. Earlier releases
	 * switch to the phone input class instead.
	 */
	private void switchToNumericKeyboard() {
		int inputType;
		int imeOptions;
		InputMethodManager imm;
		if (Build.VERSION.SDK_INT >= 36) {
			// Newer keyboards get the text input type plus the "nm" private option instead of the phone pad
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT;
			txtInput.setInputType(inputType);
			txtInput.setImeOptions(imeOptions);
			txtInput.setPrivateImeOptions("nm");
			imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.restartInput(txtInput);
			}
		} else {
			inputType = InputType.TYPE_CLASS_PHONE;
			txtInput.setInputType(inputType);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				txtInput.setAutofillHints(View.AUTOFILL_HINT_PHONE);
			}
			txtInput.setPrivateImeOptions(null);
			txtInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NEXT);
		}
	}

	/**
	 * Returns early when the text class is already set with no private option, so most keystrokes
	 * cause no keyboard restart. On API 36 and later the input restarts only while the keyboard is
	 * accepting text.
	 */
	private void switchToTextKeyboard() {
		final int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		if (txtInput.getInputType() == inputType && txtInput.getPrivateImeOptions() == null)
			return;
		txtInput.setInputType(inputType);
		txtInput.setPrivateImeOptions(null);
		if (Build.VERSION.SDK_INT >= 36) {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null && imm.isAcceptingText()) {
				imm.restartInput(txtInput);
			}
		}
	}

	/**
	 * An empty BGMusic preference goes straight to the picker. Otherwise the user can pick another
	 * track or stop; stopping clears the preference and broadcasts SET_MUSIC with only a type and
	 * no data.
	 */
	private void pickOrStopMusic() {
		if (Preferences.getString("BGMusic").isEmpty()) {
			pickMusic();
		} else {
			new AlertStacked(context)
				.setTitle(R.string.memorize_music_title)
				.setMessage(R.string.memorize_music_msg)
				.setPositiveButton(R.string.memorize_music_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pickMusic();
					}
				})
				.setNeutralButton(R.string.memorize_music_stop, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Preferences.putString("BGMusic", "");
						Intent intent = new Intent("com.welvanex.fenvomex.action.SET_MUSIC")
							.setType("audio/ogg");
						localMgr.sendBroadcast(intent);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		}
	}

	/**
	 * Playback is paused before the picker opens; the chosen item comes back in onActivityResult,
	 * which forwards it as SET_MUSIC.
	 */
	private void pickMusic() {
		localMgr.sendBroadcast(new Intent("com.welvanex.fenvomex.action.PAUSE"));
		Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(Intent.createChooser(pickIntent, getString(R.string.memorize_music_gallery)), 1);
	}

	/**
	 * A tap while recording stops the take, and a reference take earns the badge. Otherwise a
	 * verse with a recording offers overwrite, reference recording, delete or cancel, and a verse
	 * without one starts recording at once.
	 */
	private void transitionRecordingState() {
		if (bRecording) {
			if (bRecordingReference) RewardsSystemMethods.giveBadge(getString(R.string.memorize_recording_artist), context);
			StopRecording(false);
		} else if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
			// Custom dialog
			final LayoutInflater inflater = context.getLayoutInflater();
			final View view = inflater.inflate(R.layout.dialog_overwrite_recording, null);
			final Dialog dlgOverwrite = new AlertDialog.Builder(context).setTitle(R.string.memorize_recording_overwrite).setView(view).create();

			((Button) view.findViewById(R.id.btnYes)).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					dlgOverwrite.dismiss();
					beginRecording(false, 1);
				}
			});
			((Button) view.findViewById(R.id.btnRerecord)).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					dlgOverwrite.dismiss();
					beginRecording(true, 1);
				}
			});
			((Button) view.findViewById(R.id.btnDelete)).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					dlgOverwrite.dismiss();

					new AlertStacked(context)
							.setTitle(R.string.memorize_recording_delete)
							.setPositiveButton(R.string.memorize_recording_delete_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Deleting removes both the verse file and the reference file,
									// clears both flags in the row and in the stored verse, then
									// notifies other screens while this fragment ignores the
									// reload.
									File file = new File(getFileName(false));
									if (file.exists()) file.delete();
									file = new File(getFileName(true));
									if (file.exists()) file.delete();
									rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "VerseAudioRecorded", "0");
									rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "ReferenceAudioRecorded", "0");
									final MemoryVerse mv = new MemoryVerse(context, rsCollectionVerses.getRow(getVerseIndex()).getData("memoryVerseGuid"));
									mv.ReferenceAudioRecorded = "0";
									mv.VerseAudioRecorded = "0";
									mv.save();
									bIgnoreReload = true;
									localMgr.sendBroadcastSync(new Intent("msg_VerseEdited"));
									bIgnoreReload = false;
								}
							})
							.setNegativeButton(R.string.memorize_recording_delete_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing
								}
							})
							.show();
				}
			});
			((Button) view.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { dlgOverwrite.dismiss(); }
			});

			dlgOverwrite.show();
		} else {
			beginRecording(false, 1);
		}
	}

	/**
	 * Starts the audio service with a snapshot of every playback option; later changes reach it
	 * through SendAudioControlValues broadcasts instead.
	 */
	private void playAudio() {
		// The shuffle order is rebuilt on each play.
		if (tbShuffle.isChecked()) {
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

		intStAudioService = new Intent(context, STAudioService.class)
			.setAction("com.welvanex.fenvomex.action.START")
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

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override public void run() { llControls.setVisibility(View.VISIBLE); }
		}, 250L);

		ShowAudioPanel();
	}

	/**
	 * Clears foreground colour from a range so a new colour can be set there, keeping the parts of
	 * overlapping spans outside it. A grey span 0–20 split on 5–8 becomes grey 0–5 and grey 8–20.
	 * The original object is reused for the left part and a copy is made for the right, because
	 * one span object covers only one range.
	 */
	private void splitSpansFromRange(int startOffset, int endOffset, SpannableStringBuilder ssb) {
		ForegroundColorSpan colorSpantmp;
		if (ssb == null) {
			return;
		}
		ForegroundColorSpan spans[] = ssb.getSpans(startOffset, endOffset, ForegroundColorSpan.class);
		if (spans == null) {
			return;
		}
		for (int i = 0, isize = spans.length; i < isize; i++) {
			colorSpantmp = spans[i];
			int tmpStartOffset = ssb.getSpanStart(colorSpantmp);
			int tmpEndOffset = ssb.getSpanEnd(colorSpantmp);

			ssb.removeSpan(colorSpantmp);
			if (tmpStartOffset < startOffset) {
				ssb.setSpan(colorSpantmp, tmpStartOffset, startOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			if (tmpEndOffset > endOffset) {
				ssb.setSpan(tmpStartOffset < startOffset ? new ForegroundColorSpan(colorSpantmp.getForegroundColor()) : colorSpantmp, endOffset, tmpEndOffset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Sets the input's top margin to the bottom of the line holding offset iWhere, so the hidden
	 * input sits under the line being typed. Does nothing before the text view has a layout.
	 */
	private void scrollTextIntoView(int iWhere) {
		final Layout layout = tvOriginal.getLayout();
		if (layout == null)
			return;
		final int iPreviousLineBottom = layout.getLineBottom(layout.getLineForOffset(iWhere));
		final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) txtInput.getLayoutParams();
		lp.topMargin = iPreviousLineBottom;
		txtInput.setLayoutParams(lp);
	}


    /**
     * Picks one of several entry paths: a return from the typing-complete screen (apply the chosen
     * mode, or a changed review frequency), a return from the mode chooser, a restore from saved
     * state, or a fresh load.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d("FragMemorize", "onViewCreated called, savedInstanceState: " + (savedInstanceState != null));

        mainView = view;
        getActivity().invalidateOptionsMenu();
        // Phones hide the bottom navigation and tablets hide the ad container; onDestroyView shows
        // them again.
        if (getActivity() != null && !Utilities.isTablet(context)) {
            View mContainer = getActivity().findViewById(R.id.bottom_layout);
            if (mContainer != null) {
                mContainer.setVisibility(View.GONE);
            }
        } else if (getActivity() != null && Utilities.isTablet(context)) {
            View mNavAdContainer = getActivity().findViewById(R.id.nav_ad);
            if (mNavAdContainer != null) {
                mNavAdContainer.setVisibility(View.GONE);
            }
        }
        if (getView() != null) {
            View bottomContainer = getView().findViewById(R.id.bottom_controls_container);
            if (bottomContainer != null) {
                bottomContainer.setVisibility(View.VISIBLE);
            }
        }
        // Typing progress can be restored only when the completed text, the typed reference and
        // the span array were all saved.
        final boolean bCompletedTextInSavedInstanceState = !(savedInstanceState == null ||
                savedInstanceState.getString("ssbCompletedText") == null ||
                savedInstanceState.getString("sbTypedReference") == null ||
                savedInstanceState.getIntArray("aiSpans") == null);
        // Preference flags carry results back from other screens. Each is reset when read, and
        // none is acted on during a configuration change.
        if (Preferences.getBoolean("is_from_typing_complete") && getActivity() != null
                && !getActivity().isChangingConfigurations()) {
            Preferences.putBoolean("is_from_typing_complete", false);
            setTypingMode(Preferences.getString("typing_mode"));
            if (mStepView != null) {
                if (sMode.equalsIgnoreCase("Type")) {
                    mStepView.setSelectedStep(0);
                } else if (sMode.equals("Memorize")) {
                    mStepView.setSelectedStep(1);
                } else if (sMode.equals("Master")) {
                    mStepView.setSelectedStep(2);
                }
            }
            // A changed review frequency is copied into the current row, so the status line
            // updates without a reload.
            if (Preferences.getBoolean("is_review_freq_changed", false)) {
                Preferences.putBoolean("is_review_freq_changed", false);
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "currentBucket", Preferences.getString("set_review_freq"));
                String mNextRenewDate = Preferences.getString("set_next_review_on");
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "priority",
                        (TextUtils.isEmpty(mNextRenewDate) ? null : String.valueOf(Utilities.daysBetweenFloat(Utilities.getDateTime(),
                                Preferences.getString("set_next_review_on")))));
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "MaxBucket", Preferences.getString("set_memorized"));
                SetStatusBarText();
            }
        } else if (!(bCompletedTextInSavedInstanceState)) {
            if (Preferences.getBoolean("is_from_typing_mode") && getActivity() != null && !getActivity().isChangingConfigurations()) {
                Preferences.putBoolean("is_from_typing_mode", false);
                if (Preferences.getBoolean("is_flash_card")) {
                    Preferences.putBoolean("is_flash_card", false);
                    loadFlashCards(true);
                } else {
                    setTypingMode(Preferences.getString("typing_mode"));
                    if (!bCompletedTextInSavedInstanceState) return;
                }
            }
            // The saved mode is restored and written back to the typing_mode preference.
            if (savedInstanceState != null) {
                sMode = savedInstanceState.getString("sMode");
                if (sMode == null)sMode = "";
                Preferences.putString("typing_mode", sMode);
            }
            if (savedInstanceState != null &&
                    !(savedInstanceState.getString("ssbCompletedText") == null ||
                            savedInstanceState.getString("sbTypedReference") == null ||
                            savedInstanceState.getIntArray("aiSpans") == null)) {
                bShowingModalFragment = savedInstanceState.getBoolean("bShowingModalFragment");
                _verseIndex = savedInstanceState.getInt("_verseIndex");
                sVerseGuid = savedInstanceState.getString("sVerseGuid");
                iStartingVerseIndex = savedInstanceState.getInt("iStartingVerseIndex");
                aiRandomVerseIndices = savedInstanceState.getIntArray("aiRandomVerseIndices");
                bPlaying = savedInstanceState.getBoolean("bPlaying");
                mIsModeSelected = savedInstanceState.getBoolean("IsModeSelected");
                bFirstLetterOnly = savedInstanceState.getBoolean("bFirstLetterOnly");
                // In combined mode past the first row, the group text is rebuilt before the cursor
                // is restored.
                if (bCombineVerses && _verseIndex > iStartingVerseIndex) {
                    LoadCombinedVerseText(false);
                }
                if (!bCombineVerses && bPlaying) {
                    ShowAudioPanel();
                }
                if (!bShowingModalFragment) {
                    loadVerse(true);
                    txtInput.requestFocus();
                }
                // Restored as plain text; colours are put back on ssbOriginalText from aiSpans
                // below.
                ssbCompletedText = new SpannableStringBuilder(savedInstanceState.getString("ssbCompletedText"));
                if (ssbOriginalText == null) loadVerse(true);

                int[] iSpans = savedInstanceState.getIntArray("aiSpans");
                Utilities.addCrashReportContext(context, "verseDetails:VerseGUID=" + sVerseGuid + ", CollectionGUID=" + sCollectionGuid + ", tMode=" + sMode);

                int iOriginalTextLength = ssbOriginalText.length();
                // each saved span is stored as a triple: start, end, color
                for (int tI = 0; tI < iSpans.length; tI += 3) {
                    splitSpansFromRange(iSpans[tI], iSpans[tI + 1], ssbOriginalText);
                    // Spans saved past the end of the reloaded text are shifted back to end at its
                    // last character.
                    if (iSpans[tI + 1] > iOriginalTextLength) {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(iSpans[tI + 2]),
                                iSpans[tI] - (iSpans[tI + 1] - iOriginalTextLength), iOriginalTextLength,
                                0);
                    } else {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(iSpans[tI + 2]),
                                iSpans[tI], iSpans[tI + 1],
                                0);
                    }
                }
                // Listening is paused around setText so that no stray change is scored.
                bListenForTextChanges = false;
                tvOriginal.setText(ssbOriginalText);
                tvOriginal.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollTextIntoView(ssbCompletedText.length());
                    }
                }, 200);
                bListenForTextChanges = true;

                // Only the cursor set of the active typing style was saved.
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

                // Progress already made in Memorize or Master keeps the illustration dimmed.
                if (((bFirstLetterOnly && iWordIndex > 0) || (!bFirstLetterOnly && iCurrentChar > 0))
                        && (sMode.equals("Memorize") || sMode.equals("Master"))) {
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
                tvPlayEachEntry.setText(getPlayTimeText(iPlayEachEntry));
                String mPlayNextChoiceText = iPlayNext == 0 ?
                        getString(R.string.memorize_entries_zero) :
                        iPlayNext + " " +
                                getString((iPlayNext == 1 ? R.string.memorize_entries_one : R.string.memorize_entries_plural));
                tvPlayNext.setText(mPlayNextChoiceText);
                // Rebuilds the play-range bar exactly as the +/- buttons do.
                pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
                pbPlayNext.setProgress(iPlayNext <= 0 ? pbPlayNext.getMax() : iPlayNext);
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
            } else {
                if (rsCollectionVerses != null && rsCollectionVerses.recordCount > 0 && !bCompletedTextInSavedInstanceState) {
                    loadVerse(false);
                    txtInput.requestFocus();
                    txtInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            txtInput.requestFocus();
                        }
                    }, 100);
                }
            }
            // Type is the default when nothing else chose a mode.
            if (sMode == null) {
                sMode = "Type";
                Preferences.putString("typing_mode", "Type");
            }
            if (mStepView != null && sMode != null) {
                if (sMode.equalsIgnoreCase("Type")) {
                    mStepView.setSelectedStep(0);
                    selectedStep = 0;
                } else if (sMode.equals("Memorize")) {
                    mStepView.setSelectedStep(1);
                    selectedStep = 1;
                } else if (sMode.equals("Master")) {
                    mStepView.setSelectedStep(2);
                    selectedStep = 2;
                }
            }
            LinearLayout llAudioPanel = (LinearLayout) mainView.findViewById(R.id.llAudioPanel);
            boolean bIsLandscape = !Utilities.isTablet(context) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // The audio panel is hidden for combined groups, and on phones in landscape unless
            // audio is playing; combined groups also lose the action menu.
            if (bCombineVerses || (bIsLandscape && !bPlaying)) {
                llAudioPanel.setVisibility(View.GONE);
                if (bCombineVerses) {
                    mainView.findViewById(R.id.ll_action_menu).setVisibility(View.GONE);
                }
            } else {
                llAudioPanel.setVisibility(View.VISIBLE);
            }
            if (bIsLandscape && !bPlaying) {
                mainView.findViewById(R.id.ll_action_menu).setVisibility(View.GONE);
            }
            localMgr.sendBroadcast(new Intent("msg_RequestSwapToActiveVerse"));
        }
        // Every path asks for the keyboard 300 ms after the view is ready.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utilities.ShowKeyboard(context, txtInput);
            }
        }, 300);
    }

    /**
     * Sets up keyboard-driven layout handling, registers the receivers, creates the tone
     * generator, and reloads the verse if a screen left earlier cleared bVerseLoaded.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Apply workaround on phones
        if (!Utilities.isTablet(context)) {
            androidBug5497Workaround = new AndroidBug5497Workaround(context);
        }

        // For newer devices (Android 11+), add window insets listener for keyboard handling
        // Only on tablets - phones use AndroidBug5497Workaround
        if (getView() != null) {
            if (Utilities.isTablet(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Tablets on Android 11 (R) and later react to the IME inset; a visible inset of
                // 200 px or less is ignored.
                getView().setOnApplyWindowInsetsListener((view, insets) -> {
                    boolean keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
                    int keyboardHeight = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                    
                    if (keyboardVisible && keyboardHeight > 200) {
                        // Keyboard is showing - apply layout changes
                        handleKeyboardShow(keyboardHeight);
                    } else if (!keyboardVisible) {
                        // Keyboard is hidden - restore normal layout
                        handleKeyboardHide();
                    }
                    
                    return view.onApplyWindowInsets(insets);
                });
            }
            
            // Runs on every layout pass. It derives the keyboard height from the visible window
            // frame and rearranges views only when the shown/hidden state flips, with passes under
            // 100 ms apart ignored.
            getView().getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                private int originalBottomPadding = -1;
                private boolean isKeyboardShowing = false;
                private long lastLayoutTime = 0;
                private static final long DEBOUNCE_TIME = 100; // ms
                
                @Override
                public void onGlobalLayout() {
                    // The listener can fire after the fragment has been detached.
                    if (!isAdded() || getView() == null) return;
                    
                    // Debounce rapid layout changes
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastLayoutTime < DEBOUNCE_TIME) {
                        return;
                    }
                    lastLayoutTime = currentTime;
                    
                    Rect r = new Rect();
                    // Get the visible area of the window (excludes keyboard when shown)
                    getView().getWindowVisibleDisplayFrame(r);
                    
                    // Get the root view height
                    int screenHeight = getView().getRootView().getHeight();
                    
                    // Calculate keyboard height - the difference between screen and visible area
                    int keyboardHeight = screenHeight - r.bottom;
                    
                    // Get status bar height for more accurate calculation
                    int statusBarHeight = 0;
                    // The status bar height comes from the platform's "status_bar_height"
                    // dimension, when it exists.
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    
                    // Adjust keyboard height calculation
                    if (r.top > 0 && r.top != statusBarHeight) {
                        // An inset at the top beyond the status bar is not counted as keyboard.
                        // Screen 2000, r.bottom 1200, r.top 100, status bar 60: 800 − 40 = 760.
                        keyboardHeight -= (r.top - statusBarHeight);
                    }
                    
                    // Only consider it keyboard if it's taller than 200px (to avoid false positives)
                    boolean keyboardNowVisible = keyboardHeight > 200;
                    
                    // Look up the views whose layout is adjusted
                    final ScrollView finalSvVerseText = (ScrollView) getView().findViewById(R.id.svVerseText);
                    final View finalLlMemorize = getView().findViewById(R.id.llMemorize);
                    View bottomControlsContainer = getView().findViewById(R.id.bottom_controls_container);
                    if (!Utilities.isTablet(context)) {
                        int orientation = getResources().getConfiguration().orientation;
                    }
                    if (!Utilities.isTablet(context)) {
                        int orientation = getResources().getConfiguration().orientation;
                    }
                    boolean isTablet = Utilities.isTablet(context);
                    if (finalLlMemorize != null) {
                        // Save original padding on first run
                        if (originalBottomPadding == -1) {
                            originalBottomPadding = finalLlMemorize.getPaddingBottom();
                        }
                        
                        // Only update if keyboard state changed
                        if (keyboardNowVisible != isKeyboardShowing) {
                            isKeyboardShowing = keyboardNowVisible;
                            
                            if (keyboardNowVisible) {
                                ViewGroup.MarginLayoutParams params = null;
                                if (finalSvVerseText != null) {
                                    params = (ViewGroup.MarginLayoutParams) finalSvVerseText.getLayoutParams();
                                }
                                
                                View parentView = (View) finalSvVerseText.getParent();
                                ViewGroup.MarginLayoutParams parentParams = null;
                                
                                if (parentView != null && parentView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                                    parentParams = (ViewGroup.MarginLayoutParams) parentView.getLayoutParams();
                                }
                                
                                getView().findViewById(R.id.llContainer);
                                    
                                // Remove bottom padding from llMemorize to allow proper layout
                                finalLlMemorize.setPadding(
                                    finalLlMemorize.getPaddingLeft(),
                                    finalLlMemorize.getPaddingTop(),
                                    finalLlMemorize.getPaddingRight(),
                                    0  // Remove bottom padding to allow dynamic sizing
                                );
                                
                                // Configure scroll view for dynamic space filling
                                if (finalSvVerseText != null) {
                                    ViewGroup.MarginLayoutParams finalParams = (ViewGroup.MarginLayoutParams) finalSvVerseText.getLayoutParams();
                                    if (finalParams.bottomMargin != 0) {
                                        finalParams.bottomMargin = 0;
                                        finalSvVerseText.setLayoutParams(finalParams);
                                    }
                                    if (finalSvVerseText.getPaddingBottom() != 0) {
                                        finalSvVerseText.setPadding(
                                            finalSvVerseText.getPaddingLeft(),
                                            finalSvVerseText.getPaddingTop(),
                                            finalSvVerseText.getPaddingRight(),
                                            0
                                        );
                                    }
                                }
                                
                                // Show bottom controls (makes buttons always visible)
                                if (bottomControlsContainer != null && bottomControlsContainer.getVisibility() != View.VISIBLE) {
                                    bottomControlsContainer.setVisibility(View.VISIBLE);
                                }
                                
                                // Apply layout rules for scroll view to fill available space
                                if (finalSvVerseText != null) {
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) finalSvVerseText.getLayoutParams();
                                    
                                    // Tablets lift the bottom controls by the keyboard height; on
                                    // both kinds of device the verse text is kept above the
                                    // controls.
                                    if (isTablet) {
                                        // TABLET: Move bottom controls above keyboard
                                        if (bottomControlsContainer != null) {
                                            RelativeLayout.LayoutParams controlsParams = 
                                                (RelativeLayout.LayoutParams) bottomControlsContainer.getLayoutParams();
                                            // Re-apply ALIGN_PARENT_BOTTOM with the keyboard height as bottom margin
                                            controlsParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                            controlsParams.bottomMargin = keyboardHeight;
                                            controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                            bottomControlsContainer.setLayoutParams(controlsParams);
                                        }
                                        
                                        // Verse text fills space above bottom controls when keyboard shown
                                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_container);
                                    } else {
                                        // PHONE: Standard layout behavior with controls at bottom
                                        layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_container);
                                    }
                                    
                                    // Reset layout parameters for proper sizing
                                    layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                                    layoutParams.bottomMargin = 0;
                                    
                                    finalSvVerseText.setLayoutParams(layoutParams);
                                }
                                
                                // Set illustration to fill screen space with keyboard shown
                                if (ivIllustration != null && img != null) {
                                    // Calculate available height for illustration
                                    int availableHeight = screenHeight - keyboardHeight;
                                    
                                    // Ensure illustration uses all available space above controls and keyboard
                                    int illustrationHeight = availableHeight 
                                        - (bottomControlsContainer != null ? bottomControlsContainer.getHeight() : 0)
                                        - 100; // Extra padding to prevent being too close to keyboard
                                    
                                    ViewGroup.LayoutParams ivParams = ivIllustration.getLayoutParams();
                                    if (ivParams != null) {
                                        // Screen 2000, keyboard 760, controls 200 give 2000 − 760
                                        // − 200 − 100 = 940 px, and the height never goes below
                                        // 100 px.
                                        ivParams.height = Math.max(100, illustrationHeight); // Minimum 100px
                                        ivParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                        ivIllustration.setLayoutParams(ivParams);
                                    }
                                }
                                
                                // Force layout update
                                finalSvVerseText.requestLayout();
                                finalLlMemorize.requestLayout();
                                if (ivIllustration != null) {
                                    ivIllustration.requestLayout();
                                }
                            } else {
                                // Keyboard hidden - restore normal layout
                                finalLlMemorize.setPadding(
                                    finalLlMemorize.getPaddingLeft(),
                                    finalLlMemorize.getPaddingTop(),
                                    finalLlMemorize.getPaddingRight(),
                                    originalBottomPadding
                                );
                                
                                // Ensure bottom controls remain visible
                                if (bottomControlsContainer != null && 
                                    bottomControlsContainer.getVisibility() != View.VISIBLE) {
                                    bottomControlsContainer.setVisibility(View.VISIBLE);
                                }
                                
                                // Restore tablet bottom controls position
                                if (isTablet && bottomControlsContainer != null) {
                                    RelativeLayout.LayoutParams controlsParams = 
                                        (RelativeLayout.LayoutParams) bottomControlsContainer.getLayoutParams();
                                    // When the keyboard hides, the controls go back to the bottom
                                    // with no margin.
                                    controlsParams.bottomMargin = 0;
                                    controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    bottomControlsContainer.setLayoutParams(controlsParams);
                                }
                                
                                // Restore scroll view to normal size
                                if (finalSvVerseText != null) {
                                    RelativeLayout.LayoutParams layoutParams = 
                                        (RelativeLayout.LayoutParams) finalSvVerseText.getLayoutParams();
                                    layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_container);
                                    layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                                    finalSvVerseText.setLayoutParams(layoutParams);
                                }
                                
                                // Restore illustration to normal
                                if (ivIllustration != null && img != null) {
                                    ViewGroup.LayoutParams ivParams = ivIllustration.getLayoutParams();
                                    if (ivParams != null) {
                                        ivParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                        ivParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                        ivIllustration.setLayoutParams(ivParams);
                                    }
                                }
                                // Force layout update
                                if (ivIllustration != null) {
                                    ivIllustration.requestLayout();
                                }
                            }
                        }
                    }
                }
            });
        }

        // Ensure SOFT_INPUT_ADJUST_RESIZE is set for proper keyboard handling
        if (getActivity() != null && getActivity().getWindow() != null) {
            // The window's original soft-input mode is stored once, before switching to
            // ADJUST_RESIZE with the keyboard hidden; onPause puts it back unless the activity is
            // being recreated.
            int currentSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
            // Only set if we're not already resize mode
            if ((currentSoftInputMode & android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) == 0) {
                if (originalSoftInputMode == -1) {
                    originalSoftInputMode = currentSoftInputMode; // Store the original only once
                }
                getActivity().getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                );
            }
        }

        if (getView() != null && !bPlaying) {
            // Hide action menu in landscape mode on phones
            boolean hideActionMenu = !Utilities.isTablet(context)
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            View llActionMenu = getView().findViewById(R.id.ll_action_menu);
            if (llActionMenu != null) {
                llActionMenu.setVisibility(hideActionMenu ? View.GONE : View.VISIBLE);
            }
        }
        // The receivers exist only between onResume and onPause; broadcasts sent while paused are
        // not seen here.
        localMgr.registerReceiver(showKeyboardBroadcastReceiver, new IntentFilter("msg_ShowKeyboard"));
        localMgr.registerReceiver(hideKeyboardBroadcastReceiver, new IntentFilter("msg_HideKeyboard"));
        localMgr.registerReceiver(reloadVerseBroadcastReceiver, new IntentFilter("msg_VerseEdited"));
        localMgr.registerReceiver(verseEditCancelledBroadcastReceiver, new IntentFilter("msg_VerseCancelled"));
        localMgr.registerReceiver(reviewBucketChangeBroadcastReciever, new IntentFilter("msg_ReviewBucketChanged"));
        localMgr.registerReceiver(versePlayingAtIndexBroadcastReceiver, new IntentFilter("msg_VersePlayingAtIndex"));
        // ToneGenerator construction can throw; tg then stays null and error beeps are skipped.
        try {
            tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        } catch (Exception e) {

        }

        // Always hide main bottom bars and show memorize-specific controls
        ((ActivityMain) context).hideBottomBars();

        // Force show the bottom controls container for this fragment
        View bottomControlsContainer = getView() != null ? getView().findViewById(R.id.bottom_controls_container) : null;
        if (bottomControlsContainer != null) {
            bottomControlsContainer.setVisibility(View.VISIBLE);
        }
        
        // Also use a delayed handler to ensure visibility is maintained
        Handler bottomControlsHandler = new Handler();
        // Visibility is asserted again 100 ms later.
        bottomControlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    View container = getView().findViewById(R.id.bottom_controls_container);
                    if (container != null && container.getVisibility() != View.VISIBLE) {
                        container.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 100);

        // A screen left through the menu or a prompt cleared bVerseLoaded, so the verse is
        // reloaded from the top.
        if (!bVerseLoaded) {
            loadVerse(false);
            txtInput.requestFocus();
            txtInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utilities.ShowKeyboard(context, txtInput);
                }
            }, 400);
        }
    }

    /**
     * Undoes what onResume set up. It stops a take in progress without the reference prompt,
     * cancels the illustration and note/tag tasks, and stops the tag colour cycle.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Clean up androidBug5497Workaround if it was applied
        if (androidBug5497Workaround != null) {
            androidBug5497Workaround.killListener();
            androidBug5497Workaround = null;
        }

        // Removes the exact listener object that onResume added.
        if (keyboardLayoutListener != null && getView() != null) {
            getView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardLayoutListener = null;
        }

        // Restore original soft input mode
        // BUT: Don't restore on orientation change - keyboard handling needs to persist
        if (originalSoftInputMode != -1 && getActivity() != null && getActivity().getWindow() != null) {
            // Only restore if this is not a configuration change
            if (!getActivity().isChangingConfigurations()) {
                getActivity().getWindow().setSoftInputMode(originalSoftInputMode);
                originalSoftInputMode = -1; // Reset for next use
            }
        }

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is ignored.
        try {
            localMgr.unregisterReceiver(showKeyboardBroadcastReceiver);
            localMgr.unregisterReceiver(hideKeyboardBroadcastReceiver);
            localMgr.unregisterReceiver(reloadVerseBroadcastReceiver);
            localMgr.unregisterReceiver(verseEditCancelledBroadcastReceiver);
            localMgr.unregisterReceiver(reviewBucketChangeBroadcastReciever);
            localMgr.unregisterReceiver(versePlayingAtIndexBroadcastReceiver);
        } catch (IllegalArgumentException e) {

        }
        if (tg != null) {
            tg.release();
            tg = null;
        }

        // Passing true skips the "record the reference?" prompt.
        if (bRecording)
            StopRecording(true);

        // Show ads
        if (!Utilities.isLicensed(context)) {
            ((ActivityMain) context).showAds();
        }

        // Cancel memorize task
        if (mTask != null)
            mTask.cancel(true);

        ((ActivityMain) context).showBottomBar();

        // Stop handlers
        mHandler.removeCallbacksAndMessages(null);

        if (mNoteTagTask != null && !mNoteTagTask.isCancelled())
            mNoteTagTask.cancel(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Restores the bottom navigation or the ad that onViewCreated hid.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Ensure bottom navigation is restored when exiting memorize fragment
        if (getActivity() != null && !Utilities.isTablet(context)) {
            // Phone handling - bottom bar navigation
            View bottomLayout = getActivity().findViewById(R.id.bottom_layout);
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.VISIBLE);
            }
        } else if (getActivity() != null && Utilities.isTablet(context)) {
            // Tablet handling - restore ad visibility
            View ad = getActivity().findViewById(R.id.nav_ad);
            if (ad != null) {
                ad.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Releases any recorder and restores the soft-input mode if onPause did not.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FragMemorize", "onDestroy called, isChangingConfigurations: " +
                (getActivity() != null ? getActivity().isChangingConfigurations() : "null"));
        cleanupMediaRecorder();
        
        // Restore original soft input mode
        if (originalSoftInputMode != -1 && getActivity() != null && getActivity().getWindow() != null) {
            getActivity().getWindow().setSoftInputMode(originalSoftInputMode);
        }
    }

    /**
     * Builds a group's display text. Each row in the aiVersesToType range adds a space (except the
     * first), its verse number at 45% size, and its text, and every row from the start gets a
     * start offset. sFullVerseText and asVerseWords are left describing the last row appended.
     */
    private void LoadCombinedVerseText(boolean bCombine) {

        ssbOriginalText = new SpannableStringBuilder();

        int iEndVerseIndex = rsCollectionVerses.recordCount - 1;
        rsCollectionVerses.getRow(iEndVerseIndex).getData("refVerseEnd");
        for (int i = iStartingVerseIndex; i < rsCollectionVerses.recordCount; i++) {
            int iVerseStartIndex = ssbOriginalText.length();
            dVerseStartIndices.put(i, iVerseStartIndex);
            // Rows from one before the first listed index up to the last listed index are shown.
            if (i >= (aiVersesToType.get(0) - 1) && i <= aiVersesToType.get(aiVersesToType.size() - 1)) {

                if (ssbOriginalText.length() > 0) {
                    char cLastChar = ssbOriginalText.charAt(ssbOriginalText.length() - 1);
                    int iTraversalPosition = ssbOriginalText.length() - 1;
                    while (cLastChar == '"' || cLastChar == '\'' || cLastChar == ')' || cLastChar == ']' || cLastChar == '}') {
                        cLastChar = ssbOriginalText.charAt(iTraversalPosition - 1);
                        iTraversalPosition--;
                    }
                }

                String sVerseStart = rsCollectionVerses.getRow(i).getData("RefVerseStart");

                // Later rows are separated by one space, which is why their offsets shift by one
                // elsewhere.
                ssbOriginalText.append(i == iStartingVerseIndex ? "" : " ");
                int iVerseStartRefPosition = ssbOriginalText.length();

                ssbOriginalText.append(sVerseStart);
                ssbOriginalText.setSpan(new RelativeSizeSpan(0.45f), iVerseStartRefPosition, iVerseStartRefPosition + sVerseStart.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Whitespace runs are collapsed so each separator is exactly one character.
                sFullVerseText = rsCollectionVerses.getRow(i).getData("VerseText").replaceAll("\\s{2,}", " ");
                ssbOriginalText.append(sFullVerseText);


                if (bFirstLetterOnly) {
                    String sVerseText = sFullVerseText;
                    // Verse number with each character followed by a space
                    String sSpacedVerseStart = "";
                    // Each digit of the verse number becomes its own token: "12" gives "1 2 ",
                    // matching how loadVerse spells it.
                    for (int iCharCount = 0; iCharCount < sVerseStart.length(); iCharCount++) {
                        sSpacedVerseStart += sVerseStart.charAt(iCharCount) + " ";
                    }
                    String sWordsText = (i == iStartingVerseIndex ? "" : " ") + sSpacedVerseStart + sVerseText;
                    asVerseWords = new ArrayList<>(Arrays.asList(sWordsText.split("(?s)[\\s\\r\\n]")));
                    if (bCombineVerses)
                        asVerseReferenceWords = new ArrayList<>(0);
                    else
                        asVerseReferenceWords = new ArrayList<>(Arrays.asList(sVerseReference.split("[\\s:-]")));

                    // Hyphenated words are split into their parts, and the index jumps past the
                    // inserted parts.
                    for (int k = 0; k < asVerseWords.size(); k++) {
                        if (asVerseWords.get(k).matches("(.+)-(.+)")) {
                            String words[] = asVerseWords.get(k).split("-");
                            asVerseWords.remove(k);
                            for (int l = 0; l < words.length; l++) {
                                asVerseWords.add(k + l, words[l]);
                            }
                            k += words.length - 1;
                        }
                    }
                } else
                    sFullVerseText = (i == iStartingVerseIndex ? "" : " ") + sVerseStart + sFullVerseText;

                // Each row's heat map is placed at that row's offset in the group text.
                displayCombinedHeatMap(ssbOriginalText, rsCollectionVerses.getRow(i).getData("MemoryVerseGuid"), iVerseStartIndex, sVerseStart.length());


            }
        }
        int firstVerseToTypeIndex = aiVersesToType.get(0);
        setVerseTextColours((firstVerseToTypeIndex == 0) ? firstVerseToTypeIndex : firstVerseToTypeIndex - 1, sMode);
        tvOriginal.setText(ssbOriginalText);
    }


    /**
     * Applies the mode's base spans over the whole group text. Master hides everything; Memorize
     * hides alternate words and flips which half on each call; ProblemAreas keeps the heat-map
     * spans; any other mode greys everything.
     */
    private void setVerseTextColours(int currentVerseIndex, String sMode)
    {
        int iStart;
        if (dVerseStartIndices.get(currentVerseIndex) != null)
            iStart = dVerseStartIndices.get(currentVerseIndex);
        else
            iStart = 0;
        int iLength = getVerseLength(currentVerseIndex);

        if(sMode.equals("Master")) ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, (ssbOriginalText.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        else if (sMode.equals("Memorize"))
        {
            // For "In the beginning God created" the matches are " the " and " God ". The two
            // branches hide either the matches or the gaps between them.
            Matcher m = pattern.matcher(ssbOriginalText);

            int i = 0;
            // The preference is flipped on every load, so consecutive loads hide opposite halves
            // of the words.
            if(Preferences.getBoolean("InvertMemorizeIt", false)) {
                Preferences.putBoolean("InvertMemorizeIt", false);

                while (m.find())
                {
                    ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), i, m.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = m.end();
                }
            } else
            {
                Preferences.putBoolean("InvertMemorizeIt", true);

                while (m.find())
                {
                    ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    if(i>0)
                    {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), i, m.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    i = m.end();
                }
            }
        } else if (sMode.equals("ProblemAreas"))
            ; // Text is already coloured (and heat-map)
        else ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), 0, (ssbOriginalText.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // default is Type mode

    }

    /**
     * A verse ends at the next row's start offset; the last row ends at the last index of the
     * text.
     */
    private int getVerseEndIndex(int currentVerseIndex)
    {
        int iEnd = (dVerseStartIndices.get(currentVerseIndex + 1) != null) ? dVerseStartIndices.get(currentVerseIndex + 1) : ssbOriginalText.length() - 1;
        return iEnd;
    }

    /**
     * Length is end minus start; a missing start counts as 0.
     */
    private int getVerseLength(int currentVerseIndex)
    {
        int iStart = (dVerseStartIndices.get(currentVerseIndex) == null) ? 0 : dVerseStartIndices.get(currentVerseIndex);
        int iEnd = getVerseEndIndex(currentVerseIndex);
        int iLength = iEnd - iStart;
        return iLength;
    }

    /**
     * Shades problem words or letters of one row inside the group text. A position listed in
     * attempt 1, 2 or 3 adds 3, 2 or 1 to its weight, and the alpha is weight / 3! × 100. Errors
     * in attempts 1 and 3 give 4 / 6 × 100 = 66.
     */
    private void displayCombinedHeatMap(SpannableStringBuilder ssbOriginal, String sVerseGuid, int iStartingSpannableLocation, int startVerseIXLength)
    {
        // iStartingSpannableLocation = char index of the start of the current verse in the combined text
        // startVerseIXLength = length of the starting verse

        if(!Preferences.getBoolean("ShowHeatMap", Utilities.isLicensed(context)) && !sMode.equals("ProblemAreas")) return;

        MemoryVerseHeatMap oHeatMap = new MemoryVerseHeatMap(context, sVerseGuid);

        String[][] aasHeatMapWords = new String[5][];
        if(bFirstLetterOnly) {
            aasHeatMapWords[0] = Utilities.splitAndIgnoreEmpty(oHeatMap.WordsAttempt1.toString(), ",");
            aasHeatMapWords[1] = Utilities.splitAndIgnoreEmpty(oHeatMap.WordsAttempt2.toString(), ",");
            aasHeatMapWords[2] = Utilities.splitAndIgnoreEmpty(oHeatMap.WordsAttempt3.toString(), ",");
            aasHeatMapWords[3] = Utilities.splitAndIgnoreEmpty(oHeatMap.WordsAttempt4.toString(), ",");
            aasHeatMapWords[4] = Utilities.splitAndIgnoreEmpty(oHeatMap.WordsAttempt5.toString(), ",");
        }
        else {
            aasHeatMapWords[0] = Utilities.splitAndIgnoreEmpty(oHeatMap.LettersAttempt1.toString(), ",");
            aasHeatMapWords[1] = Utilities.splitAndIgnoreEmpty(oHeatMap.LettersAttempt2.toString(), ",");
            aasHeatMapWords[2] = Utilities.splitAndIgnoreEmpty(oHeatMap.LettersAttempt3.toString(), ",");
            aasHeatMapWords[3] = Utilities.splitAndIgnoreEmpty(oHeatMap.LettersAttempt4.toString(), ",");
            aasHeatMapWords[4] = Utilities.splitAndIgnoreEmpty(oHeatMap.LettersAttempt5.toString(), ",");
        }

        // Per-attempt read cursors; an attempt whose first entry is empty starts past that entry.
        int[] aiHeatMapLoopIncrements = new int[5];
        for(int i = 0; i < 3; i++) {
            if(aasHeatMapWords[i][0].equals("")) aiHeatMapLoopIncrements[i]++;
        }

        if(bFirstLetterOnly) {
            int iLength = 0;
            for (int i = 0; i < asVerseWords.size(); i++) {
                int colorIndex = 0;
                for (int j = 0; j < 3; j++) {
                    // Positions are compared after the same shift used when errors were recorded.
                    // A cursor moves only on a match, so each stored list must be in ascending
                    // order, which is how errors are appended.
                    if (aasHeatMapWords[j].length > aiHeatMapLoopIncrements[j]) {
                        if (i - (startVerseIXLength + (iStartingSpannableLocation == 0 ? 0 : 1)) == Integer.parseInt(aasHeatMapWords[j][aiHeatMapLoopIncrements[j]])) {
                            // earlier attempts weigh more: 3 for the first, 2 for the second, 1 for the third
                            colorIndex += 3 - j;
                            aiHeatMapLoopIncrements[j]++;
                        }
                    }
                }

                // In ProblemAreas, problem words are also hidden, so the user has to recall them.
                if (colorIndex > 0) {
                    if(iStartingSpannableLocation + (iLength + asVerseWords.get(i).length()) <= ssbOriginal.length())
                        ssbOriginal.setSpan(new BackgroundColorSpan(Color.argb((int) ((float) colorIndex / Utilities.Factorial(3) * 100), 200, 0, 0)), iLength + iStartingSpannableLocation, iStartingSpannableLocation + (iLength + asVerseWords.get(i).length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // First add the starting spannable loc to the verse word length
                    // hide the verse text of problem words in ProblemAreas mode
                    if(sMode.equals("ProblemAreas"))
                    {
                        int iIndex = iLength + asVerseWords.get(i).length();
                        if (iStartingSpannableLocation + iIndex <= ssbOriginal.length())
                            ssbOriginal.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iLength + iStartingSpannableLocation, iStartingSpannableLocation + iIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                // Because we use \S+ for words, and we always use a single space, it's ok to always treat the space as 1 char,
                // ...especially since sVerseText is trimmed and iStartLoc is either 0 (no verse before it), or it comes after the combined view ' ' that is added after refstart
                iLength += (i == 0 && iStartingSpannableLocation > 0? 1 : 0) + (iStartingSpannableLocation == 0 && i >= startVerseIXLength || i > startVerseIXLength ? 1 : 0) + asVerseWords.get(i).length();  // Since the refwords start at that point, we pad an increment
            }
        } else {
            // Full-text mode does the same per character; in Memorize the problem letters are also
            // hidden.
            for (int i = 0; i < sFullVerseText.length(); i++) {
                int colorIndex = 0;
                for (int j = 0; j < 3; j++) {
                    if (aasHeatMapWords[j].length > aiHeatMapLoopIncrements[j]) {
                        if (i - (startVerseIXLength + (iStartingSpannableLocation == 0 ? 0 : 1)) == Integer.parseInt(aasHeatMapWords[j][aiHeatMapLoopIncrements[j]])) {
                            aiHeatMapLoopIncrements[j]++;

                            colorIndex += 3 - j;
                        }
                    }
                }

                if (colorIndex > 0) {
                    int iIndex = i + iStartingSpannableLocation;
                    if (iIndex + 1 <= ssbOriginal.length())
                    {
                        ssbOriginal.setSpan(new BackgroundColorSpan(Color.argb((int) ((float) colorIndex / Utilities.Factorial(3) * 100), 200, 0, 0)), iIndex, iIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if(sMode.equals("Memorize"))
                        {
                            ssbOriginal.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iIndex, iIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                } // end colorIndex > 0
            }
        }
    }

    // Loads the verse at the current index and prepares its text for typing
    private void loadVerse(boolean bRefresh)
    {
        // The error list starts as one comma; SaveHeatMap treats a length of 1 as no errors.
        sbErrorIndices = new StringBuilder(",");

        // A refresh keeps the cursors so a restored attempt can continue; a normal load starts the
        // verse over.
        if (!bRefresh)
        {
            iSkippedChars = 0;
            iBlanksCount = 0;
            iSentenceCount = 0;
            iWordIndex = 0;
            iKeyStrokesCorrect = 0;
            iCurrentChar = 0;
        }
        else mIsVerseMatched = true;

        // Feedback preferences are read again on each load.
        bVibrateOnError = Preferences.getBoolean("VibrateOnError", true);
        bShowIllustrations = Preferences.getBoolean("ShowIllustrations", true);
        bBeepOnError = Preferences.getBoolean("BeepOnError", false);

        bReviewBucketAdvance = false;
        SetStatusBarText();

        // Searches once for the row whose guid matches sVerseGuid and makes it both the current
        // and the starting row.
        if (!mIsVerseMatched)
        { //looking for a specific verse
            if (!TextUtils.isEmpty(sVerseGuid))
            {
                for (int i = 0; i < rsCollectionVerses.recordCount; i++)
                {
                    if (sVerseGuid.equalsIgnoreCase(rsCollectionVerses.getRow(i).getData("memoryverseguid")))
                    {
                        _verseIndex = i;
                        iStartingVerseIndex = i;
                        mIsVerseMatched = true;
                        break;
                    }
                }
            }
            else mIsVerseMatched = true; // no verse guid to look for
        }

        // Nothing else in this method runs without a valid row.
        if (rsCollectionVerses == null || rsCollectionVerses.recordCount == 0 || getVerseIndex() < 0 || getVerseIndex() >= rsCollectionVerses.recordCount)
        {
            Log.e("FragMemorize", "Invalid collection or verse index during loadVerse");
            return;
        }

        sVerseGuid = rsCollectionVerses.getRow(getVerseIndex()).getData("memoryverseguid");

        // Notes and tags are looked up only for single verses.
        if(!bCombineVerses)
            loadNotesAndTags();

        sVerseReference = rsCollectionVerses.getRow(getVerseIndex()).getData("Reference");
        sVerseText = rsCollectionVerses.getRow(getVerseIndex()).getData("VerseText");
        sVerseText = sVerseText.trim().replaceAll("\\s{2,}"," "); // Remove any double (or more) spaces
        sTranslation = rsCollectionVerses.getRow(getVerseIndex()).getData("Abbreviation");
        sVerseStart = rsCollectionVerses.getRow(getVerseIndex()).getData("RefVerseStart");

        updateTitle(sVerseReference);

        // Until the user picks a mode, memorized rows open in Master; other rows get null, which
        // later becomes Type.
        if(!mIsModeSelected)
        {
            sMode = (rsCollectionVerses.getRow(getVerseIndex()).getData("memorized").equalsIgnoreCase("1")? "Master" : null);

            if (sMode != null) Preferences.putString("typing_mode", sMode);
        }

        // Handle Combined View
        if(bCombineVerses)
        {
            // In first-letter mode the verse start is spaced out letter by letter
            if(bFirstLetterOnly)
            {
                // The verse number is spelled digit by digit: "12" becomes "1 2 ".
                int j = 0;
                String sReferenceStart = "";
                while (j < sVerseStart.length())
                {
                    String c = sVerseStart.substring(j, j + 1);
                    sReferenceStart += c + " ";
                    j++;
                }

                sVerseText = " " + sReferenceStart + sVerseText;
            }
            else // In full-verse mode the verse start goes in front of the verse and the normal processing handles the rest
                sVerseText = " " + sVerseStart + sVerseText;

            // The group text, counters and point totals are reset only when the group's first row
            // loads; later rows keep adding to them.
            if(_verseIndex == iStartingVerseIndex)
            {
                svVerseText.post(new Runnable() {
                    @Override
                    public void run() {
                        svVerseText.scrollTo(0, 0);
                    }
                });

                LoadCombinedVerseText(bRefresh);
                sVerseText = sVerseText.substring(1);  // remove the space added at the beginning above

                switchToTextKeyboard();
                ssbCompletedText = new SpannableStringBuilder();
                iPointsGiven = 0;
                iPointsGivenCombined = 0;
                iSuccessfullyReviewed = 0;
                iCharacterPosition = 0;
                iTotalKeyStrokesCorrect = 0;
                iTotalBlanksCount = 0;
                iTotalSkippedChars = 0;

            }
        }
        else{
            // A single verse always starts a fresh completed text at the top of the view.
            svVerseText.post(new Runnable() {
                @Override
                public void run() {
                    svVerseText.scrollTo(0, 0);
                }
            });

            iCharacterPosition = 0;
            ssbCompletedText = new SpannableStringBuilder();
            FlashArrows();

            if(!bInitialVerseLoad) getActivity().invalidateOptionsMenu();
        }

        //////////////////////////// COMMON TO STAND-ALONE AND COMBINEDVERSES
        LoadIllustration();

        ArrayList<Integer> arrReferenceIndexes = new ArrayList<Integer>();
        // #########################################################
        // FirstLetter Mode
        // #########################################################
        if(bFirstLetterOnly) {
            sbTypedReference = new StringBuilder();
            // Splitting on single whitespace characters leaves an empty token wherever two
            // separators meet.
            asVerseWords = new ArrayList<String>(Arrays.asList(sVerseText.split("(?s)[\\s\\r\\n]")));
            if(bCombineVerses)
                this.asVerseReferenceWords = new ArrayList<String>(0);
            else
                this.asVerseReferenceWords = new ArrayList<String>(Arrays.asList(sVerseReference.split("[\\s:-]")));

            // For hyphenated words, we split them into separate words split on the hyphen and remember the locations of the
            // individual dashes
            aiDashIndices = new ArrayList<Integer>();

            // Only non-empty tokens count as blanks, and a hyphenated word adds one more.
            // "well-pleased" becomes "well" and "pleased" and adds 2 blanks.
            for (int i=0; i<asVerseWords.size(); i++)
            {
                if (asVerseWords.get(i).matches("(.+)-(.+)"))
                {
                    String[] wz = asVerseWords.get(i).split("-");
                    asVerseWords.remove(i);    // remove the hyphenated word and replace it with the individual split words
                    for (int j = 0; j < wz.length; j++)
                    {
                        asVerseWords.add(i + j, wz[j]);
                        if(j > 0) { aiDashIndices.add(i + 1 + j); } // store the index of each dash so we can blip it in as we're typing
                    }
                    i = i + wz.length - 1;
                    iBlanksCount++;
                }
                if (!asVerseWords.get(i).equals("")) iBlanksCount++;
            }

            if(!bCombineVerses) {
                // If not combined, we add the refwords to the verse words
                for (int i = 0; i < this.asVerseReferenceWords.size(); i++) {
                    String s = this.asVerseReferenceWords.get(i);
                    // Multi-digit reference numbers become one blank per digit: "16" becomes "1"
                    // and "6".
                    if (s.length() > 1 && Utilities.IsInteger(s)) {         // numbers are split into single digits
                        arrReferenceIndexes.add(asVerseWords.size() + i);     // make sure to use the increment that includes the verse words
                        String c = s.substring(0, 1);
                        this.asVerseReferenceWords.remove(i);
                        this.asVerseReferenceWords.add(i, c);
                        for (int j = 1; j < s.length(); j++) {
                            c = s.substring(j, j + 1);
                            i++;
                            this.asVerseReferenceWords.add(i, c);
                            iBlanksCount++;
                        }
                    }
                    if (!this.asVerseReferenceWords.get(i).equals("")) iBlanksCount++;
                }
                // Single verses end with the reference tokens, so the reference is typed as part
                // of the verse.
                asVerseWords.addAll(this.asVerseReferenceWords);
            }
        }
        else{
            // ##################################################
            // FullVerse Mode
            // ##################################################
            // if Not bCombineVerses sFullVerseText is + Reference - when bCombineVerses, the verse start has been put in front of the verse
            sFullVerseText = sVerseText + (!bCombineVerses ? " " + sVerseReference : "");
        }

        if(!bCombineVerses) {
            // Display text for a single verse: the text, a space and the reference, the same
            // string full-text mode types.
            ssbOriginalText = new SpannableStringBuilder(sVerseText + " " + sVerseReference) ;

            if (sMode == null) {
                sMode = "Type";
                Preferences.putString("typing_mode", "Type");
            }
            // Master hides the whole text.
            if (sMode.equals("Master")) ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, (sVerseText + " " + sVerseReference).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if (sMode.equals("Memorize")) {
                Pattern p = Pattern.compile("(\\s|:|-)+\\S+?((\\s|:|-)+|$)");
                Matcher m = p.matcher(sVerseText + " " + sVerseReference);

                int i = 0;
                // Same alternating scheme as setVerseTextColours: the preference flips on each
                // load, so the hidden half alternates.
                if(Preferences.getBoolean("InvertMemorizeIt", false)) {
                    Preferences.putBoolean("InvertMemorizeIt", false);

                    while (m.find())
                    {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), i, m.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        i = m.end();
                    }
                } else
                {
                    Preferences.putBoolean("InvertMemorizeIt", true);

                    while (m.find())
                    {
                        ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if(i>0)
                        {
                            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), i, m.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        i = m.end();
                    }
                }
            }

            // Any mode with heat map enabled need to show the heat map
            displayHeatMap(arrReferenceIndexes, ssbOriginalText);

            tvOriginal.setText(ssbOriginalText);
        }
        // Input is opened again once the new verse is ready.
        bListenForTextChanges = true;

        bInitialVerseLoad = false;
        bVerseLoaded = true;

    } // END LOADVERSE

    // Arrow animation is not implemented yet
    private void FlashArrows() {
        int i = rsCollectionVerses.recordCount;
    }

    /**
     * Illustrations are cached as <guid>.png in app files. A missing file starts the background
     * download; an unreadable file is deleted and the method calls itself, which then takes the
     * download path.
     */
    private void LoadIllustration()
    {
        if (bShowIllustrations && rsCollectionVerses.getRow(getVerseIndex()).getData("Illustrated").equals("1"))
        {
            // DOWNLOAD ILLUSTRATION
            illustration = context.getFilesDir().getAbsolutePath() + "/" + sVerseGuid + ".png";

            File file = new File(illustration);
            if (!file.exists())
            {
                Toast.makeText(context, getString(R.string.memorize_downloading), Toast.LENGTH_LONG).show();
                mTask = new DbHandlerTask<>(this);
                mTask.execute();
            } else
            {
                img = bitmapToDrawable(illustration);
                if (img == null)
                { // if illustration is corrupt, delete the cache and then download it
                    File file2Delete = new File(illustration);
                    if (file2Delete.exists())
                    {
                        file2Delete.delete();
                    }
                    LoadIllustration();
                    return;
                }
                ivIllustration.setImageDrawable(img);
                applyGreyFilter();
                // Type shows the illustration faintly (alpha 15 of 255); the other modes show it
                // at 100.
                if (sMode != null && sMode.equals("Type"))setIllustrationAlpha(15, img);
                else setIllustrationAlpha(100, img);
            }
        } else
        {
            img = null;
            if (ivIllustration != null)ivIllustration.setImageDrawable(null);
        }
    }

    private void setIllustrationAlpha(int iAlpha, BitmapDrawable img)
    {
        if (img != null)img.setAlpha(iAlpha);
    }

    /**
     * SRC_IN paints every opaque pixel grey and keeps transparency, so the image shows as a grey
     * silhouette.
     */
    private void applyGreyFilter()
    {
        if (ivIllustration != null)
        {
            String hexColor = "#B0B0B0"; // Grey color filter
            int filterColor = Color.parseColor(hexColor);
            ivIllustration.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

    }
    /**
     * Returns a drawable for the cached file, or null when the file is missing or cannot be
     * decoded.
     */
    private BitmapDrawable bitmapToDrawable(String illustration)
    {
        Bitmap myBitmap;
        try
        {
            File f = new File(illustration);
            FileInputStream fis = new FileInputStream(f);
            Bitmap bm;
            try {
                bm = BitmapFactory.decodeStream(fis);
            } finally {
                fis.close();
            }
            // decodeStream returns null for undecodable data, so copy throws and the catch yields
            // null. The copy is a mutable ARGB_8888 bitmap.
            myBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
        } catch (FileNotFoundException e)
        {
            Log.e("Scripture Typer", "File Read Error ||| " + e.getMessage());
            myBitmap = null;
        } catch (Exception e)
        {
            Log.e("Scripture Typer", "Bitmap.copy error in fragmemorize" + e.getMessage());
            myBitmap = null;
        }
        return myBitmap == null ? null : new BitmapDrawable(getResources(), myBitmap);
    }

    /////////////////////////////////////////////////////////
    //
    // Private Functions
    //
    /////////////////////////////////////////////////////////
    private void SetStatusBarText()
    {
        // Writes the review status line. Unmemorized rows get a fixed text; memorized rows show
        // their bucket and when the next review is due.
        String sStats;
        int iVerseIndex = getVerseIndex();

        if(rsCollectionVerses == null
                || rsCollectionVerses.recordCount == 0
                || iVerseIndex < 0
                || iVerseIndex >= rsCollectionVerses.recordCount)
        {
            int iSize = 0;
            if(rsCollectionVerses != null)
                iSize = rsCollectionVerses.recordCount;

            Log.e("FragMemorize", "Invalid collection or verse index in SetStatusBarText: index=" + iVerseIndex + ", recordCount=" + iSize);

            return;
        }
        else if(rsCollectionVerses.getRow(iVerseIndex).getData("Memorized").equals("1"))
        {

            String sPriority = rsCollectionVerses.getRow(iVerseIndex).getData("priority");
            String sRelativeDueDate = getString(R.string.memorize_priority_no); //never
            boolean bNeverMemorized = false;
            boolean bNeverViewed = false;
            float fPriority = 0;

            // No priority means the review has not been scheduled; bucket "-1" means never
            // memorized.
            if(sPriority == null)
            {
                String sBucket = rsCollectionVerses.getRow(iVerseIndex).getData("currentBucket");

                if(sBucket != null && sBucket.equals("-1"))
                    bNeverMemorized = true;

                bNeverViewed = true;
            }
            else
            {
                // Priority is days until the next review: 0.25 shows 6 hours, 0.02 shows 28
                // minutes, 3.7 shows 3 days, anything between −1 and 0 shows now, and −2.4 shows
                // −2 days past.
                fPriority = Float.parseFloat(sPriority);

                if(fPriority > -1.0f && fPriority < 0.0f)
                {
                    //less than a day
                    sRelativeDueDate = getString(R.string.memorize_priority_now);//Now
                }
                else if(fPriority >= 0.0f)
                {
                    if(fPriority < 1.0)
                    {
                        //less than a day, but more than 0 days
                        float fHours = fPriority * 24.0f;

                        if(fHours < 1.0f)
                        {
                            //less than an hour
                            sRelativeDueDate =
                                Integer.toString((int)(fHours * 60.0f)) + " " + getString(R.string.memorize_priority_minutes);//minutes
                        }
                        else
                        {
                            int iHours = (int)fHours;

                            sRelativeDueDate = Integer.toString(iHours) + " " + getString(R.string.memorize_priority_hours);//hours
                        }
                    }
                    else
                    {
                        int iDays = (int)fPriority;

                        sRelativeDueDate = 	iDays + " " + getString(iDays == 1 ? R.string.memorize_priority_days_one : R.string.memorize_priority_days_plural);//days
                    }
                }
                else
                {
                    sRelativeDueDate =
                        Integer.toString((int)fPriority) + " " + getString(R.string.memorize_priority_past);//days ago
                }
            }

            String sRelativeDueDateWithTime = "";

            if(!bNeverViewed)
            {
                //report bucket name
                iCurrentBucket = Integer.parseInt(rsCollectionVerses.getRow(iVerseIndex).getData("currentBucket").toString());
                // The bucket number is also kept in iCurrentBucket for the result messages.
                sRelativeDueDateWithTime = Utilities.bucketToFriendlyString(iCurrentBucket, context);
            }

            if(bNeverMemorized)
                sStats = getString(R.string.memorize_review_no);
            else if (bNeverViewed)
                sStats = getString(R.string.memorize_review_not_set);//not set
            else
            {
                // A positive priority reads as "soon" plus the due text; zero or negative reads as
                // due now.
                if(fPriority > 0.0f)
                    sStats = sRelativeDueDateWithTime + " - ".concat(getString(R.string.memorize_review_soon)).concat(" ").concat(sRelativeDueDate);
                else
                    sStats = sRelativeDueDateWithTime + " - ".concat(getString(R.string.memorize_review_now));
            }
        }
        else
        {
            sStats = getString(R.string.memorize_review_unmastered);//not memorized
        }

        tvStats.setText(sStats);
    }

    /**
     * Single-verse heat map. Word positions follow the display text: each word plus one space,
     * except that no space is counted after positions listed in aiSkippedWordIndices.
     */
    private void displayHeatMap(ArrayList<Integer> aiSkippedWordIndices, SpannableStringBuilder ssbFeedback)
    {
        if(!Preferences.getBoolean("ShowHeatMap", Utilities.isLicensed(context)) && !sMode.equals("ProblemAreas"))
            return;

        String asTimes[][] = new String[5][];

        MemoryVerseHeatMap mvHeatMap;

        // Without a verse guid, the collection guid is used as the key.
        if(sVerseGuid == null)
        {
            mvHeatMap = new MemoryVerseHeatMap(context, sCollectionGuid);
        }
        else
        {
            mvHeatMap = new MemoryVerseHeatMap(context, sVerseGuid);
        }

        if(bFirstLetterOnly)
        {
            asTimes[0] = Utilities.splitAndIgnoreEmpty(mvHeatMap.WordsAttempt1.toString(), ",");
            asTimes[1] = Utilities.splitAndIgnoreEmpty(mvHeatMap.WordsAttempt2.toString(), ",");
            asTimes[2] = Utilities.splitAndIgnoreEmpty(mvHeatMap.WordsAttempt3.toString(), ",");
            asTimes[3] = Utilities.splitAndIgnoreEmpty(mvHeatMap.WordsAttempt4.toString(), ",");
            asTimes[4] = Utilities.splitAndIgnoreEmpty(mvHeatMap.WordsAttempt5.toString(), ",");
        }
        else
        {
            asTimes[0] = Utilities.splitAndIgnoreEmpty(mvHeatMap.LettersAttempt1.toString(), ",");
            asTimes[1] = Utilities.splitAndIgnoreEmpty(mvHeatMap.LettersAttempt2.toString(), ",");
            asTimes[2] = Utilities.splitAndIgnoreEmpty(mvHeatMap.LettersAttempt3.toString(), ",");
            asTimes[3] = Utilities.splitAndIgnoreEmpty(mvHeatMap.LettersAttempt4.toString(), ",");
            asTimes[4] = Utilities.splitAndIgnoreEmpty(mvHeatMap.LettersAttempt5.toString(), ",");
        }

        int aiIndices[] = { 0, 0, 0, 0, 0};

        //find the first non-negative index of each of the first three attempts
        for(int iAttempt = 0; iAttempt < 3; iAttempt++)
        {
            // An attempt whose first entry is empty starts its cursor at 1; otherwise the cursor
            // starts at the first non-negative entry.
            if(asTimes[iAttempt][0].length() > 0)
            {
                for(int i = 0; i < asTimes[iAttempt].length; i++)
                    if(Integer.parseInt(asTimes[iAttempt][i]) >= 0)
                    {
                        aiIndices[iAttempt] = i;

                        break;
                    }
            }
            else
                aiIndices[iAttempt] = 1;
        }

        if(bFirstLetterOnly)
        {
            int iSkippedWordPos = 0, iPos = 0;

            for(int iWordIndex = 0; iWordIndex < asVerseWords.size(); iWordIndex++)
            {
                int iWeight = 0;

                for(int iAttempt = 0; iAttempt < 3; iAttempt++)//only the first three attempts are weighted
                {
                    if(asTimes[iAttempt].length > aiIndices[iAttempt]
                            && iWordIndex == Integer.parseInt(asTimes[iAttempt][aiIndices[iAttempt]]))
                    {
                        iWeight += 3 - iAttempt;
                        aiIndices[iAttempt]++;
                    }
                }

                if(iWeight > 0)
                {
                    if(iPos + asVerseWords.get(iWordIndex).length() <= ssbFeedback.length())
                        ssbFeedback.setSpan(new BackgroundColorSpan(Color.argb((int)(((float)iWeight/Utilities.Factorial(3))*100.0f), 200, 0, 0)), iPos, iPos + asVerseWords.get(iWordIndex).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if(sMode.equals("ProblemAreas") && iPos + asVerseWords.get(iWordIndex).length() <= ssbFeedback.length())
                        ssbFeedback.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iPos, iPos + asVerseWords.get(iWordIndex).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Listed positions add only the word length, with no trailing space.
                if(iSkippedWordPos < aiSkippedWordIndices.size()
                        && aiSkippedWordIndices.get(iSkippedWordPos) == iWordIndex)
                {
                    iPos += asVerseWords.get(iWordIndex).length();
                    iSkippedWordPos++;
                }
                else
                    iPos += asVerseWords.get(iWordIndex).length() + 1;
            }
        }
        else
        {
            for(int iCharIndex = 0; iCharIndex < sFullVerseText.length() ; iCharIndex++)
            {
                int iWeight = 0;

                for(int iAttempt = 0; iAttempt < 3; iAttempt++)//only the first three attempts are weighted
                {
                    if(asTimes[iAttempt].length > aiIndices[iAttempt]
                            && iCharIndex == Integer.parseInt(asTimes[iAttempt][aiIndices[iAttempt]]))
                    {
                        iWeight += 3 - iAttempt;
                        aiIndices[iAttempt]++;
                    }
                }

                // A letter is shaded only if it lies inside the text; Memorize also hides it.
                if(iWeight > 0 && iCharIndex + 1 <= ssbFeedback.length())
                {
                    ssbFeedback.setSpan(new BackgroundColorSpan(Color.argb((int)(((float)iWeight/Utilities.Factorial(3))*100.0f), 200, 0, 0)), iCharIndex, iCharIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if(sMode.equals("Memorize"))
                        ssbFeedback.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iCharIndex, iCharIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

    }

    /**
     * Picks the recordset source: a forced single verse, the cached review list, all user verses,
     * or a category, preferring a recordset passed in the arguments. With bSwitchToMode it also
     * picks the starting mode and stores it in typing_mode.
     */
    private void LoadCollection(boolean bSwitchToMode)
    {
        //see if forced Verse/Type mode
        if(sForceVerseGuid != null)
        {
            // A forced verse is always the only row.
            _verseIndex = 0;

            rsCollectionVerses = ScriptureBrain.getInstance(context).loadSingleVerseDS(sForceVerseGuid);

            if(bSwitchToMode)
                sMode = "Type";
        }
        else if(sCollectionGuid.equals("review"))
        {
            rsCollectionVerses = ScriptureBrain.getInstance(getActivity()).getCachedReviewList();

            if(bSwitchToMode)
                sMode = "";
        }
        else if(sCollectionGuid.equals("Master"))
        {
            rsCollectionVerses = ScriptureBrain.getInstance(context).loadAllUserVerses();

            if(bSwitchToMode)
                sMode = "Type";
        }
        else
        {
            Bundle bundle = getArguments();

            if(bundle != null)
            {
                try{
                    // A recordset passed in the arguments avoids loading the category again.
                    rsCollectionVerses = (Recordset) bundle.getSerializable("record_set");
                }
                catch(Exception ex)
                {
                    Log.e("FragMemorize", "Failed to deserialize record_set from bundle", ex);
                    rsCollectionVerses = null;
                }

                aiVersesToType = bundle.getIntegerArrayList("ai_verses");

                if(aiVersesToType == null)
                    aiVersesToType = new ArrayList<>();

                // In combined mode the first listed row becomes the start of the group, or 0 when
                // the list is empty.
                if(bCombineVerses)
                    iStartingVerseIndex = aiVersesToType.isEmpty() ? 0 : aiVersesToType.get(0);
            }

            if(rsCollectionVerses == null)
                if(sCollectionGuid != null)
                    rsCollectionVerses = ScriptureBrain.getInstance(getActivity()).loadVersesInCategory(sCollectionGuid);

            // An empty source returns before any mode is stored.
            if(rsCollectionVerses == null || rsCollectionVerses.recordCount == 0)
            {
                Log.e("FragMemorize", "Unable to load collection verses for guid: " + sCollectionGuid);
                return;
            }
            else if(bSwitchToMode)
            {
                if(bCombineVerses)
                    sMode = "Master";
                else
                    sMode = "Type";
            }
        }

        // Only a fresh start writes the chosen mode to the preference.
        if(bSwitchToMode)
            Preferences.putString("typing_mode", sMode);
    }

    /**
     * Keeps the five most recent attempts' error lists, newest first. Each save moves slots 1–4
     * down to 2–5 and puts the current list in slot 1.
     */
    private void SaveHeatMap()
    {
        MemoryVerseHeatMap mvHeatMap = new MemoryVerseHeatMap(context, sVerseGuid);

        // A record with no guid has not been stored yet, so it is created instead of saved.
        boolean bExistingRecord = mvHeatMap.MemoryVerseGuid != null && !mvHeatMap.MemoryVerseGuid.equals("");

        mvHeatMap.MemoryVerseGuid = sVerseGuid;

        //shift older attempts down and store the latest error indices without the trailing separator
        if(bFirstLetterOnly)
        {
            mvHeatMap.WordsAttempt5 = mvHeatMap.WordsAttempt4;
            mvHeatMap.WordsAttempt4 = mvHeatMap.WordsAttempt3;
            mvHeatMap.WordsAttempt3 = mvHeatMap.WordsAttempt2;
            mvHeatMap.WordsAttempt2 = mvHeatMap.WordsAttempt1;
            // Errors at 3 and 7 are stored as ",3,7"; a list of just "," is stored as "".
            mvHeatMap.WordsAttempt1 = sbErrorIndices.length() == 1 ? "" : sbErrorIndices.toString().substring(0, sbErrorIndices.length()-1);
        }
        else
        {
            mvHeatMap.LettersAttempt5 = mvHeatMap.LettersAttempt4;
            mvHeatMap.LettersAttempt4 = mvHeatMap.LettersAttempt3;
            mvHeatMap.LettersAttempt3 = mvHeatMap.LettersAttempt2;
            mvHeatMap.LettersAttempt2 = mvHeatMap.LettersAttempt1;
            mvHeatMap.LettersAttempt1 = sbErrorIndices.length() == 1 ? "" : sbErrorIndices.toString().substring(0, sbErrorIndices.length()-1);
        }

        if(!bExistingRecord)
        {
            mvHeatMap.create();
        }
        else
        {
            mvHeatMap.save();
        }
    }

    /**
     * Stops the currently active recording session for the verse
     */
    private void StopRecording(boolean bDoNotAskForReference)
    {
        // The blink stops first, so the icon does not keep flashing.
        if(mRecColorHandler != null)
            mRecColorHandler.removeCallbacksAndMessages(null);

        // MediaRecorder.stop throws when nothing usable was recorded.
        boolean bStopFailed = false;
        if(bRecording)
        {
            try{
                // MediaRecorder.stop throws when nothing usable was recorded. The failure is
                // noted so that release and the flag resets below still happen and the take is not kept.
                mRecorder.stop();
            }
            catch(Exception ex)
            {
                bStopFailed = true;
            }
        }

        if(mRecorder != null)
            mRecorder.release();

        mRecorder = null;

        bRecording = false;

        // Playback is enabled again even when stopping failed.
        btnPlay.setEnabled(true);
        if(bStopFailed)
            return;

        // A good take sets the flag and date in the row and in the stored verse, then queues the
        // file for upload.
        Recordset rs = rsCollectionVerses;

        rs.replaceObjectInColumnAtRow(getVerseIndex(), bRecordingReference ? "ReferenceAudioRecorded" : "VerseAudioRecorded", "1");

        MemoryVerse mv = new MemoryVerse(context, sVerseGuid);

        if(bRecordingReference)
        {
            mv.ReferenceAudioRecorded = "1";
            mv.LastReferenceRecordingDate = Utilities.getDateTime();
        }
        else
        {
            mv.VerseAudioRecorded = "1";
            mv.LastVerseRecordingDate = Utilities.getDateTime();
        }

        mv.save();

        File f = new File(getFileName(bRecordingReference));

        //upload the new recording
        SyncWorker.startWithFileUpload(context, f.getAbsolutePath());

        // After a verse take the user is asked about recording the reference, unless the caller
        // asked not to (onPause does).
        if(!bRecordingReference)
        {
            if(!bDoNotAskForReference)
            {
                new AlertStacked(context)
                        .setTitle(R.string.memorize_record_ref_title)
                        .setMessage(R.string.memorize_record_ref_msg)
                        .setPositiveButton(R.string.memorize_record_ref_yes, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //first attempt at recording the reference
                                beginRecording(true, 1);
                            }
                        })
                        .setNegativeButton(R.string.memorize_record_ref_no, null)
                        .show();
            }
        }
    }

    /////////////////////////////////////////////////////////
    //
    // Overrides
    //
    /////////////////////////////////////////////////////////
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Saves everything needed to resume a half-typed verse after recreation.
        super.onSaveInstanceState(bundle);

        Log.d("FragMemorize", "onSaveInstanceState called");

        //quick gateway to not saving state
        if(tvOriginal == null)
            return;

        // Nothing is saved when no view was ever created.
        bundle.putInt("iStartingVerseIndex", iStartingVerseIndex);

        //save span information
        ForegroundColorSpan fgSpans[] =  ssbOriginalText.getSpans(0,  ssbOriginalText.length(), ForegroundColorSpan.class);
        // Each span takes three ints: start, end, colour. Transparent and #999999 spans are left
        // as zero triples, because loadVerse recreates them. A red span 12–13 is saved as 12, 13,
        // 0xFFFF0000.
        int iCount = 3 * fgSpans.length;
        int aiSpans[] = new int[iCount];

        //positions are number of spans times 3 because we're storing three ints for start, end and color
        for(int i = 0; i < iCount; i += 3)
        {
            ForegroundColorSpan colorSpan = fgSpans[i / 3];

            if(colorSpan.getForegroundColor() != Color.TRANSPARENT && colorSpan.getForegroundColor() != Color.parseColor("#999999"))
            {
                aiSpans[i] = ssbOriginalText.getSpanStart(colorSpan);
                aiSpans[i+1] = ssbOriginalText.getSpanEnd(colorSpan);
                aiSpans[i+2] = colorSpan.getForegroundColor();
            }
        }

        bundle.putIntArray("aiSpans", aiSpans);
        // Saved as plain text.
        bundle.putString("ssbCompletedText", ssbCompletedText.toString());
        // Only the cursor fields of the active typing style are saved.
        if(bFirstLetterOnly)
        {
            bundle.putInt("iCharacterPosition", iCharacterPosition);
            bundle.putInt("iWordIndex", iWordIndex);
            bundle.putInt("iBlanksCount", iBlanksCount);
            bundle.putInt("iSentenceCount", iSentenceCount);
            bundle.putString("sbTypedReference", sbTypedReference.toString());
        }
        else
        {
            bundle.putInt("iCurrentChar", iCurrentChar);
            bundle.putString("sFullVerseText", sFullVerseText);
        }

        bundle.putInt("iSkippedChars", iSkippedChars);
        bundle.putInt("iSuccessfullyReviewed", iSuccessfullyReviewed);
        bundle.putInt("iPointsGivenCombined", iPointsGivenCombined);
        bundle.putInt("iKeyStrokesCorrect", iKeyStrokesCorrect);
        bundle.putInt("iTotalKeyStrokesCorrect", iTotalKeyStrokesCorrect);
        bundle.putInt("iTotalBlanksCount", iTotalBlanksCount);
        bundle.putInt("iTotalSkippedChars", iTotalSkippedChars);
        bundle.putBoolean("bFirstLetterOnly", bFirstLetterOnly);
        bundle.putInt("_verseIndex", _verseIndex);
        // The shuffle order is kept so getVerseIndex resolves the same rows after restore.
        bundle.putIntArray("aiRandomVerseIndices", aiRandomVerseIndices);
        bundle.putBoolean("bShowingModalFragment", bShowingModalFragment);
        bundle.putBoolean("bPlaying", bPlaying);

        //modes
        bundle.putBoolean("IsModeSelected", mIsModeSelected);
        bundle.putString("sMode", sMode);
        bundle.putString("sVerseGuid", sVerseGuid);

        //audio endpoints
        bundle.putString("Audio_PlayReference", tbPlayReference.getText().toString());
        bundle.putBoolean("Audio_PlayEntireCollection", tbPlayCollection.isChecked());
        bundle.putBoolean("Audio_ReferenceDrill", tbReferenceDrill.isChecked());
        bundle.putBoolean("Audio_Shuffle", tbShuffle.isChecked());
        bundle.putInt("Audio_PlayEachEntry", iPlayEachEntry);
        bundle.putInt("Audio_StartIndex", iStartIndex);
        bundle.putInt("Audio_PlayNext", iPlayNext);
    }

    /**
     * Refreshes the visibility of the playlist rows, then broadcasts every current option, so the
     * running service can apply a change without restarting.
     */
    private void SendAudioControlValues()
    {
        if(tbPlayCollection.isChecked())
        {
            llPlayOnlyTheNext.setVisibility(View.VISIBLE);
            llPlayEachEntry.setVisibility(View.VISIBLE);
            llReferenceDrill.setVisibility(View.VISIBLE);
            llShuffle.setVisibility(View.VISIBLE);
        }
        else
        {
            llPlayOnlyTheNext.setVisibility(View.GONE);
            llPlayEachEntry.setVisibility(View.GONE);
            llReferenceDrill.setVisibility(View.GONE);
            llShuffle.setVisibility(View.GONE);
        }

        // The shuffle flag sent is the toggle's state, not bRandomize.
        Intent intent = new Intent("msg_SendAudioControlValues").
                putExtra("iVolume", iVolume).
                putExtra("iStartIndex", iStartIndex).
                putExtra("iPlayNext", iPlayNext).
                putExtra("sPlayReference", tbPlayReference.getText().toString()).
                putExtra("bRandomize", tbShuffle.isChecked()).
                putExtra("bPlayEntireCollection", tbPlayCollection.isChecked()).
                putExtra("bReferenceDrill", tbReferenceDrill.isChecked()).
                putExtra("iPlayEachEntry", iPlayEachEntry).
                putExtra("aiRandomVerseIndices", aiRandomVerseIndices);

        localMgr.sendBroadcast(intent);
    }


    /**
     * Single verses move forward one position and wrap to the starting row past the end,
     * reshuffling when shuffle is on. Combined mode leaves the index alone.
     */
    private void cmdNext(boolean bShowKeyboard)
    {
        if(!bCombineVerses)
        {
            //increment the index before we try to load the next verse
            _verseIndex++;

            //handles Next button clicks outside of boundaries
            if(_verseIndex >= rsCollectionVerses.recordCount)
            {
                //reset index to starting position
                _verseIndex = iStartingVerseIndex;

                if(bRandomize)
                    loadRandomVerseIndices();
            }
        }

        // A row that is not memorized always drops to Type, whatever mode was chosen.
        if(!rsCollectionVerses.getRow(getVerseIndex()).getData("memorized").equals("1"))
        {
            sMode = "Type";

            Preferences.putString("typing_mode", "Type");
        }

        loadVerse(false);

        if(bShowKeyboard)
            Utilities.ShowKeyboard(context, txtInput);
    }

    /**
     * In combined mode the undo works as follows. Mid-verse, it clears the current verse's
     * progress and restarts it; the increment cancels the decrement below. At the start of a later
     * row it clears the previous row and goes back to it. At the start of the first row it does
     * nothing. The verse-number span that starts last inside the completed text marks where the
     * cut begins.
     */
    private void cmdPrevious() {
        int maxVerseLength = 0;
        int containerLength = 0;
        if (bCombineVerses) {
            if (((bFirstLetterOnly && iWordIndex > 0) || (!bFirstLetterOnly && iCurrentChar > 0))) {
                RelativeSizeSpan[] spans = ssbOriginalText.getSpans(0, ssbCompletedText.length(), RelativeSizeSpan.class);
                maxVerseLength = ssbOriginalText.getSpanStart(spans[spans.length - 1]);
                // Rows after the first begin with a space before their number, so the cut starts
                // one character earlier.
                containerLength = maxVerseLength - (_verseIndex == iStartingVerseIndex ? 0 : 1);
                maxVerseLength = ssbCompletedText.length();
                ssbCompletedText.delete(containerLength, maxVerseLength);

                iCharacterPosition = ssbCompletedText.length();
                _verseIndex++;
                splitSpansFromRange(containerLength, maxVerseLength, ssbOriginalText);

                // The cleared range is hidden again, so the verse can be retyped from memory.
                ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), containerLength, maxVerseLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvOriginal.setText(ssbOriginalText);
            } else if (_verseIndex != iStartingVerseIndex) {
                RelativeSizeSpan[] spans = ssbOriginalText.getSpans(0, ssbCompletedText.length(), RelativeSizeSpan.class);
                maxVerseLength = ssbOriginalText.getSpanStart(spans[spans.length - 1]);
                containerLength = maxVerseLength - (_verseIndex - 1 == iStartingVerseIndex ? 0 : 1);
                maxVerseLength = ssbCompletedText.length();
                ssbCompletedText.delete(containerLength, maxVerseLength);

                iCharacterPosition = ssbCompletedText.length();
                splitSpansFromRange(containerLength, maxVerseLength, ssbOriginalText);

                ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), containerLength, maxVerseLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvOriginal.setText(ssbOriginalText);
            } else {
                // In starting verse and already at beginning, nothing to undo
                return;
            }
        }

        // The index wraps to the last row when it goes below the starting row.
        _verseIndex--;
        if (_verseIndex < iStartingVerseIndex) {
            // Wrap around to the end of the verse list
            _verseIndex = rsCollectionVerses.recordCount.intValue() - 1;
            if (bRandomize) {
                loadRandomVerseIndices();
            }
        }

        loadVerse(false);
    }

    /**
     * Advances progress for the currently-loaded verse and syncs the
     * derived state (memorized flag, reviewing flag, bucket, SuccessCount,
     * dates, notifications), awarding points and badges on the way.
     *
     * @return -1 when the verse was mastered, 0 for an extra review, 1 for a review after a
     * recent failure, 2 when the bucket advanced, 3 when the bucket stayed the same,
     * 4 when the verse is already at the max bucket
     */
    private int incrementAndSyncCurrentVerse(boolean bMarkMemorized, int percentMatched) {
        // Loads the stored verse by guid; its fields, not the row's, drive the schedule.
        MemoryVerse currentVerse = new MemoryVerse(context, rsCollectionVerses.getRow(getVerseIndex()).getData("MemoryVerseGuid"));
        MemoryVerseStat stat = new MemoryVerseStat(context);
        stat.MemoryVerseGuid = sVerseGuid;
        stat.pctAccuracy = Integer.toString(percentMatched);
        stat.TypingMode = sMode.equals("Type") ? "0" : (sMode.equals("Memorize") ? "1" : "2");
        stat.Success = "1";
        stat.ExtraReview = "0";

        // Retain currentVerse status on extra reviews, but still give points
        int iTotalVerseChars = Integer.parseInt(currentVerse.RefVerseEnd.toString()) - Integer.parseInt(currentVerse.RefVerseStart.toString()) + 1;
        int iAverageVerseLength = currentVerse.VerseText.length() / 5;
        int iMinimumPoints = iAverageVerseLength < iTotalVerseChars ? 1 : iTotalVerseChars;
        int currentMemStatus = 0;
        boolean bSaveNextReviewOn = true;

        // Check if this is the first time the verse is reviewed in a new sequence only
        if (currentVerse.SuccessCount.equals("") || currentVerse.SuccessCount.equals("0") || Utilities.hoursBetween(currentVerse.LastMemorizedOn.toString(), Utilities.getDateTime()) >= 1 || Utilities.compareDates(currentVerse.NextReviewOn.toString(), Utilities.getDateTime()) < 0) {
            // Update currentVerse data
            currentVerse.LastMemorizedOn = Utilities.getDateTime();
            // A new review sequence starts when SuccessCount is empty or 0, when an hour or more
            // has passed since LastMemorizedOn, or when NextReviewOn compares below now. Empty or
            // "0" becomes 1; "4" becomes 5.
            currentVerse.SuccessCount = Integer.toString(currentVerse.SuccessCount.equals("") || currentVerse.SuccessCount.equals("0") ? 1 : Integer.parseInt(currentVerse.SuccessCount.toString()) + 1);

            // Mastery: the verse enters bucket 0, is marked memorized, and gets mastery points and
            // milestone badges.
            if (bMarkMemorized) {
                currentVerse.CurrentBucket = "0";
                currentVerse.MaxBucket = "0";
                currentVerse.MemorizedOn = currentVerse.LastMemorizedOn;
                currentVerse.Memorized = "1";

                stat.Reviewing = "0";
                currentMemStatus = -1;

                // Update dataset with verse mastered status
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "Memorized", "1");

                // Give points for mastery
                iPointsGiven += RewardsSystemMethods.givePoints(iMinimumPoints * ciPointsMastered, context);

                // Jubilee at 50 verses
                int iTotalUserVersesMastered = ScriptureBrain.getInstance(context).getVersesMasteredCount() + 1; // +1 because this isn't known by brain until saved
                // Milestone badges are requested at every threshold reached; below 50 mastered
                // none are requested.
                if (iTotalUserVersesMastered >= 50) {
                    RewardsSystemMethods.giveBadge("Jubilee", context);
                }

                // Only licensed users get the millennial series badges
                if (Utilities.isLicensed(context)) {
                    // Millennial series at 100, 200, 500, 1000, 2000, 3000, 4000, and 5000 verses
                    if (iTotalUserVersesMastered >= 5000) {
                        RewardsSystemMethods.giveBadge("Quinmillennial", context);
                    }
                    if (iTotalUserVersesMastered >= 4000) {
                        RewardsSystemMethods.giveBadge("Quadrimillennial", context);
                    }
                    if (iTotalUserVersesMastered >= 3000) {
                        RewardsSystemMethods.giveBadge("Trimillennial", context);
                    }
                    if (iTotalUserVersesMastered >= 2000) {
                        RewardsSystemMethods.giveBadge("Bimillennial", context);
                    }
                    if (iTotalUserVersesMastered >= 1000) {
                        RewardsSystemMethods.giveBadge("Millennial", context);
                    }
                    if (iTotalUserVersesMastered >= 500) {
                        RewardsSystemMethods.giveBadge("Quincentennial", context);
                    }
                    if (iTotalUserVersesMastered >= 200) {
                        RewardsSystemMethods.giveBadge("Bicentennial", context);
                    }
                    if (iTotalUserVersesMastered >= 100) {
                        RewardsSystemMethods.giveBadge("Centennial", context);
                    }
                }

                // Master Collector at 100% of any one category
                if (Integer.parseInt(Query.SELECT("COUNT(*)").FROM("Badges a JOIN UsersXBadges b ON b.BadgeGuid = a.BadgeGuid").WHERE("Title", "Master Collector").AND("UserName", ScriptureBrain.getInstance(context).sUserName).ExecuteString(context)) == 0) {
                    // Not yet awarded, so check whether any copied public category (other than Top 100 Verses) is fully mastered
                    if (Integer.parseInt(Query.SELECT("COALESCE(MIN(VersesNotMastered), 99) AS MinCollectionVersesMastered").FROM("( " +
                            "SELECT " +
                            "   b.categoryname, " +
                            "   (SELECT  " +
                            "     COUNT(*) " +
                            "   FROM  " +
                            "     MemoryVersesXCategories c " +
                            "   JOIN  " +
                            "     MemoryVerses d ON  " +
                            "     d.deleted = 0 AND  " +
                            "     d.Memorized = 0 AND  " +
                            "     d.memoryverseguid = c.MemoryVerseGUID " +
                            "   WHERE  " +
                            "     c.CategoryGUID = b.CategoryGUID AND  " +
                            "     c.Deleted = 0) AS VersesNotMastered " +
                            "   FROM  " +
                            "     Categories a " +
                            "   JOIN Categories b ON  " +
                            "     b.UserName = '" + String.valueOf(ScriptureBrain.getInstance(context).sUserName).replace("'", "''") + "' AND  " +
                            "     b.Deleted = 0 AND  " +
                            "     b.SourceCategoryGUID = a.CategoryGUID " +
                            "   WHERE  " +
                            "     a.Deleted = 0 AND  " +
                            "     a.IsPublic = 1 AND  " +
                            "     a.CategoryName <> 'Top 100 Verses' " +
                            ")a").ExecuteString(context)) == 0) {
                        // Reached only when the minimum unmastered count across the user's copies
                        // of public categories, Top 100 excluded, is 0. COALESCE makes it 99 when
                        // there are no copies, so no badge is given.
                        iPointsGiven += RewardsSystemMethods.giveBadge("Master Collector", context);
                    }
                }

                // Bible Scholar at 100% of Top 100 Verses
                if (Integer.parseInt(Query.SELECT("COUNT(*)").FROM("Badges a JOIN UsersXBadges b ON b.BadgeGuid = a.BadgeGuid").WHERE("Title", "Bible Scholar").AND("UserName", ScriptureBrain.getInstance(context).sUserName).ExecuteString(context)) == 0) {
                    // Not yet awarded, so check whether the copied public Top 100 Verses is fully mastered
                    if (Integer.parseInt(Query.SELECT("COALESCE(MIN(VersesNotMastered), 99) AS MinCollectionVersesMastered").FROM("( " +
                            "SELECT  " +
                            "   b.categoryname,  " +
                            "   (SELECT      " +
                            "       COUNT(*)  " +
                            "   FROM      " +
                            "       MemoryVersesXCategories c  " +
                            "   JOIN      " +
                            "       MemoryVerses d ON      " +
                            "       d.deleted = 0 AND      " +
                            "       d.Memorized = 0 AND      " +
                            "       d.memoryverseguid = c.MemoryVerseGUID  " +
                            "   WHERE      " +
                            "       c.CategoryGUID = b.CategoryGUID AND      " +
                            "       c.Deleted = 0  " +
                            "   ) AS VersesNotMastered  " +
                            "FROM   " +
                            "   Categories a  " +
                            "JOIN    " +
                            "   Categories b ON      " +
                            "   b.UserName = '" + String.valueOf(ScriptureBrain.getInstance(context).sUserName).replace("'", "''") + "' AND      " +
                            "   b.Deleted = 0 AND      " +
                            "   b.SourceCategoryGUID = a.CategoryGUID  " +
                            "WHERE      " +
                            "   a.Deleted = 0 AND      " +
                            "   a.IsPublic = 1 AND      " +
                            "   a.CategoryName = 'Top 100 Verses'  " +
                            ") a").ExecuteString(context)) == 0) {
                        // Same test limited to the copied Top 100 Verses category.
                        iPointsGiven += RewardsSystemMethods.giveBadge("Bible Scholar", context);
                    }
                }
            } else {
                // Start review process for currently memorized verses
                stat.Reviewing = "1";
                Preferences.putBoolean("ShowAds", true);

                // Failed mastery disqualified from bucket advancement
                int iPassedReviewsWithinTime = DBAccess.getInstance(context).GetRecordCount("SELECT COUNT(*) FROM MemoryVerseStats WHERE Success = 0 AND datetime(ModifiedOn) > datetime('now', '-6 hours') AND MemoryVerseGuid = '" + sVerseGuid + "'", true);
                currentMemStatus = 4;
                // With no recent failure, the bucket may advance and the higher points apply. With
                // iMinimumPoints 1 that is 6 in Master or 3 in Memorize; after a failure it is 4
                // or 2.
                if (iPassedReviewsWithinTime == 0) {
                    // Advance bucket if no failed review in the last six hours
                    if (!currentVerse.MaxBucket.equals("-1")) { // Advance bucket if not at max
                        // Advance current bucket
                        CharSequence old = currentVerse.CurrentBucket;
                        currentVerse.CurrentBucket = Utilities.getNextBucket(currentVerse.CurrentBucket, context);
                        iCurrentBucket = Integer.parseInt(currentVerse.CurrentBucket.toString());
                        // 2 if getNextBucket moved the bucket, 3 if it returned the same one;
                        // status 4 stands when MaxBucket is "-1".
                        currentMemStatus = old.equals(currentVerse.CurrentBucket) ? 3 : 2;
                        // Advance max bucket
                        currentVerse.MaxBucket = Utilities.getNextBucket(currentVerse.MaxBucket, context);
                        bReviewBucketAdvance = true;
                    }

                    // Give points for speedy and succesful review
                    iPointsGiven += RewardsSystemMethods.givePoints(sMode.equals("Memorize") ? iMinimumPoints * ciPointsReviewedFirstTryMemorizeIt : iMinimumPoints * ciPointsReviewedFirstTry, context);
                } else {
                    // Give points for review
                    iPointsGiven += RewardsSystemMethods.givePoints(sMode.equals("Memorize") ? iMinimumPoints * ciPointsReviewedMemorizeIt : iMinimumPoints * ciPointsReviewed, context);
                    // Reviewed after a recent failure.
                    currentMemStatus = 1;
                }

                // Reviewer (given for past review)
                iPointsGiven += RewardsSystemMethods.giveBadge("Reviewer", context);

                // Endurance (given once)
                final UserReward finalReward = new UserReward(context, ScriptureBrain.getInstance(context).sUserName);
                // Checked at most once every 8 hours: when the reward's STAllVersesCurrent time is
                // empty or at least 8 hours old.
                if (finalReward.STAllVersesCurrent == null || finalReward.STAllVersesCurrent.toString().equals("") || Utilities.hoursBetween(finalReward.STAllVersesCurrent.toString(), Utilities.getDateTime()) >= 8) {
                    final FragMemorize fragment = this;
                    // The count comparison runs as the save callback, so the current verse's new
                    // state, its next review date included, is counted.
                    currentVerse.NextReviewOn = Utilities.nextReviewDateForBucket(currentVerse.CurrentBucket, Utilities.getDateTime());
                    currentVerse.save(new Runnable() {
                        @Override
                        public void run() {
                            // Equal counts mean every memorized verse is up to date. With 5 or
                            // more mastered the Endurance badge is tried; if that gives no points,
                            // the 25-point bonus and its dialog follow.
                            if (ScriptureBrain.getInstance(getActivity()).getVersesCurrentCount() == ScriptureBrain.getInstance(getActivity()).getVersesMasteredCount()) {
                                finalReward.STAllVersesCurrent = Utilities.getDateTime();
                                finalReward.save();
                                int iPointsAwardable = 0;
                                if (ScriptureBrain.getInstance(context).getVersesMasteredCount() >= 5) {
                                    iPointsAwardable = RewardsSystemMethods.giveBadge("Endurance", context);
                                }
                                // If Endurance was just gained, count its points, else give and announce bonus points
                                if (iPointsAwardable > 0) {
                                    iPointsGiven += iPointsAwardable;
                                } else {
                                    iPointsGiven += RewardsSystemMethods.givePoints(ciPointsAllVersesCurrent, context);

                                    new AlertStacked(context)
                                            .setTitle(R.string.memorize_review_complete_title)
                                            .setMessage(fragment.getString(R.string.memorize_review_complete_msg)
                                                    .replace("~placeholder1~", Integer.toString(ciPointsAllVersesCurrent)))
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }
                            }
                        }
                    });
                }
            }

            // Update the recordset before saving to db
            rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "SuccessCount", currentVerse.SuccessCount.toString());
            rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "LastMemorizedOn", currentVerse.LastMemorizedOn.toString());
        } else {
            // Extra review: keep the verse's progress, only give points
            stat.Reviewing = "1";
            stat.ExtraReview = "1";
            iPointsGiven += RewardsSystemMethods.givePoints(iMinimumPoints, context);
            // An extra review leaves the next review date unchanged.
            bSaveNextReviewOn = false;
            currentMemStatus = 0;
        }
        if (bSaveNextReviewOn) {
            // The next review is scheduled from now using the bucket, which may have just
            // advanced.
            currentVerse.NextReviewOn = Utilities.nextReviewDateForBucket(currentVerse.CurrentBucket, Utilities.getDateTime());
            currentVerse.save();
        }
        // Always save the verse stat
        stat.save();

        // Runs for every counted review or mastery.
        NotificationSetupHelper.handleNotificationSetup(context, "VERSE_COMPLETED");
        return currentMemStatus;
    }

    /**
     * Applies a mode chosen on the result screen. A pending "cmdNext" flag means Next was chosen
     * instead: the flag is cleared and the next verse loads.
     */
    private void setTypingMode(String mode) {
        if (Preferences.getBoolean("cmdNext")) {
            Preferences.putBoolean("cmdNext", false); // Consume the signal
            cmdNext(true);
            txtInput.requestFocus();
        } else {
            mIsModeSelected = true;
            // The result screen leaves its modal state in a preference.
            bShowingModalFragment = Preferences.getBoolean("show_modal_fragment");
            sMode = mode;
            txtInput.requestFocus();
            Utilities.ShowKeyboard(getActivity(), txtInput);
            // Go back to the starting verse
            if (bCombineVerses) {
                _verseIndex = iStartingVerseIndex;
            }
            loadVerse(false);
        }
    }

    /***
     * Sets the typing mode, stores it in the preferences and reloads the verse
     */
    private void setTypingModeLocal(String mode, boolean bMovingForward) {
        // Picks a mode from the menu or the step bar, saves it and reloads the verse; combined
        // mode returns to the group's first row.
        mIsModeSelected = true;

        sMode = mode;

        Preferences.putString("typing_mode", mode);

        // Go back to the starting verse
        if (bCombineVerses) {
            _verseIndex = iStartingVerseIndex;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean bKeyboardAlreadyShowing = false;
        // On API 36 and later the code checks whether the keyboard was already up before the
        // reload.
        if (Build.VERSION.SDK_INT >= 36) {
            if (imm != null && imm.isAcceptingText()) {
                bKeyboardAlreadyShowing = true;
            }
        }

        loadVerse(bMovingForward);

        // Switch the bottom button container to its verse-loaded visibility if it isn't already
        if (this.getView() != null) {
            View bottomControls = this.getView().findViewById(R.id.bottom_controls_container);
            if (bottomControls != null && bottomControls.getVisibility() != View.VISIBLE) {
                bottomControls.setVisibility(View.VISIBLE);
            }
        }

        // Set focus and show keyboard
        txtInput.requestFocus();

        if (Build.VERSION.SDK_INT >= 36) {
            // Show keyboard with a delay to ensure focus is established
            if (!bKeyboardAlreadyShowing || !mIsVerseMatched) {
                txtInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (txtInput != null && getActivity() != null) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null && !imm.isAcceptingText()) {
                                imm.showSoftInput(txtInput, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }
                    }
                }, 100); // 100ms delay for keyboard to settle
            }
        } else {
            Utilities.ShowKeyboard(getActivity(), txtInput);
        }
    }

    /**
     * Opens the flash-card view for the current verse, or offers the
     * subscription upgrade when the user is not licensed.
     * @param bCleanStack True to pop two fragments from the stack first.
     */
    private void loadFlashCards(boolean bCleanStack) {
        if (!Utilities.isLicensed(context)) {
            new AlertStacked(context)
                    .setTitle(R.string.memorize_flash_card_upgrade_title)
                    .setMessage(R.string.memorize_flash_card_upgrade_msg)
                    .setPositiveButton(R.string.memorize_flash_card_upgrade_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            bVerseLoaded = false;
                            Utilities.HideKeyboard(context);
                            Utilities.transact(new FragSubscriptionUpgrade());
                        }
                    })
                    .setNeutralButton(R.string.memorize_flash_card_upgrade_no, null)
                    .setCancelable(true)
                    .show();
            return;
        }

        // Popping two screens first is used when coming back from the mode chooser.
        if (bCleanStack) {
            BottomNavigationController.getInstance().popFragment();
            BottomNavigationController.getInstance().popFragment();
        }
        Utilities.HideKeyboard(context);
        // Open the flash cards after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FragFlashCard fragment = new FragFlashCard();
                Bundle args = new Bundle();
                // Flash cards open at the same row.
                args.putInt("iVerseIndex", getVerseIndex());
                args.putString("collectionGuid", sCollectionGuid);
                fragment.setArguments(args);
                bVerseLoaded = false;
                Utilities.transact(fragment);
            }
        }, 100);
    }

    // -------------------------------------------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------------------------------------------

    /**
     * Returns the actual verse index (into rsCollectionVerses) for the current
     * position in view, accounting for randomization.
     */
    private int getVerseIndex() {
        if (bRandomize) {
            // With order {2, 0, 1}, position 0 maps to row 2.
            return aiRandomVerseIndices[_verseIndex];
        }
        return _verseIndex;
    }

    /**
     * Returns true if _verseIndex is within bounds of the verse data.
     */
    private boolean isValidVerseIndex() {
        if (rsCollectionVerses == null) return false;
        // Shuffle positions are checked against the order array and then against the recordset.
        if (bRandomize) {
            if (aiRandomVerseIndices == null) return false;
            if (_verseIndex < 0 || _verseIndex >= aiRandomVerseIndices.length) return false;
            // Also verify the randomized index points to valid data
            int actualIndex = aiRandomVerseIndices[_verseIndex];
            return actualIndex >= 0 && actualIndex < rsCollectionVerses.recordCount.intValue();
        }
        return _verseIndex >= 0 && _verseIndex < rsCollectionVerses.recordCount.intValue();
    }

    /**
     * Safely releases the MediaRecorder, stopping recording first if needed.
     */
    private void cleanupMediaRecorder() {
        if (mRecorder != null) {
            try {
                // stop runs only while a take may be active. Exceptions from both calls are
                // swallowed, so the release and the reset always happen.
                if (bRecording) {
                    mRecorder.stop();
                }
            } catch (Exception ignored) {
                // MediaRecorder may be in invalid state — safe to ignore
            }
            try {
                mRecorder.release();
            } catch (Exception ignored) {
            }
            mRecorder = null;
        }
        bRecording = false;
        // Cancel any pending color change callbacks
        if (mRecColorHandler != null) {
            mRecColorHandler.removeCallbacksAndMessages(null);
        }
    }

	/**
	 * Each typed key maps to the set of expected characters it is accepted for; the scoring code
	 * looks up the typed key and checks whether the expected character is in that set. The tablet
	 * and phone sets differ in a few entries: 'b' accepts 'g' only in the tablet set. Digits and
	 * brackets match only themselves.
	 */
	private void LoadKeyMappings() {
		hmKeyMappings = new HashMap<>();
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
			// Phone sets, with fewer alternatives for b, c, n, s, v, x and z.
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

		// Space is mapped only in full-text mode; first-letter mode discards spaces before any
		// lookup.
		if (!bFirstLetterOnly)
			hmKeyMappings.put(' ', " ");
	}

	/**
	 * Builds a permutation by drawing random rows and drawing again whenever a row is already
	 * used. With 3 rows, draws 1, 1, 0, 2 give {1, 0, 2}.
	 */
	private void loadRandomVerseIndices() {
		Random oRnd = new Random();
		aiRandomVerseIndices = new int[rsCollectionVerses.recordCount];
		for(int i=0; i<rsCollectionVerses.recordCount; i++) {
			// −1 marks empty slots, so row 0 is not mistaken for a used one.
			aiRandomVerseIndices[i] = -1;
		}
		for(int i=0; i<rsCollectionVerses.recordCount; i++) {
			int iIndex = oRnd.nextInt(rsCollectionVerses.recordCount);
			boolean bUsed = true;
			while(bUsed) {
				bUsed = false;
				for(int j=0; j<rsCollectionVerses.recordCount; j++) {
					if (aiRandomVerseIndices[j] == iIndex) {
						iIndex = oRnd.nextInt(rsCollectionVerses.recordCount);
						bUsed = true;
						break;
					}
				}
			}
			aiRandomVerseIndices[i] = iIndex;
		}								
	}

	/**
	 * Any result hides the keyboard 50 ms later. A picked track's intent is relabelled SET_MUSIC
	 * and broadcast with the chosen item's data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				localMgr.sendBroadcast(new Intent("msg_HideKeyboard"));
			}
		}, 50);

		if (data != null)
			localMgr.sendBroadcast(data.setAction("com.welvanex.fenvomex.action.SET_MUSIC"));
	}

	/**
	 * Gives "FIRST", "LAST" or "NO" from the three-state toggle.
	 */
	private String playReference() {
        return tbPlayReference.isChecked() ? tbPlayReference.getTextOn().toString() : "NO";
	}

	/**
	 * Marks playback as active and swaps the action menu for media controls. A reference is played
	 * first only when one is recorded and the toggle says FIRST.
	 */
	private void ShowAudioPanel() {
		bReferenceRecorded = rsCollectionVerses.getRow(getVerseIndex()).getData("ReferenceAudioRecorded").equals("1");
		bPlayingReference = bReferenceRecorded && playReference().equals("FIRST");
		bPlaying = true;
		getView().findViewById(R.id.ll_action_menu).setVisibility(View.GONE);
		getView().findViewById(R.id.cl_media_controls).setVisibility(View.VISIBLE);
	}

	/**
	 * The stop broadcast is always sent. The UI is reset and shuffle is dropped only if this
	 * fragment thought playback was on, after which the keyboard is requested.
	 */
	private void StopPlayback() {
		localMgr.sendBroadcast(new Intent("msg_StopPlayback"));
		if (bPlaying) {
			bPlaying = false;
			getView().findViewById(R.id.ll_action_menu).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.cl_media_controls).setVisibility(View.GONE);
			llControls.setVisibility(View.GONE);
			aiRandomVerseIndices = null;
			bRandomize = false;
			localMgr.sendBroadcast(new Intent("msg_ShowKeyboard"));
		}
	}

	/**
	 * Recording path in app files: <guid>.caf for the verse, <guid>_ref.caf for the reference.
	 * Returns null when there is no valid row or guid.
	 */
	private String getFileName(boolean isReference) {
		if (context == null || !isValidVerseIndex())
			return null;

		File oFolder;
		try {
			String guid = rsCollectionVerses.getRow(getVerseIndex()).getData("memoryVerseGuid");
			if (guid == null || guid.trim().isEmpty())
				return null;

			oFolder = context.getFilesDir();
			if (oFolder == null)
				return null;
			return oFolder.getAbsolutePath() + "/" + guid + (isReference ? "_ref" : "") + ".caf";

		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * On API 23 and later without the permission, the system prompt answers through
	 * onRequestPermissionsResult. Otherwise that method is called directly with a granted result,
	 * so both paths share one handler.
	 */
	private void executeWithPermission(int requiredCode,  String requiredPermission) {
		String[] permissions = {requiredPermission};
		if (Build.VERSION.SDK_INT >= 23 &&
				context.checkSelfPermission(requiredPermission) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(permissions, requiredCode);
		} else {
			onRequestPermissionsResult(requiredCode, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty result, such as an interrupted request, does nothing.
		if (grantResults.length == 0)
			return;

		// Only the first permission is checked, as each request carries one.
		boolean isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
		String ungranted = permissions.length > 0 ? permissions[0] : "";
		switch (requestCode) {
			case AudioRequestCode.MUSIC:
				if (isGranted) {
					pickOrStopMusic();
				} else {
					permissionsSettingsDialog(ungranted);
				}
				break;
			case AudioRequestCode.RECORD:
				if (isGranted) {
					transitionRecordingState();
				} else {
					permissionsSettingsDialog(ungranted);
				}
				break;
			case AudioRequestCode.PLAY:
				playAudio();
				break;
		}
	}


	/**
	 * Sets up the recorder for the verse or the reference, then asks the user to start. fiAttempt
	 * picks the quality: 1 is 96 kbps at 44.1 kHz, 2 is 64 kbps at 44.1 kHz, 3 is 64 kbps at the
	 * default rate, and 4 uses the defaults. A failed start retries with the next attempt until
	 * attempt 4.
	 */
	private void beginRecording(boolean bForReference, final int fiAttempt) {
		if (context == null || !isValidVerseIndex())
			return ;

		// Any earlier recorder is released first, so only one MediaRecorder exists at a time.
		cleanupMediaRecorder();

		bRecording = true;
		btnPlay.setEnabled(false);
		bRecordingReference = bForReference;

		try {
			// MediaRecorder needs the source, then the format, then the output file and encoder,
			// before prepare.
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			String outputPath = getFileName(bRecordingReference);
			if (outputPath == null)
				throw new IllegalStateException("Unable to generate file name for recording");

			File outputFile = new File(outputPath);
			// An old take is deleted first; if the delete fails, an error dialog is shown and
			// recording stays off.
			if (outputFile.exists() && !outputFile.delete())
				throw new IllegalStateException("Unable to delete existing recording file");

			outputFile = new File(outputPath);
			File parentDir = outputFile.getParentFile();
			if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs())
				throw new IllegalStateException("Unable to create recording directory");

			mRecorder.setOutputFile(outputFile.getAbsolutePath());
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			if (fiAttempt == 1) {
				mRecorder.setAudioEncodingBitRate(96000);
				mRecorder.setAudioSamplingRate(44100);
			} else if (fiAttempt == 2) {
				mRecorder.setAudioEncodingBitRate(64000);
				mRecorder.setAudioSamplingRate(44100);
			} else if (fiAttempt == 3) {
				mRecorder.setAudioEncodingBitRate(64000);
			}
		} catch (Exception e) {
			// Setup errors show the message and leave recording off.
			new AlertStacked(context)
					.setTitle(R.string.memorize_record_error)
					.setMessage(e.getMessage() + " " + e.getStackTrace())
					.setPositiveButton(android.R.string.ok, null)
					.show();
			bRecording = false;
			return ;
		}

		// hardware specific, sometimes it throws exception, retry few times
		try {
			// prepare runs now; start waits for the user's confirmation in the dialog.
			mRecorder.prepare();

			new AlertStacked(context)
					.setTitle(R.string.memorize_record_title)
					.setMessage(R.string.memorize_record_msg)
					.setPositiveButton(R.string.memorize_record_start, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The blink starts before start is tried.
							bRecording = true;
							btnPlay.setEnabled(false);
							cycleRecColors(btnRecord);
							try {
								mRecorder.start();
							} catch (Exception e) {
								// After the fourth failed start, the blink is stopped and the
								// error is shown.
								if (fiAttempt >= 4) {
									new AlertStacked(context)
											.setTitle(R.string.memorize_record_start_error)
											.setMessage(e.getMessage() + " " + e.getStackTrace())
											.setPositiveButton(android.R.string.ok, null)
											.show();
									mRecColorHandler.removeCallbacksAndMessages(null);
								} else {
									beginRecording(bRecordingReference, fiAttempt + 1);
								}
								bRecording = false;
							}
						}
					}).show();
		} catch (IOException e) {
			// exception indicates not supported encoding, proceed without recording
			bRecording = false;
			// A prepare failure restores playback and shows the encoder message in a toast.
			btnPlay.setEnabled(true);
			if (mRecColorHandler != null)
				mRecColorHandler.removeCallbacksAndMessages(null);
			Toast.makeText(context,
					getString(R.string.memorize_record_unsupported).replace("~placeholder1~", e.getMessage()),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shown only when the system would not show a rationale, which after a denial means the user
	 * chose not to be asked again. The button opens this app's settings page.
	 */
	private void permissionsSettingsDialog(String permission) {
		if (shouldShowRequestPermissionRationale(permission))
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppAlertDialogTheme);
		builder.setCancelable(false)
				.setPositiveButton(R.string.dialog_setting_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", context.getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);

		builder.setTitle("Permission Alert");
		builder.setMessage(R.string.dialog_message);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Work part of mTask, started by LoadIllustration: downloads into the illustration path.
	 */
	@Override
	public Void doInBackGround() {
		ScriptureBrain.getInstance(context).downloadMediaFile(illustration);
		return null;
	}

	/**
	 * Applies the downloaded image unless mTask was cancelled, which onPause does.
	 */
	@Override
	public void onResultReceived(Void result) {
		if (!mTask.isCancelled()) {
			BitmapDrawable oImage = bitmapToDrawable(illustration);
			ivIllustration.setImageDrawable(oImage);
			applyGreyFilter();
			if (sMode.equals("Type"))
				setIllustrationAlpha(15, oImage);
			else
				setIllustrationAlpha(100, oImage);
		}
	}

	/**
	 * Clears the flags that other screens set to pass results back, so stale values from an
	 * earlier session are not acted on in onViewCreated.
	 */
	private void resetDataPassingFlags() {
		Preferences.putBoolean("is_from_typing_complete", false);
		Preferences.putBoolean("is_from_typing_mode", false);
		Preferences.putBoolean("is_review_freq_changed", false);
		Preferences.putBoolean("is_flash_card", false);
	}

	/**
	 * Icon taps open the Bible, tags or notes for the current verse.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.iv_bible_chapter:
				openBible();
				break;
			case R.id.iv_tag:
				openTag();
				break;
			case R.id.iv_note:
				openNotes();
				break;
		}
	}

	/**
	 * Steps 0, 1 and 2 select Type, Memorize and Master; any running mode task is cancelled first.
	 */
	@Override
	public void onStepClicked(int selectedStep) {
		cancelTask();
		this.selectedStep = selectedStep;
		switch (selectedStep) {
			case 0:
				setTypingModeLocal(getString(R.string.memorize_type), false);
				break;
			case 1:
				setTypingModeLocal(getString(R.string.memorize), this.selectedStep != 1);
				break;
			case 2:
				setTypingModeLocal(getString(R.string.memorize_master), false);
				break;
		}
	}

	/**
	 * Hides the spinner and cancels any mode task.
	 */
	private void cancelTask() {
		mModeProgress.setVisibility(View.INVISIBLE);

		if (mMemorizeTask != null && !mMemorizeTask.isCancelled()) {
			mMemorizeTask.cancel(true);
			mMemorizeTask = null;
		}
	}

	/**
	 * Looks up a note and tag colours for the current row's first verse number in the background,
	 * then updates both icons.
	 */
	private void loadNotesAndTags() {
		if(this.rsCollectionVerses == null){
			return;
		}
		// A missing book becomes "", which the book lookup below does not find, so no query runs.
		String book = rsCollectionVerses.getRow(getVerseIndex()).getData("refBook") == null ? ""
				: rsCollectionVerses.getRow(getVerseIndex()).getData("refBook");
		// longer roman numerals first so "II " is not partly matched by "I "
		book = book.replace("III ", "3 ").replace("II ", "2 ").replace("I ", "1 ").replace("Psalms", "Psalm");
		// Book names are normalised first: "II Kings" becomes "2 Kings" and "Psalms" becomes
		// "Psalm".
		final int bookIndex = Versification.getInstance().getBibleBookIndex(book);

		if (bookIndex == -1)
			return;

		mNoteTagTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Void>() {
			@Override
			public Void doInBackGround() {
				noteGuid = Query
						.SELECT("BibleNoteGuid")
						.FROM("BibleNotes")
						.WHERE("username", Utilities.getUserName(context))
						.AND("RefBookIndex", String.valueOf(bookIndex))
						.AND("RefChapter", rsCollectionVerses.getRow(getVerseIndex()).getData("refChapter"))
						.AND("RefVerse", rsCollectionVerses.getRow(getVerseIndex()).getData("refVerseStart"))
						.AND("NoteText <> ''")
						.ExecuteString(context);

				Recordset notesRS = Query.SELECT("b.TagColor")
						.FROM("BibleTagsXVerses a JOIN BibleTags b on a.BibleTagGuid = b.BibleTagGuid and b.deleted = 0")
						.WHERE("a.username", Utilities.getUserName(context))
						.AND("RefBookIndex", String.valueOf(bookIndex))
						.AND("RefChapter", rsCollectionVerses.getRow(getVerseIndex()).getData("refChapter"))
						.AND("RefVerse", rsCollectionVerses.getRow(getVerseIndex()).getData("refVerseStart"))
						.AND("a.Deleted = 0")
						.ExecuteRecordset(context);

				// No tags leaves tagColors null, so the icon gets the no-tag tint.
				if (notesRS.recordCount > 0) {
					tagColors = new ArrayList<>();
					for (Record record : notesRS.Rows) {
						tagColors.add(record.getData("TagColor"));
					}
				} else {
					tagColors = null;
				}
				return null;
			}

			@Override
			public void onResultReceived(Void result) {
				// The result can arrive after the fragment has left; nothing is touched then.
				if (!isAdded())
					return;

				ImageView ivTag = mainView.findViewById(R.id.iv_tag);
				ImageView ivNote = mainView.findViewById(R.id.iv_note);


				if (!TextUtils.isEmpty(noteGuid))
					ivNote.setImageResource(R.drawable.ic_note_red_filled);
				else
					ivNote.setImageResource(R.drawable.ic_note_grey_filled);

				// mutate() keeps the tint from spreading to other users of the same drawable.
				Drawable wrappedDrawable = ivTag.getDrawable().mutate();
				if (tagColors != null && tagColors.size() > 0) {
					DrawableCompat.setTint(wrappedDrawable, Color.parseColor(tagColors.get(tagColors.size() - 1)));
					// With several tags the icon cycles through them, starting from the last
					// colour.
					if(tagColors.size() > 1)
						cycleTagColors(ivTag, wrappedDrawable);
				} else {
					DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.no_tag_color));
				}
			}
		});
		mNoteTagTask.execute();
	}

    /**
     * Restarts the colour cycle 500 ms later; removing all callbacks first keeps only one cycle
     * running.
     */
    private void cycleTagColors(final ImageView view, final Drawable drawable) {

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                changeColor(view);
            }
        }, 500l);
    }

    /**
     * Tints the icon with the next colour every 500 ms. After the last colour, one tick resets the
     * index without tinting; the cycle stops once tagColors is null.
     */
    private void changeColor(final ImageView view) {

        if (tagColors != null) {
            if (tagColorIndex < tagColors.size()) {
                DrawableCompat.setTint(view.getDrawable(), Color.parseColor(tagColors.get(tagColorIndex++)));
            } else {
                tagColorIndex = 0;
            }

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    changeColor(view);
                }
            }, 500l);
        }
    }

    /**
     * Starts the blink 250 ms later, replacing any blink already running.
     */
    private void cycleRecColors(final ImageView view) {

        if (mRecColorHandler != null) {
            mRecColorHandler.removeCallbacksAndMessages(null);
        } else {
            mRecColorHandler = new Handler();
        }

        mRecColorHandler.postDelayed(new Runnable() {
            public void run() {
                changeRecordingColor(view);
            }
        }, 250l);
    }

    /**
     * Alternates the record icon between no_tag_color and colorAccent every 250 ms until the
     * handler's callbacks are removed.
     */
    private void changeRecordingColor(final ImageView view) {

        if (isRed) {
            DrawableCompat.setTint(view.getDrawable(), getResources().getColor(R.color.no_tag_color));
            isRed = false;
        } else {
            DrawableCompat.setTint(view.getDrawable(), getResources().getColor(R.color.colorAccent));
            isRed = true;
        }

        if (mRecColorHandler != null) {
            mRecColorHandler.postDelayed(new Runnable() {

                public void run() {
                    changeRecordingColor(view);
                }
            }, 250l);
        } else {
            DrawableCompat.setTint(view.getDrawable(), getResources().getColor(R.color.no_tag_color));
        }
    }

    /**
     * Opens the Bible at the verse. For a licensed translation the file must be present: a missing
     * one is downloaded and installed first. Unlicensed translations open directly.
     */
    private void openBible() {
        final Record row = rsCollectionVerses.getRow(getVerseIndex());
        String book = row
                .getData("refBook")
                .replace("III ", "3 ")
                .replace("II ", "2 ")
                .replace("I ", "1 ")
                .replace("Psalms", "Psalm");
        // An unknown book name shows a dialog and nothing opens.
        final int bookIndex = Versification.getInstance().getBibleBookIndex(book);
        if (bookIndex == -1) {
            new AlertStacked(context)
                    .setTitle(book.concat(getString(R.string.memorize_book_not_found)))
                    .setMessage(R.string.memorize_book_not_found_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }

        Utilities.HideKeyboard(context);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Versification.getInstance().setCurrentBibleBookIndex(bookIndex);
                Versification.getInstance().setCurrentBibleChapter(Integer.parseInt(row.getData("refChapter")));
                Versification.getInstance().setFutureUserPosition();
                String translation = sTranslation.toUpperCase();
                final UserReward reward = new UserReward(context,
                        Utilities.getUserName(context));
                if (RewardsSystemMethods.getLicensedBibles(reward).contains(translation)) {
                    final String fileName = translation.toLowerCase();
                    // KJV gets a free license entry before the file check.
                    if (translation.equalsIgnoreCase("KJV"))
                        RewardsSystemMethods.addBibleLicense("KJV", "FREE", reward, context);
                    if (!Utilities.fileExists(context, fileName))
                        downloadAndInstallBible(context, translation, bookIndex, Integer.parseInt(row.getData("refChapter")),
                                Integer.parseInt(row.getData("refVerseStart")));
                    else
                        transitionToMyBible(bookIndex, Integer.parseInt(row.getData("refChapter")),
                                Integer.parseInt(row.getData("refVerseStart")));
                } else {
                    transitionToMyBible(bookIndex, Integer.parseInt(row.getData("refChapter")),
                            Integer.parseInt(row.getData("refVerseStart")));
                }
            }
        }, 50);

    }

    /**
     * Pushes the tag screen for the row's first verse number in the current translation, or KJV
     * when none is set.
     */
    private void openTag() {

        final Record row = rsCollectionVerses.getRow(getVerseIndex());
        String book = row
                .getData("refBook")
                .replace("III ", "3 ")
                .replace("II ", "2 ")
                .replace("I ", "1 ")
                .replace("Psalms", "Psalm");
        final int bookIndex = Versification.getInstance().getBibleBookIndex(book);
        if (bookIndex == -1) {
            new AlertStacked(context)
                    .setTitle("Invalid Bible Book Name")
                    .setMessage("Unable to attach a tag to this verse. The Book Name in the verse reference is not a valid Bible book.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            Utilities.HideKeyboard(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Versification.VerseReference reference = new Versification.VerseReference(
                            (TextUtils.isEmpty(Versification.getInstance().getCurrentBibleTranslationId()) ? "KJV"
                                    : Versification.getInstance().getCurrentBibleTranslationId()), bookIndex,
                            Integer.parseInt(rsCollectionVerses.getRow(getVerseIndex()).getData("refChapter")),
                            Integer.parseInt(rsCollectionVerses.getRow(getVerseIndex()).getData("refVerseStart")),
                            0);
                    BottomNavigationController.getInstance().pushFragment(BibleTagsFragment.newInstance(reference, false));
                }
            }, 50);

        }
    }

    /**
     * Pushes the note screen for the row's first verse number in the current translation, or KJV
     * when none is set.
     */
    private void openNotes() {

        final Record row = rsCollectionVerses.getRow(getVerseIndex());
        String book = row
                .getData("refBook")
                .replace("III ", "3 ")
                .replace("II ", "2 ")
                .replace("I ", "1 ")
                .replace("Psalms", "Psalm");
        final int bookIndex = Versification.getInstance().getBibleBookIndex(book);
        if (bookIndex == -1) {
            new AlertStacked(context)
                    .setTitle("Invalid Bible Book Name")
                    .setMessage("Unable to attach a note to this verse. The Book Name in the verse reference is not a valid Bible book.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            Utilities.HideKeyboard(context);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Versification.VerseReference reference = new Versification.VerseReference(
                            (TextUtils.isEmpty(Versification.getInstance().getCurrentBibleTranslationId()) ? "KJV"
                                    : Versification.getInstance().getCurrentBibleTranslationId()), bookIndex,
                            Integer.parseInt(rsCollectionVerses.getRow(getVerseIndex()).getData("refChapter")),
                            Integer.parseInt(rsCollectionVerses.getRow(getVerseIndex()).getData("refVerseStart")),
                            0);
                    BottomNavigationController.getInstance().pushFragment(BibleNotesFragment.newInstance(reference));
                }
            }, 50);
        }
    }

    /**
     * Opens the Bible pager at the given book, chapter and verse, with up navigation on.
     */
    private static void transitionToMyBible(int bookIndex, int chapter, int verse) {
        Bundle args = new Bundle();
        args.putInt("selected_book", bookIndex);
        args.putInt("selected_chapter", chapter);
        args.putInt("selected_verse", verse);
        args.putBoolean("enable_up", true);

        MemoryBiblePagerFragment fragBible = new MemoryBiblePagerFragment();
        fragBible.setArguments(args);
        BottomNavigationController.getInstance().pushFragment(fragBible);
    }

    /**
     * Zeros for book, chapter and verse make a successful install pop the current screen instead
     * of opening a verse.
     */
    public static void downloadAndInstallBible(Context context, String translation) {
        downloadAndInstallBible(context, translation, 0, 0, 0);
    }

    /**
     * Records a free license, downloads <translation>.zip and unpacks it. It then copies the
     * translation's rows from the bundled search database into the shared BibleSearch table,
     * replacing any earlier rows for that id. Errors return to onResultReceived as strings
     * prefixed "ERROR:".
     */
    private static void downloadAndInstallBible(Context context, String translation, int bookIndex, int chapter, int verse) {

        ProgressDialog progressDialog = new ProgressDialog(context);

        final UserReward reward = new UserReward(context, Utilities.getUserName(context));
        RewardsSystemMethods.addBibleLicense(translation.toUpperCase(), "FREE", reward, context);

        final String fileName = translation.toLowerCase();
        Versification.BibleTranslation bibleTranslation =
                (Versification.BibleTranslation) Versification.getInstance().bibleTranslations().get(translation);
        String urlFrom = bibleTranslation.mUrl;
        final String urlDestination = Utilities.getDocDirectoryPath(context, fileName);
        progressDialog.setMessage("Downloading");
        progressDialog.show();
        Utilities.downloadFileAsync(context, fileName + ".zip", Utilities.getRemoteHost().concat(urlFrom), () -> {
            final File zipfile = new File(urlDestination + ".zip");
            // An empty zip counts as a failed download.
            if (zipfile.length() == 0) {
                Toast.makeText(context, "Download failed. Please try again.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                return;
            }

            DbHandlerTask<String> task = new DbHandlerTask<>(new DbHandlerTask.CallBacks<String>() {

                @Override
                public String doInBackGround() {
                    try {
                        ZipUtil.unpack(zipfile, new File(urlDestination));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "ERROR:Bible un-zipping failed. Please try downloading again.";
                    }

                    DBAccess instance = DBAccess.getInstance(context);
                    // The unpacked search database is attached as "SearchDB" for the copy and
                    // detached afterwards.
                    instance.attachToAnotherDatabase(urlDestination
                            .concat("/")
                            .concat("BibleSearch-" + translation + ".db"), "SearchDB");
                    try {
                        // The CREATE fails once the table exists; that SQLiteException is printed
                        // and the copy goes on.
                        String SQL = "CREATE TABLE BibleSearch (" +
                                "BibleVerseId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                                "TranslationId TEXT NOT NULL," +
                                "BookIndex INTEGER NOT NULL," +
                                "ChapterNumber INTEGER NOT NULL," +
                                "VerseNumber INTEGER NOT NULL," +
                                "VerseText TEXT NOT NULL);";

                        instance.executeSQL(SQL);
                    } catch (SQLiteException e) {
                        e.printStackTrace();
                    }
                    // Quotes are doubled so the id stays a single SQL string literal
                    instance.executeSQL("DELETE FROM BibleSearch WHERE TranslationId = '" + translation.replace("'", "''") + "'");
                    // Rows are copied with INSERT ... SELECT from the attached database.
                    instance.executeSQL("INSERT INTO BibleSearch " +
                            "(TranslationId, BookIndex, ChapterNumber, verseNumber, VerseText)" +
                            " SELECT TranslationId, BookIndex, ChapterNumber, verseNumber, VerseText " +
                            "FROM SearchDB.BibleSearch");
                    instance.detachDatabase("SearchDB");
                    Preferences.putBoolean("is_started", true);
                    return "SUCCESS";
                }

                @Override
                public void onResultReceived(String result) {

                    progressDialog.dismiss();
                    // substring(6) drops the "ERROR:" prefix.
                    if (result != null && result.startsWith("ERROR:")) {
                        Toast.makeText(context, result.substring(6), Toast.LENGTH_LONG).show();
                    } else if (result != null && result.equals("SUCCESS")) {
                        Versification.getInstance().setCurrentBibleTranslationId(translation);
                        // Only a complete, positive position opens a verse.
                        if (bookIndex > 0 && chapter > 0 && verse > 0)
                            transitionToMyBible(bookIndex, chapter, verse);
                        else
                            BottomNavigationController.getInstance().popFragment();

                    }
                }
            });
            progressDialog.setMessage("Installing");
            task.execute();
        });
    }

    private class SwipeListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            if (Math.abs(distanceX) > Math.abs(distanceY) + 1) {

                final int scrollY = svVerseText.getScrollY();
                int modifier = (int) distanceX + svVerseText.getPaddingRight();

                svVerseText.setPadding(modifier * -1, svVerseText.getPaddingTop(),
                        modifier, svVerseText.getPaddingBottom());

                svVerseText.post(new Runnable() {

                    @Override
                    public void run() {

                        svVerseText.scrollTo(0, scrollY);
                    }
                });
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * A count of 1 gives the singular text with a leading space and no number; other counts give,
     * for example, "3 " followed by the plural string.
     */
    private String getPlayTimeText(int playTime) {
        if (playTime == 1)
            return " ".concat(getString(R.string.memorize_play_time_one));
        else
            return String.valueOf(playTime).concat(" ".concat(getString(R.string.memorize_play_time_plural)));
    }

    /**
     * Tablet inset path: lifts the bottom controls by the keyboard height, keeps the verse text
     * above them and shrinks the illustration. View 1600, keyboard 600, controls 200 give 1600 −
     * 600 − 200 − 100 = 700 px.
     */
    private void handleKeyboardShow(int keyboardHeight) {
        if (!isAdded() || getView() == null)
            return;

        View bottomControls = getView().findViewById(R.id.bottom_controls_container);
        View verseTextView = getView().findViewById(R.id.svVerseText);

        // The bottom rule is removed and added again, so the new margin is measured from the
        // parent's bottom.
        if (bottomControls != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomControls.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.bottomMargin = keyboardHeight;
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            bottomControls.setLayoutParams(params);
        }

        if (verseTextView != null) {
            RelativeLayout.LayoutParams verseParams = (RelativeLayout.LayoutParams) verseTextView.getLayoutParams();
            verseParams.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_container);
            verseParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            verseParams.bottomMargin = 0;
            verseTextView.setLayoutParams(verseParams);
        }

        // Adjust illustration height - make it smaller when keyboard is visible
        if (ivIllustration != null && img != null) {
            int screenHeight = getView().getHeight();
            int controlsHeight = bottomControls != null ? bottomControls.getHeight() : 0;
            int availableHeight = screenHeight - keyboardHeight - controlsHeight;
            // Reduce illustration height by 100 pixels when keyboard is shown
            availableHeight = availableHeight - 100;
            android.view.ViewGroup.LayoutParams imgParams = ivIllustration.getLayoutParams();
            if (imgParams != null) {
                imgParams.height = Math.max(100, availableHeight); // Minimum 100px height
                imgParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                ivIllustration.setLayoutParams(imgParams);
            }
        }

        // Force layout update
        if (bottomControls != null) {
            bottomControls.requestLayout();
        }
        if (verseTextView != null) {
            verseTextView.requestLayout();
        }
        if (ivIllustration != null) {
            ivIllustration.requestLayout();
        }

    }

    /**
     * Handle keyboard hiding - restore original layout positions
     */
    private void handleKeyboardHide() {
        if (!isAdded() || getView() == null)
            return;

        View bottomControls = getView().findViewById(R.id.bottom_controls_container);
        View verseTextView = getView().findViewById(R.id.svVerseText);

        // Restore bottom controls - reset to original position
        if (bottomControls != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomControls.getLayoutParams();
            // The controls go back to the bottom with no margin.
            params.bottomMargin = 0; // Reset bottom margin
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            bottomControls.setLayoutParams(params);
        }

        // Restore verse text view - reset to original layout
        if (verseTextView != null) {
            RelativeLayout.LayoutParams verseParams = (RelativeLayout.LayoutParams) verseTextView.getLayoutParams();
            verseParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            verseParams.addRule(RelativeLayout.ABOVE, R.id.bottom_controls_container);
            verseParams.height = RelativeLayout.LayoutParams.MATCH_PARENT; // Ensure it's MATCH_PARENT
            verseTextView.setLayoutParams(verseParams);
        }

        // Restore illustration height - reset to MATCH_PARENT
        if (ivIllustration != null && img != null) {
            android.view.ViewGroup.LayoutParams imgParams = ivIllustration.getLayoutParams();
            if (imgParams != null) {
                imgParams.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                imgParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                ivIllustration.setLayoutParams(imgParams);
            }
        }

        // Force layout update
        if (bottomControls != null) {
            bottomControls.requestLayout();
        }
        if (verseTextView != null) {
            verseTextView.requestLayout();
        }
        if (ivIllustration != null) {
            ivIllustration.requestLayout();
        }
    }

    /**
     * Check if character is ASCII
     */
    private static boolean isAscii(char c) {
        // Only ASCII keys are looked up in hmKeyMappings; 'é' (233) is compared only with itself.
        return (int) c < 128;
    }

    /**
     * Async task for incrementing verse memorization stats
     */
    private class IncrementAsync extends AsyncTask<Void, Void, Void> {

        private boolean shouldMarkAsMemorized;
        private int accuracy;

        private IncrementAsync(boolean shouldMarkAsMemorized, int accuracy) {
            this.shouldMarkAsMemorized = shouldMarkAsMemorized;
            this.accuracy = accuracy;
        }

        @Override
        protected Void doInBackground(Void... params) {
            incrementAndSyncCurrentVerse(shouldMarkAsMemorized, accuracy);
            return null;
        }
    }

    /**
     * Audio request codes
     */
    private static class AudioRequestCode {
        /**
         * Request codes passed to requestPermissions and switched on in
         * onRequestPermissionsResult.
         */
        private static final int MUSIC = 1;
        private static final int RECORD = 10;
        private static final int PLAY = 11;
    }
}
