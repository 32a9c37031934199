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
import android.support.v4.app.FragmentActivity;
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
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVerseStat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Typing screen for one verse of a collection. It loads the collection, builds the options menu
 * and listens for broadcasts about the keyboard, verse reloads, audio playback position and review
 * bucket changes.
 */
public class FragMemorizeOld extends STFragment implements DbHandlerTask.CallBacks<Void>  {

    private TextView tvOriginal;   // TextView showing the original text
    private EditText txtInput;     // EditText receiving the typed input
    private Intent intStAudioService;
	private boolean bListenForTextChanges = true;
	private CharSequence sOverlayText = "";
	private SpannableStringBuilder ssbOriginalText, ssbCompletedText = null;
    public String sMode, sVerseGuid, sVerseReference;
	private ScrollView svVerseText;  // ScrollView control for the verse text
	Recordset rsCategories;
	public Recordset rsCollectionVerses;
	private Recordset rsCollections, rsVerse;   // Recordsets for data storage
	private SeekBar sbVolume;        // SeekBar control for audio playback volume
	private ToneGenerator tg = null; // ToneGenerator for sound effects
	private HashMap<Character, String> hmKeyMappings; // key mappings

	public int iCurrentBucket;
	private int iCurrentChar;
	private String sUserMessage;

	private String sCurrentWord;
	private int iWordIndex, iCharacterPosition;
	private int iSkippedChars, iTotalSkippedChars;
	private ArrayList<String> asVerseWords, asVerseReferenceWords;
	private boolean bBeepOnError, bVibrateOnError, bFirstLetterOnly;
	private int iKeyStrokesCorrect, iTotalKeyStrokesCorrect;
	private int iTotalBlanksCount, iBlanksCount, iSentenceCount;
	private String sVerseStart;


    private RelativeLayout llMemorize;
	private boolean bAutoChangeToNumericKeyboard = true;

    public FragmentActivity context;
    private boolean mIsModeSelected;
    private boolean mIsVerseMatched;
    private Button btnMusic;
    private LinearLayout llShuffle, llReferenceDrill;
    private ToggleButton tbShuffle, tbReferenceDrill;
    private TextView tvStats, tvPlayNext;
    private Handler referenceDrillHandler;
    private Runnable referenceDrillRunnable;
    private boolean bReloadKeyboard;
    private boolean bShowIllustrations;
    private boolean bVerseLoaded = false;
    private boolean bChangingMultiToggle = false;
    private String sCollectionGuid;

