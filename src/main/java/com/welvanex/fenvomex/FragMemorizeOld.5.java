package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvanex.DbHandlerTask;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVerseHeatMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Typing and memorization screen for one verse or a collection. It keeps typing progress, heat map
 * highlighting and audio recording state.
 */
public class FragMemorizeOld extends STFragment implements DbHandlerTask.CallBacks< Void > {
    // views
    private Button btnPlay;
    private Button btnRecord;
    private EditText txtInput;
    private LinearLayout llPlayOnlyTheNext;
    private LinearLayout llPlayEachEntry;
    private LinearLayout llReferenceDrill;
    private LinearLayout llShuffle;
    private ToggleButton tbPlayReference;
    private ToggleButton tbPlayCollection;
    private ToggleButton tbReferenceDrill;
    private ToggleButton tbShuffle;
    private TextView tvOriginal;
    private TextView tvStats;

    // data
    public int _verseIndex;
    private ArrayList< String > asVerseWords;
    private boolean bCombineVerses;
    private boolean bFirstLetterOnly;
    private boolean bRecording = false;
    private boolean bRecordingReference = false;
    private boolean bReviewing;
    private boolean mIsModeSelected;
    private int[] aiRandomVerseIndices;
    public FragmentActivity context;
    private int iBlanksCount;
    private int iCharacterPosition;
    private int iCurrentChar;
    private int iKeyStrokesCorrect;
    private int iPlayEachEntry = 1;
    private int iPlayNext = 0;
    private int iPointsGivenCombined;
    private int iSentenceCount;
    private int iSkippedChars;
    private int iStartIndex = 0;
    private int iStartingVerseIndex;
    private int iSuccessfullyReviewed;
    private int iTotalBlanksCount;
    private int iTotalKeyStrokesCorrect;
    private int iTotalSkippedChars;
    private int iVolume = 80;
    private int iWordIndex;
    private MediaRecorder mRecorder;
    public Recordset rsCollectionVerses;
    private SpannableStringBuilder ssbCompletedText = null;
    private SpannableStringBuilder ssbOriginalText;
    private StringBuilder sbErrorIndices;
    private StringBuilder sbTypedReference;
    private String sCollectionGuid;
    private String sForceVerseGuid;
    private String sFullVerseText;

    public String sVerseGuid;
    public String sMode;
    public boolean bRandomize = false;
    public int iCurrentBucket;

    public boolean bShowingModalFragment = false;
    public boolean bPlaying = false;

