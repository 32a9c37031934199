/*
 * Runs a two-user group workflow under Robolectric against a WebServiceStandIn server that is
 * started once for the class, with its base URL published under the "fenvomex.host" property.
 * Between users, reset() wipes the database, the preferences and the DBAccess and ScriptureBrain
 * singletons, so each user starts like a new install while the server keeps what was stored.
 * Helpers act on whatever fragment BottomNavigationController holds on top: they tap list rows and
 * FAB items, read row texts from freshly built adapter views, and find or press dialog texts by
 * walking view trees. Web results arrive on other threads, so each step that depends on one polls
 * a condition while idling the main looper.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private static WebServiceStandIn server;
    private Context ctx;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = WebServiceStandIn.start(0);
        // Set before any test body runs, so every request made in this JVM after this point can be
        // pointed at the server.
        System.setProperty("fenvomex.host", server.getBaseUrl());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop();
    }

    @Before
    public void freshInstall() {
        reset();
        ctx = RuntimeEnvironment.getApplication();
    }

    // A fresh install: no database, no preferences, no singletons
    private void reset() {
        Context app = RuntimeEnvironment.getApplication();
        // Checking the static field first means getInstance is called only when an instance
        // already exists; the database is closed before its file is deleted on the next line.
        if (ReflectionHelpers.getStaticField(DBAccess.class, "mInstance") != null) DBAccess.getInstance(app).close();
        app.deleteDatabase("fenvomex.db");
        // commit() writes synchronously, so the preferences are empty before the test goes on,
        // unlike apply().
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // The singletons are nulled after the database file is gone, so a later getInstance cannot
        // return an object still tied to the previous user's data.
        ReflectionHelpers.setStaticField(DBAccess.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ScriptureBrain.class, "mInstance", null);
    }

    // Owner creates a group and adds a collection; a second user (after a reset) finds it, is refused
    // on the wall before joining, joins, takes the collection and posts; the owner sees both.
    @Test
    public void createJoinTakeCollectionAndPost() {
        // The owner's verse is saved, assigned to the new collection and synced before the UI is
        // opened, so the collection can be picked when the group adds collections.
        ScriptureBrain brain = ScriptureBrain.getInstance(ctx);
        String owner = register("owner@example.org", "Olive");
        String collection = brain.createCategory("Shepherd", "", "");
        MemoryVerse verse = new MemoryVerse(ctx);
        verse.UserName = owner;
        verse.RefBook = "Psalms"; verse.RefChapter = "23"; verse.RefVerseStart = "1"; verse.RefVerseEnd = "1";
        verse.VerseText = "The LORD is my shepherd; I shall not want.";
        verse.BibleId = "4"; verse.IsPublic = "0"; verse.Memorized = "0"; verse.Deleted = "0";
        brain.assignVerse(verse.save(), collection);
        brain.syncDB(ctx);

        // Tab 4 → FAB "create" → editor → save
        openGroupsTab();
        fab(top().getView(), R.id.flFabItems, 1);
        View editor = top().getView();
        ((EditText) editor.findViewById(R.id.txtGroupName)).setText("Psalm Friends");
        ((EditText) editor.findViewById(R.id.txtGroupDescription)).setText("We learn the psalms");
        editor.findViewById(R.id.btnSave).performClick();
        // Saving goes through a web call, so the test waits until the groups list is back on top
        // and holds the one new group.
        waitFor(() -> top() instanceof MyGroupsFragment && list().getCount() == 1);
        assertEquals("Psalm Friends", rowText(list(), 0, R.id.tvGroupName));

        // group → Collections → FAB "add" → tick the owner's collection
        tapRow(0);
        waitFor(GroupsTest::viewerShown);
        // For the owner, row 0 of the viewer is Collections.
        tapRow(0);
        waitFor(() -> top() instanceof FragGroupCollectionsNew && recycler().getAdapter() != null);
        fab(top().getView(), R.id.fab_menu, 3);
        waitFor(() -> top() instanceof FragGroupAddVerses && list().getCount() > 0);
        int row = rowOf(list(), R.id.tvCollectionName, "Shepherd");
        // The row view is built fresh from the adapter, so the tick works whether or not the row
        // is on screen.
        list().getAdapter().getView(row, null, list()).findViewById(R.id.imgCheck).performClick();
        // Waits on the fragment's private recordset until the ticked row's "Selected" column reads
        // "1", which marks the end of the round trip.
        waitFor(() -> ((Recordset) ReflectionHelpers.getField(top(), "rsCollections")).getData(row, "Selected").equals("1"));

        // Second user, after a reset of the install: tab 4 → FAB "find" → the group list
        reset();
        String friend = register("friend@example.org", "Frank");
        openGroupsTab();
        fab(top().getView(), R.id.flFabItems, 2);
        waitFor(() -> top() instanceof FragGroupList && list().getCount() > 0);
        // Featured Groups, the group; All Groups, the group. A header is no group to open.
        assertEquals("All Groups", rowText(list(), 2, R.id.tvHeader));
        assertEquals("Psalm Friends", rowText(list(), 3, R.id.tvGroupName));
        tapRow(0);
        // Tapping the header opens nothing, so the list stays on top.
        assertTrue(top() instanceof FragGroupList);
        // rowOf returns the first visible match, here the featured copy at row 1.
        tapRow(rowOf(list(), R.id.tvGroupName, "Psalm Friends"));
        waitFor(GroupsTest::viewerShown);

        // Not a member yet: the wall refuses the post
        tapRow(3);
        View wall = top().getView();
        ((EditText) wall.findViewById(R.id.txtMessage)).setText("Hello");
        wall.findViewById(R.id.btnPost).performClick();
        idle();
        // The refusal shows as a dialog holding the group_wall_post_msg text.
        assertTrue(dialogText().contains(ctx.getString(R.string.group_wall_post_msg)));
        closeDialogs();
        backToViewer();

        // Join (row 0), then Collections and take the collection: its verse arrives in My Verses
        tapRow(0);
        waitFor(() -> dialogText().contains(ctx.getString(R.string.group_viewer_welcome)));
        closeDialogs();
        // After joining, row 0 is Collections, so the same tap now opens the collection list.
        tapRow(0);
        // Exactly one child means the owner's single collection is shown.
        waitFor(() -> top() instanceof FragGroupCollectionsNew && recycler().getAdapter() != null && recycler().getChildCount() == 1);
        recycler().getChildAt(0).findViewById(R.id.imgCheck).performClick();
        idle();
        // Ticking the collection raises a dialog, and the button with the
        // group_coll_version_btn_keep text is pressed.
        clickDialogButton(ctx.getString(R.string.group_coll_version_btn_keep));
        waitFor(() -> "1".equals(((Recordset) ReflectionHelpers.getField(top(), "rs")).getData(0, "Selected")));
        // Exactly one undeleted verse of the friend carries the owner's text, so taking the
        // collection copied it once.
        assertEquals(1, Query.SELECT("COUNT(*)").FROM("MemoryVerses").WHERE("UserName", friend).AND("Deleted", "0")
                .AND("VerseText", verse.VerseText.toString()).GetCount(ctx));

        // Message wall: post
        backToViewer();
        tapRow(2);
        waitFor(() -> top() instanceof FragGroupMessageWall && list().getAdapter() != null);
        ((EditText) top().getView().findViewById(R.id.txtMessage)).setText("Glad to be here");
        top().getView().findViewById(R.id.btnPost).performClick();
        waitFor(() -> list().getCount() == 1);

        // The owner logs in again after a reset: the group comes with the sync; he sees the member and the post
        reset();
        // Logs the owner back in by passing the server's ScriptureLogin.axd response to loginUser,
        // then syncs so the group comes down from the server.
        ScriptureBrain.getInstance(ctx).loginUser(Utilities.getStringFromURL(Utilities.getRemoteHost() + "/ScriptureLogin.axd?email=" + owner + "&password=pw"));
        ScriptureBrain.getInstance(ctx).syncDB(ctx);
        openGroupsTab();
        tapRow(0);
        waitFor(GroupsTest::viewerShown);
        tapRow(1);
        // The members list must reach three rows.
        waitFor(() -> top() instanceof FragGroupMembers && list().getCount() == 3);
        // Greater than zero means Frank is listed but is not in the first row.
        assertTrue(rowOf(list(), R.id.tvMemberName, "Frank") > 0);
        backToViewer();
        tapRow(2);
        waitFor(() -> top() instanceof FragGroupMessageWall && list().getCount() == 1);
        assertEquals("Frank", rowText(list(), 0, R.id.tvMemberName));
        assertEquals("Glad to be here", rowText(list(), 0, R.id.tvMessage));
    }

    private String register(String email, String nick) {
        // The registration response from the server is passed as the auth value to registerUser;
        // the email is returned so callers can use it as the user name.
        String auth = Utilities.getStringFromURL(Utilities.getRemoteHost() + "/ScriptureRegistration.axd?email=" + email + "&password=pw&nickname=" + nick);
        ScriptureBrain.getInstance(ctx).registerUser(email, nick, auth);
        return email;
    }

    private void openGroupsTab() {
        // Each call builds a new ActivityMain, so after a reset the UI starts over on the new
        // local state.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        activity.findViewById(R.id.action_groups).performClick();
        idle();
    }

    private static void backToViewer() {
        // Pops the current fragment and waits until the group viewer is back on top with its list
        // adapter set.
        BottomNavigationController.getInstance().popFragment();
        waitFor(GroupsTest::viewerShown);
    }

    private static boolean viewerShown() {
        return top() instanceof FragGroupViewer && list().getAdapter() != null;
    }

    private static Fragment top() {
        return BottomNavigationController.getInstance().getCurrentFrag();
    }

    private static ListView list() {
        return top().getView().findViewById(android.R.id.list);
    }

    private static RecyclerView recycler() {
        return top().getView().findViewById(R.id.rv_list);
    }

    /**
     * item is a view id looked up inside the menu container, not a child position; the looper is
     * idled before the click so the menu is laid out and after it so the chosen fragment is shown.
     */
    private static void fab(View root, int menuId, int item) {
        idle();
        ((ViewGroup) root.findViewById(menuId)).findViewById(item).performClick();
        idle();
    }

    private static void tapRow(int position) {
        ListView l = list();
        // The position is passed as both position and id, so the list's item-click listener
        // receives a freshly built row view for that index.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
        idle();
    }

    /**
     * getView is called with a null convertView so any row can be read, including off-screen ones;
     * a row without the id view fails with a NullPointerException.
     */
    private static String rowText(ListView l, int position, int id) {
        return ((TextView) l.getAdapter().getView(position, null, l).findViewById(id)).getText().toString();
    }

    /**
     * Rows whose matching view is missing or not VISIBLE are skipped, so a hidden copy of the view
     * in a header row never matches; with no match the test fails with an AssertionError.
     */
    private static int rowOf(ListView l, int id, String text) {
        for (int i = 0; i < l.getCount(); i++) {
            TextView tv = l.getAdapter().getView(i, null, l).findViewById(id);
            if (tv != null && tv.getVisibility() == View.VISIBLE && text.equals(tv.getText().toString()))
                return i;
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * getShownDialogs also returns dialogs that were dismissed, so isShowing keeps only the open
     * ones.
     */
    private static String dialogText() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) sb.append(texts(d.getWindow().getDecorView()));
        return sb.toString();
    }

    private static void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        idle();
    }

    /**
     * Collects the text depth-first, one line per TextView, so Button labels count too; a
     * TextView's children are not searched.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * Stops at the first dialog where a matching view handled the click, then idles so its effect
     * runs.
     */
    private static void clickDialogButton(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && clickIn(d.getWindow().getDecorView(), text)) break;
        idle();
    }

    private static boolean clickIn(View v, String text) {
        // performClick returns true only when a click listener ran; otherwise the search goes on
        // to the remaining views.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (clickIn(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    private static void idle() {
        // Advances the paused main looper's clock by one second, running tasks that fall due in
        // that time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    // Web calls run on threads: idle the main looper until the condition holds (20 s at most)
    private static void waitFor(BooleanSupplier condition) {
        // Up to 400 rounds of one idle plus a 50 ms real sleep, so about 20 s of wall time and up
        // to 400 s of looper time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // Checks the condition again after the loop, so running out of rounds fails the test.
        assertTrue(condition.getAsBoolean());
    }
}
