package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.FlashCardsTest.current;
import static com.welvanex.fenvomex.FlashCardsTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.view_controllers.BibleNotesFragment;
import com.welvanex.bible_memory.view_controllers.BibleTagsFragment;
import com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVerseHeatMap;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.WebServiceStandIn;

/** Jobs J1–J4, J6, J7: typing a verse in FragMemorize as the collection viewer opens it, and what the round gives. */
@RunWith(RobolectricTestRunner.class)
public class MemorizeTest {
    private ActivityMain a;
    private String collection;

    @Before
    public void freshInstall() {
        Preferences.putBoolean("is_on_boarding_done", true);
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        collection = ScriptureBrain.getInstance(a).createCategory("Lazarus", "", "");
    }

    /** A verse of John 11 in the collection, new or memorized (due, reviewed two days ago). */
    static String verse(Context c, String collection, String start, String text, boolean memorized) {
        String guid = FlashCardsTest.verse(c, collection, start, text, memorized ? "1" : "0");
        if (!memorized)
            DBAccess.getInstance(c).executeSQL("UPDATE MemoryVerses SET Memorized = 0, SuccessCount = 0, NextReviewOn = NULL WHERE MemoryVerseGuid = ?", new String[]{guid});
        return guid;
    }

    /** My Verses, the collection, then a tap on its first verse. */
    private void openFirstVerse() {
        FlashCardsTest.openCollection(a);
        ((RecyclerView) a.findViewById(R.id.list)).getChildAt(0).performClick();
        idleUntil(() -> true);
    }

