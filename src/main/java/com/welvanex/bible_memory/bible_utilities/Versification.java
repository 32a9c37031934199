/*
 * Holds the reader's position and the fixed Bible tables in one instance, made on first use. The
 * constructor registers the translations and derives per-book chapter counts from VERSE_COUNTS,
 * plus a flat array of verse counts per chapter. It then restores the position from Preferences,
 * so Preferences.init (done in AppController.onCreate) must run first. Each position setter writes
 * through to Preferences under the key the constructor reads back. loadBibleChapter finds the
 * translation's directory, parses its styles and then the requested chapter, and passes both to
 * the listener.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.welvanex.AppController;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.fenvomex.Utilities;

import java.io.File;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Bible reader's model: the current translation, book, chapter, verse and pager position, the
 * book tables and the translations on offer. Book index 0 is the title section ("Title": chapter 1
 * the title page, chapter 2 the copyright page, chapter -1 the licence); 1 to 66 are Genesis to
 * Revelation.
 */
public class Versification {

    // KJV is free; the others are sold per translation (BillingManager)
    public static String[] sBibleList = {"CSB", "ESV", "KJV", "LSB", "NASB", "NASB2020", "NIV", "NKJV"};

    /**
     * Splitting gives 67 entries, Title and then the 66 books, in the same order as
     * USX_BOOK_CODES, so one index addresses both arrays.
     */
    private static final String[] BOOK_NAMES = ("Title,Genesis,Exodus,Leviticus,Numbers,Deuteronomy,Joshua,Judges,Ruth,"
            + "1 Samuel,2 Samuel,1 Kings,2 Kings,1 Chronicles,2 Chronicles,Ezra,Nehemiah,Esther,Job,Psalm,Proverbs,"
            + "Ecclesiastes,Song of Solomon,Isaiah,Jeremiah,Lamentations,Ezekiel,Daniel,Hosea,Joel,Amos,Obadiah,Jonah,"
            + "Micah,Nahum,Habakkuk,Zephaniah,Haggai,Zechariah,Malachi,Matthew,Mark,Luke,John,Acts,Romans,"
            + "1 Corinthians,2 Corinthians,Galatians,Ephesians,Philippians,Colossians,1 Thessalonians,2 Thessalonians,"
            + "1 Timothy,2 Timothy,Titus,Philemon,Hebrews,James,1 Peter,2 Peter,1 John,2 John,3 John,Jude,Revelation").split(",");

    /**
     * Index 0 is FRT for the Title, and index 19 is PSA for Psalm.
     */
    private static final String[] USX_BOOK_CODES = ("FRT GEN EXO LEV NUM DEU JOS JDG RUT 1SA 2SA 1KI 2KI 1CH 2CH EZR NEH EST "
            + "JOB PSA PRO ECC SNG ISA JER LAM EZK DAN HOS JOL AMO OBA JON MIC NAM HAB ZEP HAG ZEC MAL MAT MRK LUK JHN "
            + "ACT ROM 1CO 2CO GAL EPH PHP COL 1TH 2TH 1TI 2TI TIT PHM HEB JAS 1PE 2PE 1JN 2JN 3JN JUD REV").split(" ");

