package com.welvanex.fenvomex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvanex.DbHandlerTask;
import com.welvanex.dal.MemoryVerseHeatMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads one verse of a collection, builds its display text with mode-specific hiding and heat map
 * tints, and receives the illustration download through the task callbacks.
 */
public class FragMemorizeOld extends STFragment implements DbHandlerTask.CallBacks<Void> {
    public FragmentActivity context;
    public int _verseIndex;
    public Recordset rsCollectionVerses;
    public String sMode;
    public String sVerseGuid;
    public String sVerseReference;

    private boolean bShowIllustrations;
    private boolean mIsModeSelected;
    private boolean bVibrateOnError;
    private boolean bBeepOnError;

    private StringBuilder sbTypedReference;
    private StringBuilder sbErrorIndices;
    private SpannableStringBuilder ssbOriginalText;

    private boolean bListenForTextChanges = true;
    private int iCharacterPosition;
    private SpannableStringBuilder ssbCompletedText = null;
    private String sVerseText;
    private String sFullVerseText;
    private boolean bCombineVerses;
    private boolean bFirstLetterOnly;

    private ImageView ivIllustration;
    private String sFilePath;
    private DbHandlerTask<Void> mTask;

    private String sTranslation;

    private String sVerseStart;
    private ArrayList<String> asVerseWords;
    private ArrayList<String> asVerseReferenceWords;

    private ArrayList<Integer> aiDashIndices;

    private EditText txtInput;
    private ScrollView svVerseText;
    private TextView tvOriginal;

    private int iBlanksCount;
    private int iCurrentChar;
    private int iKeyStrokesCorrect;
    private int iPointsGivenCombined;
    private int iSentenceCount;
    private int iSkippedChars;
    private int iSuccessfullyReviewed;
    private int iTotalBlanksCount;
    private int iTotalKeyStrokesCorrect;
    private int iTotalSkippedChars;
    private int iWordIndex;

    private boolean bInitialVerseLoad = true;
    private boolean bReviewBucketAdvance = false;

