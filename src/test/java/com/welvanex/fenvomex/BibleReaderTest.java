/*
 * Robolectric tests that drive the Bible reader through the real main activity. They cover
 * installing a translation from the list, reading John 3 with its verse number and note spans,
 * paging to the next chapter, memorizing a verse into collections, writing and swiping notes,
 * tagging a verse, a paid translation that stays locked, and the parsing of USX chapter files. A
 * local web server is started once for the class, and its address reaches the app through the
 * "fenvomex.host" system property. Each test then builds a fresh activity that is past onboarding
 * and online. Most steps act on a view, call idleUntil to run the main looper until a condition
 * holds, and then check rows through Query or values in Preferences. startAtJohn3 and idleUntil
 * are static so that BibleToolsTest can reuse them.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvanex.GeneralRowCbItem;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.BibleNote;
import com.welvanex.bible_memory.bible_utilities.TagNoteSpan;
import com.welvanex.bible_memory.bible_utilities.VerseNumberSpan;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.view_controllers.BibleChapterFragment;
import com.welvanex.bible_memory.view_controllers.BibleNotesFragment;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.WebServiceStandIn;

// Real text layout, so that a tap lands on the verse under it
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BibleReaderTest {
    private static WebServiceStandIn server;
    private ActivityMain a;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, so the real base URL is only known here and
        // is published as a property before any activity is built.
        server = WebServiceStandIn.start(0);
        System.setProperty("fenvomex.host", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshInstall() {
        a = startOnline();
    }

    // The app past onboarding on a validated connection: the translation list counts anything less as offline
    static ActivityMain startOnline() {
        // Written before the activity is built, so the flag is already in place when setup runs.
        Preferences.putBoolean("is_on_boarding_done", true);
        // setup() takes the activity through its lifecycle to resumed before the network is faked.
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // Both capabilities are added, and they are attached to whatever network is active once
        // setup is done.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // With a condition that already holds, the loop is skipped and only the closing 300 ms of
        // looper time runs, letting posted work settle.
        idleUntil(() -> true);
        return a;
    }

    // startOnline, with KJV installed as the translation list installs it and the reader open at John 3
    public static ActivityMain startAtJohn3() {
        ActivityMain a = startOnline();
        // The same call the translation list makes; the "is_started" preference is polled as the
        // sign that the install has finished.
        FragMemorize.downloadAndInstallBible(a, "KJV");
        idleUntil(() -> Preferences.getBoolean("is_started", false));
        Versification.getInstance().setCurrentBibleBookIndex(43);
        Versification.getInstance().setCurrentBibleChapter(3);
        // Called after both setters, so it sees book 43 and chapter 3 just set.
        Versification.getInstance().setFutureUserPosition();
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_my_bible);
        // The reader's view pager only exists once the Bible tab has built its screen.
        idleUntil(() -> a.findViewById(R.id.view_pager) != null);
        return a;
    }

    // Runs the main looper (its clock too) until the background work the screens start has answered
    public static void idleUntil(BooleanSupplier done) {
        // At most 400 rounds; each advances the looper clock by 50 ms and sleeps 20 ms of real
        // time so background threads can answer. In the worst case that is 20 s of looper time and
        // about 8 s of sleep. The method returns even if done never holds, and the assertions that
        // follow catch that.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        // Always runs, so even a condition that is met at once gets 300 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private void openBibleTab() {
        ((BottomNavigationView) a.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_my_bible);
        idleUntil(() -> true);
    }

    @Test
    public void installFreeTranslationFromGetStarted() {
        openBibleTab();
        // From the empty reader, this button leads to the translation list.
        a.findViewById(R.id.btn_get_started).performClick();
        idleUntil(() -> a.findViewById(R.id.rv_bibles) != null);
        RecyclerView list = a.findViewById(R.id.rv_bibles);
        // The rows may be bound only after the server has answered, so the wait is for row 2
        // itself.
        idleUntil(() -> list.findViewHolderForAdapterPosition(2) != null);
        // Row 2 is KJV, the free translation: its "select" label downloads and installs it
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.txt_select).performClick();
        // Installed, the list pops back to the reader
        idleUntil(() -> a.findViewById(R.id.view_pager) != null);

        // The install path is the lower-case translation id, then USX_1, then the book code file.
        assertTrue(new File(a.getFilesDir(), "kjv/USX_1/JHN.usx").exists());
        // The search table holds 36 rows for John 3, the same count as the verse number spans
        // checked in readChapterWithVerseNumbersAndNotes.
        assertEquals(36, Query.SELECT("COUNT(*)").FROM("BibleSearch").WHERE("TranslationId", "KJV").AND("BookIndex", "43").AND("ChapterNumber", "3").GetCount(a));
        assertTrue(Preferences.getBoolean("is_started", false));
    }

    // KJV installed as the list installs it, and John 3 as the place the reader was left at
    private TextView openJohn3() {
        FragMemorize.downloadAndInstallBible(a, "KJV");
        idleUntil(() -> Preferences.getBoolean("is_started", false));
        Versification.getInstance().setCurrentBibleBookIndex(43);
        Versification.getInstance().setCurrentBibleChapter(3);
        Versification.getInstance().setFutureUserPosition();
        openBibleTab();
        // page(0) is the pager's current page; this view holds the chapter text.
        TextView text = page(0).getView().findViewById(R.id.txt_title);
        // The chapter text arrives after the tab opens, so the wait is for the words of verse 16.
        idleUntil(() -> text.getText().toString().contains("For God so loved"));
        return text;
    }

    // The chapter page at the pager's current item plus offset
    private Fragment page(int offset) {
        ViewPager pager = a.findViewById(R.id.view_pager);
        // offset 0 gives the current page and 1 the next one.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem() + offset);
    }

    private String bibleTitle() {
        return ((TextView) a.findViewById(R.id.bible_toolbar).findViewById(R.id.txt_title)).getText().toString();
    }

    // A tap on John 3:16 in the reader, then the bottom sheet's action
    private void tapJohn316(int action) {
        TextView text = openJohn3();
        // Five characters into "For God so loved" is the "o" of "God", inside verse 16's text and
        // clear of its verse number.
        int offset = text.getText().toString().indexOf("For God so loved") + 5;
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        // x is where that character starts and y is the middle of its line, both in the layout's
        // coordinates.
        float x = layout.getPrimaryHorizontal(offset), y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // Down and up at the same point with time 0 are read as a tap.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // The tap shows the bottom menu, and only then can its actions be clicked.
        idleUntil(() -> a.findViewById(R.id.bottom_menu).getVisibility() == View.VISIBLE);
        a.findViewById(action).performClick();
    }

    @Test
    public void readChapterWithVerseNumbersAndNotes() {
        // Saved before the chapter opens, so the chapter is built with the note already in the
        // database.
        BibleNote note = new BibleNote(a);
        note.UserName = Utilities.getUserName(a);
        note.RefBookIndex = "43"; note.RefChapter = "3"; note.RefVerse = "16"; note.NoteText = "God's love";
        note.save();
        Spanned text = (Spanned) openJohn3().getText();

        assertEquals("John 3", bibleTitle());
        // One verse number span per verse, 36 in John 3.
        assertEquals(36, text.getSpans(0, text.length(), VerseNumberSpan.class).length);
        assertTrue(text.toString().contains("16\u00a0For God so loved the world"));
        TagNoteSpan[] notes = text.getSpans(0, text.length(), TagNoteSpan.class);
        assertEquals(1, notes.length);
        // The single note span carries the verse it belongs to, 16.
        assertEquals(16, notes[0].getVerseNumber());
    }

    @Test
    public void swipeToNextChapter() {
        openJohn3();
        ViewPager pager = a.findViewById(R.id.view_pager);
        // One item forward in the pager is the next chapter, John 4.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        idleUntil(() -> true);

        assertEquals("John 4", bibleTitle());
        // Paging also moves the shared Versification position, not only the page shown.
        assertEquals(4, Versification.getInstance().getCurrentBibleChapter());
        assertEquals(4, ((BibleChapterFragment) page(0)).getChapter());
    }

    @Test
    public void memorizeVerseFromReader() {
        // Each call returns the new collection's guid, which the queries below match on.
        String hope = ScriptureBrain.getInstance(a).createCategory("Hope", "", ""), love = ScriptureBrain.getInstance(a).createCategory("Love", "", "");
        tapJohn316(R.id.bottom_menu_memorize);
        // The memorize screen is ready once its verse list has an adapter.
        idleUntil(() -> a.findViewById(R.id.rv_verses) != null && ((RecyclerView) a.findViewById(R.id.rv_verses)).getAdapter() != null);
        // two collections picked (row 0 creates a new one)
        a.findViewById(R.id.item_select_collection).performClick();
        idleUntil(() -> a.findViewById(R.id.rv_categories) != null);
        RecyclerView collections = a.findViewById(R.id.rv_categories);
        // Rows 1 and 2 are the two collections made above; the comment above calls row 0 the
        // new-collection row.
        collections.findViewHolderForAdapterPosition(1).itemView.performClick();
        collections.findViewHolderForAdapterPosition(2).itemView.performClick();
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(10).getActionView().performClick();
        idleUntil(() -> a.findViewById(R.id.txt_add_verses) != null);
        a.findViewById(R.id.txt_add_verses).performClick();
        idleUntil(() -> true);

        // Exactly one MemoryVerses row is expected whose start and end verse are both 16.
        Recordset rs = Query.SELECT("VerseText").FROM("MemoryVerses").WHERE("UserName", Utilities.getUserName(a)).AND("RefBook", "John").AND("RefChapter", "3")
                .AND("RefVerseStart", "16").AND("RefVerseEnd", "16").ExecuteRecordset(a);
        assertEquals(1, (int) rs.recordCount);
        assertTrue(rs.getData(0, "VerseText").startsWith("For God so loved the world"));
        // Each of the two collection guids must be linked to the John verse exactly once.
        for (String collection : new String[]{hope, love})
            assertEquals(1, Query.SELECT("COUNT(*)").FROM("vMemoryVersesXCategories").WHERE("CategoryGuid", collection).AND("RefBook", "John").GetCount(a));
    }

    // A second pick of collections replaces the first one
    @Test
    public void memorizeVerseInCollectionPickedAgain() {
        String hope = ScriptureBrain.getInstance(a).createCategory("Hope", "", ""), love = ScriptureBrain.getInstance(a).createCategory("Love", "", "");
        tapJohn316(R.id.bottom_menu_memorize);
        idleUntil(() -> a.findViewById(R.id.rv_verses) != null && ((RecyclerView) a.findViewById(R.id.rv_verses)).getAdapter() != null);
        // The picker is opened twice, choosing row 1 the first time and row 2 the second, and each
        // pick is ended through menu item 10.
        for (int row = 1; row <= 2; row++) {
            a.findViewById(R.id.item_select_collection).performClick();
            idleUntil(() -> a.findViewById(R.id.rv_categories) != null);
            RecyclerView collections = a.findViewById(R.id.rv_categories);
            collections.findViewHolderForAdapterPosition(row).itemView.performClick();
            ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(10).getActionView().performClick();
            idleUntil(() -> a.findViewById(R.id.txt_add_verses) != null);
        }
        a.findViewById(R.id.txt_add_verses).performClick();
        idleUntil(() -> true);

        // The asserts expect only the second pick (Love) to be linked, with the first (Hope) gone.
        assertEquals(0, Query.SELECT("COUNT(*)").FROM("vMemoryVersesXCategories").WHERE("CategoryGuid", hope).AND("RefBook", "John").GetCount(a));
        assertEquals(1, Query.SELECT("COUNT(*)").FROM("vMemoryVersesXCategories").WHERE("CategoryGuid", love).AND("RefBook", "John").GetCount(a));
    }

    // Row 0 opens the collection editor; it is not picked itself
    @Test
    public void memorizeVerseAfterOpeningNewCollectionRow() {
        tapJohn316(R.id.bottom_menu_memorize);
        idleUntil(() -> a.findViewById(R.id.rv_verses) != null && ((RecyclerView) a.findViewById(R.id.rv_verses)).getAdapter() != null);
        a.findViewById(R.id.item_select_collection).performClick();
        idleUntil(() -> a.findViewById(R.id.rv_categories) != null);
        ((RecyclerView) a.findViewById(R.id.rv_categories)).findViewHolderForAdapterPosition(0).itemView.performClick();
        idleUntil(() -> true);
        // Pops the editor off the stack without saving, which returns to the picker.
        BottomNavigationController.getInstance().popFragment();
        idleUntil(() -> a.findViewById(R.id.rv_categories) != null);
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(10).getActionView().performClick();
        idleUntil(() -> a.findViewById(R.id.txt_add_verses) != null);
        a.findViewById(R.id.txt_add_verses).performClick();
        idleUntil(() -> true);

        // No link may be stored under the literal guid "NEW".
        assertEquals(0, Query.SELECT("COUNT(*)").FROM("MemoryVersesXCategories").WHERE("CategoryGuid", "NEW").GetCount(a));
    }

    // The whole chapter as one verse runs from verse 1 to the chapter's end
    @Test
    public void memorizeWholeChapterAsOneVerse() {
        tapJohn316(R.id.bottom_menu_memorize);
        idleUntil(() -> a.findViewById(R.id.rv_verses) != null && ((RecyclerView) a.findViewById(R.id.rv_verses)).getAdapter() != null);
        ((GeneralRowCbItem) a.findViewById(R.id.cb_mem_entire_chap)).checkSwitch(true);
        ((GeneralRowCbItem) a.findViewById(R.id.cb_split_verses)).checkSwitch(false);
        a.findViewById(R.id.txt_add_verses).performClick();
        idleUntil(() -> true);

        // SQLite's || operator joins start and end, so one row for verses 1 to 36 reads "1-36".
        assertEquals("1-36", Query.SELECT("RefVerseStart || '-' || RefVerseEnd").FROM("MemoryVerses").WHERE("UserName", Utilities.getUserName(a))
                .AND("RefBook", "John").AND("RefChapter", "3").ExecuteString(a));
    }

    @Test
    public void writeNoteForVerseFromReader() {
        tapJohn316(R.id.bottom_menu_notes);
        idleUntil(() -> a.findViewById(R.id.etNote) != null);
        EditText note = a.findViewById(R.id.etNote);
        // The text is set while the field has focus and focus is then taken away; the wait that
        // follows is for the row this produces.
        note.requestFocus();
        // The spaces around the text are there because the query below looks for it without them.
        note.setText(" Whosoever believeth ");
        note.clearFocus();
        idleUntil(() -> Query.SELECT("COUNT(*)").FROM("BibleNotes").WHERE("NoteText", "Whosoever believeth").GetCount(a) > 0);

        // The note is stored against verse 16, the verse that was tapped.
        assertEquals("16", Query.SELECT("RefVerse").FROM("BibleNotes").WHERE("NoteText", "Whosoever believeth")
                .AND("RefBookIndex", "43").AND("RefChapter", "3").ExecuteString(a));
    }

    // A note put back by UNDO keeps its text when another note is swiped away before the first bar has closed
    @Test
    public void undoneNoteKeepsTextWhenNextIsSwiped() {
        // Notes for verses 1 and 2 are stored first, so the list opened from verse 16 has more
        // than one row.
        for (String verse : new String[]{"1", "2"}) {
            BibleNote note = new BibleNote(a);
            note.UserName = Utilities.getUserName(a);
            note.RefBookIndex = "43"; note.RefChapter = "3"; note.RefVerse = verse; note.NoteText = "Note " + verse;
            note.save();
        }
        tapJohn316(R.id.bottom_menu_notes);
        idleUntil(() -> a.findViewById(R.id.rv_notes) != null && ((RecyclerView) a.findViewById(R.id.rv_notes)).findViewHolderForAdapterPosition(2) != null);
        BibleNotesFragment notes = (BibleNotesFragment) BottomNavigationController.getInstance().getCurrentFrag();
        RecyclerView list = a.findViewById(R.id.rv_notes);
        // rows: the John 3 header, then the notes of verses 1, 2 and 16
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(2);
        // onSwiped is called directly with position 1, the note of verse 1.
        notes.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT, 1);
        idleUntil(() -> a.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        // UNDO on the snackbar puts the note of verse 1 back.
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The position is read from the holder only now, after the undo has put row 1 back.
        notes.onSwiped(second, ItemTouchHelper.LEFT, second.getAdapterPosition());
        // A cleared note is a row with empty NoteText, not a deleted row, so the wait reads the
        // text.
        idleUntil(() -> "".equals(Query.SELECT("NoteText").FROM("BibleNotes").WHERE("RefVerse", "2").ExecuteString(a)));

        assertEquals("Note 1", Query.SELECT("NoteText").FROM("BibleNotes").WHERE("RefVerse", "1").ExecuteString(a));
    }

    // A tap on a tag links it to the verse, a second tap unlinks it
    @Test
    public void tagVerseFromReader() {
        // The tag is inserted straight into the table, so the tags list has one row at position 0.
        Query.INSERT("BibleTagGuid, TagName, TagColor, UserName, CreatedOn, ModifiedOn").INTO("BibleTags")
                .VALUES("tag-1", "Gospel", "#AA0000", Utilities.getUserName(a), Utilities.getDateTime(), Utilities.getDateTime()).ExecuteNonQuery(a);
        tapJohn316(R.id.bottom_menu_tags);
        idleUntil(() -> a.findViewById(R.id.rv_tags) != null && ((RecyclerView) a.findViewById(R.id.rv_tags)).findViewHolderForAdapterPosition(0) != null);
        RecyclerView tags = a.findViewById(R.id.rv_tags);
        // Reads the link row again on each call: "0" means linked and "1" means unlinked.
        Supplier<String> deleted = () -> Query.SELECT("Deleted").FROM("BibleTagsXVerses").WHERE("BibleTagGuid", "tag-1")
                .AND("RefBookIndex", "43").AND("RefChapter", "3").AND("RefVerse", "16").ExecuteString(a);
        tags.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The list is refreshed after the click, so the wait also needs row 0 bound again before
        // the second tap.
        idleUntil(() -> "0".equals(deleted.get()) && tags.findViewHolderForAdapterPosition(0) != null);
        assertEquals("0", deleted.get());

        tags.findViewHolderForAdapterPosition(0).itemView.performClick();
        idleUntil(() -> "1".equals(deleted.get()));
        assertEquals("1", deleted.get());
    }

    @Test
    public void paidTranslationStaysLockedForUnpaidUser() {
        openBibleTab();
        a.findViewById(R.id.btn_get_started).performClick();
        idleUntil(() -> a.findViewById(R.id.rv_bibles) != null);
        RecyclerView list = a.findViewById(R.id.rv_bibles);
        // The wait is for row 1 itself, which may be bound only after the list has loaded.
        idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        // Row 1 is ESV: a price instead of the "select" label, and a tap installs nothing
        View esv = list.findViewHolderForAdapterPosition(1).itemView;
        // The select area is hidden for ESV rather than gone, so the row keeps its layout.
        assertEquals(View.INVISIBLE, esv.findViewById(R.id.fl_selection).getVisibility());
        esv.performClick();
        idleUntil(() -> true);

        // Neither a translation folder nor a licence for ESV may appear after the tap.
        assertFalse(new File(a.getFilesDir(), "esv").exists());
        assertFalse(RewardsSystemMethods.getLicensedBibles(new UserReward(a, Utilities.getUserName(a))).contains("ESV"));
    }

    // Notes are numbered (f) and lettered (x); their text is inline only for the kinds the inline-notes setting names
    @Test
    public void inlineNotesFollowTheSetting() throws Exception {
        // The paragraph holds one footnote (style f, caller +) and one cross reference (style x,
        // caller -).
        writeJohnUsx("<usx version=\"2.0\"><book code=\"JHN\" style=\"id\"/><chapter number=\"3\" style=\"c\"/><para style=\"p\">"
                + "<verse number=\"1\" style=\"v\"/>There was a man<note caller=\"+\" style=\"f\"><char style=\"fr\">3:1 </char><char style=\"ft\">Or, ruler</char></note>"
                + " of the Pharisees<note caller=\"-\" style=\"x\"><char style=\"xo\">3:1 </char><char style=\"xt\">John 7:50</char></note>.</para></usx>");
        // "f" puts only footnote text inline.
        Preferences.putString("ShowNotesInlineFor", "f");
        String[] text = new String[1];
        // The callback gets the text, styles and notes; a one-element array lets the lambda hand
        // the text back, and it is read right after the call with no idling.
        Versification.getInstance().loadBibleChapter("KJV", 43, 3, (s, styles, notes) -> text[0] = s.toString());

        // After "man" come the footnote's number 1 and its ft text, but not its "3:1" reference;
        // the cross reference shows only its letter "a", since "x" is not named by the setting.
        assertTrue(text[0].contains("There was a man1Or, ruler  of the Phariseesa."));
    }

    // A chapter file that can't be parsed ends the load as a missing one does: with no text
    @Test
    public void brokenChapterFileEndsWithoutText() throws Exception {
        // The para element is never closed, so the XML cannot be parsed.
        writeJohnUsx("<usx version=\"2.0\"><chapter number=\"3\" style=\"c\"/><para style=\"p\">For God so loved</usx>");
        boolean[] ended = new boolean[1];
        // A null text is how the callback tells that the load ended without a chapter.
        Versification.getInstance().loadBibleChapter("KJV", 43, 3, (s, styles, notes) -> ended[0] = s == null);

        assertTrue(ended[0]);
    }

    // The paragraph's alignment covers its text after a verse number too, not only its first run
    @Test
    public void paragraphAlignmentCoversTextAfterVerseNumber() throws Exception {
        writeJohnUsx("<usx version=\"2.0\"><book code=\"JHN\" style=\"id\"/><chapter number=\"3\" style=\"c\"/><para style=\"p\">"
                + "<verse number=\"1\" style=\"v\"/>There was a man <verse number=\"2\" style=\"v\"/>The same came to Jesus</para></usx>");
        Spanned[] text = new Spanned[1];
        Versification.getInstance().loadBibleChapter("KJV", 43, 3, (s, styles, notes) -> text[0] = s);
        // The offset of verse 2's text, which follows the second verse number inside the same
        // paragraph.
        int second = text[0].toString().indexOf("The same came");

        // Exactly one alignment span must cover the first character after the verse number.
        assertEquals(1, text[0].getSpans(second, second + 1, AlignmentSpan.class).length);
    }

    // John's USX file with the given text, KJV being the current translation
    private void writeJohnUsx(String usx) throws Exception {
        // The same path the install writes, so the reader loads this file for John.
        File file = new File(a.getFilesDir(), "kjv/USX_1/JHN.usx");
        // The folders are made here because these tests write the file without running an install.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), usx.getBytes());
        // The loads below also ask for "KJV" by id.
        Versification.getInstance().setCurrentBibleTranslationId("KJV");
    }
}
