/*
 * Tests the review schedule: typing a due verse moves it into the next bucket and sets its next
 * review date, the frequency picker after typing refuses Weekly to unpaid users and applies it to
 * pro users, and Utilities converts between picker positions, buckets, labels and dates. Before
 * each test, a fresh ActivityMain gets one verse with bucket "1" in a new collection, and its guid
 * is kept. reviewByTyping opens that verse and types it through to the completion screen.
 * daysUntilNextReview then reads the verse back by guid to measure its schedule.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReviewScheduleTest {
    private ActivityMain a;
    /**
     * The guid of the verse that dueDailyVerse creates. Every MemoryVerse read in the tests looks
     * the verse up by it.
     */
    private String guid;

    @Before
    public void dueDailyVerse() {
        Preferences.putBoolean("is_on_boarding_done", true);
        a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The last argument, "1", is the starting bucket, so a single review moves the verse on to
        // bucket 2.
        guid = FlashCardsTest.verse(a, ScriptureBrain.getInstance(a).createCategory("Lazarus", "", ""), "35", "Jesus wept.", "1");
    }

    /** Opens the verse from its collection and types it, first letters then the reference. */
    private void reviewByTyping() throws InterruptedException {
        FlashCardsTest.openCollection(a);
        ((RecyclerView) a.findViewById(R.id.list)).getChildAt(0).performClick();
        FlashCardsTest.idleUntil(() -> true);
        assertTrue(FlashCardsTest.current() instanceof FragMemorize);
        EditText input = a.findViewById(R.id.txtInput);
        // The first two keys are the first letters of the verse's two words. The rest type the
        // reference, and the run must end on FragTypingCompleteNew, so a wrong or missing key
        // fails the assertion below.
        for (String key : new String[]{"j", "w", "j", "1", "1", "3", "5"}) {
            Thread.sleep(60); // keys closer than 50 ms are not graded
            input.append(key);
            FlashCardsTest.idleUntil(() -> true);
        }
        assertTrue(FlashCardsTest.current() instanceof FragTypingCompleteNew);
    }

    /**
     * Gives the time from now to the stored NextReviewOn in fractional days, so the tests compare
     * it within 0.01 of a day.
     */
    private float daysUntilNextReview() {
        return Utilities.daysBetweenFloat(Utilities.getDateTime(), new MemoryVerse(a, guid).NextReviewOn.toString());
    }

    @Test
    public void reviewMovesVerseToNextBucket() throws Exception {
        reviewByTyping();
        MemoryVerse v = new MemoryVerse(a, guid);
        // From bucket 1, one review moves the verse to bucket 2 and raises its highest bucket to
        // 2. The next review is then two days away and the label reads "Every 2 days".
        assertEquals("2", v.CurrentBucket.toString());
        assertEquals("2", v.MaxBucket.toString());
        assertEquals(2f, daysUntilNextReview(), 0.01f);
        assertEquals("Every 2 days", ((TextView) a.findViewById(R.id.txt_switch_label)).getText().toString());
    }

    @Test
    public void chooseReviewFrequencyAfterTyping() throws Exception {
        reviewByTyping();
        a.findViewById(R.id.txt_switch_label).performClick();
        FlashCardsTest.idleUntil(() -> true);
        RecyclerView periods = a.findViewById(R.id.rv_categories);
        // Picker row 1 is "Every 2 days", the verse's current period, so only its check icon
        // shows.
        assertTrue(periods.getChildAt(1).findViewById(R.id.icon).isShown()); // "Every 2 days" checked
        assertTrue(!periods.getChildAt(2).findViewById(R.id.icon).isShown());

        periods.getChildAt(3).performClick(); // "Weekly", unpaid
        FlashCardsTest.idleUntil(() -> true);
        assertTrue(FlashCardsTest.dialogText().contains(a.getString(R.string.utilities_upgrade_msg_type_complete)));
        // The refused choice leaves the verse in bucket 2.
        assertEquals("2", new MemoryVerse(a, guid).CurrentBucket.toString());

        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET PackageName = 'pro', PackageEndDate = NULL WHERE UserName = ?", new String[]{ScriptureBrain.getInstance(a).sUserName});
        // Clears the cached pro status, so the next check reads the updated package and no status
        // read earlier is reused.
        SubscriptionStatusManager.clearAllProStatusCaches(a);
        periods.getChildAt(3).performClick();
        FlashCardsTest.idleUntil(() -> true);
        FlashCardsTest.tapDialogButton(a.getString(R.string.no)); // not locked
        MemoryVerse v = new MemoryVerse(a, guid);
        // Weekly as a pro user sets both the current and the highest bucket to 7 and schedules the
        // next review seven days on.
        assertEquals("7", v.CurrentBucket.toString());
        assertEquals("7", v.MaxBucket.toString());
        assertEquals(7f, daysUntilNextReview(), 0.01f);
    }

    @Test
    public void bucketRules() {
        String[] names = a.getResources().getStringArray(R.array.review_bucket);
        // For each picker position from 1 upward, the bucket it maps to must show that row's label
        // and map back to the same position, with bucketToIndex counting from 0.
        for (int position = 1; position < names.length; position++) { // the pickers' rows and back
            int bucket = Utilities.indexToBucket(position);
            assertEquals(names[position], Utilities.bucketToFriendlyString(bucket, a));
            assertEquals(position, Utilities.bucketToIndex(bucket) + 1);
        }
        // Position 0 ("Not memorized") maps to bucket 0, whose friendly label is still "Daily".
        assertEquals(0, Utilities.indexToBucket(0)); // "Not memorized"
        assertEquals("Daily", Utilities.bucketToFriendlyString(0, a)); // just mastered

        // getNextBucket steps 0 to 1 and 3 to 4. It leaves 80 and -1 as they are.
        assertEquals("1", Utilities.getNextBucket("0", a));
        assertEquals("4", Utilities.getNextBucket("3", a)); // an old in-between value
        assertEquals("80", Utilities.getNextBucket("80", a));
        assertEquals("-1", Utilities.getNextBucket("-1", a));
        // With the user's MaxBucket set to 14, a verse in bucket 7 jumps to 14 and bucket 14 stays
        // there.
        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET MaxBucket = '14' WHERE UserName = ?", new String[]{ScriptureBrain.getInstance(a).sUserName});
        assertEquals("14", Utilities.getNextBucket("7", a));
        assertEquals("14", Utilities.getNextBucket("14", a)); // the user's longest period

        String from = "2026-03-01T10:00:00.000-00:00";
        // Bucket 0 schedules the same time one day later and bucket 7 seven days later, keeping
        // the timestamp's format. Bucket -1 gets no date.
        assertEquals("2026-03-02T10:00:00.000-00:00", Utilities.nextReviewDateForBucket("0", from));
        assertEquals("2026-03-08T10:00:00.000-00:00", Utilities.nextReviewDateForBucket("7", from));
        assertNull(Utilities.nextReviewDateForBucket("-1", from));
    }
}