    private void setVerseTextColours(int iVerse, String sMode) {
        // A verse with no recorded start is treated as starting at 0.
        int iStart = dVerseStartIndices.get(iVerse) == null ? 0
                : dVerseStartIndices.get(iVerse);
        int iLength = getVerseLength(iVerse);

        // Verses not in the typing list are hidden in every mode.
        if (!aiVersesToType.contains(iVerse)) {
            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iStart, iStart + iLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (sMode.equals("Master")) {
            ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, ssbOriginalText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (sMode.equals("Memorize")) { //memorize
            // Each match is a run of separators, the shortest non-space token, and then trailing
            // separators or the end. The trailing separators are consumed, so the next word has no
            // leading separator and falls into the gap. Matches and gaps therefore alternate word
            // by word.
            Pattern patternCategoryName = Pattern.compile("(\\s|:|-)+\\S+?((\\s|:|-)+|$)");

            Matcher matcherCategory = patternCategoryName.matcher(ssbOriginalText);
            int iIndex = 0;

            // The flag flips on every call, so each load hides the opposite set of words. In this
            // branch the gaps are hidden and the matches are grey.
            if (Utilities.GetPreferenceBoolean("InvertMemorizeIt", false, context)) {
                Utilities.SavePreferenceBoolean("InvertMemorizeIt", false, context);
                while (matcherCategory.find()) {
                    ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iIndex, matcherCategory.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), matcherCategory.start(), matcherCategory.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    iIndex = matcherCategory.end();
                }
            } else {
                Utilities.SavePreferenceBoolean("InvertMemorizeIt", true, context);
                // Here the matches are hidden and the gaps are grey. Text before the first match
                // stays uncoloured because iIndex is still 0.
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
        // The last verse has no next start, so it ends at the last index of the text (length - 1)
        // rather than at its length.
        return dVerseStartIndices.get(iVerse + 1) != null ? dVerseStartIndices.get(iVerse + 1) : ssbOriginalText.length() - 1;
    }

    private int getVerseLength(int iVerse) {
        return getVerseEndIndex(iVerse) - (dVerseStartIndices.get(iVerse) == null ? 0 : dVerseStartIndices.get(iVerse));
    }

    List<Integer> aiVersesToType;
    HashMap<Integer, Integer> dVerseStartIndices;

    /**
     * Tints the words or characters missed in the first three recorded attempts, using red with
     * alpha set by how early the misses occurred. In ProblemAreas or Memorize it also hides them.
     */
    private void displayCombinedHeatMap(SpannableStringBuilder ssb, String sGuid, int iDashCount, int iDashIndex) {
        MemoryVerseHeatMap mvHeatMap = new MemoryVerseHeatMap(context, sGuid);

        // Five attempts are read, but only the first three are weighted.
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
                    // A cursor moves only when its entry matches, so the stored indices must be
                    // ascending. An entry that never matches stalls that attempt, and none of its
                    // later entries are counted.
                    if (aasAttemptData[iAttempt].length > aiCursor[iAttempt] &&
                            iIndex - ((iDashCount == 0 ? 0 : 1) + iDashIndex) == Integer.parseInt(aasAttemptData[iAttempt][aiCursor[iAttempt]])) {
                        // Earlier attempts weigh more: attempt 1 adds 3, attempt 2 adds 2, attempt
                        // 3 adds 1, so the weight is at most 6, which is 3!. The tint alpha is
                        // weight / 6 * 100: all three attempts give 100, the first alone gives 50,
                        // the third alone gives 16.
                        iWeight += (3 - iAttempt);
                        aiCursor[iAttempt]++;
                    }
                }
                if (iWeight > 0) {
                    int iWordEnd = iWordStart + (asVerseWords.get(iIndex).length() + iDashCount);
                    // Spans past the end of the builder are skipped instead of being set.
                    if (iWordEnd <= ssb.length()) {
                        ssb.setSpan(new BackgroundColorSpan(Color.argb((int) (((float) iWeight / Utilities.Factorial(3)) * 100), 200, 0, 0)), iWordStart + iDashCount, iWordEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // ProblemAreas hides each missed word's text as well as tinting it.
                    if (sMode.equals("ProblemAreas")) {
                        int iEnd = iWordStart + asVerseWords.get(iIndex).length();
                        if (iEnd <= ssb.length()) {
                            ssb.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iWordStart + iDashCount, iEnd + iDashCount, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                // The first word gets an extra position when iDashCount is set. Each later word
                // adds one position for its separator before its own length.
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
                    // Character mode tints one character at a time, offset by iDashCount.
                    if (iIndex + iDashCount + 1 <= ssb.length()) {
                        ssb.setSpan(new BackgroundColorSpan(Color.argb((int) (((float) iWeight / Utilities.Factorial(3)) * 100), 200, 0, 0)), iIndex + iDashCount, iIndex + iDashCount + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Memorize hides each missed character.
                        if (sMode.equals("Memorize")) {
                            ssb.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), iIndex + iDashCount, iIndex + iDashCount + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
        }
    }

    //region Misc Methods

    private int iStartingVerseIndex;
    int iPointsGiven = 0;

    private boolean mIsVerseMatched;
    private boolean bVerseLoaded = false;
    private BitmapDrawable img;

    /**
     * Resets per-verse counters and preferences before reading the verse at getVerseIndex().
     */
    public void loadVerse() {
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
        // Collapses whitespace runs to single spaces, so splitting gives one word per gap and
        // character positions match the displayed text.
        sVerseText = rsCollectionVerses.getRow(getVerseIndex()).getData("VerseText").trim().replaceAll("\\s{2,}", " ");
        sTranslation = rsCollectionVerses.getRow(getVerseIndex()).getData("Abbreviation");
        sVerseStart = rsCollectionVerses.getRow(getVerseIndex()).getData("RefVerseStart");

        updateTitle(sVerseReference);

        if (!mIsModeSelected) {
            // Only when no mode was chosen: memorized verses open in Master. Otherwise the mode
            // stays null until it becomes "Type" further down, which happens only when verses are
            // not combined.
            sMode = rsCollectionVerses.getRow(getVerseIndex()).getData("memorized").equalsIgnoreCase("1") ? "Master" : null;
            if (sMode != null) {
                Utilities.SavePreferenceString("typing_mode", sMode, context);
            }
        }

        if (bCombineVerses) {
            if (bFirstLetterOnly) {
                String sFirstLetters = "";
                // Each character of the verse start is followed by a space, so "16" becomes "1 6
                // ".
                for (int iVerseStartCharIndex = 0; iVerseStartCharIndex < sVerseStart.length(); iVerseStartCharIndex++) {
                    sFirstLetters += sVerseStart.charAt(iVerseStartCharIndex) + " ";
                }
                sVerseText = " " + sFirstLetters + sVerseText;
            } else {
                sVerseText = " " + sVerseStart + sVerseText;
            }

            // Only the first verse of a combined run builds the combined text and resets the
            // running totals. Later verses add to them.
            if (_verseIndex == iStartingVerseIndex) { //first verse of a combined exercise
                svVerseText.post(new Runnable() {
                    public void run() {
                        svVerseText.scrollTo(0, 0);
                    }
                });
                // This runs before the leading space is removed, so the combined text still
                // includes that space. Later verses keep their leading space.
                LoadCombinedVerseText();

                sVerseText = sVerseText.substring(1); //removes leading space
                // The password variation with no suggestions stops the keyboard from proposing or
                // correcting words.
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
                // Skipped on the first load.
                getActivity().invalidateOptionsMenu();
            }
        }

        LoadIllustration();

        ArrayList<Integer> aiERLocations = new ArrayList<>();

        if (bFirstLetterOnly) { // perfect candidate for a class
            sbTypedReference = new StringBuilder();
            asVerseWords = new ArrayList<String>(Arrays.asList(sVerseText.split("(?s)[\\s\\r\\n]")));
            if (bCombineVerses) {
                asVerseReferenceWords = new ArrayList<String>(0);
            } else {
                asVerseReferenceWords = new ArrayList<String>(Arrays.asList(sVerseReference.split("[\\s:-]")));
            }
            aiDashIndices = new ArrayList<Integer>();

            for (int iWordIndex = 0; iWordIndex < asVerseWords.size(); iWordIndex++) {
                // Splits a hyphenated word in place. For "one-on-one" at index 4 this gives "one",
                // "on", "one" at 4 to 6 and records dash indices 6 and 7.
                if (asVerseWords.get(iWordIndex).matches("(.+)-(.+)")) { //should catch a compound dash, ie.  one-on-one
                    String[] sCompounds = asVerseWords.get(iWordIndex).split("-");
                    asVerseWords.remove(iWordIndex);
                    for (int iCompoundIndex = 0; iCompoundIndex < sCompounds.length; iCompoundIndex++) {
                        asVerseWords.add(iWordIndex + iCompoundIndex, sCompounds[iCompoundIndex]);

                        if (iCompoundIndex > 0) {
                            aiDashIndices.add(iWordIndex + 1 + iCompoundIndex); //stores locations (index) of dashes
                        }
                    }
                    // Jumps past the inserted parts; the loop increment then moves to the next
                    // original word.
                    iWordIndex += sCompounds.length - 1; //takes away one since the index is already incremented
                    // One blank is counted per hyphenated word, whatever its number of dashes.
                    iBlanksCount++; //accounts for dash
                }
                // After a split this checks the last inserted part.
                if (!asVerseWords.get(iWordIndex).equals("")) {
                    iBlanksCount++; //accounts for the space between words
                }
            }

            if (!bCombineVerses) {
                for (int iERWordIndex = 0; iERWordIndex < asVerseReferenceWords.size(); iERWordIndex++) {
                    String sERWord = asVerseReferenceWords.get(iERWordIndex);
                    // Multi-digit numbers become one word per digit, so "16" becomes "1", "6".
                    // Each extra digit adds a blank. The recorded location is offset by the verse
                    // word count because the reference words are appended after the verse words.
                    if (sERWord.length() > 1 && Utilities.IsInteger(sERWord)) { //integers must be removed so they can be broken into individual digits
                        aiERLocations.add(asVerseWords.size() + iERWordIndex);
                        String sDigit = sERWord.substring(0, 1); //gets the first digit of an integer
                        asVerseReferenceWords.remove(iERWordIndex);
                        asVerseReferenceWords.add(iERWordIndex, sDigit);
                        for (int iCharIndex = 1; iCharIndex < sERWord.length(); iCharIndex++) {
                            sDigit = sERWord.substring(iCharIndex, iCharIndex + 1);
                            // The pre-increment moves the loop index past the inserted digits.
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
            // Character mode includes the reference unless verses are combined, matching the
            // displayed text.
            sFullVerseText = sVerseText + (bCombineVerses ? "" : (" " + sVerseReference));
        }

        if (!bCombineVerses) {
            // The displayed text is always the verse, a space, then the reference.
            ssbOriginalText = new SpannableStringBuilder(sVerseText + " " + sVerseReference);
            if (sMode == null) {
                sMode = "Type";
                Utilities.SavePreferenceString("typing_mode", sMode, context);
            }

            // Master hides the whole verse and reference.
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

            // The heat map is applied after the mode spans, so its tints sit on top of them.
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
        if (bShowIllustrations) {
            if (rsCollectionVerses.getRow(getVerseIndex()).getData("Illustrated").equals("1")) {
                // Illustrations are cached in app storage as <guid>.png. A missing file starts a
                // background download, and this call shows nothing.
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
                        // Deleting the file sends the recursive call into the download branch.
                        if (file.exists()) {
                            file.delete();
                        }
                        LoadIllustration();
                    } else {
                        ivIllustration.setImageDrawable(img);

                        // In Type mode the illustration is drawn at alpha 15 of 255, about 6%
                        // opacity.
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
        Bitmap bmap;
        try {
            File f = new File(sFilePathLocal);
            // The copy makes a mutable ARGB_8888 bitmap. If the stream cannot be decoded,
            // decodeStream returns null and the copy throws, which the general catch handles.
            bmap = BitmapFactory.decodeStream(new FileInputStream(f)).copy(Bitmap.Config.ARGB_8888, true); //for the .copy to execute the bitmap has to be initially decoded
        } catch (FileNotFoundException e) {
            Log.e("Scripture Typer", "File Read Error ||| " + e.getMessage());
            bmap = null;
        } catch (Exception ee) {
            Log.e("Scripture Typer", "Bitmap.copy error in fragmemorize" + ee.getMessage());
            bmap = null;
        }

        // Always returns a drawable; on failure it wraps a null bitmap.
        return new BitmapDrawable(getResources(), bmap);
    }

}
