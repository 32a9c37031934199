package com.welvanex.fenvomex;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvanex.DbHandlerTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

    public class FragMemorizeOld extends STFragment implements DbHandlerTask.CallBacks<Void> {
    //region Class level variables
    public String sMode;
    public Recordset rsCollectionVerses;
    public FragmentActivity context;
    public boolean bShowingModalFragment = false;
    private boolean bFirstLetterOnly;
    public String sVerseReference;

    private String sFullVerseText;
    private ArrayList<String> asVerseWords, asVerseReferenceWords;
    private StringBuilder sbTypedReference;
    private int iSuccessfullyReviewed, iKeyStrokesCorrect, iTotalKeyStrokesCorrect, iBlanksCount, iTotalSkippedChars;
    private int iTotalBlanksCount, iSkippedChars, iPointsGivenCombined;
    private TextView tvOriginal;
    private BitmapDrawable img;
    private int iWordIndex, iCharacterPosition, iCurrentChar, iSentenceCount;
    private boolean bListenForTextChanges = true;
    private SpannableStringBuilder ssbCompletedText = null, ssbOriginalText;

    public boolean bRandomize = false;
    private EditText txtInput;
    private boolean bCombineVerses;
    private DbHandlerTask<Void> mTask;
    private ToneGenerator tg = null;
    private boolean bVerseLoaded = false;
    private boolean mIsModeSelected;
    private boolean bRecording = false;
    public boolean bPlaying = false;

    private int iPlayEachEntry = 1;
    private int iPlayNext = 0;
    private int iStartIndex = 0;
    private Intent intStAudioService;
    private int iVolume = 80;

    private ProgressBar pbPlayNext;
    private LinearLayout llPlayOnlyTheNext, llPlayEachEntry, llReferenceDrill, llShuffle, llControls;
    private ToggleButton tbShuffle, tbReferenceDrill, tbPlayCollection, tbPlayReference;

    BroadcastReceiver showKeyboardBroadcastReceiver;
    BroadcastReceiver hideKeyboardBroadcastReceiver;
    BroadcastReceiver reloadVerseBroadcastReceiver;
    BroadcastReceiver verseEditCancelledBroadcastReceiver;
    BroadcastReceiver versePlayingAtIndexBroadcastReceiver;
    BroadcastReceiver reviewBucketChangeBroadcastReciever;

    public int _verseIndex;
    private String sForceVerseGuid;
    private String sCollectionGuid;
    private int iStartingVerseIndex;
    private int[] aiRandomVerseIndices;

    List<Integer> aiVersesToType;
    HashMap<Integer, Integer> dVerseStartIndices;
    //endregion

    private void playAudio() {
        // Playback starts only when the current verse is flagged "1" for recorded audio. Otherwise
        // the user gets a dialog.
        if (rsCollectionVerses.getRow(getVerseIndex()).getData("VerseAudioRecorded").equals("1")) {
            if (tbShuffle.isChecked()) {
                // A fresh random order is made on each play while shuffle is on.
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

            // The extras copy the current settings. Changes made after the service starts are not
            // sent with this intent.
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
            // The controls appear 250 ms after the keyboard is hidden.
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
        // Each colour span touching the range is detached and set again only where it reached
        // outside the range. A span lying wholly inside the range is dropped.
        for (int i = 0; i < spans.length; i++) {
            span = spans[i];
            spanStart = ss.getSpanStart(span);
            spanEnd = ss.getSpanEnd(span);

            // remove original span
            ss.removeSpan(span);

            // add new span that uses the original range minus
            // the new range
            if (spanStart < iNewRangeStart) {
                ss.setSpan(span, spanStart, iNewRangeStart - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (spanEnd > iNewRangeEnd) {
                ss.setSpan(span, iNewRangeEnd, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private void scrollTextIntoView(int iIndex) {
        Layout layout = tvOriginal.getLayout();
        if (layout == null) {
            return;
        }

        // move the input's top margin down to the bottom of the line holding the given offset
        int lineTop = layout.getLineForOffset(iIndex);
        // The input's top margin becomes the bottom pixel of the line holding the offset. If that
        // offset sits on the third line, the input moves to just under that line.
        int lineBottom = layout.getLineBottom(lineTop);
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) txtInput.getLayoutParams();
        margins.topMargin = lineBottom;
        txtInput.setLayoutParams(margins);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().invalidateOptionsMenu();

        // These preference flags are cleared as soon as they are read, so each one takes effect
        // only once.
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
                if (Utilities.GetPreferenceBoolean("is_flash_card", context)) {
                    Utilities.SavePreferenceBoolean("is_flash_card", false, context);
                    loadFlashCards();
                } else {
                    String sTypingMode = Utilities.GetPreferenceString("typing_mode", context);
                    setTypingMode(sTypingMode);
                    // Returning here skips the restore, the audio panel setup and the delayed
                    // keyboard display at the end.
                    return;
                }
            }

            if (savedInstanceState != null) {
                sMode = savedInstanceState.getString("sMode");
                // A missing mode is stored as "" so the equals calls on sMode below cannot hit
                // null.
                if (sMode == null)
                    sMode = "";
                Utilities.SavePreferenceString("typing_mode", sMode, context);
            }
            // State is restored only when all three keys are present. Otherwise the verse is
            // loaded fresh, or nothing is loaded when the recordset is empty.
            if (savedInstanceState != null && savedInstanceState.getString("ssbCompletedText") != null && savedInstanceState.getString("sbTypedReference") != null
                    && savedInstanceState.getIntArray("aiSpans") != null) {
                bShowingModalFragment = savedInstanceState.getBoolean("bShowingModalFragment");
                _verseIndex = savedInstanceState.getInt("_verseIndex");
                iStartingVerseIndex = savedInstanceState.getInt("iStartingVerseIndex");
                aiRandomVerseIndices = savedInstanceState.getIntArray("aiRandomVerseIndices");
                bPlaying = savedInstanceState.getBoolean("bPlaying");
                mIsModeSelected = savedInstanceState.getBoolean("IsModeSelected");
                bFirstLetterOnly = savedInstanceState.getBoolean("bFirstLetterOnly");

                if (bCombineVerses) {
                    if (_verseIndex > iStartingVerseIndex) {
                        LoadCombinedVerseText();
                    }
                }

                if (!bCombineVerses && bPlaying) {
                    ShowAudioPanel();
                }


                if (!bShowingModalFragment) {
                    loadVerse();
                    txtInput.requestFocus();
                }

                ssbCompletedText = new SpannableStringBuilder(savedInstanceState.getString("ssbCompletedText"));
                // Without original text there is nothing to colour, so the spans, counters and
                // audio settings are not restored.
                if (ssbOriginalText == null)
                    return;
                int[] aiSpans = savedInstanceState.getIntArray("aiSpans");
                // aiSpans is packed in triples of start, end and colour, so {0, 5, c1, 5, 12, c2}
                // restores two colour runs. A length that is not a multiple of three runs past the
                // end of the array.
                for (int iPos = 0; iPos < aiSpans.length; iPos = iPos + 3) {
                    // Colour spans already covering this range are cut back first, so the restored
                    // colour is the only one applied inside it.
                    splitSpansFromRange(aiSpans[iPos], aiSpans[iPos + 1], ssbOriginalText);
                    ssbOriginalText.setSpan(new ForegroundColorSpan(aiSpans[iPos + 2]), aiSpans[iPos], aiSpans[iPos + 1], 0);
                }

                bListenForTextChanges = false;
                tvOriginal.setText(ssbOriginalText);
                // The delay gives tvOriginal time to lay out the new text. scrollTextIntoView does
                // nothing while getLayout() is still null.
                tvOriginal.postDelayed(new Runnable() {
                    @Override
                    public void run() {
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
                // The illustration is faded only once typing is under way and only in Memorize or
                // Master mode.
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
                // With 10 records and a start index of 2, the bar's maximum is 7.
                pbPlayNext.setMax(rsCollectionVerses.recordCount - iStartIndex - 1);
                // When iPlayNext is 0 or less, the bar is drawn full.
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
            // Combined verses always hide the panel. Otherwise a landscape phone shows it only
            // while playing.
            if (!bCombineVerses && (Utilities.isTablet(context) || bPlaying || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
                llAudioPanel.setVisibility(View.VISIBLE);
            } else {
                llAudioPanel.setVisibility(View.GONE);
            }

            context.sendBroadcast(new Intent("msg_RequestSwapToActiveVerse"));
        }

        // This runs on every path except the early return above.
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
        super.onResume();
        LocalBroadcastManager.getInstance(context).registerReceiver(showKeyboardBroadcastReceiver, new IntentFilter("msg_ShowKeyboard"));
        LocalBroadcastManager.getInstance(context).registerReceiver(hideKeyboardBroadcastReceiver, new IntentFilter("msg_HideKeyboard"));
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadVerseBroadcastReceiver, new IntentFilter("msg_VerseEdited"));
        LocalBroadcastManager.getInstance(context).registerReceiver(verseEditCancelledBroadcastReceiver, new IntentFilter("msg_VerseCancelled"));
        LocalBroadcastManager.getInstance(context).registerReceiver(reviewBucketChangeBroadcastReciever, new IntentFilter("msg_ReviewBucketChanged"));
        // This receiver is registered on the context rather than LocalBroadcastManager, so onPause
        // must release it with context.unregisterReceiver.
        context.registerReceiver(versePlayingAtIndexBroadcastReceiver, new IntentFilter("msg_VersePlayingAtIndex"));

        try {
            // The ToneGenerator constructor can throw. On failure tg stays null, and onPause
            // checks for that.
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
        super.onPause();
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
            // The tone generator is released on every pause and created again in onResume.
            this.tg.release();
            this.tg = null;
        }
        if (bRecording)
            StopRecording(true);

        if (!Utilities.isLicensed(context)) {
            ActivityMain am = (ActivityMain) context;
            am.showAds();
        }

        // A pending database task is cancelled so it does not finish while the fragment is paused.
        if (mTask != null)
            mTask.cancel(true);
        ActivityMain am = (ActivityMain) context;
        am.showBottomBar();
    }

    private void LoadCombinedVerseText() {
        // Build complete verse text and set initial concealment
        ssbOriginalText = new SpannableStringBuilder();
        // The end reference always comes from the last record, whichever verses are typed.
        String sEndRef = rsCollectionVerses.getRow(rsCollectionVerses.recordCount - 1).getData("refVerseEnd");

        // Every verse from the starting index gets a start offset, including the ones skipped
        // below. A skipped verse shares the offset of the next verse that is appended.
        for (int i = iStartingVerseIndex; i < rsCollectionVerses.recordCount; i++) {
            int iStartIndex = ssbOriginalText.length();
            dVerseStartIndices.put(i, iStartIndex);
            // This needs aiVersesToType to be non-empty. Verses before its first value minus one,
            // or after its last value, are not appended.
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
            // Every verse except the first is preceded by a single space.
            ssbOriginalText.append((i == iStartingVerseIndex ? "" : " "));
            int iRefStart = ssbOriginalText.length();
            int iRefEnd = iRefStart + sRefVerseStart.length();
            ssbOriginalText.append(sRefVerseStart);
            // The verse number is drawn at 45% of the text size.
            ssbOriginalText.setSpan(new RelativeSizeSpan(0.45f), iRefStart, iRefEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Runs of two or more whitespace characters become one space, so "a   b" becomes "a
            // b".
            sFullVerseText = rsCollectionVerses.getRow(i).getData("VerseText").replaceAll("\\s{2,}", " ");
            ssbOriginalText.append(sFullVerseText);

            if (bFirstLetterOnly) {
                String sVerseText = sFullVerseText;
                String sRefVerse = "";

                // Add a space after each character of the reference part
                for (int iPos = 0; iPos < sRefVerseStart.length(); iPos++)
                    sRefVerse += sRefVerseStart.charAt(iPos) + " ";

                // A reference of "17" becomes "1 7 ", so each digit is typed as its own word.
                // Later verses also get a leading space.
                sVerseText = (i == iStartingVerseIndex ? "" : " ") + sRefVerse + sVerseText;
                // The leading space of a later verse makes the first element an empty string.
                // String.split drops only the trailing empty strings.
                asVerseWords = new ArrayList<>(Arrays.asList(sVerseText.split("(?s)[\\s\\r\\n]")));

                // Combined verses carry no separate reference words.
                if (bCombineVerses)
                    asVerseReferenceWords = new ArrayList<>(0);
                else
                    asVerseReferenceWords = new ArrayList<>(Arrays.asList(sVerseReference.split("[\\s:-]")));

                // Parse out words with hypens and add them as separate words
                for (int j = 0; j < asVerseWords.size(); j++) {
                    // A word with text on both sides of a hyphen is split, so "well-known" becomes
                    // "well" and "known". A leading or trailing hyphen does not match.
                    if (asVerseWords.get(j).matches("(.+)-(.+)")) {
                        String[] sSubWords = asVerseWords.get(j).split("-");
                        asVerseWords.remove(j);
                        for (int k = 0; k < sSubWords.length; k++) {
                            asVerseWords.add(j + k, sSubWords[k]);
                        }
                        // j skips past the parts just inserted so they are not tested again.
                        j = j + sSubWords.length - 1;
                    }
                }
            } else {
                // In full-text mode the typed text is the separator, then the verse number, then
                // the verse.
                sFullVerseText = (i == iStartingVerseIndex ? "" : " ") + sRefVerseStart + sFullVerseText;
            }

            // The heat map gets this verse's start offset and the length of its number, so the
            // number can be kept apart from the words.
            displayCombinedHeatMap(ssbOriginalText, rsCollectionVerses.getRow(i).getData("MemoryVerseGuid"), iStartIndex, sRefVerseStart.length());
        }

        for (int i = (aiVersesToType.get(0) == 0 ? 0 : aiVersesToType.get(0) - 1); i < aiVersesToType.size(); i++) {
            if (rsCollectionVerses.getData(i, "Memorized").equalsIgnoreCase("1") && i!=aiVersesToType.get(0) - 1)
                setVerseTextColours(i, sMode);
            else
                setVerseTextColours(i, (sMode.equalsIgnoreCase("Type") ? "Type" : "Memorize"));
        }

        tvOriginal.setText(ssbOriginalText);
        // The title runs from the starting verse to the last record's end verse, in the form "Book
        // 3:16-18".
        sVerseReference = rsCollectionVerses.getRow(iStartingVerseIndex).getData("refBook") + " " + rsCollectionVerses.getRow(iStartingVerseIndex).getData("refChapter") + ":" + rsCollectionVerses.getRow(iStartingVerseIndex).getData("refVerseStart") + "-" + sEndRef;
        setTitle(sVerseReference);
    }
}