    public int _verseIndex;
    private ArrayList<Integer> aiDashIndices;
    private int[] aiRandomVerseIndices;
    private AndroidBug5497Workaround androidBug5497Workaround;
    private boolean bCombineVerses;
    private boolean bReviewing;
    private boolean bShowMemorizeAndMasterItButtons;
    private Button btnPauseResume;
    private Button btnPlay;
    private Button btnRecord;
    private Button btnStop;
    private int iPointsGivenCombined;
    private int iStartingVerseIndex;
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
    private StringBuilder sbErrorIndices;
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
    private boolean bReviewBucketAdvance = false;
    int iPointsGiven = 0;
    private boolean bRecording = false;
    private boolean bRecordingReference = false;
    public boolean bPlaying = false;
    private boolean bReferenceRecorded = false;
    private boolean bPlayingReference = false;
    private boolean bIgnoreReload = false;
    private int iPlayEachEntry = 1;
    private int iPlayCount = 1;
    private int iPlayNext = 0;
    private int iStartIndex = 0;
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
     * Show and hide requests for the soft keyboard that arrive by broadcast.
     */
    BroadcastReceiver showKeyboardBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            txtInput.requestFocus();
            Utilities.ShowKeyboard(FragMemorizeOld.this.context, txtInput);
        }
    };

    BroadcastReceiver hideKeyboardBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utilities.HideKeyboard(FragMemorizeOld.this.context);
        }
    };

    BroadcastReceiver reloadVerseBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloading is skipped while bIgnoreReload is set or the collection has no rows,
            // because loadVerse reads a row at the current index.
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
     * After an edit is cancelled, the menu is rebuilt and typing focus returns to the input.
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
                // If the broadcast carries no index, the current one is kept. The index and the
                // order array are both replaced before loadVerse runs, so it reads the sender's
                // position.
                _verseIndex = intent.getIntExtra("verseIndex", _verseIndex);
                aiRandomVerseIndices = intent.getIntArrayExtra("aiRandomVerseIndices");
                loadVerse();
                // Only verses already marked memorized get credit for an audio review and a new
                // schedule.
                if (rsCollectionVerses.getRow(getVerseIndex()).getData("memorized").equals("1")) {
                    MemoryVerse memoryVerse = new MemoryVerse(context, sVerseGuid);
                    // Points and a stat row are given at most once per hour per verse. The
                    // comparison uses the previous LastMemorizedOn, which is overwritten a few
                    // lines below.
                    if (Utilities.hoursBetween(memoryVerse.LastMemorizedOn.toString(), Utilities.getDateTime()) >= 1) {
                        MemoryVerseStat memoryVerseStat = new MemoryVerseStat(context);
                        memoryVerseStat.MemoryVerseGuid = sVerseGuid;
                        memoryVerseStat.pctAccuracy = "";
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
                    // The next review date must be computed from the old LastMemorizedOn before it
                    // is replaced with the current time. Swapping these steps would schedule from
                    // now instead.
                    memoryVerse.NextReviewOn = Utilities.nextReviewDateForBucket(memoryVerse.CurrentBucket,
                            memoryVerse.LastMemorizedOn);
                    memoryVerse.LastMemorizedOn = Utilities.getDateTime();
                    memoryVerse.save();
                    // Keeps the in-memory row in step with the saved verse, so a later broadcast
                    // within the hour sees the new timestamp and gives no second credit.
                    rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "LastMemorizedOn",
                            memoryVerse.LastMemorizedOn.toString());
                }
                Utilities.HideKeyboard(getActivity());
                // The controls become visible 250 ms after the keyboard is hidden rather than at
                // once.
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
     * Updates the current row's bucket and its review priority when a review changes the bucket.
     */
    BroadcastReceiver reviewBucketChangeBroadcastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sCurrentBucket = intent.getStringExtra("currentBucket");
            // The bucket is always written to the row, even for "-1", "" or "0". Those three
            // values clear the priority instead of setting it.
            rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "currentBucket", sCurrentBucket);
            if (!sCurrentBucket.equals("-1") && !sCurrentBucket.equals("") && !sCurrentBucket.equals("0")) {
                // For any other bucket, priority is the fractional day count from now to
                // nextReviewOn.
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "priority",
                        Float.toString(Utilities.daysBetweenFloat(Utilities.getDateTime(),
                                intent.getStringExtra("nextReviewOn"))));
            } else {
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "priority", null);
            }
        }
    };

    List<Integer> aiVersesToType = new ArrayList<>();
    HashMap<Integer, Integer> dVerseStartIndices = new HashMap<>();
    private int iLeftOffset = 0;

    public FragMemorizeOld() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle("FragMemorize");

        // Cached here because the preference helpers and the dialog below use it.
        context = getActivity();

        // Show dialog if it hasn't been shown yet
        if (!Utilities.GetPreferenceBoolean("TypingScreen", context)) {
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
        sCollectionGuid = getArguments().getString("collectionGuid");
        sForceVerseGuid = getArguments().getString("sForceVerseGuid");
        sVerseGuid = getArguments().getString("memoryVerseGuid");
        // Bundle.getInt gives 0 when "iIndex" is absent, so the first verse is the default. The
        // start index is kept separately because _verseIndex changes as verses are loaded.
        _verseIndex = getArguments().getInt("iIndex");
        iStartingVerseIndex = _verseIndex;
        // Any value for "reviewAll", even an empty string, turns combining on. Only a missing key
        // leaves it off.
        bCombineVerses = getArguments().getString("reviewAll") != null;

		// Data
        LoadCollection(savedInstanceState == null);

		// TypingMode 0, which is also the default when unset, means first-letter-only typing.
		bFirstLetterOnly = Utilities.GetPreferenceInt("TypingMode", 0, context) == 0;

        // The default is true unless IsSamsungGalaxyS4 reports a match. A saved preference always
        // overrides the default.
        bAutoChangeToNumericKeyboard = Utilities.GetPreferenceBoolean("AutoChangeToNumericKeyboard", !Utilities.IsSamsungGalaxyS4(), context);

		// Load key mappings
		LoadKeyMappings();

        resetDataPassingFlags();

        setHasOptionsMenu(true);

		mIsVerseMatched = false;
    }

    @Override
    @TargetApi(11)
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

        // While a modal fragment is showing, the menu is left empty.
        if(!bShowingModalFragment) {
            menu.addSubMenu(0, 11, 0, getResources().getString(R.string.memorize_edit));
            menu.addSubMenu(0, 12, 0, getResources().getString(R.string.memorize_draw));
            // Category items use id 100 plus the category's row index. onOptionsItemSelected maps
            // an item back with id - 100, so rsCategories must still hold these same rows when an
            // item is picked.
            if (rsCollectionVerses.recordCount > 0) {
                rsCategories = ScriptureBrain.getInstance(context).getCategoriesForVerse(rsCollectionVerses.getRow(getVerseIndex()).getData("memoryVerseGuid"));
                for(int iCategory = 0; iCategory < rsCategories.recordCount; iCategory++) {
                    String sCategory = rsCategories.getRow(iCategory).getData("CategoryName");
                    // Skipped categories still use up their index, so ids can have gaps but always
                    // line up with rsCategories rows.
                    if(sCategory != null && !sCategory.equals("Uncategorized")) {
                        menu.addSubMenu(0, 100 + iCategory, 0, sCategory);
                    }
                }
            }

            // Phones in portrait get the three modes as plain items plus an always-shown
            // typing-mode action. Tablets and landscape get a typing-options submenu and the three
            // modes as actions shown if there is room.
            if (!Utilities.isTablet(context) && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                menu.add(0, 14, 0, getResources().getString(R.string.memorize_type_it));
                menu.add(0, 15, 0, getResources().getString(R.string.memorize_it));
                menu.add(0, 16, 0, getResources().getString(R.string.memorize_master_it));

                MenuItem miTitle = menu.add(getResources().getString(R.string.memorize_typing_mode))
                        .setTitle(getResources().getString(R.string.memorize_typing_mode))
                        .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                selectTypingMode();
                                // Returning false lets the item also reach onOptionsItemSelected.
                                // Items added by title alone have id 0, which matches no branch
                                // there.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Ids 11 to 16 must match those given in onCreateOptionsMenu.
        if (id == 11)   {
			// Playback is stopped first so audio does not keep running behind the edit screen.
			StopPlayback();     // Stop playback of audio when opening edit screen

			FragEditVerse fragEditVerse = new FragEditVerse();
			Bundle bundle = new Bundle();
			bundle.putString("verseGuid", sVerseGuid);
			bundle.putInt("from", 1);
			fragEditVerse.setArguments(bundle);

            Utilities.HideKeyboard(context);
            // bVerseLoaded is cleared every time this screen hands off to another fragment.
            bVerseLoaded = false;
			Utilities.transact(context, fragEditVerse, "FragEditVerse");
        }
        else if (id == 12)   {
            // Without a license, an upgrade prompt is shown instead of the illustrations screen.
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
			bundle.putString("collectionGuid", rsCategories.getRow(id - 100).getData("CategoryGuid"));
			fragColletionViewer.setArguments(bundle);
            Utilities.HideKeyboard(context);

            bVerseLoaded = false;
            Utilities.transact(context, fragColletionViewer, "FragCollectionViewer");
		}

        // Every id, handled or not, also goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
