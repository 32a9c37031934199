package com.welvanex.fenvomex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerseHeatMap;
import com.welvanex.step_view.StepClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragMemorize extends STFragment implements View.OnClickListener, StepClickListener, DbHandlerTask.CallBacks<Void>
{
    private FragmentActivity context;

    private DbHandlerTask<Void> mTask;
    private String illustration;
    private BitmapDrawable img;
    private ImageView ivIllustration;
    private boolean bBeepOnError;
    private boolean bCombineVerses;
    private boolean bVibrateOnError;
    private boolean bShowIllustrations;
    private boolean bFirstLetterOnly;

    private boolean mIsVerseMatched;
    private boolean mIsModeSelected;

    private String sVerseGuid;
    private String sFullVerseText;
    private String sVerseText;
    private String sVerseReference;
    private ArrayList<String> asVerseWords;
    private ArrayList<String> asVerseReferenceWords;
    private String sVerseStart;
    private ArrayList<Integer> aiDashIndices;
    private String sTranslation;
    private boolean bInitialVerseLoad = true;
    private boolean bReviewBucketAdvance = false;
    private String sMode;
    private TextView tvOriginal;
    private ScrollView svVerseText;
    private SpannableStringBuilder ssbOriginalText;

    private int _verseIndex;
    private int iStartingVerseIndex;
    private Recordset rsCollectionVerses;
    private StringBuilder sbErrorIndices;
    private StringBuilder sbTypedReference;
    private int iBlanksCount;
    private int iCharacterPosition;
    private int iCurrentChar;
    private int iKeyStrokesCorrect;
    private int iSentenceCount;
    private int iSkippedChars;
    private int iWordIndex;
    private int iPointsGivenCombined;
    private int iSuccessfullyReviewed;
    private int iTotalBlanksCount;
    private int iTotalKeyStrokesCorrect;
    private int iTotalSkippedChars;
    private boolean bListenForTextChanges = true;
    private SpannableStringBuilder ssbCompletedText = null;
    private int iPointsGiven = 0;
    private boolean bVerseLoaded = false;

    private HashMap<Integer, Integer> dVerseStartIndices = new HashMap<Integer, Integer>();
    /**
     * Each match is a run of separators, one word, then the following separators. Because the
     * trailing separators are consumed, the next match cannot start on the very next word, so
     * matches land on every second word. For "a b c d e" the matches are " b " and " d ", and "a"
     * is never matched since nothing precedes it.
     */
    private final Pattern pattern = Pattern.compile("(\\s|:|-)+\\S+?((\\s|:|-)+|$)");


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
            Matcher m = pattern.matcher(ssbOriginalText);

            int i = 0;
            // The flag is flipped on every call, so successive loads hide the alternate half of
            // the words.
            if(Preferences.getBoolean("InvertMemorizeIt", false)) {
                Preferences.putBoolean("InvertMemorizeIt", false);

                while (m.find())
                {
                    // Inverted pass: the text between matches (the unmatched words) is hidden and
                    // the matched words are shown grey.
                    ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), i, m.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssbOriginalText.setSpan(new ForegroundColorSpan(Color.parseColor("#999999")), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i = m.end();
                }
            } else
            {
                Preferences.putBoolean("InvertMemorizeIt", true);

                while (m.find())
                {
                    // Normal pass: the matched words are hidden and the gaps between them are
                    // shown grey.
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

    private int getVerseEndIndex(int currentVerseIndex)
    {
        // The verse ends where the next verse starts. The last verse, which has no next entry,
        // ends at length - 1. For example, with starts {0:0, 1:42}, verse 0 ends at 42.
        int iEnd = (dVerseStartIndices.get(currentVerseIndex + 1) != null) ? dVerseStartIndices.get(currentVerseIndex + 1) : ssbOriginalText.length() - 1;
        return iEnd;
    }

    private int getVerseLength(int currentVerseIndex)
    {
        // A verse with no recorded start is treated as starting at 0.
        int iStart = (dVerseStartIndices.get(currentVerseIndex) == null) ? 0 : dVerseStartIndices.get(currentVerseIndex);
        int iEnd = getVerseEndIndex(currentVerseIndex);
        int iLength = iEnd - iStart;
        return iLength;
    }

    private void displayCombinedHeatMap(SpannableStringBuilder ssbOriginal, String sVerseGuid, int iStartingSpannableLocation, int startVerseIXLength)
    {
        // iStartingSpannableLocation = char index of the start of the current verse in the combined text
        // startVerseIXLength = length of the starting verse

        if(!Preferences.getBoolean("ShowHeatMap", Utilities.isLicensed(context)) && !sMode.equals("ProblemAreas")) return;

        MemoryVerseHeatMap oHeatMap = new MemoryVerseHeatMap(context, sVerseGuid);

        // All five attempt lists are read, but only the first three are used below (j < 3).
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

        int[] aiHeatMapLoopIncrements = new int[5];
        // An empty first entry is skipped by starting that list's cursor at 1. Element 0 of each
        // of the first three lists is read here, so each must have at least one entry.
        for(int i = 0; i < 3; i++) {
            if(aasHeatMapWords[i][0].equals("")) aiHeatMapLoopIncrements[i]++;
        }

        if(bFirstLetterOnly) {
            int iLength = 0;
            for (int i = 0; i < asVerseWords.size(); i++) {
                int colorIndex = 0;
                for (int j = 0; j < 3; j++) {
                    // Each cursor only moves forward on a hit, so every list must hold ascending
                    // indices or later hits are never reached.
                    if (aasHeatMapWords[j].length > aiHeatMapLoopIncrements[j]) {
                        // Maps the word index in the combined list back to the index stored for
                        // this verse. Past the start of the combined text, one more is subtracted
                        // for the leading space.
                        if (i - (startVerseIXLength + (iStartingSpannableLocation == 0 ? 0 : 1)) == Integer.parseInt(aasHeatMapWords[j][aiHeatMapLoopIncrements[j]])) {
                            // earlier attempts weigh more: 3 for the first, 2 for the second, 1 for the third
                            colorIndex += 3 - j;
                            aiHeatMapLoopIncrements[j]++;
                        }
                    }
                }

                // colorIndex runs from 1 to 6 (3+2+1). It is divided by Factorial(3) and scaled by
                // 100 to give the alpha, so more early misses give a stronger red.
                if (colorIndex > 0) {
                    // Guards setSpan, which throws if the end is past the buffer length.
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
            // Letter mode walks sFullVerseText one character at a time, and each hit colours a
            // single character.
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
                        // In Memorize mode a problem letter is also hidden, not just highlighted.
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
        // Error indices are reset on every load, including a refresh.
        sbErrorIndices = new StringBuilder(",");

        // A refresh keeps the typing counters, and it skips the guid search by marking the verse
        // as matched.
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

        bVibrateOnError = Preferences.getBoolean("VibrateOnError", true);
        bShowIllustrations = Preferences.getBoolean("ShowIllustrations", true);
        bBeepOnError = Preferences.getBoolean("BeepOnError", false);

        bReviewBucketAdvance = false;
        SetStatusBarText();

        if (!mIsVerseMatched)
        { //looking for a specific verse
            if (!TextUtils.isEmpty(sVerseGuid))
            {
                // Case-insensitive guid lookup. If nothing matches, mIsVerseMatched stays false
                // and the current index is kept.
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

        if (rsCollectionVerses == null || rsCollectionVerses.recordCount == 0 || getVerseIndex() < 0 || getVerseIndex() >= rsCollectionVerses.recordCount)
        {
            Log.e("FragMemorize", "Invalid collection or verse index during loadVerse");
            return;
        }

        sVerseGuid = rsCollectionVerses.getRow(getVerseIndex()).getData("memoryverseguid");

        if(!bCombineVerses)
            loadNotesAndTags();

        sVerseReference = rsCollectionVerses.getRow(getVerseIndex()).getData("Reference");
        sVerseText = rsCollectionVerses.getRow(getVerseIndex()).getData("VerseText");
        // Whitespace is collapsed to single spaces. The word split below and the heat map's
        // one-char-per-space arithmetic depend on this.
        sVerseText = sVerseText.trim().replaceAll("\\s{2,}"," "); // Remove any double (or more) spaces
        sTranslation = rsCollectionVerses.getRow(getVerseIndex()).getData("Abbreviation");
        sVerseStart = rsCollectionVerses.getRow(getVerseIndex()).getData("RefVerseStart");

        updateTitle(sVerseReference);

        if(!mIsModeSelected)
        {
            // A verse already marked memorized ("1") opens in Master mode. Otherwise the mode
            // stays null and becomes "Type" further down for standalone verses.
            sMode = (rsCollectionVerses.getRow(getVerseIndex()).getData("memorized").equalsIgnoreCase("1")? "Master" : null);

            if (sMode != null) Preferences.putString("typing_mode", sMode);
        }

        // Handle Combined View
        if(bCombineVerses)
        {
            // In first-letter mode the verse start is spaced out letter by letter
            if(bFirstLetterOnly)
            {
                int j = 0;
                String sReferenceStart = "";
                // Spaces out the verse start for typing letter by letter. For example, "12"
                // becomes "1 2 ", and sVerseText becomes " 1 2 " + text.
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

            // Only the first verse of a combined run builds the combined text and resets the
            // running totals. Later verses add to them.
            if(_verseIndex == iStartingVerseIndex)
            {
                // Posted so the scroll runs after the view has been laid out with the new text.
                svVerseText.post(new Runnable() {
                    @Override
                    public void run() {
                        svVerseText.scrollTo(0, 0);
                    }
                });

                LoadCombinedVerseText(bRefresh);
                // Only the starting verse loses the leading space. For later verses the split
                // below yields an empty first word, which is not counted as a blank.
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
            // Splits on single whitespace characters. Because runs were collapsed above, no empty
            // words appear apart from a leading one.
            asVerseWords = new ArrayList<String>(Arrays.asList(sVerseText.split("(?s)[\\s\\r\\n]")));
            if(bCombineVerses)
                this.asVerseReferenceWords = new ArrayList<String>(0);
            else
                this.asVerseReferenceWords = new ArrayList<String>(Arrays.asList(sVerseReference.split("[\\s:-]")));

            // For hyphenated words, we split them into separate words split on the hyphen and remember the locations of the
            // individual dashes
            aiDashIndices = new ArrayList<Integer>();

            for (int i=0; i<asVerseWords.size(); i++)
            {
                // "(.+)-(.+)" needs text on both sides, so a word with a leading or trailing dash
                // is not split.
                if (asVerseWords.get(i).matches("(.+)-(.+)"))
                {
                    // For example, "long-suffering" becomes "long" and "suffering" in place of the
                    // original word.
                    String[] wz = asVerseWords.get(i).split("-");
                    asVerseWords.remove(i);    // remove the hyphenated word and replace it with the individual split words
                    for (int j = 0; j < wz.length; j++)
                    {
                        asVerseWords.add(i + j, wz[j]);
                        if(j > 0) { aiDashIndices.add(i + 1 + j); } // store the index of each dash so we can blip it in as we're typing
                    }
                    // Jumps to the last inserted part so the parts are not examined again.
                    i = i + wz.length - 1;
                    iBlanksCount++;
                }
                if (!asVerseWords.get(i).equals("")) iBlanksCount++;
            }

            if(!bCombineVerses) {
                // If not combined, we add the refwords to the verse words
                for (int i = 0; i < this.asVerseReferenceWords.size(); i++) {
                    String s = this.asVerseReferenceWords.get(i);
                    // Multi-digit reference numbers are split so each digit is its own blank. For
                    // example, "John 3:16" gives "John", "3", "1", "6".
                    if (s.length() > 1 && Utilities.IsInteger(s)) {         // numbers are split into single digits
                        // Records the position of the number's first digit in the final combined
                        // list, counting the verse words that come before it.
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
                    // Empty pieces from the reference split are kept in the list but not counted
                    // as blanks.
                    if (!this.asVerseReferenceWords.get(i).equals("")) iBlanksCount++;
                }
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
            // The displayed text must match sFullVerseText in length so the heat map and colour
            // spans line up.
            ssbOriginalText = new SpannableStringBuilder(sVerseText + " " + sVerseReference) ;

            if (sMode == null) {
                sMode = "Type";
                Preferences.putString("typing_mode", "Type");
            }
            if (sMode.equals("Master")) ssbOriginalText.setSpan(new ForegroundColorSpan(Color.TRANSPARENT), 0, (sVerseText + " " + sVerseReference).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            else if (sMode.equals("Memorize")) {
                // Same alternate-word hiding as in setVerseTextColours, applied to the standalone
                // text. It also flips the shared InvertMemorizeIt flag.
                Pattern p = Pattern.compile("(\\s|:|-)+\\S+?((\\s|:|-)+|$)");
                Matcher m = p.matcher(sVerseText + " " + sVerseReference);

                int i = 0;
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
        bListenForTextChanges = true;

        bInitialVerseLoad = false;
        bVerseLoaded = true;

    } // END LOADVERSE

    // Arrow animation is not implemented yet
    private void FlashArrows() {
        int i = rsCollectionVerses.recordCount;
    }

    /**
     * Shows the verse's illustration from the app's files directory (named by verse guid). If the
     * file is not there yet, a download task is started.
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
                // In Type mode the picture is drawn faint (alpha 15 of 255) so it does not compete
                // with the text. Other modes use 100.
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

    private void applyGreyFilter()
    {
        if (ivIllustration != null)
        {
            String hexColor = "#B0B0B0"; // Grey color filter
            int filterColor = Color.parseColor(hexColor);
            // SRC_IN replaces every visible pixel with the grey and keeps the pixel's alpha,
            // leaving a grey silhouette.
            ivIllustration.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }

    }
    private BitmapDrawable bitmapToDrawable(String illustration)
    {
        Bitmap myBitmap;
        try
        {
            File f = new File(illustration);
            Bitmap bm = BitmapFactory.decodeStream(new FileInputStream(f));
            // Copies the bitmap into a mutable ARGB_8888 bitmap. If decodeStream returns null for
            // undecodable data, the copy call throws and the generic catch below handles it.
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
        return new BitmapDrawable(getResources(), myBitmap);
    }
}
