package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.BibleReaderTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.text.Layout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.BibleNote;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.view_controllers.BibleChapterFragment;
import com.welvanex.bible_memory.view_controllers.BibleSearchFragment;
import com.welvanex.bible_memory.view_controllers.BibleTagEditorFragment;
import com.welvanex.bible_memory.view_controllers.BibleTagVersesFragment;
import com.welvanex.bible_memory.view_controllers.BibleTagsFragment;
import com.welvanex.bible_memory.view_controllers.MemoryBiblePagerFragment;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.palette.PaletteItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import standin.WebServiceStandIn;

// Real layout, so that touches land on the cell or verse under them
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BibleToolsTest {
    /**
     * Shared by all tests in the class and started before any of them.
     */
    private static WebServiceStandIn server;
    private ActivityMain a;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebServiceStandIn.start(0);
        // Set before @Before builds the activity, so the app reaches this server.
        System.setProperty("fenvomex.host", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    // KJV installed as the translation list installs it, and the reader left at John 3
    @Before
    public void openJohn3() {
        // startAtJohn3 returns once the pager exists, which can be before the chapter text is
        // there.
        a = BibleReaderTest.startAtJohn3();
        idleUntil(() -> chapterText().contains("For God so loved"));
    }

    private static Fragment top() {
        // Idles first, so navigation started by the last action has finished before the top
        // fragment is read.
        idleUntil(() -> true);
        return BottomNavigationController.getInstance().getCurrentFrag();
    }

    // The text of the reader's current page
    private String chapterText() {
        ViewPager pager = a.findViewById(R.id.view_pager);
        // Returns "" while the pager or its adapter is missing, so idleUntil conditions can poll
        // before the reader exists.
        if (pager == null || pager.getAdapter() == null) return "";
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
        // The page's view is null until the fragment has been created, and this also gives "".
        return page == null ? "" : ((TextView) page.findViewById(R.id.txt_title)).getText().toString();
    }

    private String bibleTitle() {
        return ((TextView) a.findViewById(R.id.bible_toolbar).findViewById(R.id.txt_title)).getText().toString();
    }

    private void toolbar(int id) {
        // The id is looked up inside the Bible toolbar, and top() then lets the screen it opens
        // settle.
        a.findViewById(R.id.bible_toolbar).findViewById(id).performClick();
        top();
    }

    // A row of the Bible menu (MenuListFragment)
    private void bibleMenu(int row) {
        toolbar(R.id.img_menu);
        // The rows of the Bible menu are in the menu fragment's rv_categories list.
        RecyclerView menu = top().getView().findViewById(R.id.rv_categories);
        menu.findViewHolderForAdapterPosition(row).itemView.performClick();
        top();
    }

    // A finger put down and lifted on the cell of a book or chapter grid
    static void touchCell(String text) {
        // The grid is the first child of main_layout; its children are rows and their children are
        // cells.
        ViewGroup grid = (ViewGroup) ((ViewGroup) top().getView().findViewById(R.id.main_layout)).getChildAt(0);
        for (int r = 0; r < grid.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                ViewGroup cell = (ViewGroup) row.getChildAt(c);
                // The label is taken as the last child of the cell.
                TextView label = (TextView) cell.getChildAt(cell.getChildCount() - 1);
                if (!label.getText().toString().equals(text)) continue;
                // x comes from the cell's own edges, and y is the row's top plus the cell's middle
                // inside the row, giving a point in the grid's coordinates.
                float x = (cell.getLeft() + cell.getRight()) / 2f, y = row.getTop() + (cell.getTop() + cell.getBottom()) / 2f;
                grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
                top();
                return;
            }
        }
        // Reached only when no cell in any row has exactly this label.
        throw new AssertionError("no cell " + text);
    }

    @Test
    public void jumpToBookAndChapter() {
        // Tapping the title opens the book grid.
        toolbar(R.id.txt_title);
        assertTrue(top() instanceof FragBooksOfTheBible);
        // The book and its chapter are both picked in the same grid, one touch after the other.
        touchCell("Romans");
        touchCell("8");
        idleUntil(() -> chapterText().contains("all things work together for good"));

        assertTrue(top() instanceof MemoryBiblePagerFragment);
        assertEquals("Romans 8", bibleTitle());
        // 45 is the book index the reader stores for Romans.
        assertEquals(45, Versification.getInstance().getCurrentBibleBookIndex());
    }

    // A finger lifted before any chapter cell was touched picks nothing; a chapter is still picked after it
    @Test
    public void liftOutsideChapterCellsPicksNothing() {
        toolbar(R.id.txt_title);
        touchCell("Romans");
        ViewGroup grid = (ViewGroup) ((ViewGroup) top().getView().findViewById(R.id.main_layout)).getChildAt(0);
        // Down and up at the grid's corner, before any chapter cell is touched.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        touchCell("8");
        idleUntil(() -> chapterText().contains("all things work together for good"));

        assertEquals("Romans 8", bibleTitle());
    }

    @Test
    public void searchBibleAndOpenHit() {
        toolbar(R.id.img_search);
        Fragment search = top();
        assertTrue(search instanceof BibleSearchFragment);
        ((EditText) search.getView().findViewById(R.id.etSearch)).setText("so loved the world");
        RecyclerView hits = search.getView().findViewById(R.id.rv_search);
        // Hit rows start at position 1, because position 0 is the book header "John".
        idleUntil(() -> hits.findViewHolderForAdapterPosition(1) != null);

        // A single result reads "1 match".
        assertEquals("1 match", ((TextView) search.getView().findViewById(R.id.txt_match_count)).getText().toString());
        assertEquals("John", ((TextView) hits.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("John 3:16 KJV", ((TextView) hits.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txt_title)).getText().toString());
        hits.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(top() instanceof MemoryBiblePagerFragment);
        // Opening a hit also sets the current verse to 16.
        assertEquals(16, Versification.getInstance().getCurrentBibleVerse());
    }

    @Test
    public void chooseBibleFont() {
        // Menu row 4 opens the font list.
        bibleMenu(4);
        RecyclerView fonts = top().getView().findViewById(R.id.rv_bibles);
        // Row 4 of that list, Large, is expected to store 21 as the font size.
        fonts.findViewHolderForAdapterPosition(4).itemView.performClick(); // Large
        idleUntil(() -> chapterText().contains("For God so loved"));

        assertTrue(top() instanceof MemoryBiblePagerFragment);
        assertEquals("Large", Preferences.getString("BibleFontName", ""));
        assertEquals(21, Preferences.getInt("BibleFontSize"));
        ViewPager pager = a.findViewById(R.id.view_pager);
        TextView text = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(R.id.txt_title);
        // The text size in pixels must equal 21 sp converted with the display metrics, within
        // 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21, a.getResources().getDisplayMetrics()), text.getTextSize(), 0.01);
    }

    @Test
    public void chooseInlineNotes() {
        // Menu row 2 opens the inline-notes choices.
        bibleMenu(2);
        RecyclerView options = top().getView().findViewById(R.id.rv_categories);
        options.findViewHolderForAdapterPosition(2).itemView.performClick(); // cross references only

        assertTrue(top() instanceof MemoryBiblePagerFragment);
        // The cross-references-only row stores "x", the same code that USX cross-reference notes
        // use as their style.
        assertEquals("x", Preferences.getString("ShowNotesInlineFor", ""));
    }

    @Test
    public void showCopyrightPage() {
        bibleMenu(5);
        Fragment page = top();
        assertTrue(page instanceof BibleChapterFragment);
        TextView text = page.getView().findViewById(R.id.txt_title);
        String statement = "The King James Version is in the public domain, except in the United Kingdom, where it is under Crown patent.";
        idleUntil(() -> text.getText().toString().contains(statement));
        assertTrue(text.getText().toString().contains(statement));
        // The page must not contain "Holy Bible".
        assertFalse(text.getText().toString().contains("Holy Bible"));
    }

    // N6: with cross-references inline, a tap on one opens the read-only reader at its verse; the close header goes back
    @Test
    public void followInlineCrossReference() throws Exception {
        // The installed John file is overwritten with a verse 16 whose cross reference points at
        // ROM 8:28.
        Files.write(new File(a.getFilesDir(), "kjv/USX_1/JHN.usx").toPath(), ("<usx version=\"2.0\"><book code=\"JHN\" style=\"id\"/><chapter number=\"3\" style=\"c\"/><para style=\"p\">"
                + "<verse number=\"16\" style=\"v\"/>For God so loved the world<note caller=\"-\" style=\"x\"><char style=\"xo\">3:16 </char>"
                + "<char style=\"xt\"><ref loc=\"ROM 8:28\">Romans 8:28</ref></char></note>.</para></usx>").getBytes());
        Preferences.putString("ShowNotesInlineFor", "x");
        // Leaving the Bible tab and coming back makes the reader load the new file with the new
        // setting.
        a.findViewById(R.id.action_home).performClick();
        a.findViewById(R.id.action_my_bible).performClick();
        idleUntil(() -> chapterText().contains("Romans 8:28"));
        Fragment reader = top();
        touchText("Romans 8:28");
        // The reader fragment is kept above, so the wait ends once anything else is on top.
        idleUntil(() -> BottomNavigationController.getInstance().getCurrentFrag() != reader);

        Fragment crossRef = top();
        // The cross reference opens a pager in read-only mode, not the user's reader.
        assertTrue(crossRef instanceof MemoryBiblePagerFragment && ((MemoryBiblePagerFragment) crossRef).isReadOnlyMode());
        assertEquals("Romans 8", ((TextView) crossRef.getView().findViewById(R.id.txt_cross_ref_title)).getText().toString());
        // The target verse reaches it as the "selected_verse" argument.
        assertEquals(28, crossRef.getArguments().getInt("selected_verse"));
        idleUntil(() -> chapterText().contains("all things work together for good"));
        assertTrue(chapterText().contains("all things work together for good"));
        crossRef.getView().findViewById(R.id.btn_cross_ref_close).performClick();
        // Close must return to the very same reader instance, still at John 3.
        assertEquals(reader, top());
        assertEquals("John 3", bibleTitle());
    }

    // A finger put down and lifted on this text of the reader's page
    private void touchText(String text) {
        ViewPager pager = a.findViewById(R.id.view_pager);
        TextView page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView().findViewById(R.id.txt_title);
        // Two characters into "Romans 8:28" lands on its "m", inside the reference.
        int offset = page.getText().toString().indexOf(text) + 2;
        Layout layout = page.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset), y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    // P4: My tags -> Sort, the first tag held and dragged below the second, Done: the new order is stored
    @Test
    public void reorderTagsByDrag() {
        String user = Utilities.getUserName(a), now = Utilities.getDateTime();
        // Two tags with display indexes 0 and 1, so Promises is row 0 and Gospel row 1.
        for (String[] tag : new String[][]{{"tag-1", "Promises", "0"}, {"tag-2", "Gospel", "1"}})
            Query.INSERT("BibleTagGuid, TagName, TagColor, UserName, CreatedOn, ModifiedOn, Deleted, DisplayIndex").INTO("BibleTags")
                    .VALUES(tag[0], tag[1], "#AA0000", user, now, now, "0", tag[2]).ExecuteNonQuery(a);
        bibleMenu(1);
        RecyclerView tags = top().getView().findViewById(R.id.rv_tags);
        idleUntil(() -> tags.findViewHolderForAdapterPosition(1) != null);
        // Clicks the sort item through the activity's shadow, without opening a menu view.
        shadowOf(a).clickMenuItem(R.id.action_sort_tags);
        top();
        View first = tags.findViewHolderForAdapterPosition(0).itemView;
        float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
        // One down time t is shared by every event of the gesture, while event times come from the
        // current uptime.
        long t = SystemClock.uptimeMillis();
        tags.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper runs while the finger stays down, so a long press can start the drag.
        idleUntil(() -> true); // held: a long press starts the drag
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 0.15 row heights each take the finger 1.5 rows below its start.
            tags.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + i * first.getHeight() * 0.15f, 0));
            idleUntil(() -> true);
        }
        tags.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.5f, 0));
        // Done is found by its visible label in the whole window.
        withText(a.getWindow().getDecorView(), a.getString(R.string.done)).performClick();
        // After the drag the two tags have swapped indexes: tag-1 has 1 and tag-2 has 0.
        idleUntil(() -> "1".equals(Query.SELECT("DisplayIndex").FROM("BibleTags").WHERE("BibleTagGuid", "tag-1").ExecuteString(a)));

        assertEquals("1", Query.SELECT("DisplayIndex").FROM("BibleTags").WHERE("BibleTagGuid", "tag-1").ExecuteString(a));
        assertEquals("0", Query.SELECT("DisplayIndex").FROM("BibleTags").WHERE("BibleTagGuid", "tag-2").ExecuteString(a));
    }

    // The on-screen view showing exactly this text
    private static View withText(View v, String text) {
        // Depth-first: the first visible TextView with exactly this text wins; hidden ones are
        // skipped.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        // Null when no view in the tree matches.
        return null;
    }

    private void note(String book, String chapter, String verse, String text) {
        BibleNote note = new BibleNote(a);
        note.UserName = Utilities.getUserName(a);
        note.RefBookIndex = book; note.RefChapter = chapter; note.RefVerse = verse; note.NoteText = text;
        note.save();
    }

    // A left swipe across the row, as ItemTouchHelper reads it
    private static void swipeLeft(RecyclerView list, View row) {
        // The swipe starts at 90% of the row's width, on its vertical middle.
        float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() * 0.9f;
        // Fixed times from 1000 ms: ten moves 20 ms apart, each 8% of the width further left, so
        // the lift comes at 220 ms after moving 80% of the width.
        long t = 1000;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.08f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y, 0));
    }

    // Notes by chapter; a swiped note is cleared once its snackbar times out; a note opens its verse
    @Test
    public void notesListSwipeToClearAndOpen() {
        note("43", "3", "16", "God's love");
        note("45", "8", "28", "All things");
        bibleMenu(0);
        RecyclerView notes = top().getView().findViewById(R.id.rv_notes);
        // Four rows: a chapter header and one note each for John 3 and Romans 8.
        idleUntil(() -> notes.getAdapter().getItemCount() == 4);
        assertNotNull(withText(notes, "Romans 8"));
        // The swipe targets the row that holds the Romans 8:28 text.
        swipeLeft(notes, notes.findContainingItemView(withText(notes, "Romans 8:28")));
        // The note is cleared only when the snackbar times out, and idleUntil advances the looper
        // clock until it does.
        idleUntil(() -> "".equals(Query.SELECT("NoteText").FROM("BibleNotes").WHERE("RefBookIndex", "45").ExecuteString(a))); // once the snackbar times out

        assertEquals("", Query.SELECT("NoteText").FROM("BibleNotes").WHERE("RefBookIndex", "45").ExecuteString(a));
        // With the Romans note gone, its header goes too, leaving John's two rows.
        assertEquals(2, notes.getAdapter().getItemCount());
        // Tapping a note opens the reader at its verse.
        notes.findContainingItemView(withText(notes, "John 3:16")).performClick();
        assertTrue(top() instanceof MemoryBiblePagerFragment);
        idleUntil(() -> bibleTitle().equals("John 3"));
        assertEquals("John 3", bibleTitle());
    }

    // Tags of a verse: with none yet, the editor opens; the new tag gets the palette colour and the verse
    @Test
    public void createTagForVerse() {
        TextView text = ((FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter())
                .getItem(((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem()).getView().findViewById(R.id.txt_title);
        // Five characters into verse 16 is the "o" of "God", the same tap as
        // BibleReaderTest.tapJohn316.
        int offset = text.getText().toString().indexOf("For God so loved") + 5;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset), y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idleUntil(() -> a.findViewById(R.id.bottom_menu).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.bottom_menu_tags).performClick();
        // With no tags yet, the tags action opens the editor instead of a list.
        idleUntil(() -> top() instanceof BibleTagEditorFragment);

        View editor = top().getView();
        ((EditText) editor.findViewById(R.id.et_name)).setText("Gospel");
        // The palette child with view id 3 is clicked, and its colour is read back below.
        PaletteItem orange = editor.findViewById(R.id.palette).findViewById(3);
        orange.performClick();
        withText(a.getWindow().getDecorView(), a.getString(R.string.save)).performClick();
        assertTrue(top() instanceof BibleTagsFragment);

        String guid = Query.SELECT("BibleTagGuid").FROM("BibleTags").WHERE("TagName", "Gospel").ExecuteString(a);
        // The colour is stored as "#" plus Integer.toHexString of the whole packed int, alpha
        // included.
        assertEquals("#" + Integer.toHexString(orange.getColor()), Query.SELECT("TagColor").FROM("BibleTags").WHERE("BibleTagGuid", guid).ExecuteString(a));
        // The new tag is linked, undeleted, to verse 16 of the book with index 43.
        assertEquals("16", Query.SELECT("RefVerse").FROM("BibleTagsXVerses").WHERE("BibleTagGuid", guid).AND("RefBookIndex", "43").AND("Deleted", "0").ExecuteString(a));
        assertNotNull(withText(top().getView(), "Gospel"));
    }

    // My tags: a tag lists its verses, the filter box narrows them by reference or text, a verse opens the reader there
    @Test
    public void tagVersesListFilterAndOpen() {
        String user = Utilities.getUserName(a), now = Utilities.getDateTime();
        // One tag, Promises, that is not deleted.
        Query.INSERT("BibleTagGuid, TagName, TagColor, UserName, CreatedOn, ModifiedOn, Deleted").INTO("BibleTags").VALUES("tag-1", "Promises", "#AA0000", user, now, now, "0").ExecuteNonQuery(a);
        // The tag is linked to John 3:16 and Romans 8:28.
        for (String[] v : new String[][]{{"43", "3", "16"}, {"45", "8", "28"}})
            Query.INSERT("BibleTagXVerseGuid, BibleTagGuid, RefBookIndex, RefChapter, RefVerse, UserName, CreatedOn, ModifiedOn, Deleted").INTO("BibleTagsXVerses")
                    .VALUES(Utilities.getGUID(), "tag-1", v[0], v[1], v[2], user, now, now, "0").ExecuteNonQuery(a);
        bibleMenu(1);
        RecyclerView tags = top().getView().findViewById(R.id.rv_tags);
        idleUntil(() -> tags.findViewHolderForAdapterPosition(0) != null);
        tags.findViewHolderForAdapterPosition(0).itemView.performClick();
        Fragment verses = top();
        assertTrue(verses instanceof BibleTagVersesFragment);
        RecyclerView list = verses.getView().findViewById(R.id.rv_search);
        // Four rows for the two verses, as the filtered results below show two rows for one verse.
        idleUntil(() -> list.getAdapter().getItemCount() == 4);
        assertNotNull(withText(list, "John 3:16 KJV"));
        ((EditText) verses.getView().findViewById(R.id.etSearch)).setText("John 3:16");
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertNotNull(withText(list, "John 3:16 KJV"));
        ((EditText) verses.getView().findViewById(R.id.etSearch)).setText("work together");
        idleUntil(() -> list.getAdapter().getItemCount() == 2);

        assertEquals(2, list.getAdapter().getItemCount());
        list.findContainingItemView(withText(list, "Romans 8:28 KJV")).performClick();
        assertTrue(top() instanceof MemoryBiblePagerFragment);
        idleUntil(() -> bibleTitle().equals("Romans 8"));
        assertEquals("Romans 8", bibleTitle());
    }

    // My tags (the Bible menu) has no verse: with no tags yet the editor opens, and the new tag links no verse
    @Test
    public void createTagFromMyTags() {
        bibleMenu(1);
        // With no tags at all, My tags opens the editor at once.
        idleUntil(() -> top() instanceof BibleTagEditorFragment);
        View editor = top().getView();
        ((EditText) editor.findViewById(R.id.et_name)).setText("Gospel");
        withText(a.getWindow().getDecorView(), a.getString(R.string.save)).performClick();
        assertTrue(top() instanceof BibleTagsFragment);
        assertNotNull(withText(top().getView(), "Gospel"));
        // No link row may exist, since no verse was chosen.
        assertEquals(0, Query.SELECT("COUNT(*)").FROM("BibleTagsXVerses").GetCount(a));
    }
}
