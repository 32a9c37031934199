/*
 * Drives the main activity under Robolectric through the collection screens of My Verses: creating
 * a collection from the floating menu, opening one from the list, starting a review from the
 * viewer, and deleting one. Each test starts from the state that MyVersesTest's setup leaves. It
 * reaches screens by clicks on real views and reads results from the fragment on top of the
 * bottom-navigation stack, using MyVersesTest's top and find helpers. Data is stored directly
 * through ScriptureBrain or other test classes' builders, and deletion is checked in the
 * Categories table through Query as well as on screen.
 */
package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.MyVersesTest.find;
import static com.welvanex.fenvomex.MyVersesTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.fragment_stack.BottomNavigationController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    /**
     * Reuses MyVersesTest's setup, so every test here starts from a fresh install with onboarding
     * passed; a throwaway instance is made only because that setup is an instance method.
     */
    @Before
    public void freshInstallPastOnboarding() {
        new MyVersesTest().freshInstallPastOnboarding();
    }

    // A new collection opens, and back on My Verses it is listed as having no verses
    @Test
    public void createCollectionOpensIt() {
        Activity a = MyVersesTest.start();
        // Clicks the floating menu's child with view id 4; the next lines expect the collection
        // editor on top, with its folder name field and Save button.
        top().getView().findViewById(R.id.fab_menu).findViewById(4).performClick();
        View edit = top().getView();
        ((EditText) edit.findViewById(R.id.et_folder_name)).setText("Armor of God");
        edit.findViewById(R.id.btnSave).performClick();

        // Saving pushes the new collection's viewer at once, so the top fragment is checked before
        // pressing back.
        Fragment viewer = top();
        assertTrue(viewer instanceof FragCollectionViewer);
        assertNotNull(find(viewer.getView(), "Armor of God"));
        // Back pops the viewer and returns to My Verses, whose list must now hold the new row.
        a.onBackPressed();
        View row = find(top().getView(), "Armor of God");
        assertNotNull(row);
        // The empty text is searched only within the parent of the name's view, so it has to
        // belong to this collection's row and not to some other row.
        assertNotNull(find((View) row.getParent(), a.getString(R.string.categories_empty)));
    }

    @Test
    public void openCollectionShowsItsVerses() {
        Activity a = MyVersesTest.start();
        // The verse and the collection are stored through ScriptureBrain rather than the UI, so
        // the list must be reloaded to show them.
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        brain.assignVerse(MyVersesTest.verse(a, "Ephesians", "6", "11", "11", null), brain.createCategory("Armor of God", "", ""));
        // Leaving for Home and returning to My Verses makes the tab list what was just stored.
        a.findViewById(R.id.action_home).performClick();
        a.findViewById(R.id.action_my_verses).performClick();

        // find returns the text view inside the row; findContainingItemView on the next line walks
        // up to the RecyclerView item, whose click opens the collection.
        View row = find(top().getView(), "Armor of God");
        ((RecyclerView) top().getView().findViewById(R.id.list)).findContainingItemView(row).performClick();
        Fragment viewer = top();
        assertTrue(viewer instanceof FragCollectionViewer);
        assertNotNull(find(viewer.getView(), "Ephesians 6:11"));
    }

    // F2: the viewer's menu -> Review collection opens the memorize screen on the collection's verses, its first one first
    @Test
    public void reviewCollectionFromViewerMenu() {
        Activity a = MyVersesTest.start();
        // Both verses are memorized John 11 verses in bucket 1, built by FlashCardsTest.verse;
        // verse 35 is the one expected first.
        String lazarus = ScriptureBrain.getInstance(a).createCategory("Lazarus", "", "");
        FlashCardsTest.verse(a, lazarus, "35", "Jesus wept.", "1");
        FlashCardsTest.verse(a, lazarus, "43", "Lazarus, come forth.", "1");
        FlashCardsTest.openCollection((ActivityMain) a);
        shadowOf(a).clickMenuItem(1);

        Fragment memorize = top();
        assertTrue(memorize instanceof FragMemorize);
        // The bar title and the tvOriginal text both show verse 35, the first of the two, with the
        // reference appended after the verse text.
        assertEquals("John 11:35", ((STFragment) memorize).getBarTitle().toString());
        assertEquals("Jesus wept. John 11:35", ((TextView) a.findViewById(R.id.tvOriginal)).getText().toString());
    }

    // F2: opened in review mode on a collection without verses, the viewer stays and starts no review
    @Test
    public void reviewModeOnEmptyCollectionStartsNothing() {
        Activity a = MyVersesTest.start();
        // The viewer is built and pushed by hand with is_context_review set and no verseGuid, as a
        // caller outside its own menu would open it.
        Fragment viewer = new FragCollectionViewer();
        Bundle args = new Bundle();
        args.putString("collectionGuid", ScriptureBrain.getInstance(a).createCategory("Lazarus", "", ""));
        args.putBoolean("is_context_review", true);
        viewer.setArguments(args);
        BottomNavigationController.getInstance().pushFragment(viewer);

        // With no verses to review, the viewer stays on top instead of being replaced by
        // FragMemorize.
        assertTrue(top() instanceof FragCollectionViewer);
    }

    // F2: a verse just added from the Bible opens the viewer in review mode on that verse, not on the first
    @Test
    public void reviewModeOpensThePassedVerse() {
        Activity a = MyVersesTest.start();
        String lazarus = ScriptureBrain.getInstance(a).createCategory("Lazarus", "", "");
        MemorizeTest.verse(a, lazarus, "35", "Jesus wept.", false);
        // MemorizeTest.verse returns the saved verse's guid; only this second verse's guid is
        // passed to the viewer.
        String added = MemorizeTest.verse(a, lazarus, "43", "Lazarus, come forth.", false);
        Fragment viewer = new FragCollectionViewer();
        Bundle args = new Bundle();
        args.putString("collectionGuid", lazarus);
        args.putString("verseGuid", added);
        args.putBoolean("is_context_review", true);
        viewer.setArguments(args);
        BottomNavigationController.getInstance().pushFragment(viewer);

        Fragment memorize = top();
        assertTrue(memorize instanceof FragMemorize);
        // The review opens on verse 43, the verse named by verseGuid, even though verse 35 was
        // stored first.
        assertEquals("John 11:43", ((STFragment) memorize).getBarTitle().toString());
    }

    // F5: the viewer's menu -> Delete collection: Cancel keeps it; Delete removes it and returns to My Verses, the other kept
    @Test
    public void deleteCollectionFromViewerMenu() {
        Activity a = MyVersesTest.start();
        ScriptureBrain brain = ScriptureBrain.getInstance(a);
        String lazarus = brain.createCategory("Lazarus", "", "");
        // Two collections with one verse each, so deleting one can be checked against the other
        // surviving.
        brain.assignVerse(MyVersesTest.verse(a, "John", "11", "35", "35", null), lazarus);
        brain.assignVerse(MyVersesTest.verse(a, "Ephesians", "6", "11", "11", null), brain.createCategory("Armor of God", "", ""));
        a.findViewById(R.id.action_home).performClick();
        a.findViewById(R.id.action_my_verses).performClick();
        top();
        VerseMenusTest.row("Lazarus").performClick();
        top();
        // Menu item 6 opens the delete confirmation; Cancel is pressed first and must change
        // nothing.
        shadowOf(a).clickMenuItem(6);
        VerseMenusTest.press(a.getString(android.R.string.cancel));
        assertTrue(top() instanceof FragCollectionViewer);
        // Deleted is still "0" after Cancel: the collection is marked through this flag in
        // Categories rather than by removing the row.
        assertEquals("0", Query.SELECT("Deleted").FROM("Categories").WHERE("CategoryGuid", lazarus).ExecuteString(a));

        shadowOf(a).clickMenuItem(6);
        VerseMenusTest.press(a.getString(R.string.delete));
        Fragment myVerses = top();
        assertTrue(myVerses instanceof FragMyVerses);
        assertNull(find(myVerses.getView(), "Lazarus"));
        assertNotNull(find(myVerses.getView(), "Armor of God"));
        // After Delete the Categories row is still there with Deleted set to "1", while My Verses
        // no longer lists it.
        assertEquals("1", Query.SELECT("Deleted").FROM("Categories").WHERE("CategoryGuid", lazarus).ExecuteString(a));
    }
}
