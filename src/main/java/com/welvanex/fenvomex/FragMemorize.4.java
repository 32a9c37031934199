package com.welvanex.fenvomex;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.step_view.StepClickListener;
import com.welvanex.step_view.StepView;

/**
 * Fragment for typing a verse in one of three modes, Type, Memorize and Master, shown as steps 0,
 * 1 and 2 of a StepView, with an audio panel for playing collection entries.
 */
public class FragMemorize extends STFragment implements DbHandlerTask.CallBacks<Void>, View.OnClickListener, StepClickListener{
	private ToggleButton tbPlayReference;
	private ToggleButton tbPlayCollection;
	private ToggleButton tbReferenceDrill;
	private ToggleButton tbShuffle;
	private LinearLayout llPlayOnlyTheNext;
	private LinearLayout llPlayEachEntry;
	private LinearLayout llReferenceDrill;
	private LinearLayout llShuffle;
	private ProgressBar pbPlayNext;
	private TextView tvPlayEachEntry;
	private TextView tvPlayNext;

	private boolean bListenForTextChanges = true;
	private SpannableStringBuilder ssbOriginalText;
	private SpannableStringBuilder ssbCompletedText = null;
	private boolean bShowingModalFragment = false;
	private BitmapDrawable img;
	private Recordset rsCollectionVerses;
    private EditText txtInput;
    private TextView tvOriginal;
    private int iCharacterPosition;
    private int iCurrentChar;
    private int iKeyStrokesCorrect;
    private int iTotalKeyStrokesCorrect;
    private int iTotalBlanksCount;
    private int iWordIndex;
    private StringBuilder sbTypedReference;

    private int iBlanksCount;
    private int iSentenceCount;
    private int iSkippedChars;
    private int iTotalSkippedChars;
    private int iSuccessfullyReviewed;
    private int iPointsGivenCombined;

    private String sFullVerseText;
    private int _verseIndex;
    private String sVerseGuid;
    private String sCollectionGuid;

    private String sMode;
    private View mainView;

    private boolean bCombineVerses;
    private int iStartingVerseIndex;
    private int[] aiRandomVerseIndices;
    private FragmentActivity context;
    private boolean mIsModeSelected;
    private boolean bPlaying = false;
    private LocalBroadcastManager localMgr;
    private boolean bFirstLetterOnly;

    private int iPlayEachEntry = 1;
    /**
     * Zero shows the "zero" text and fills the progress bar; any other count is shown as a number
     * of entries.
     */
    private int iPlayNext = 0;
    private int iStartIndex = 0, selectedStep;
    private StepView mStepView;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d("FragMemorize", "onViewCreated called, savedInstanceState: " + (savedInstanceState != null));