    /** Keys as a keyboard sends them, one at a time (closer than 50 ms they are not graded). */
    private void type(String keys) throws InterruptedException {
        EditText input = a.findViewById(R.id.txtInput);
        for (char key : keys.toCharArray()) {
            Thread.sleep(60);
            input.append(String.valueOf(key));
            idleUntil(() -> true);
        }
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int points() {
        return Integer.parseInt(new UserReward(a, ScriptureBrain.getInstance(a).sUserName).STPoints.toString());
    }

    // J1: the Memorize step, first letters only; "x" is no neighbour of "w", so "wept" counts as an error
    @Test
    public void memorizeModeCountsWrongLetter() throws Exception {
        String guid = verse(a, collection, "35", "Jesus wept.", false);
        openFirstVerse();
        assertTrue(current() instanceof FragMemorize);
        a.findViewById(R.id.step2).performClick();
        assertEquals("Memorize", Preferences.getString("typing_mode"));
        type("jxj1135");

        assertTrue(current() instanceof FragTypingCompleteNew);
        assertEquals("Accuracy: 85%", text(R.id.tvAccuracy)); // 6 of 7 blanks
        assertEquals(",1", new MemoryVerseHeatMap(a, guid).WordsAttempt1.toString()); // word 1 missed
        assertEquals("0", Query.SELECT("Success").FROM("MemoryVerseStats").WHERE("MemoryVerseGuid", guid).AND("TypingMode", "1").ExecuteString(a));
        assertEquals("0", new MemoryVerse(a, guid).Memorized.toString());
    }

    // J1: the heat map (on by default when paid) shades the word missed in the rounds before
    @Test
    public void heatMapShadesMissedWord() throws Exception {
        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime', PackageEndDate = NULL WHERE UserName = ?", new String[]{ScriptureBrain.getInstance(a).sUserName});
        SubscriptionStatusManager.clearAllProStatusCaches(a);
        verse(a, collection, "35", "Jesus wept.", false);
        openFirstVerse();
        a.findViewById(R.id.step2).performClick();
        type("jxj1135");
        a.findViewById(R.id.cmdRetry).performClick();
        idleUntil(() -> true);

        Spanned shown = (Spanned) ((TextView) a.findViewById(R.id.tvOriginal)).getText();
        BackgroundColorSpan[] heat = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(1, heat.length);
        assertEquals("wept.", shown.subSequence(shown.getSpanStart(heat[0]), shown.getSpanEnd(heat[0])).toString());
    }

    // J1: every letter (TypingMode 1): spaces and punctuation are passed over, a neighbouring key counts, "q" for "t" does not
    @Test
    public void wholeTextTypingAcceptsNeighbourKeys() throws Exception {
        Preferences.putInt("TypingMode", 1);
        String guid = verse(a, collection, "35", "Jesus wept.", false);
        openFirstVerse();
        type("jrsuswepqjohn1135"); // "r" for "e"

        assertTrue(current() instanceof FragTypingCompleteNew);
        assertEquals("Accuracy: 94%", text(R.id.tvAccuracy)); // 16 of 17 letters and digits
        assertEquals("94", Query.SELECT("pctAccuracy").FROM("MemoryVerseStats").WHERE("MemoryVerseGuid", guid).AND("TypingMode", "0").ExecuteString(a));
    }

    // J2: a perfect Master round of a new verse masters it: +1 for 100 %, +2 for mastery, past 50 points is level 2
    @Test
    public void masterNewVerseGivesPointsAndLevel() throws Exception {
        String guid = verse(a, collection, "35", "Jesus wept.", false);
        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET STPoints = 48 WHERE UserName = ?", new String[]{ScriptureBrain.getInstance(a).sUserName});
        openFirstVerse();
        a.findViewById(R.id.step3).performClick();
        type("jwj1135");

        assertTrue(current() instanceof FragTypingCompleteNew);
        MemoryVerse v = new MemoryVerse(a, guid);
        assertEquals("1", v.Memorized.toString());
        assertEquals("0", v.CurrentBucket.toString());
        assertEquals(51, points());
        assertEquals("2", new UserReward(a, ScriptureBrain.getInstance(a).sUserName).STLevel.toString());
        assertEquals("+ 3 " + a.getString(R.string.typing_points_one), text(R.id.tvPoints));
        assertTrue(FlashCardsTest.dialogText().contains("51 " + a.getString(R.string.pts))); // the level-up popup
    }

    // J2: a review that failed within the last hours keeps the verse's review period and gives fewer points (4, not 6)
    @Test
    public void failedReviewHoldsBucket() throws Exception {
        String guid = verse(a, collection, "35", "Jesus wept.", true); // every day, due
        openFirstVerse();
        type("xxx2222");
        assertEquals("Still below 90%. Keep practicing!", text(R.id.tvMessage));
        a.findViewById(R.id.cmdRetry).performClick();
        idleUntil(() -> true);
        int before = points();
        type("jwj1135");

        assertEquals("Review successful!", text(R.id.tvMessage));
        assertEquals("1", new MemoryVerse(a, guid).CurrentBucket.toString());
        assertEquals(1 + 4 + 25 + 25, points() - before); // 100 %, the review, the Reviewer badge, all verses now current
    }

    // J2: a failure more than six hours ago, even earlier the same day, no longer holds the review period
    @Test
    public void olderFailedReviewLetsBucketAdvance() throws Exception {
        String guid = verse(a, collection, "35", "Jesus wept.", true); // every day, due
        DBAccess.getInstance(a).executeSQL("INSERT INTO MemoryVerseStats (MemoryVerseStatGuid, MemoryVerseGuid, Success, pctAccuracy, WPM, CreatedOn, ModifiedOn, Reviewing, TypingMode, ExtraReview) "
                + "VALUES ('old-fail', ?, 0, 0, 0, datetime('now', '-6 hours', '-5 minutes'), datetime('now', '-6 hours', '-5 minutes'), 1, 1, 0)", new String[]{guid});
        openFirstVerse();
        type("jwj1135");

        assertTrue(current() instanceof FragTypingCompleteNew);
        assertEquals("2", new MemoryVerse(a, guid).CurrentBucket.toString());
    }

    // J3: two memorized verses that follow each other, combined: typed as one passage in Master mode
    @Test
    public void reviewSequentialVersesAsOnePassage() throws Exception {
        String first = verse(a, collection, "35", "Jesus wept.", true);
        String second = verse(a, collection, "36", "Then said the Jews.", true);
        openFirstVerse();
        FlashCardsTest.tapDialogButton(a.getString(R.string.collection_combine_yes));
        assertTrue(current() instanceof FragMemorize);
        assertEquals("35Jesus wept. 36Then said the Jews.", text(R.id.tvOriginal));
        type("jw"); // the verse numbers are skipped
        type("tstj");

        assertTrue(current() instanceof FragTypingCompleteNew);
        assertEquals("John 11:35-36", ((STFragment) current()).getBarTitle().toString());
        assertEquals("Accuracy: 100%", text(R.id.tvAccuracy));
        assertEquals("You reviewed 2 verses of 2.", text(R.id.tvMessageSecondary));
        assertEquals("2", new MemoryVerse(a, first).CurrentBucket.toString());
        assertEquals("2", new MemoryVerse(a, second).CurrentBucket.toString());
    }

    // J3: typed letter by letter, the passage's accuracy counts the keys of every verse, not just the last
    @Test
    public void passageAccuracyCountsEveryVerse() throws Exception {
        Preferences.putInt("TypingMode", 1);
        verse(a, collection, "35", "Jesus wept.", true);
        verse(a, collection, "36", "Then said the Jews.", true);
        openFirstVerse();
        FlashCardsTest.tapDialogButton(a.getString(R.string.collection_combine_yes));
        type("jesus wept.");
        type("then said the jews.");

        assertEquals("Accuracy: 100%", text(R.id.tvAccuracy));
    }

    // J4: after Type it, Next goes on to Memorize it; after a failed round, Retry starts the same mode again
    @Test
    public void typingCompleteNextAndRetry() throws Exception {
        verse(a, collection, "35", "Jesus wept.", false);
        verse(a, collection, "43", "Lazarus, come forth.", false);
        openFirstVerse();
        type("jwj1135");
        assertEquals(a.getString(R.string.memorize_type_success).substring(0, 10), text(R.id.tvMessage));
        shadowOf(a).clickMenuItem(1); // share
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("John 11:35\n\nJesus wept."));
        a.findViewById(R.id.cmdNext).performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof FragMemorize);
        assertEquals("Memorize", Preferences.getString("typing_mode"));
        assertTrue(a.findViewById(R.id.step2).isSelected() && !a.findViewById(R.id.step3).isSelected());