    // Verses per chapter, one string per book from Genesis
    private static final String[] VERSE_COUNTS = {
            "31 25 24 26 32 22 24 22 29 32 32 20 18 24 21 16 27 33 38 18 34 24 20 67 34 35 46 22 35 43 55 32 20 31 29 43 36 30 23 23 57 38 34 34 28 34 31 22 33 26",
            "22 25 22 31 23 30 25 32 35 29 10 51 22 31 27 36 16 27 25 26 36 31 33 18 40 37 21 43 46 38 18 35 23 35 35 38 29 31 43 38",
            "17 16 17 35 19 30 38 36 24 20 47 8 59 57 33 34 16 30 37 27 24 33 44 23 55 46 34",
            "54 34 51 49 31 27 89 26 23 36 35 16 33 45 41 50 13 32 22 29 35 41 30 25 18 65 23 31 40 16 54 42 56 29 34 13",
            "46 37 29 49 33 25 26 20 29 22 32 32 18 29 23 22 20 22 21 20 23 30 25 22 19 19 26 68 29 20 30 52 29 12",
            "18 24 17 24 15 27 26 35 27 43 23 24 33 15 63 10 18 28 51 9 45 34 16 33",
            "36 23 31 24 31 40 25 35 57 18 40 15 25 20 20 31 13 31 30 48 25", "22 23 18 22",
            "28 36 21 22 12 21 17 22 27 27 15 25 23 52 35 23 58 30 24 42 15 23 29 22 44 25 12 25 11 31 13",
            "27 32 39 12 25 23 29 18 13 19 27 31 39 33 37 23 29 33 43 26 22 51 39 25",
            "53 46 28 34 18 38 51 66 28 29 43 33 34 31 34 34 24 46 21 43 29 53",
            "18 25 27 44 27 33 20 29 37 36 21 21 25 29 38 20 41 37 37 21 26 20 37 20 30",
            "54 55 24 43 26 81 40 40 44 14 47 40 14 17 29 43 27 17 19 8 30 19 32 31 31 32 34 21 30",
            "17 18 17 22 14 42 22 18 31 19 23 16 22 15 19 14 19 34 11 37 20 12 21 27 28 23 9 27 36 27 21 33 25 33 27 23",
            "11 70 13 24 17 22 28 36 15 44", "11 20 32 23 19 19 73 18 38 39 36 47 31",
            "22 23 15 17 14 14 10 17 32 3",
            "22 13 26 21 27 30 21 22 35 22 20 25 28 22 35 22 16 21 29 29 34 30 17 25 6 14 23 28 25 31 40 22 33 37 16 33 24 41 30 24 34 17",
            "6 12 8 8 12 10 17 9 20 18 7 8 6 7 5 11 15 50 14 9 13 31 6 10 22 12 14 9 11 12 24 11 22 22 28 12 40 22 13 17 13 11 5 26 17 11 9 14 20 23 19 9 6 7 23 13 11 11 17 12 8 12 11 10 13 20 7 35 36 5 24 20 28 23 10 12 20 72 13 19 16 8 18 12 13 17 7 18 52 17 16 15 5 23 11 13 12 9 9 5 8 28 22 35 45 48 43 13 31 7 10 10 9 8 18 19 2 29 176 7 8 9 4 8 5 6 5 6 8 8 3 18 3 3 21 26 9 8 24 13 10 7 12 15 21 10 20 14 9 6",
            "33 22 35 27 23 35 27 36 18 32 31 28 25 35 33 33 28 24 29 30 31 29 35 34 28 28 27 28 27 33 31",
            "18 26 22 16 20 12 29 17 18 20 10 14", "17 17 11 16 16 13 13 14",
            "31 22 26 6 30 13 25 22 21 34 16 6 22 32 9 14 14 7 25 6 17 25 18 23 12 21 13 29 24 33 9 20 24 17 10 22 38 22 8 31 29 25 28 28 25 13 15 22 26 11 23 15 12 17 13 12 21 14 21 22 11 12 19 12 25 24",
            "19 37 25 31 31 30 34 22 26 25 23 17 27 22 21 21 27 23 15 18 14 30 40 10 38 24 22 17 32 24 40 44 26 22 19 32 21 28 18 16 18 22 13 30 5 28 7 47 39 46 64 34",
            "22 22 66 22 22",
            "28 10 27 17 17 14 27 18 11 22 25 28 23 23 8 63 24 32 14 49 32 31 49 27 17 21 36 26 21 26 18 32 33 31 15 38 28 23 29 49 26 20 27 31 25 24 23 35",
            "21 49 30 37 31 28 28 27 27 21 45 13", "11 23 5 19 15 11 16 14 17 15 12 14 16 9", "20 32 21",
            "15 16 15 13 27 14 17 14 15", "21", "17 10 10 11", "16 13 12 13 15 16 20", "15 13 19", "17 20 19",
            "18 15 20", "15 23", "21 13 10 14 11 15 14 23 17 12 17 14 9 21", "14 17 18 6",
            "25 23 17 25 48 34 29 34 38 42 30 50 58 36 39 28 27 35 30 34 46 46 39 51 46 75 66 20",
            "45 28 35 41 43 56 37 38 50 52 33 44 37 72 47 20",
            "80 52 38 44 39 49 50 56 62 42 54 59 35 35 32 31 37 43 48 47 38 71 56 53",
            "51 25 36 54 47 71 53 59 41 42 57 50 38 31 27 33 26 40 42 31 25",
            "26 47 26 37 42 15 60 40 43 48 30 25 52 28 41 40 34 28 41 38 40 30 35 27 27 32 44 31",
            "32 29 31 25 21 23 25 39 33 21 36 21 14 23 33 27",
            "31 16 23 21 13 20 40 13 27 33 34 31 13 40 58 24", "24 17 18 18 21 18 16 24 15 18 33 21 14",
            "24 21 29 31 26 18", "23 22 21 32 33 24", "30 30 21 23", "29 23 25 18", "10 20 13 18 28",
            "12 17 18", "20 15 16 16 25 21", "18 26 17 22", "16 15 15", "25",
            "14 18 19 16 14 20 28 13 28 39 40 29 25", "27 26 18 17 20", "25 25 22 19 14", "21 22 18",
            "10 29 24 21 21", "13", "14", "25",
            "20 29 22 11 14 17 17 13 21 11 19 17 18 20 8 21 18 24 21 15 27 21"
    };