        mainView = view;
        getActivity().invalidateOptionsMenu();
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
        // True only when the bundle holds all three of ssbCompletedText, sbTypedReference and
        // aiSpans; missing any one counts as no saved typing state.
        final boolean bCompletedTextInSavedInstanceState = !(savedInstanceState == null ||
                savedInstanceState.getString("ssbCompletedText") == null ||
                savedInstanceState.getString("sbTypedReference") == null ||
                savedInstanceState.getIntArray("aiSpans") == null);
        // Each flag is cleared before it is acted on, so it fires once; during a configuration
        // change it is left set for the next real view creation.
        if (Preferences.getBoolean("is_from_typing_complete") && getActivity() != null
                && !getActivity().isChangingConfigurations()) {
            Preferences.putBoolean("is_from_typing_complete", false);
            setTypingMode(Preferences.getString("typing_mode"));
            if (mStepView != null) {
                // "Type" matches in any case, but "Memorize" and "Master" must match exactly.
                // Unlike the block further down, this does not update selectedStep.
                if (sMode.equalsIgnoreCase("Type")) {
                    mStepView.setSelectedStep(0);
                } else if (sMode.equals("Memorize")) {
                    mStepView.setSelectedStep(1);
                } else if (sMode.equals("Master")) {
                    mStepView.setSelectedStep(2);
                }
            }
            if (Preferences.getBoolean("is_review_freq_changed", false)) {
                Preferences.putBoolean("is_review_freq_changed", false);
                rsCollectionVerses.replaceObjectInColumnAtRow(getVerseIndex(), "currentBucket", Preferences.getString("set_review_freq"));
                String mNextRenewDate = Preferences.getString("set_next_review_on");
                // An empty next-review date stores a null priority; otherwise priority is the
                // fractional day count from now to that date.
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
                    // Within this branch the flag is always false, so switching typing mode ends
                    // onViewCreated here, before the keyboard is scheduled.
                    if (!bCompletedTextInSavedInstanceState) return;
                }
            }
            if (savedInstanceState != null) {
                sMode = savedInstanceState.getString("sMode");
                // A missing saved mode becomes "" rather than null, so the "Type" default below
                // does not apply and no step is selected.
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
                // Combined text is reloaded only once the index has moved past the starting verse.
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
                ssbCompletedText = new SpannableStringBuilder(savedInstanceState.getString("ssbCompletedText"));
                // ssbOriginalText must be non-null before its length is read and spans are applied
                // below.
                if (ssbOriginalText == null) loadVerse(true);

                int[] iSpans = savedInstanceState.getIntArray("aiSpans");
                Utilities.addCrashReportContext(context, "verseDetails:VerseGUID=" + sVerseGuid + ", CollectionGUID=" + sCollectionGuid + ", tMode=" + sMode);

                int iOriginalTextLength = ssbOriginalText.length();
                // each saved span is stored as a triple: start, end, color
                for (int tI = 0; tI < iSpans.length; tI += 3) {
                    splitSpansFromRange(iSpans[tI], iSpans[tI + 1], ssbOriginalText);
                    // A span ending past the text is shifted left by the overflow so it ends at
                    // the text's end: start 10 and end 25 on 20 characters becomes 5 to 20.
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
                // The flag covers only the synchronous setText; it is back to true before the
                // delayed scroll runs.
                bListenForTextChanges = false;
                tvOriginal.setText(ssbOriginalText);
                tvOriginal.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // ssbCompletedText is read when the runnable fires, not when it is posted.
                        scrollTextIntoView(ssbCompletedText.length());
                    }
                }, 200);
                bListenForTextChanges = true;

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

                // The illustration fades to alpha 15 only after some progress, and only in
                // Memorize or Master.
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
                // 0 gives the zero string, 1 gives "1 " with the singular string, and any other
                // count uses the plural string.
                String mPlayNextChoiceText = iPlayNext == 0 ?
                        getString(R.string.memorize_entries_zero) :
                        iPlayNext + " " +
                                getString((iPlayNext == 1 ? R.string.memorize_entries_one : R.string.memorize_entries_plural));
                tvPlayNext.setText(mPlayNextChoiceText);
                // Max counts the entries after the start index: 10 records starting at index 3
                // gives 6.
                pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
                // A count of zero or less means "all", so the bar is shown full.
                pbPlayNext.setProgress(iPlayNext <= 0 ? pbPlayNext.getMax() : iPlayNext);
                // The sub-options for playing the collection are shown only while that toggle is
                // checked.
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
                // Loads a fresh verse only when the recordset has at least one row.
                if (rsCollectionVerses != null && rsCollectionVerses.recordCount > 0 && !bCompletedTextInSavedInstanceState) {
                    loadVerse(false);
                    txtInput.requestFocus();
                    // Focus is requested a second time after 100 ms in case the first request did
                    // not take.
                    txtInput.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            txtInput.requestFocus();
                        }
                    }, 100);
                }
            }
            // Default to Type when no mode was set, and store it so the preference matches.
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
            // Landscape counts only on phones; tablets always take the portrait layout path here.
            boolean bIsLandscape = !Utilities.isTablet(context) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // The audio panel is hidden when combining verses, or on phone landscape while nothing
            // is playing; the action menu is hidden in both cases.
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
        // Shown after 300 ms, later than the 100 ms focus retry above; paths that return early
        // never schedule it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utilities.ShowKeyboard(context, txtInput);
            }
        }, 300);
    }

}
