package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.MyVersesTest.find;
import static com.welvanex.fenvomex.MyVersesTest.top;
import static com.welvanex.fenvomex.MyVersesTest.verse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.GeneralRowItem;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.fragment_stack.BottomNavigationController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class VerseMenusTest {
    private Activity a;

    @Before
    public void start() {
        new MyVersesTest().freshInstallPastOnboarding();
        a = MyVersesTest.start();
    }

    // Picks an item of the list dialog shown last
    static void choose(String label) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (label.equals(items.getItemAtPosition(i).toString())) { items.performItemClick(null, i, i); top(); return; }
        fail("no item " + label);
    }

    // Presses a button of the stacked dialog shown last
    static void press(String label) {
        assertTrue("no button " + label, press(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label));
        top();
    }

    private static boolean press(View v, String label) {
        if (v instanceof Button && label.equals(((Button) v).getText().toString())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (press(((ViewGroup) v).getChildAt(i), label)) return true;
        return false;
    }

    // Taps a row of a picker list (CollectionFoldersFragment, BooksOfBibleFragment)
    static void pick(String text) {
        ListView list = top().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (find(list.getChildAt(i), text) != null) { list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i); top(); return; }
        fail("no row " + text);
    }

    static View row(String text) {
        View v = find(top().getView(), text);
        assertNotNull(text, v);
        return ((RecyclerView) top().getView().findViewById(R.id.list)).findContainingItemView(v);
    }

    private void reopenMyVerses() {
        a.findViewById(R.id.action_home).performClick();
        a.findViewById(R.id.action_my_verses).performClick();
        top();
    }

    private void search(String text) {
        ((EditText) top().getView().findViewById(R.id.etSearch)).setText(text);
        top();
    }

    @Test
    public void searchMyVerses() {
        verse(a, "John", "3", "16", "16", null);
        verse(a, "Romans", "8", "28", "28", null);
        Query.UPDATE("MemoryVerses").SET("VerseText", "For God so loved the world").WHERE("RefBook", "John").ExecuteNonQuery(a);
        reopenMyVerses();
        search("loved");

        assertNotNull(find(top().getView(), "John 3:16"));
        assertNull(find(top().getView(), "Romans 8:28"));
    }

    @Test
    public void deleteVerseFromContextMenu() {
        verse(a, "John", "3", "16", "16", null);
        String guid = verse(a, "John", "3", "17", "17", null);
        reopenMyVerses();
        search("John");
        ((RecyclerView) top().getView().findViewById(R.id.list)).scrollToPosition(3);
        top();
        row("John 3:17").performLongClick();
        choose("Delete");
        press("Delete");

        assertNull(find(top().getView(), "John 3:17"));
        assertNotNull(find(top().getView(), "John 3:16"));
        assertEquals("1", Query.SELECT("Deleted").FROM("MemoryVerses").WHERE("MemoryVerseGUID", guid).ExecuteString(a));
    }

    @Test
    public void editVerseFromContextMenu() {
        String guid = verse(a, "John", "3", "16", "16", null);
        reopenMyVerses();
        search("John");
        row("John 3:16").performLongClick();
        choose("Edit");
        Fragment edit = top();
        assertTrue(edit instanceof FragEditVerseNew);
        EditText text = edit.getView().findViewById(R.id.txtVerseText);
        assertEquals("text", text.getText().toString());
        text.setText("For God so loved the world");
        edit.getView().findViewById(R.id.btnSave).performClick();
        top();

        assertEquals("For God so loved the world", Query.SELECT("VerseText").FROM("MemoryVerses").WHERE("MemoryVerseGUID", guid).ExecuteString(a));
        assertEquals(1, ScriptureBrain.getInstance(a).getTotalVerseCount());
    }

    @Test
    public void deleteCollectionFromContextMenu() {
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        String armor = brain.createCategory("Armor of God", "", "");
        brain.assignVerse(verse(a, "Ephesians", "6", "11", "11", null), armor);
        reopenMyVerses();
        row("Armor of God").performLongClick();
        choose("Delete collection");
        press("Delete");

        assertNull(find(top().getView(), "Armor of God"));
        assertEquals("1", Query.SELECT("Deleted").FROM("Categories").WHERE("CategoryGuid", armor).ExecuteString(a));
    }

    @Test
    public void sortCollectionsAlphabetically() {
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        String zeal = brain.createCategory("Zeal", "", "");
        brain.assignVerse(verse(a, "Romans", "8", "28", "28", null), zeal);
        brain.assignVerse(verse(a, "Ephesians", "6", "11", "11", null), brain.createCategory("Armor of God", "", ""));
        // Zeal placed first by hand, as a drag sort leaves it
        Query.UPDATE("UsersXCategories").SET("DisplayIndex", "5").WHERE("CategoryGuid", "<>", zeal).ExecuteNonQuery(a);
        reopenMyVerses();
        RecyclerView list = top().getView().findViewById(R.id.list);
        assertNotNull(find(list.getChildAt(1), "Zeal"));
        shadowOf(a).clickMenuItem(R.id.action_sort);
        choose(a.getString(R.string.sort_folders_alphabetically));

        assertNotNull(find(list.getChildAt(1), "Armor of God"));
        assertEquals(2, Preferences.getInt("sort_type"));
    }

    // The collection's viewer, opened from its row in My Verses
    private Fragment openCollection(String name) {
        reopenMyVerses();
        row(name).performClick();
        Fragment viewer = top();
        assertTrue(viewer instanceof FragCollectionViewer);
        return viewer;
    }

    @Test
    public void shareVerseFromCollection() {
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        String guid = verse(a, "Ephesians", "6", "11", "11", null);
        brain.assignVerse(guid, brain.createCategory("Armor of God", "", ""));
        openCollection("Armor of God");
        row("Ephesians 6:11").performLongClick();
        choose("Share");

        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ephesians 6:11"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/share/verse/" + guid));
    }

    @Test
    public void deleteVerseInEditor() {
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        String armor = brain.createCategory("Armor of God", "", "");
        brain.assignVerse(verse(a, "Ephesians", "6", "11", "11", null), armor);
        String guid = verse(a, "Ephesians", "6", "13", "13", null);
        brain.assignVerse(guid, armor);
        openCollection("Armor of God");
        row("Ephesians 6:13").performLongClick();
        choose("Edit");
        top().getView().findViewById(R.id.btnDelete).performClick();
        press("Delete");

        Fragment viewer = top();
        assertTrue(viewer instanceof FragCollectionViewer);
        assertNull(find(viewer.getView(), "Ephesians 6:13"));
        assertNotNull(find(viewer.getView(), "Ephesians 6:11"));
        assertEquals("1", Query.SELECT("Deleted").FROM("MemoryVersesXCategories").WHERE("MemoryVerseGUID", guid).ExecuteString(a));
    }

    @Test
    public void sortCollectionVersesByDueDate() {
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        String armor = brain.createCategory("Armor of God", "", "");
        brain.assignVerse(verse(a, "John", "3", "16", "16", "2099-01-01T00:00:00-00:00"), armor);
        brain.assignVerse(verse(a, "Romans", "8", "28", "28", "2020-01-01T00:00:00-00:00"), armor);
        RecyclerView list = openCollection("Armor of God").getView().findViewById(R.id.list);
        assertNotNull(find(list.getChildAt(0), "John 3:16"));
        shadowOf(a).clickMenuItem(8);
        choose(a.getString(R.string.sort_verses_due_date));

        assertNotNull(find(list.getChildAt(0), "Romans 8:28"));
        assertNotNull(find(list.getChildAt(1), "John 3:16"));
    }

    // A collection put inside another shows in My Verses only within its parent
    @Test
    public void moveCollectionIntoFolder() {
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        String armor = brain.createCategory("Armor of God", "", "");
        brain.assignVerse(verse(a, "Ephesians", "6", "11", "11", null), armor);
        String prayer = brain.createCategory("Prayer", "", "");
        brain.assignVerse(verse(a, "Philippians", "4", "6", "6", null), prayer);
        openCollection("Prayer");
        shadowOf(a).clickMenuItem(7);
        top().getView().findViewById(R.id.rl_parent_folder).performClick();
        pick("Armor of God");
        View edit = top().getView();
        assertEquals("Armor of God", ((TextView) edit.findViewById(R.id.lbl_parent_folder_hint)).getText().toString());
        edit.findViewById(R.id.btnSave).performClick();
        top();

        assertEquals(armor, Query.SELECT("ParentCategoryGUID").FROM("Categories").WHERE("CategoryGuid", prayer).ExecuteString(a));
        BottomNavigationController.getInstance().popFragment();
        assertNull(find(top().getView(), "Prayer"));
        assertNotNull(find(row("Armor of God"), "2 verses"));
        row("Armor of God").performClick();
        assertNotNull(find(top().getView(), "Prayer"));
    }

    @Test
    public void moveVerseToCollectionInEditor() {
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        String armor = brain.createCategory("Armor of God", "", "");
        String guid = verse(a, "Ephesians", "6", "11", "11", null);
        brain.assignVerse(guid, Utilities.getEmptyGuid());
        reopenMyVerses();
        search("Ephesians");
        row("Ephesians 6:11").performLongClick();
        choose("Edit");
        Fragment edit = top();
        edit.getView().findViewById(R.id.btnCollections).performClick();
        top();
        RecyclerView options = edit.getChildFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.rv_options);
        options.findContainingItemView(find(options, "Armor of God")).performClick();
        options.findContainingItemView(find(options, a.getString(R.string.edit_verse_uncategorized))).performClick();
        find(a.getWindow().getDecorView(), a.getString(R.string.done)).performClick();
        top();
        assertNotNull(find(edit.getView().findViewById(R.id.btnCollections), "Armor of God"));
        edit.getView().findViewById(R.id.btnSave).performClick();
        top();

        assertEquals(armor, Query.SELECT("CategoryGuid").FROM("MemoryVersesXCategories").WHERE("MemoryVerseGUID", guid).AND("Deleted", "0").ExecuteString(a));
        assertEquals(1, Query.SELECT("COUNT(*)").FROM("MemoryVersesXCategories").WHERE("MemoryVerseGUID", guid).AND("Deleted", "0").GetCount(a));
    }

    // Pro only: an unpaid user is offered the upgrade; once paid, every verse gets the frequency picked
    @Test
    public void changeCollectionFrequencyNeedsLicence() {
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        String armor = brain.createCategory("Armor of God", "", "");
        brain.assignVerse(verse(a, "Ephesians", "6", "11", "11", null), armor);
        brain.assignVerse(verse(a, "Ephesians", "6", "13", "13", null), armor);
        openCollection("Armor of God");
        shadowOf(a).clickMenuItem(5);
        press(a.getString(R.string.utilities_upgrade_no));
        assertEquals(0, Query.SELECT("COUNT(*)").FROM("MemoryVerses").WHERE("UserName", Utilities.getUserName(a)).AND("Memorized", "1").GetCount(a));

        // paid, as a purchase stores it
        DBAccess.getInstance(a).executeSQL("UPDATE UserRewards SET PackageName = 'lifetime2', PackageEndDate = NULL WHERE UserName = ?", new String[]{Utilities.getUserName(a)});
        SubscriptionStatusManager.clearAllProStatusCaches(a);
        shadowOf(a).clickMenuItem(5);
        press(a.getString(R.string.collection_freq_yes));
        choose("Weekly");

        assertEquals(2, Query.SELECT("COUNT(*)").FROM("MemoryVerses").WHERE("UserName", Utilities.getUserName(a)).AND("Memorized", "1").AND("CurrentBucket", "7").GetCount(a));
    }

    // Runs the main looper until the background work has answered
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    @Test
    public void addBibleChapterAsCollection() throws Exception {
        WebServiceStandIn server = WebServiceStandIn.start(0);
        System.setProperty("fenvomex.host", server.getBaseUrl());
        try {
            top().getView().findViewById(R.id.fab_menu).findViewById(2).performClick();
            top().getView().findViewById(R.id.item_book).performClick();
            ((ListView) top().getView().findViewById(android.R.id.list)).setSelection(43); // John scrolled into view
            pick("John");
            top().getView().findViewById(R.id.item_chapter).performClick();
            pick("3");
            assertEquals("ESV", ((GeneralRowItem) top().getView().findViewById(R.id.item_version)).getSelectedTitle()); // the verse editor's default
            top().getView().findViewById(R.id.item_version).performClick();
            pick("King James Version");
            top().getView().findViewById(R.id.btn_add_chapter).performClick();
            top();
            press("Import");
            String john3 = Query.SELECT("CategoryGuid").FROM("Categories").WHERE("CategoryName", "John 3").ExecuteString(a);
            // one verse at a time from the stand-in, then back to the new collection; the library's John 3:16 is no one's verse
            await(() -> BottomNavigationController.getInstance().getCurrentFrag() instanceof FragCollectionViewer);

            assertNotNull(find(top().getView(), "John 3:1"));
            assertEquals(36, Query.SELECT("COUNT(*)").FROM("vMemoryVersesXCategories").WHERE("CategoryGuid", john3).AND("BibleId", "4").GetCount(a));
        } finally {
            server.stop();
        }
    }

    // A version picked before the book and chapter is the one imported
    @Test
    public void addBibleChapterWithVersionPickedFirst() throws Exception {
        WebServiceStandIn server = WebServiceStandIn.start(0);
        System.setProperty("fenvomex.host", server.getBaseUrl());
        try {
            top().getView().findViewById(R.id.fab_menu).findViewById(2).performClick();
            top().getView().findViewById(R.id.item_version).performClick();
            pick("King James Version");
            top().getView().findViewById(R.id.item_book).performClick();
            ((ListView) top().getView().findViewById(android.R.id.list)).setSelection(43); // John scrolled into view
            pick("John");
            top().getView().findViewById(R.id.item_chapter).performClick();
            pick("3");
            top().getView().findViewById(R.id.btn_add_chapter).performClick();
            top();
            press("Import");
            String john3 = Query.SELECT("CategoryGuid").FROM("Categories").WHERE("CategoryName", "John 3").ExecuteString(a);
            await(() -> BottomNavigationController.getInstance().getCurrentFrag() instanceof FragCollectionViewer);

            assertEquals(36, Query.SELECT("COUNT(*)").FROM("vMemoryVersesXCategories").WHERE("CategoryGuid", john3).AND("BibleId", "4").GetCount(a));
        } finally {
            server.stop();
        }
    }
}