    /**
     * setFutureUserPosition counts these as two pager pages before Genesis 1; the licence chapter
     * -1 takes no page.
     */
    private static final int TITLE_CHAPTERS = 2;

    /**
     * getInstance makes this once; the class lock stops two concurrent first calls from building
     * two instances.
     */
    private static Versification sInstance;

    /**
     * Keyed by the upper-case id, e.g. "KJV", and filled by the constructor.
     */
    private HashMap<String, BibleTranslation> mBibleTranslations = new HashMap<>();
    // The database's book list names the Psalms "Psalms"; both names find the book
    private HashMap<String, Integer> mChapterCounts = new HashMap<String, Integer>() {
        @Override
        public Integer get(Object bookName) {
            // Only get() is redirected; put, containsKey and the other lookups see the stored name
            // "Psalm".
            return super.get("Psalms".equals(bookName) ? "Psalm" : bookName);
        }
    };
    /**
     * One entry per chapter, Genesis to Revelation in order, holding that chapter's verse count.
     */
    private int[] mChapterVerseCounts;
    /**
     * Entry i is where book i + 1 starts in mChapterVerseCounts; the Title has no entry.
     */
    private int[] mBookFirstChapterIndices = new int[VERSE_COUNTS.length];
    private String mCurrentBibleTranslationId;
    /**
     * setPrevLevelTranslation saves this, and restorePrevTranslationId uses it up once.
     */
    private String mPrevTranslationId;
    /**
     * Index into BOOK_NAMES, with 0 being the Title.
     */
    private int mCurrentBibleBookIndex;
    private int mCurrentBibleChapter;
    private int mCurrentBibleVerse;
    /**
     * Pager page of the current chapter, as setFutureUserPosition computes it.
     */
    private int mCurrentUserPosition;

    public static synchronized Versification getInstance() {
        if (sInstance == null)
            sInstance = new Versification();
        return sInstance;
    }

