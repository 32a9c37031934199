/*
 * Robolectric tests drive ActivityMain through My Verses, the verse library and the review list,
 * then check both what the screens show and what is stored. Shared helpers settle the main looper
 * and return the current fragment (top), search view trees and open dialogs for visible text
 * (find, inDialog), and save verses straight through MemoryVerse (verse). Before each test the
 * onboarding flag is written to Preferences, and AccountsTest starts and stops its server around
 * the whole class. Results are read back through ScriptureBrain and Query against the same
 * database the screens write to.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.fragment_stack.BottomNavigationController;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MyVersesTest {
    /**
     * Runs once for the class, so tests that register or sync, such as
     * takeCollectionInAnotherVersion, find the server already running.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AccountsTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AccountsTest.stopServer();
    }

    @Before
    public void freshInstallPastOnboarding() {
        // Written before any test builds its activity, so the flag is in place when ActivityMain
        // starts.
        Preferences.putBoolean("is_on_boarding_done", true);
    }

    /**
     * Each of the 20 rounds advances the main looper by 100 ms of simulated time, then sleeps 20
     * ms of real time so worker threads can finish and post. Each call therefore costs 2 s
     * simulated and at least 400 ms real. The result is whatever fragment
     * BottomNavigationController holds as current once that work has run.
     */
    static Fragment top() {
        for (int i = 0; i < 20; i++) { // background tasks post their results to the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return BottomNavigationController.getInstance().getCurrentFrag();
    }

    /**
     * Depth-first search that returns the first shown TextView whose text contains the given text,
     * or null. Matching is by substring, so a search for "1 verse" also matches "21 verses".
     * isShown requires the view and all its ancestors to be visible, so hidden rows are skipped.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The text in an open dialog (FragHelpUsGrow's dialog also shows on My Verses). */
    static View inDialog(String text) {
        // Only dialogs still showing are searched, and the first match is returned. Callers click
        // the result directly, so a null here ends the test with an exception rather than a failed
        // assertion.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return find(d.getWindow().getDecorView(), text);
        return null;
    }

    /** A verse of the current user, as FragEditVerseNew saves it; nextReviewOn null leaves it unmemorized. */
    static String verse(Context c, String book, String chapter, String start, String end, String nextReviewOn) {
        // The verse belongs to ScriptureBrain's current user and gets fixed text, BibleId "4",
        // private, not deleted and bucket "1". The value returned by save is used in
        // removeLibraryVerseKeepsOtherVerse as the MemoryVerseGuid.
        MemoryVerse v = new MemoryVerse(c);
        v.UserName = ScriptureBrain.getInstance(c).sUserName;
        v.RefBook = book; v.RefChapter = chapter; v.RefVerseStart = start; v.RefVerseEnd = end;
        v.VerseText = "text"; v.BibleId = "4"; v.IsPublic = "0"; v.Deleted = "0"; v.CurrentBucket = "1";
        // A null date gives Memorized "0" and an empty NextReviewOn. Any date gives Memorized "1"
        // and is stored as given.
        v.Memorized = nextReviewOn == null ? "0" : "1";
        v.NextReviewOn = nextReviewOn == null ? "" : nextReviewOn;
        return v.save();
    }

    static Activity start() {
        // setup runs the activity through create, start, resume and visible before returning it.
        return Robolectric.buildActivity(ActivityMain.class).setup().get();
    }

    @Test
    public void addVerseFromFab() {
        Activity a = start();
        Fragment myVerses = top();
        assertTrue(myVerses instanceof FragMyVerses);
        // The fab menu's child with id 1 is clicked, and the cast on the next line relies on this
        // click opening FragEditVerseNew.
        myVerses.getView().findViewById(R.id.fab_menu).findViewById(1).performClick();

        FragEditVerseNew edit = (FragEditVerseNew) top();
        edit.btnSelectBook.performClick();
        // Book, chapter and verse are picked in that order, each on its own grid.
        BibleToolsTest.touchCell("Psalms"); // the book grid names the book as the database does
        BibleToolsTest.touchCell("23");
        BibleToolsTest.touchCell("1");
        ((EditText) edit.getView().findViewById(R.id.txtVerseText)).setText("The LORD is my shepherd; I shall not want.");
        edit.getView().findViewById(R.id.btnSave).performClick();

        Fragment back = top();
        assertTrue(back instanceof FragMyVerses);
        assertNotNull(find(back.getView(), "Uncategorized"));
        assertNotNull(find(back.getView(), "1 verse"));
        // The saved reference is read back from the vMemoryVerses view for the activity's user.
        assertEquals("Psalms 23:1", Query.SELECT("Reference").FROM("vMemoryVerses").WHERE("UserName", Utilities.getUserName(a)).ExecuteString(a));
    }

    @Test
    public void addVerseRefusedAtTheFreeLimit() {
        Activity a = start();
        // A single saved verse spans verses 1 to 50, which counts as 50 verses (50 − 1 + 1). At
        // that count the add is refused with the upgrade dialog, and the count stays at 50.
        verse(a, "Psalms", "119", "1", "50", null);
        top().getView().findViewById(R.id.fab_menu).findViewById(1).performClick();

        assertTrue(top() instanceof FragMyVerses);
        assertNotNull(inDialog(a.getString(R.string.edit_verse_upgrade)));
        assertEquals(50, ScriptureBrain.getInstance(a).getTotalVerseCount());
    }

    @Test
    public void takeCollectionFromVerseLibrary() {
        Activity a = start();
        top();
        shadowOf(a).clickMenuItem(R.id.action_library);
        Fragment library = top();
        assertTrue(library instanceof FragVerseLibrary);
        View row = find(library.getView(), "Salvation");
        ((View) row.getParent()).findViewById(R.id.imgCheck).performClick();
        // Choosing ESV adds the collection locally, and the user then has 3 verses.
        inDialog(a.getString(R.string.use_esv)).performClick();

        BottomNavigationController.getInstance().popFragment();
        View myVerses = top().getView();
        assertNotNull(find(myVerses, "Salvation"));
        assertEquals(3, ScriptureBrain.getInstance(a).getTotalVerseCount());
    }

    // H1 in another version: a web user picks King James Version, the service copies the collection and the sync brings it
    @Test
    public void takeCollectionInAnotherVersion() throws Exception {
        ScriptureBrain brain = ScriptureBrain.getInstance(RuntimeEnvironment.getApplication());
        // The user is registered with the credential AccountsTest.register returns, so the sync
        // can reach the server.
        brain.registerUser("library@mail.example", "Ann", AccountsTest.register("library@mail.example", "secret1"));
        Activity a = start();
        top();
        shadowOf(a).clickMenuItem(R.id.action_library);
        View row = find(top().getView(), "Salvation");
        ((View) row.getParent()).findViewById(R.id.imgCheck).performClick();
        inDialog(a.getString(R.string.use_diff_version)).performClick();
        RecyclerView versions = top().getView().findViewById(R.id.rv_bibles);
        // Only rows on screen are bound to views, so the list scrolls 40 px at a time, at most 40
        // times, until the version's row appears.
        for (int i = 0; i < 40 && find(versions, "King James Version") == null; i++) versions.scrollBy(0, 40);
        ((View) find(versions, "King James Version").getParent()).performClick();
        // The copied verses only arrive through the sync, so the test waits for the count to reach
        // 3.
        AccountsTest.await(() -> brain.getTotalVerseCount() == 3);

        BottomNavigationController.getInstance().popFragment();
        assertNotNull(find(top().getView(), "Salvation"));
        // The server's copies are stored with BibleId "4", the same value verse() writes.
        assertEquals(3, Query.SELECT("count(*)").FROM("MemoryVerses").WHERE("UserName", brain.sUserName).AND("BibleId", "4").GetCount(a));
    }

    // E7: the first visit to My Verses asks for a rating and writes its flag; "Rate now" opens the store page; no second ask
    @Test
    public void helpUsGrowOnFirstVisitOnly() {
        Activity a = start();
        top();
        // The flag is already set by the first visit, before any button is pressed.
        assertTrue(Preferences.getBoolean("shown_help_grow_dialog", false));
        inDialog(a.getString(R.string.help_us_grow_rate)).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.welvanex.fenvomex", store.getDataString());
        // Lets the dismissal run before checking that the dialog is gone.
        top();
        assertNull(inDialog(a.getString(R.string.help_us_grow_rate)));

        // Leaving My Verses and coming back must not ask a second time.
        a.findViewById(R.id.action_home).performClick();
        a.findViewById(R.id.action_my_verses).performClick();
        top();
        assertNull(inDialog(a.getString(R.string.help_us_grow_rate)));
    }

    // H2: a library collection's verses taken one at a time: two added, one taken back; My Verses keeps the other
    @Test
    public void addAndRemoveSingleLibraryVerses() {
        Activity a = start();
        top();
        shadowOf(a).clickMenuItem(R.id.action_library);
        VerseMenusTest.pick("Salvation");
        assertTrue(top() instanceof FragVerseLibraryCollection);
        VerseMenusTest.pick("John 3:16");
        VerseMenusTest.press(a.getString(android.R.string.ok));
        VerseMenusTest.pick("Romans 3:23");
        VerseMenusTest.pick("John 3:16");
        // Picking a verse that is already taken offers the remove button instead.
        VerseMenusTest.press(a.getString(R.string.library_remove_btn));

        // The first back leaves the collection and the second leaves the library.
        a.onBackPressed();
        a.onBackPressed();
        View uncategorized = find(top().getView(), "Uncategorized");
        // The count is searched within the row that holds the "Uncategorized" label.
        assertNotNull(find((View) uncategorized.getParent(), "1 verse"));
        ((RecyclerView) top().getView().findViewById(R.id.list)).findContainingItemView(uncategorized).performClick();
        assertNotNull(find(top().getView(), "Romans 3:23"));
        assertNull(find(top().getView(), "John 3:16"));
        assertEquals(1, ScriptureBrain.getInstance(a).getTotalVerseCount());
    }

    // H2: taking back a library verse deletes its own copy, not another verse of the user with the same numbers
    @Test
    public void removeLibraryVerseKeepsOtherVerse() {
        Activity a = start();
        top();
        shadowOf(a).clickMenuItem(R.id.action_library);
        VerseMenusTest.pick("Salvation");
        String other = verse(a, "Romans", "3", "16", "16", null); // the same numbers in the library verse's version
        // Moves the user's verse into the BibleId of a public John library verse, so it differs
        // from the library verse's copy only in its guid.
        DBAccess.getInstance(a).executeSQL("UPDATE MemoryVerses SET BibleId = (SELECT BibleId FROM MemoryVerses WHERE RefBook = 'John' AND IsPublic = 1 LIMIT 1) WHERE MemoryVerseGuid = ?", new String[]{other});
        VerseMenusTest.pick("John 3:16");
        VerseMenusTest.press(a.getString(android.R.string.ok));
        VerseMenusTest.pick("John 3:16");
        VerseMenusTest.press(a.getString(R.string.library_remove_btn));

        // The user's own verse must survive the removal with Deleted still "0".
        assertEquals("0", new MemoryVerse(a, other).Deleted.toString());
    }

    // Search finds the verses of a user whose email holds an apostrophe
    @Test
    public void searchForUserWithApostrophe() {
        Context c = RuntimeEnvironment.getApplication();
        ScriptureBrain brain = ScriptureBrain.getInstance(c);
        // Registering makes this email the current user, so verse() saves under it.
        brain.registerUser("o'neil@mail.example", "Ann", Utilities.getGUID());
        verse(c, "John", "3", "16", "16", null);
        // "text" is the verse text that verse() always writes.
        assertEquals(1, brain.searchForVersesContaining("text").getCount());
    }

    @Test
    public void reviewListsDueVerseFirst() {
        Activity a = start();
        // The 2099 verse is not yet due and the 2020 verse is overdue, so John 3:16 must be the
        // first row.
        verse(a, "Romans", "8", "28", "28", "2099-01-01T00:00:00-00:00");
        verse(a, "John", "3", "16", "16", "2020-01-01T00:00:00-00:00");
        a.findViewById(R.id.action_review).performClick();

        Fragment review = top();
        assertTrue(review instanceof FragReview);
        ListView list = review.getView().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(find(list.getChildAt(0), "John 3:16"));
        assertTrue(review.getView().findViewById(R.id.btnStartTheReview).isEnabled());
    }

    @Test
    public void reviewGroupsSequentialVerses() {
        Context c = RuntimeEnvironment.getApplication();
        ScriptureBrain brain = ScriptureBrain.getInstance(c);
        // Gives ScriptureBrain a current user without starting an activity.
        brain.createIPhoneUser();
        verse(c, "John", "3", "1", "1", "2020-01-01T00:00:00-00:00"); // all due, most overdue first
        verse(c, "Acts", "1", "8", "8", "2020-01-02T00:00:00-00:00");
        verse(c, "John", "3", "2", "2", "2020-01-03T00:00:00-00:00");
        // Acts 1:8 (Jan 2) is more overdue than John 3:2 (Jan 3), yet John 3:2 follows John 3:1.
        // Consecutive verses of a chapter are grouped behind the most overdue of them.
        assertEquals("John 3:1;John 3:2;Acts 1:8;", references(brain.getPrioritizedMemoryVerses()));
        verse(c, "Romans", "8", "29", "29", "2099-01-01T00:00:00-00:00"); // and two upcoming
        verse(c, "Romans", "8", "28", "28", "2099-02-01T00:00:00-00:00");
        // Upcoming verses come after all due ones. Romans 8:28 precedes 8:29 even though 8:29 is
        // due first, because the same grouping applies.
        assertEquals("John 3:1;John 3:2;Acts 1:8;Romans 8:28;Romans 8:29;", references(brain.getPrioritizedMemoryVerses()));
    }

    /**
     * Joins each row's Reference with a trailing ";". An empty recordset gives "".
     */
    static String references(Recordset rs) {
        String order = "";
        for (int i = 0; i < rs.recordCount; i++) order += rs.getRow(i).getData("Reference") + ";";
        return order;
    }
}
