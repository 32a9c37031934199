package com.welvanex.fenvomex;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVerseHeatMap;
import com.welvanex.step_view.StepClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragMemorize extends STFragment implements DbHandlerTask.CallBacks<Void>, View.OnClickListener, StepClickListener
{
    private boolean bRandomize, bFirstLetterOnly,
            bShowingModalFragment, bCombineVerses, bRecording, bRecordingReference, bPlaying;
    private Handler mRecColorHandler;
    private MediaRecorder mRecorder;
    private TextView tvOriginal, tvStats;

    private EditText txtInput;
    private ToggleButton tbPlayReference, tbPlayCollection;
    private ImageView btnPlay;

    private Recordset rsCollectionVerses;
    private FragmentActivity context;
    private String sFullVerseText, sForceVerseGuid, sCollectionGuid, sVerseGuid;
    private StringBuilder sbErrorIndices, sbTypedReference;
    private ArrayList<String> asVerseWords;
    private int iVolume, _verseIndex, iPlayEachEntry = 1, iStartingVerseIndex, iStartIndex, iPlayNext,
            iPointsGivenCombined, iWordIndex, iBlanksCount, iCharacterPosition, iCurrentBucket,
            iSuccessfullyReviewed, iSkippedChars, iSentenceCount, iKeyStrokesCorrect, iTotalKeyStrokesCorrect,
            iTotalBlanksCount, iTotalSkippedChars, iCurrentChar, aiRandomVerseIndices[];
    private SpannableStringBuilder ssbOriginalText, ssbCompletedText = null;
    private String sMode;
    private LinearLayout llShuffle, llReferenceDrill, llPlayOnlyTheNext, llPlayEachEntry;
    private ToggleButton tbReferenceDrill,tbShuffle;
    private LocalBroadcastManager localMgr;
    private List<Integer> aiVersesToType = new ArrayList<>();

    private boolean mIsModeSelected;

    /////////////////////////////////////////////////////////
    //
    // Private Functions
    //
    /////////////////////////////////////////////////////////
    private void SetStatusBarText()
    {
        String sStats;
        int iVerseIndex = getVerseIndex();

        // On a bad index or an empty collection, the previous status text is left on screen.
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

            // A null priority means the verse has not been viewed. A bucket of "-1" additionally
            // marks it as never memorized.
            if(sPriority == null)
            {
                String sBucket = rsCollectionVerses.getRow(iVerseIndex).getData("currentBucket");

                if(sBucket != null && sBucket.equals("-1"))
                    bNeverMemorized = true;

                bNeverViewed = true;
            }
            else
            {
                fPriority = Float.parseFloat(sPriority);

                // The priority is in days until the next review, and negative values are overdue.
                // Anything between -1 and 0 counts as due now.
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
                        // The value is truncated, so 2.7 shows as 2 days, and exactly 1 uses the
                        // singular string.
                        int iDays = (int)fPriority;

                        sRelativeDueDate = 	iDays + " " + getString(iDays == 1 ? R.string.memorize_priority_days_one : R.string.memorize_priority_days_plural);//days
                    }
                }
                else
                {
                    // For -3.4, the text begins with "-3" because the number keeps its minus sign.
                    sRelativeDueDate =
                        Integer.toString((int)fPriority) + " " + getString(R.string.memorize_priority_past);//days ago
                }
            }

            String sRelativeDueDateWithTime = "";

            if(!bNeverViewed)
            {
                //report bucket name
                iCurrentBucket = Integer.parseInt(rsCollectionVerses.getRow(iVerseIndex).getData("currentBucket").toString());
                sRelativeDueDateWithTime = Utilities.bucketToFriendlyString(iCurrentBucket, context);
            }

            if(bNeverMemorized)
                sStats = getString(R.string.memorize_review_no);
            else if (bNeverViewed)
                sStats = getString(R.string.memorize_review_not_set);//not set
            else
            {
                // Only a strictly positive priority shows the time remaining. A priority of
                // exactly 0 reads as review now.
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

    private void displayHeatMap(ArrayList<Integer> aiSkippedWordIndices, SpannableStringBuilder ssbFeedback)
    {
        // The heat map shows when the ShowHeatMap preference is on, which defaults to the license
        // state. ProblemAreas always shows it, whatever the preference.
        if(!Preferences.getBoolean("ShowHeatMap", Utilities.isLicensed(context)) && !sMode.equals("ProblemAreas"))
            return;

        String asTimes[][] = new String[5][];

        MemoryVerseHeatMap mvHeatMap;

        // With no verse guid, the heat map is keyed by the collection guid.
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
                        // Earlier attempts weigh more: attempt 1 adds 3, attempt 2 adds 2 and
                        // attempt 3 adds 1. The highest weight is 6, which equals Factorial(3), so
                        // alpha = weight / 6 * 100. For example, a weight of 6 gives alpha 100 and
                        // a weight of 3 gives alpha 50.
                        iWeight += 3 - iAttempt;
                        aiIndices[iAttempt]++;
                    }
                }

                if(iWeight > 0)
                {
                    // setSpan throws if the end goes past the text, so a word that would overrun
                    // the feedback text is left unshaded.
                    if(iPos + asVerseWords.get(iWordIndex).length() <= ssbFeedback.length())
                        ssbFeedback.setSpan(new BackgroundColorSpan(Color.argb((int)(((float)iWeight/Utilities.Factorial(3))*100.0f), 200, 0, 0)), iPos, iPos + asVerseWords.get(iWordIndex).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // In ProblemAreas, weighted words are also made transparent so the user has to
                    // recall them.
                    if(sMode.equals("ProblemAreas") && iPos + asVerseWords.get(iWordIndex).length() <= ssbFeedback.length())
                        ssbFeedback.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iPos, iPos + asVerseWords.get(iWordIndex).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // Skipped words appear in the feedback text with no trailing space, so only the
                // word length is added. Every other word also adds one separating space.
                // aiSkippedWordIndices must be ascending because it is read with a single forward
                // cursor.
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

                if(iWeight > 0 && iCharIndex + 1 <= ssbFeedback.length())
                {
                    ssbFeedback.setSpan(new BackgroundColorSpan(Color.argb((int)(((float)iWeight/Utilities.Factorial(3))*100.0f), 200, 0, 0)), iCharIndex, iCharIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // In letter mode, Memorize hides each weighted letter as well as shading it.
                    if(sMode.equals("Memorize"))
                        ssbFeedback.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iCharIndex, iCharIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

    }

    private void LoadCollection(boolean bSwitchToMode)
    {
        //see if forced Verse/Type mode
        if(sForceVerseGuid != null)
        {
            // A forced single verse is always row 0 of its one-row record set.
            _verseIndex = 0;

            rsCollectionVerses = ScriptureBrain.getInstance(context).loadSingleVerseDS(sForceVerseGuid);

            if(bSwitchToMode)
                sMode = "Type";
        }
        else if(sCollectionGuid.equals("review"))
        {
            rsCollectionVerses = ScriptureBrain.getInstance(getActivity()).getCachedReviewList();

            // Review mode uses an empty mode string.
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

                // Combined typing starts at the first listed verse index, or 0 if none are listed.
                if(bCombineVerses)
                    iStartingVerseIndex = aiVersesToType.isEmpty() ? 0 : aiVersesToType.get(0);
            }

            // The category load is used only when the bundle supplied no record set.
            if(rsCollectionVerses == null)
                if(sCollectionGuid != null)
                    rsCollectionVerses = ScriptureBrain.getInstance(getActivity()).loadVersesInCategory(sCollectionGuid);

            if(rsCollectionVerses == null || rsCollectionVerses.recordCount == 0)
            {
                Log.e("FragMemorize", "Unable to load collection verses for guid: " + sCollectionGuid);
                // Returns before typing_mode is written, so the stored mode is left unchanged.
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

        // The chosen mode is stored so it carries over to later sessions.
        if(bSwitchToMode)
            Preferences.putString("typing_mode", sMode);
    }

    private void SaveHeatMap()
    {
        MemoryVerseHeatMap mvHeatMap = new MemoryVerseHeatMap(context, sVerseGuid);

        // A loaded record with a non-empty guid already exists and is updated; otherwise a new row
        // is created.
        boolean bExistingRecord = mvHeatMap.MemoryVerseGuid != null && !mvHeatMap.MemoryVerseGuid.equals("");

        mvHeatMap.MemoryVerseGuid = sVerseGuid;

        //shift older attempts down and store the latest error indices without the trailing separator
        if(bFirstLetterOnly)
        {
            mvHeatMap.WordsAttempt5 = mvHeatMap.WordsAttempt4;
            mvHeatMap.WordsAttempt4 = mvHeatMap.WordsAttempt3;
            mvHeatMap.WordsAttempt3 = mvHeatMap.WordsAttempt2;
            mvHeatMap.WordsAttempt2 = mvHeatMap.WordsAttempt1;
            // sbErrorIndices ends with a separator, which is cut off here. For example, "3,7," is
            // stored as "3,7". A length of 1 means only the separator is present, so an empty
            // string is stored. Shifting the attempts down drops the oldest one.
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
        // Pending recording color callbacks are removed first so they do not keep running after
        // the recording stops.
        if(mRecColorHandler != null)
            mRecColorHandler.removeCallbacksAndMessages(null);

        if(bRecording)
        {
            try{
                // MediaRecorder.stop throws when nothing usable was recorded. The exception is
                // swallowed so that release and the flag resets below still happen.
                mRecorder.stop();
            }
            catch(Exception ex)
            {

            }
        }

        if(mRecorder != null)
            mRecorder.release();

        // The field is cleared after release so a released recorder is never reused.
        mRecorder = null;

        bRecording = false;

        btnPlay.setEnabled(true);

        Recordset rs = rsCollectionVerses;

        // The in-memory record set is updated to match the database row, so the current screen
        // sees the new recording without reloading.
        rs.replaceObjectInColumnAtRow(getVerseIndex(), bRecordingReference ? "ReferenceAudioRecorded" : "VerseAudioRecorded", "1");

        MemoryVerse mv = new MemoryVerse(context, sVerseGuid);

        if(bRecordingReference)
        {
            mv.ReferenceAudioRecorded = "1";
            mv.LastVerseRecordingDate = Utilities.getDateTime();
        }
        else
        {
            mv.VerseAudioRecorded = "1";
            mv.LastReferenceRecordingDate = Utilities.getDateTime();
        }

        mv.save();

        File f = new File(getFileName(bRecordingReference));

        //upload the new recording
        SyncWorker.startWithFileUpload(context, f.getAbsolutePath());

        // After a verse recording, the user is offered a reference recording unless the caller
        // suppresses the prompt. A reference recording never triggers the prompt.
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
        super.onSaveInstanceState(bundle);

        Log.d("FragMemorize", "onSaveInstanceState called");

        //quick gateway to not saving state
        if(tvOriginal == null)
            return;

        bundle.putInt("iStartingVerseIndex", iStartingVerseIndex);

        //save span information
        ForegroundColorSpan fgSpans[] =  ssbOriginalText.getSpans(0,  ssbOriginalText.length(), ForegroundColorSpan.class);
        int iCount = 3 * fgSpans.length;
        int aiSpans[] = new int[iCount];

        //positions are number of spans times 3 because we're storing three ints for start, end and color
        for(int i = 0; i < iCount; i += 3)
        {
            ForegroundColorSpan colorSpan = fgSpans[i / 3];

            // Transparent and #999999 spans leave their triplet as zeros, so a restore must skip
            // all-zero triplets.
            if(colorSpan.getForegroundColor() != Color.TRANSPARENT && colorSpan.getForegroundColor() != Color.parseColor("#999999"))
            {
                aiSpans[i] = ssbOriginalText.getSpanStart(colorSpan);
                aiSpans[i+1] = ssbOriginalText.getSpanEnd(colorSpan);
                aiSpans[i+2] = colorSpan.getForegroundColor();
            }
        }

        bundle.putIntArray("aiSpans", aiSpans);
        bundle.putString("ssbCompletedText", ssbCompletedText.toString());
        // First-letter mode saves word-level progress, and full-text mode saves character progress
        // along with the verse text.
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

    private void SendAudioControlValues()
    {
        // The collection-only options are shown only while whole-collection playback is on.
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

        // This is sent through the local broadcast manager, so only receivers inside the app get
        // these values.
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


    private void cmdNext(boolean bShowKeyboard)
    {
        // In combined mode, the index does not advance because all the verses are typed together.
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

        // A verse that is not memorized forces Type mode, and that mode is also saved as the
        // stored typing mode.
        if(!rsCollectionVerses.getRow(getVerseIndex()).getData("memorized").equals("1"))
        {
            sMode = "Type";

            Preferences.putString("typing_mode", "Type");
        }

        // The verse is loaded only after the mode is settled, so it opens in the right mode.
        loadVerse(false);

        if(bShowKeyboard)
            Utilities.ShowKeyboard(context, txtInput);
    }
}