    /**
     * Order matters: the tables are built before the saved position is read, and those reads need
     * Preferences to be initialised.
     */
    private Versification() {
        addTranslation("CSB", "Christian Standard Bible", "Christian Standard Bible\u00ae, Copyright \u00a9 2017 by Holman Bible Publishers.");
        addTranslation("ESV", "English Standard Version", "English Standard Version\u00ae, Copyright \u00a9 2001 by Crossway.");
        addTranslation("KJV", "King James Version", "King James Version, public domain.");
        addTranslation("LSB", "Legacy Standard Bible", "Legacy Standard Bible\u00ae, Copyright \u00a9 2021 by The Lockman Foundation.");
        addTranslation("NASB", "New American Standard Bible", "New American Standard Bible\u00ae, Copyright \u00a9 1960, 1962, 1963, 1968, 1971, 1972, 1973, 1975, 1977, 1995 by The Lockman Foundation.");
        addTranslation("NASB2020", "New American Standard Bible 2020", "New American Standard Bible\u00ae, Copyright \u00a9 1960, 1971, 1977, 1995, 2020 by The Lockman Foundation.");
        addTranslation("NIV", "New International Version", "New International Version\u00ae, NIV\u00ae Copyright \u00a9 1973, 1978, 1984, 2011 by Biblica, Inc.\u00ae");
        addTranslation("NKJV", "New King James Version", "New King James Version\u00ae, Copyright \u00a9 1982 by Thomas Nelson.");

        // The Title is entered by hand because VERSE_COUNTS starts at Genesis.
        mChapterCounts.put(BOOK_NAMES[0], TITLE_CHAPTERS);
        int chapters = 0;
        // First pass: the running chapter total gives each book its first index. Genesis has 50
        // chapters, so Genesis starts at 0 and Exodus at 50.
        for (int i = 0; i < VERSE_COUNTS.length; i++) {
            mBookFirstChapterIndices[i] = chapters;
            // BOOK_NAMES is one ahead of VERSE_COUNTS because of the Title.
            mChapterCounts.put(BOOK_NAMES[i + 1], VERSE_COUNTS[i].split(" ").length);
            // After the last book, the running total is the size of mChapterVerseCounts.
            chapters += VERSE_COUNTS[i].split(" ").length;
        }
        // The array is sized only once the total is known. A second pass fills it in the same book
        // order, so the first indices line up.
        mChapterVerseCounts = new int[chapters];
        int chapter = 0;
        // E.g. Exodus chapter 3 lands at 50 + 2 = 52 and holds 22.
        for (String book : VERSE_COUNTS)
            for (String verses : book.split(" "))
                mChapterVerseCounts[chapter++] = Integer.parseInt(verses);

        // With no saved values, the reader starts at book 0 (the Title), chapter 1, verse 0 and
        // page 0.
        mCurrentBibleTranslationId = Preferences.getString("CurrentBibleTranslationId", "");
        mCurrentBibleBookIndex = Preferences.getInt("CurrentBibleBookIndex", 0);
        mCurrentBibleChapter = Preferences.getInt("CurrentBibleChapter", 1);
        mCurrentBibleVerse = Preferences.getInt("CurrentBibleVerse", 0);
        mCurrentUserPosition = Preferences.getInt("CurrentUserPosition", 0);
    }

    /**
     * Paths come from the lower-case id: "NASB2020" gets "/Bibles/nasb2020.zip" and
     * "bible_intro_nasb2020.html".
     */
    private void addTranslation(String id, String title, String copyright) {
        BibleTranslation translation = new BibleTranslation();
        translation.mAbbreviation = id;
        translation.mTitle = title;
        translation.mCopyright = copyright;
        // The zip unpacks into <files>/<id lower>: styles.xml, USX_1/<code>.usx and BibleSearch-<ID>.db
        translation.mBasePath = "/";
        translation.mUrl = "/Bibles/" + id.toLowerCase() + ".zip";
        translation.mBibleIntroHtmlFileName = "bible_intro_" + id.toLowerCase() + ".html";
        // A repeated id replaces the earlier entry.
        mBibleTranslations.put(id, translation);
    }

    /**
     * Returns the field itself, so a change made by one caller is seen by every other caller.
     */
    public HashMap<String, BibleTranslation> bibleTranslations() {
        return mBibleTranslations;
    }