        type("xxx2222"); // the reference is typed on the number keys
        assertEquals("Accuracy: 0%", text(R.id.tvAccuracy));
        a.findViewById(R.id.cmdRetry).performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof FragMemorize);
        assertEquals("Memorize", Preferences.getString("typing_mode"));
        type("jwj1135"); // a fresh round: all of it typed again
        assertEquals("Accuracy: 100%", text(R.id.tvAccuracy));
        a.findViewById(R.id.cmdNext).performClick(); // on to Master it
        idleUntil(() -> true);
        assertTrue(a.findViewById(R.id.step3).isSelected());
        type("jwj1135");
        a.findViewById(R.id.cmdNext).performClick(); // mastered: on to the next verse, new, so typed first
        idleUntil(() -> true);
        assertEquals("John 11:43", ((STFragment) current()).getBarTitle().toString());
        assertEquals("Type", Preferences.getString("typing_mode"));
    }

    // J6: edit opens the verse editor; draw and flash cards are Pro: unpaid gets the prompt; a collection entry opens it
    @Test
    public void optionsMenuEntries() {
        String guid = verse(a, collection, "35", "Jesus wept.", false);
        openFirstVerse();
        shadowOf(a).clickMenuItem(11);
        idleUntil(() -> true);
        assertTrue(current() instanceof FragEditVerseNew);
        assertEquals(guid, current().getArguments().getString("verseGuid"));
        BottomNavigationController.getInstance().popFragment();
        idleUntil(() -> true);

        shadowOf(a).clickMenuItem(12);
        idleUntil(() -> true);
        assertTrue(FlashCardsTest.dialogText().contains(a.getString(R.string.memorize_upgrade_msg_ill)));
        shadowOf(a).clickMenuItem(18);
        idleUntil(() -> true);
        assertTrue(FlashCardsTest.dialogText().contains(a.getString(R.string.memorize_flash_card_upgrade_msg)));
        assertTrue(current() instanceof FragMemorize);
        shadowOf(a).clickMenuItem(17);
        idleUntil(() -> true);
        assertTrue(current() instanceof FragPreference);
        BottomNavigationController.getInstance().popFragment();
        idleUntil(() -> true);

        shadowOf(a).clickMenuItem(100); // the verse's collection "Lazarus"
        idleUntil(() -> true);
        assertTrue(current() instanceof FragCollectionViewer);
        assertEquals(collection, current().getArguments().getString("collectionGuid"));
    }

    // J7: the Bible icon downloads the verse's translation (licensed, not yet on this device) and opens the reader at the verse; the note and tag icons open theirs
    @Test
    public void openVerseInBibleNotesAndTags() throws Exception {
        WebServiceStandIn server = WebServiceStandIn.start(0);
        System.setProperty("fenvomex.host", server.getBaseUrl());
        try {
            String guid = verse(a, collection, "16", "For God so loved the world", false);
            DBAccess.getInstance(a).executeSQL("UPDATE MemoryVerses SET RefChapter = 3 WHERE MemoryVerseGuid = ?", new String[]{guid});
            RewardsSystemMethods.addBibleLicense("KJV", "FREE", new UserReward(a, ScriptureBrain.getInstance(a).sUserName), a);
            openFirstVerse();
            a.findViewById(R.id.iv_bible_chapter).performClick();
            for (int i = 0; i < 10 && !(current() instanceof MemoryBiblePagerFragment); i++) idleUntil(() -> current() instanceof MemoryBiblePagerFragment);

            assertTrue(current() instanceof MemoryBiblePagerFragment);
            assertTrue(new File(a.getFilesDir(), "kjv/USX_1/JHN.usx").exists());
            assertEquals("KJV", Versification.getInstance().getCurrentBibleTranslationId());
            assertEquals(3, Versification.getInstance().getCurrentBibleChapter());
            assertEquals(43, current().getArguments().getInt("selected_book"));
        } finally {
            server.stop();
        }
        BottomNavigationController.getInstance().popFragment();
        idleUntil(() -> true);
        a.findViewById(R.id.iv_note).performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof BibleNotesFragment);
        BottomNavigationController.getInstance().popFragment();
        idleUntil(() -> true);
        Query.INSERT("BibleTagGuid, TagName, TagColor, UserName, CreatedOn, ModifiedOn").INTO("BibleTags") // with no tag at all the tag editor opens
                .VALUES("tag-1", "Gospel", "#AA0000", Utilities.getUserName(a), Utilities.getDateTime(), Utilities.getDateTime()).ExecuteNonQuery(a);
        a.findViewById(R.id.iv_tag).performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof BibleTagsFragment);
    }

    // J7: a book stored with Roman numerals ("II Kings") is found like "2 Kings"
    @Test
    public void romanNumeralBookOpensNotes() {
        String guid = verse(a, collection, "11", "Elijah went up by a whirlwind into heaven.", false);
        DBAccess.getInstance(a).executeSQL("UPDATE MemoryVerses SET RefBook = 'II Kings', RefChapter = 2 WHERE MemoryVerseGuid = ?", new String[]{guid});
        openFirstVerse();
        a.findViewById(R.id.iv_note).performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof BibleNotesFragment);
    }

    // Points and levels: the thresholds, and a badge given once with its points
    @Test
    public void badgeGivenOnceAndLevelThresholds() {
        assertEquals(1, (int) RewardsSystemMethods.calculateUserLevel(49));
        assertEquals(2, (int) RewardsSystemMethods.calculateUserLevel(50));
        assertEquals(3, (int) RewardsSystemMethods.calculateUserLevel(120));
        assertEquals(0, RewardsSystemMethods.pointsToLevelUp(1));
        assertEquals(100, RewardsSystemMethods.pointsToLevelUp(3));

        assertEquals(25, RewardsSystemMethods.giveBadge("Reviewer", a));
        assertEquals(0, RewardsSystemMethods.giveBadge("Reviewer", a));
        assertEquals(25, points());
        assertEquals(1, Query.SELECT("COUNT(*)").FROM("UsersXBadges").WHERE("UserName", ScriptureBrain.getInstance(a).sUserName).GetCount(a));
    }
}
