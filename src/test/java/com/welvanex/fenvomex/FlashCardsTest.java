/*
 * Tests the flash-card screen reached from a collection's viewer. It also holds helpers that other
 * test classes reuse: building memorized John 11 verses, opening a collection from My Verses,
 * running the main looper until background loading answers, and reading or tapping the latest
 * dialog's texts. The first test follows the unlicensed path to an upgrade prompt. It then writes
 * a lifetime package into UserRewards and clears the cached pro status so the same menu item opens
 * the cards, which are swiped with synthetic touches. The second test changes the card's review
 * bucket from the toolbar spinner and reads the stored verse back.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.fragment_stack.BottomNavigationController;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FlashCardsTest {
    @Before
    public void freshInstall() {
        Preferences.putBoolean("is_on_boarding_done", true);
    }

    // Runs the main looper until the screen's background loading has answered
    static void idleUntil(BooleanSupplier done) {
        // At most 100 rounds of 100 ms of looper time, each followed by a 20 ms real sleep so work
        // on other threads can post its result; the loop stops as soon as done returns true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        // A final second of looper time always runs, even when done was true at once, which is why
        // callers pass () -> true just to let pending posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Fragment current() {
        return BottomNavigationController.getInstance().getCurrentFrag();
    }

    /** The texts of the latest dialog (AlertStacked builds plain TextViews and Buttons). */
    static String dialogText() {
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String texts(View v) {
        // A TextView yields its text followed by "|" and is not searched further; a ViewGroup
        // yields its children's texts in order, and any other view yields nothing. Buttons are
        // TextViews, so their labels are included.
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    static void tapDialogButton(String text) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        idleUntil(() -> true);
    }

    private static void tap(View v, String text) {
        // Every TextView whose text equals the label is clicked, not only the first one found.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tap(((ViewGroup) v).getChildAt(i), text);
    }

    /** A memorized verse of John 11 in the collection, last reviewed two days ago. */
    static String verse(Context c, String collection, String start, String text, String bucket) {
        ScriptureBrain brain = ScriptureBrain.getInstance(c);
        MemoryVerse v = new MemoryVerse(c);
        v.UserName = brain.sUserName; v.RefBook = "John"; v.RefChapter = "11"; v.RefVerseStart = start; v.RefVerseEnd = start;
        v.VerseText = text; v.BibleId = "4"; v.IsPublic = "0"; v.Deleted = "0"; v.SuccessCount = "3";
        v.Memorized = "1"; v.CurrentBucket = bucket; v.MaxBucket = bucket;
        // LastMemorizedOn is set two days back, and NextReviewOn is derived from it with the app's
        // own bucket rule, so the two stored dates agree.
        v.LastMemorizedOn = Utilities.getStringFromDateTime(DateTime.now().minusDays(2));
        v.NextReviewOn = Utilities.nextReviewDateForBucket(bucket, v.LastMemorizedOn);
        // save returns the new verse's guid, which links it to the collection and is handed back
        // to the caller.
        String guid = v.save();
        brain.assignVerse(guid, collection);
        return guid;
    }

    /** My Verses tab (left and re-entered so it lists what the test stored), then the collection. */
    static void openCollection(ActivityMain a) {
        // Leaving for the review tab and returning to My Verses makes the list show what the test
        // stored after the activity started.
        a.findViewById(R.id.action_review).performClick();
        idleUntil(() -> true);
        a.findViewById(R.id.action_my_verses).performClick();
        RecyclerView collections = a.findViewById(R.id.list);
        // The wait is for more than one child, and child 1 is clicked, so the collection opened is
        // the list's second row.
        idleUntil(() -> collections.getChildCount() > 1);
        collections.getChildAt(1).performClick();
        RecyclerView verses = current().getView().findViewById(R.id.list);
        // Waits until the viewer's list shows at least one verse row before the caller goes on.
        idleUntil(() -> verses.getChildCount() > 0);
    }

    private static void fling(View v, float dx, float dy) {
        // Sends a down, a move halfway and an up 20 ms later, starting from point (300, 300). For
        // dy -400 the touches end at y 100, which is an upward swipe.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
        idleUntil(() -> true);
    }

    @Test
    public void swipesMoveToNextCardAndTurnIt() {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        String collection = ScriptureBrain.getInstance(a).createCategory("Lazarus", "", "");
        verse(a, collection, "35", "Jesus wept.", "1");
        verse(a, collection, "43", "Lazarus, come forth.", "80");
        openCollection(a);

        shadowOf(a).clickMenuItem(3); // unpaid: upgrade prompt, no cards
        idleUntil(() -> true);
        assertTrue(current() instanceof FragCollectionViewer);
        assertTrue(dialogText().contains(a.getString(R.string.utilities_upgrade_msg)));

        // The purchase state the licence check reads: a lifetime package in UserRewards
        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime', PackageEndDate = NULL WHERE UserName = ?", new String[]{ScriptureBrain.getInstance(a).sUserName});
        // The pro status is cached, so it is cleared after the write; otherwise the next click
        // would still see the unpaid state.
        SubscriptionStatusManager.clearAllProStatusCaches(a);
        shadowOf(a).clickMenuItem(3);
        idleUntil(() -> true);
        assertTrue(current() instanceof FragFlashCard);
        TextView reference = a.findViewById(R.id.tvReference);
        assertEquals("John 11:35 KJV", reference.getText().toString());

        fling(a.findViewById(R.id.main_activity_card_face), 0, -400); // up: next card
        assertEquals("John 11:43 KJV", reference.getText().toString());
        fling(a.findViewById(R.id.main_activity_card_face), -400, 0); // left: turn it over
        assertTrue(a.findViewById(R.id.main_activity_card_back).isShown());
        assertEquals("Lazarus, come forth.", ((TextView) a.findViewById(R.id.tvVerseText)).getText().toString());
    }

    // L2, licensed: the toolbar's spinner shows the card's bucket; "Weekly" stores bucket 7 and its date, "Not memorized" takes the verse out of review
    @Test
    public void reviewBucketFromSpinner() {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        String collection = ScriptureBrain.getInstance(a).createCategory("Lazarus", "", "");
        // Bucket "2" makes the spinner open on "Every 2 days".
        String guid = verse(a, collection, "35", "Jesus wept.", "2");
        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime', PackageEndDate = NULL WHERE UserName = ?", new String[]{ScriptureBrain.getInstance(a).sUserName});
        SubscriptionStatusManager.clearAllProStatusCaches(a);
        openCollection(a);
        shadowOf(a).clickMenuItem(3);
        idleUntil(() -> true);

        Spinner spinner = a.findViewById(R.id.toolbar).findViewById(R.id.spReviewBucket);
        assertTrue(spinner.isShown());
        assertEquals("Every 2 days", spinner.getSelectedItem());
        spinner.setSelection(4); // Weekly
        idleUntil(() -> true);
        MemoryVerse v = new MemoryVerse(a, guid);
        // Choosing position 4 stores bucket 7, and the next review date is recomputed from the
        // unchanged LastMemorizedOn.
        assertEquals("7", v.CurrentBucket.toString());
        assertEquals(Utilities.nextReviewDateForBucket("7", v.LastMemorizedOn), v.NextReviewOn.toString());
        spinner.setSelection(0); // Not memorized
        idleUntil(() -> true);
        // Choosing position 0 leaves the verse with Memorized set to "0".
        assertEquals("0", new MemoryVerse(a, guid).Memorized.toString());
    }
}