    /**
     * This getter and the USX one return the shared arrays; writing into them changes the tables
     * for everyone.
     */
    public String[] getBookNames() {
        return BOOK_NAMES;
    }

    public String[] getUSXBookCodes() {
        return USX_BOOK_CODES;
    }

    /**
     * Unlike getBibleBookName, this does no range check: an index outside 0 to 66 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getUSXBookCodeForIndex(int bookIndex) {
        return USX_BOOK_CODES[bookIndex];
    }

    public int getBibleBookIndex(String bookName) {
        // Linear search that gives -1 for an unknown name; "Genesis" gives 1, and both "Psalm" and
        // "Psalms" give 19.
        return Arrays.asList(BOOK_NAMES).indexOf("Psalms".equals(bookName) ? "Psalm" : bookName);
    }

    public String getBibleBookName(int bookIndex) {
        // Gives null outside 0 to 66 instead of throwing.
        return bookIndex >= 0 && bookIndex < BOOK_NAMES.length ? BOOK_NAMES[bookIndex] : null;
    }

    public HashMap<String, Integer> getChapterCounts() {
        return mChapterCounts;
    }

    public int[] getChapterVerseCounts() {
        return mChapterVerseCounts;
    }

    public int[] getBookFirstChapterIndices() {
        return mBookFirstChapterIndices;
    }

    public String getCurrentBibleTranslationId() {
        return mCurrentBibleTranslationId;
    }

    /**
     * Each setter stores the value in its field and in Preferences, under the key the constructor
     * reads, so the reader reopens where it was.
     */
    public void setCurrentBibleTranslationId(String translationId) {
        mCurrentBibleTranslationId = translationId;
        Preferences.putString("CurrentBibleTranslationId", translationId);
    }

    public BibleTranslation getCurrentBibleTranslation() {
        // Null when the id is not one of the registered translations.
        return mBibleTranslations.get(mCurrentBibleTranslationId);
    }

    public int getCurrentBibleBookIndex() {
        return mCurrentBibleBookIndex;
    }

    public void setCurrentBibleBookIndex(int bookIndex) {
        mCurrentBibleBookIndex = bookIndex;
        Preferences.putInt("CurrentBibleBookIndex", bookIndex);
    }

    public String getCurrentBibleBookName() {
        return getBibleBookName(mCurrentBibleBookIndex);
    }

    public int getCurrentBibleChapter() {
        return mCurrentBibleChapter;
    }

    public void setCurrentBibleChapter(int chapter) {
        mCurrentBibleChapter = chapter;
        Preferences.putInt("CurrentBibleChapter", chapter);
    }

    public int getCurrentBibleVerse() {
        return mCurrentBibleVerse;
    }

    public void setCurrentBibleVerse(int verse) {
        mCurrentBibleVerse = verse;
        Preferences.putInt("CurrentBibleVerse", verse);
    }

    // key = chapter, value = book index
    public Map.Entry<Integer, Integer> getCurrentChapterAndBook() {
        // A new snapshot on each call; later setter calls do not change it.
        return new AbstractMap.SimpleEntry<>(mCurrentBibleChapter, mCurrentBibleBookIndex);
    }

    public int getCurrentUserPosition() {
        return mCurrentUserPosition;
    }

    public void setCurrentUserPosition(int position) {
        mCurrentUserPosition = position;
        Preferences.putInt("CurrentUserPosition", position);
    }

    // Pager position of the current book and chapter: the chapters of all earlier books plus chapter - 1
    public void setFutureUserPosition() {
        // E.g. Exodus (book 2) chapter 3: 2 for the chapter minus one, plus 2 for the Title and 50
        // for Genesis, gives page 54.
        int position = mCurrentBibleChapter - 1;
        // The length bound stops the loop at the last book when the book index is out of range.
        for (int i = 0; i < mCurrentBibleBookIndex && i < BOOK_NAMES.length; i++)
            position += mChapterCounts.get(BOOK_NAMES[i]);
        setCurrentUserPosition(position);
    }