    List< Integer > aiVersesToType;

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // Only save state once the views are set up
        if ( tvOriginal != null) {
            // save the individual variables
            outState.putInt( "iStartingVerseIndex", iStartingVerseIndex );

            // save the list of color spans so they can be reapplied
            ForegroundColorSpan[] foregroundSpans = ssbOriginalText.getSpans( 0, ssbOriginalText.length(), ForegroundColorSpan.class );
            // Three ints per span: start, end, color. Two spans give an array of 6. Skipped spans
            // keep their triple as 0, 0, 0 because a new int array starts zeroed.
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
 
            // The reference toggle is saved by its label text, not by its checked state.
            outState.putString("Audio_PlayReference", tbPlayReference.getText().toString());
            outState.putBoolean("Audio_PlayEntireCollection", tbPlayCollection.isChecked());
            outState.putBoolean("Audio_ReferenceDrill", tbReferenceDrill.isChecked());
            outState.putBoolean("Audio_Shuffle", tbShuffle.isChecked());
            outState.putInt("Audio_PlayEachEntry", iPlayEachEntry);
            outState.putInt("Audio_StartIndex",iStartIndex);
            outState.putInt("Audio_PlayNext",iPlayNext);
        }
    }


    /**
     * Builds the review-schedule line for the current verse from its Memorized, priority and
     * currentBucket columns.
     */
    private void SetStatusBarText() {
        String sStatusText = "";
        String sFriendlyReviewIn = "";

        // Update the status bar text
        if ( rsCollectionVerses.getRow( getVerseIndex() ).getData( "Memorized" ).equals( "1" ) ) {
            int iNoReview = 0;
            int iNotSet = 0;
            float fPriority;
            String sPriority = rsCollectionVerses.getRow( getVerseIndex() ).getData( "priority" );
            // A null priority means no schedule is set. A currentBucket of "-1" additionally marks
            // the verse as excluded from review.
            if ( sPriority == null ) {
                sPriority = rsCollectionVerses.getRow( getVerseIndex() ).getData( "currentBucket" );
                if ( sPriority != null && sPriority.equals( "-1" ) )
                    iNoReview = 1;
                iNotSet = 1;
                sPriority = getResources().getString( R.string.memorize_priority_no );
                fPriority = 0;
            } else {
                fPriority = Float.parseFloat( sPriority );
                // Values strictly between -1 and 0 read as due now. Values of -1 or less fall to
                // the past-due text with the value truncated to an int.
                if ( fPriority > -1 && fPriority < 0 ) {
                    sPriority = getResources().getString( R.string.memorize_priority_now );
                } else if ( fPriority >= 0 ) {
                    if ( fPriority < 1 ) {
                        // A priority below 1 is multiplied by 24 to express it in hours. Under one
                        // hour it is shown in minutes. For example, 0.5 becomes 12 hours, and 0.02
                        // becomes 0.48 hours, shown as 28 minutes. Values of 1 or more keep the
                        // raw priority string.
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
            // currentBucket is parsed only when a priority exists, so a verse with no priority
            // never sets iCurrentBucket here.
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

    /**
     * Paints a red background over words or letters missed in recent attempts. ssbOriginalText is
     * changed in place.
     */
    private void displayHeatMap( ArrayList< Integer > aiRemoveIndices, SpannableStringBuilder ssbOriginalText ) {
        // The empty branch means nothing is painted unless the heat map preference is on or the
        // mode is ProblemAreas.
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
            // Only the three most recent attempts are scanned. Attempts 4 and 5 are loaded but
            // never read.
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
                        // Each attempt's cursor only moves forward when the current word index
                        // equals its next stored index. Stored indices must therefore be
                        // ascending, and an entry that is out of order or already passed stops
                        // that attempt from highlighting anything later.
                        if (asCursor[iMemoryIndex].length > aiCursor[iMemoryIndex] && iWordIndex == Integer.parseInt(asCursor[iMemoryIndex][aiCursor[iMemoryIndex]])) {
                            // Weights are 3, 2 and 1 from newest to oldest attempt, so a spot
                            // missed in all three scores 6. Divided by 6 and scaled by 100, that
                            // gives an alpha of at most 100 out of 255. For example, a miss in
                            // only the two newest attempts scores 3+2=5, giving an alpha of 83.
                            iPercent += (3 - iMemoryIndex);
                            aiCursor[iMemoryIndex]++;
                        }
                    }

                    if (iPercent > 0) {
                        // Span ends are checked against the text length so a word beyond the
                        // displayed text is not painted.
                        if ((iCharsSkipped + asVerseWords.get(iWordIndex).length()) <= ssbOriginalText.length())
                            ssbOriginalText.setSpan(new BackgroundColorSpan(Color.argb((int) (((float) iPercent / Utilities.Factorial(3)) * (float) 100), 200, 0, 0)), iCharsSkipped, iCharsSkipped + asVerseWords.get(iWordIndex).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (sMode.equals("ProblemAreas")) // hide the word's text, leaving only the highlight
                            if ((iCharsSkipped + asVerseWords.get(iWordIndex).length()) <= ssbOriginalText.length())
                                ssbOriginalText.setSpan(new ForegroundColorSpan(0), iCharsSkipped, iCharsSkipped + asVerseWords.get(iWordIndex).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // aiRemoveIndices is walked in step with the words, so it must be ascending. A
                    // removed word contributes its length with no trailing space.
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
                        // Character indices come from sFullVerseText but are applied to
                        // ssbOriginalText, so only indices inside the displayed text are painted.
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

    /**
     * Chooses the recordset in this order: forced verse, review list, Master collection, then the
     * passed or queried category. With bInitializing set, it also picks the starting mode.
     */
    private void LoadCollection(boolean bInitializing) {
        // Change the mode in memory if needed
        if ( sForceVerseGuid != null ) {
            // A forced single verse takes precedence over any collection. Its recordset has one
            // row, so the index resets to 0.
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
                    // A recordset passed in the arguments is preferred. The category query below
                    // runs only when none was supplied.
                    rsCollectionVerses = (Recordset) bInitValues.getSerializable( "record_set" );
                    aiVersesToType = bInitValues.getIntegerArrayList( "ai_verses" );
                    if ( aiVersesToType == null)
                        aiVersesToType = new ArrayList<>();

                    if ( bCombineVerses ) {
                        // Combined typing starts at the first listed verse, or at 0 when the list
                        // is empty.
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
        // The chosen mode is persisted only on the initial load, so reloading keeps whatever mode
        // the user switched to.
        if ( bInitializing ) {
            Utilities.SavePreferenceString( "typing_mode", sMode, context );
        }
    }

    /**
     * Records this attempt's error indices as the newest of five stored attempts, keeping the word
     * list and the letter list separately.
     */
    private void SaveHeatMap() {
        MemoryVerseHeatMap mvh = new MemoryVerseHeatMap(context, sVerseGuid);
        // A missing or empty guid means no stored heat map exists yet, so the record is created
        // instead of updated.
        boolean bCreateRecord = (mvh.MemoryVerseGuid == null || mvh.MemoryVerseGuid.equals(""));

        mvh.MemoryVerseGuid = sVerseGuid;
        if (bFirstLetterOnly) {
            // Attempts shift down by one slot each save. The oldest value in slot 5 is discarded,
            // and slot 1 receives this attempt.
            mvh.WordsAttempt5 = mvh.WordsAttempt4;
            mvh.WordsAttempt4 = mvh.WordsAttempt3;
            mvh.WordsAttempt3 = mvh.WordsAttempt2;
            mvh.WordsAttempt2 = mvh.WordsAttempt1;
            // The error list is built with a trailing comma, which is cut off here, so "3,7," is
            // stored as "3,7". A one-character builder is stored as an empty string.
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

    /**
     * Ends a verse or reference recording, marks it recorded locally and in the database, then
     * queues the file for upload.
     */
    private void StopRecording( boolean bSkipPrompt ) {
        btnRecord.setText( getResources().getString( R.string.memorize_rec ) );
        // stop recording and free up resources
        if ( bRecording) {
            // MediaRecorder.stop() throws a RuntimeException when nothing usable was recorded. The
            // exception is ignored so the recorder is still released below.
            try {
                mRecorder.stop();
            } catch (Exception ex) {
            }
        }

        // Release runs whether or not recording started, and the field is cleared so a later start
        // builds a new recorder.
        if ( mRecorder != null ) {
            mRecorder.release();
        }
        mRecorder = null;
        bRecording = false;
        btnPlay.setEnabled( true );
        btnRecord.getBackground().setColorFilter( null );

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

        // The file is queued first, then uploads are processed off the UI thread so network work
        // does not block the fragment.
        ScriptureBrain.getInstance( context ).queueMediaUpload( fileTemp.getAbsolutePath() );
        AsyncTask< Void, Integer, Void > asyncTaskProcessMediaUploads = new AsyncTask< Void, Integer, Void >() {
            @Override
            protected Void doInBackground( Void... params ) {
                ScriptureBrain.getInstance( context ).processMediaUploads();
                return null;
            }

        };
        asyncTaskProcessMediaUploads.execute();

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
        // The collection playback options are shown only while whole-collection playback is on.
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
        // Receivers of this broadcast read these extra keys by name, so the keys must match on
        // both sides.
        Intent intent = new Intent( "msg_SendAudioControlValues" ).putExtra( "iVolume", iVolume ).putExtra( "iStartIndex", iStartIndex ).putExtra( "iPlayNext", iPlayNext ).putExtra( "sPlayReference", tbPlayReference.getText().toString() ).putExtra( "bRandomize", tbShuffle.isChecked() )
                .putExtra( "bPlayEntireCollection", tbPlayCollection.isChecked() ).putExtra( "bReferenceDrill", tbReferenceDrill.isChecked() ).putExtra( "iPlayEachEntry", iPlayEachEntry ).putExtra( "aiRandomVerseIndices", aiRandomVerseIndices );
        context.sendBroadcast( intent );
    }

    public void cmdNext(boolean showKeyboard) {
        // In combined mode the index is not advanced here.
        if ( bCombineVerses == false ) {
            _verseIndex++;
            // Past the last record, playback wraps to iStartingVerseIndex rather than 0, and the
            // random order is regenerated when shuffling.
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
        if ( bCombineVerses ) {
            // Restart the current verse (unless we're at the beginning of a verse, then jump back to the previous one)
            if ( (bFirstLetterOnly && iWordIndex > 0) || (!bFirstLetterOnly && iCurrentChar > 0) ) {
                // find where the current verse starts
                RelativeSizeSpan[] spanArray = ssbOriginalText.getSpans( 0, ssbCompletedText.length(), RelativeSizeSpan.class );
                // The last RelativeSizeSpan inside the typed range marks where the current verse
                // begins. One is subtracted for the leading space before every verse except the
                // starting one.
                int iInitialLength = ssbOriginalText.getSpanStart( spanArray[ spanArray.length - 1 ] ) - (_verseIndex == iStartingVerseIndex ? 0 : 1); // accounts for the removed leading space, if needed
                int iFinalLength = ssbCompletedText.length();
                // delete the text typed for this verse
                ssbCompletedText.delete( iInitialLength, iFinalLength );

                // update the indexes that track the user's current typing position
                iCharacterPosition = ssbCompletedText.length();

                // offset the decrement below so the current verse is reloaded
                _verseIndex++;

                splitSpansFromRange( iInitialLength, iFinalLength, ssbOriginalText );
                // The removed range is made transparent again, so its text is hidden until it is
                // retyped.
                ssbOriginalText.setSpan( new ForegroundColorSpan( 0 ), iInitialLength, iFinalLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

                tvOriginal.setText( ssbOriginalText );

            } else // remove the previous verse's text and reload it
                if ( _verseIndex == iStartingVerseIndex )
                    return;
                else {
                    // find where the previous verse starts
                    RelativeSizeSpan[] spanArray = ssbOriginalText.getSpans( 0, ssbCompletedText.length(), RelativeSizeSpan.class );
                    // Same as the restart case, but the verse being removed is the previous one.
                    // The leading-space adjustment is skipped only when that previous verse is the
                    // starting verse.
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
        // Stepping back past the starting verse wraps to the last record and reshuffles when
        // random order is on.
        if ( _verseIndex < iStartingVerseIndex ) {
            _verseIndex = rsCollectionVerses.recordCount - 1;
            if ( bRandomize ) {
                loadRandomVerseIndices();
            }
        }
        loadVerse();
    }

}