    /**
     * Remembers the current translation so restorePrevTranslationId can switch back to it later.
     */
    public void setPrevLevelTranslation() {
        mPrevTranslationId = mCurrentBibleTranslationId;
    }

    public void restorePrevTranslationId() {
        // Does nothing when nothing was saved. Clearing the value after use means each save is
        // restored at most once.
        if (!TextUtils.isEmpty(mPrevTranslationId)) {
            setCurrentBibleTranslationId(mPrevTranslationId);
            mPrevTranslationId = null;
        }
    }

    public Set<String> getSelectedBibles(Context context) {
        // The fallback set applies only when nothing is stored; it holds the current translation,
        // or KJV when none is set.
        Set<String> defaultBibles = Collections.singleton(TextUtils.isEmpty(mCurrentBibleTranslationId) ? "KJV" : mCurrentBibleTranslationId);
        // Reads the default SharedPreferences directly and returns a copy, so callers can change
        // the set without touching the stored one.
        return new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("SelectedBibles", defaultBibles));
    }

    public void setSelectedBibles(Set<String> selectedBibles) {
        // Stores a copy, so later changes to the caller's set are not saved.
        Preferences.putStringSet("SelectedBibles", new HashSet<>(selectedBibles));
    }

    public void loadBibleChapter(int bookIndex, int chapter, List<String> showNotesInSeparateSections, VersificationListener listener) {
        loadBibleChapter(mCurrentBibleTranslationId, bookIndex, chapter, showNotesInSeparateSections, listener);
    }

    // The reader's pages: the notes shown inline are those CrossReferencesFragment stored ("f,x", "f", "x" or "")
    public void loadBibleChapter(String translationId, int bookIndex, int chapter, VersificationListener listener) {
        loadBibleChapter(translationId, bookIndex, chapter, Arrays.asList(Preferences.getString("ShowNotesInlineFor", "").split(",")), listener);
    }

    /**
     * Parses the installed translation's styles.xml, then the book's USX file, and reports on the
     * calling thread before returning. The listener gets null text when the book file is missing.
     */
    public void loadBibleChapter(String translationId, int bookIndex, int chapter, List<String> showNotesInSeparateSections, final VersificationListener listener) {
        // Uses the application object as the Context, so this works only after
        // AppController.onCreate has run.
        Context context = AppController.getInstance();
        // The parsers add "/<id lower>" themselves
        String directoryPath = new File(Utilities.getDocDirectoryPath(context, translationId.toLowerCase())).getParent();
        final HashMap<String, HashMap<String, Object>> styles = new HashMap<>();
        // The style parser fills the map before the chapter parser needs it, and the same map then
        // goes to the listener.
        new BibleStyleParser(translationId, directoryPath).parse(styles::putAll);
        // The chapter parser's callback calls the listener with the chapter's text and notes plus
        // the shared styles map.
        new ChapterParser(context, translationId, directoryPath).parse(bookIndex, chapter, showNotesInSeparateSections, styles,
                (text, notes) -> listener.onComplete(text, styles, notes));
    }

    /**
     * Plain holder that addTranslation fills.
     */
    public static class BibleTranslation {
        public String mAbbreviation;
        public String mTitle;
        public String mCopyright;
        public String mBasePath;
        public String mUrl;
        public String mBibleIntroHtmlFileName;
    }

    /**
     * Because it is Serializable, a reference can go into a Bundle or Intent as one extra; mBook
     * uses the BOOK_NAMES index.
     */
    public static class VerseReference implements Serializable {
        public String mTranslation;
        public int mBook;
        public int mChapter;
        public int mVerse;
        public int mCurrentUserPos;

        public VerseReference(String translation, int book, int chapter, int verse, int currentUserPos) {
            mTranslation = translation;
            mBook = book;
            mChapter = chapter;
            mVerse = verse;
            mCurrentUserPos = currentUserPos;
        }
    }
}
