/*
 * Drives the Groups tab against the group server that AccountsTest starts and stops once for the
 * class, covering what members and owners can do with a group. Before each test, a new owner is
 * registered and a public group "Hills" with a small PNG picture is saved on the server; the
 * returned access code ties later calls to that group. Each test signs a user in through
 * ScriptureBrain, syncs, builds ActivityMain and opens the group from the Groups tab. It then
 * clicks ListView and RecyclerView rows and dialog buttons found by their labels. Results are
 * checked on screen, on the server through the groups helper, or in the local database through
 * Query, with fragments' private recordsets read through ReflectionHelpers.
 */
package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.AccountsTest.await;
import static com.welvanex.fenvomex.AccountsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Jobs R3–R9 that GroupsTest leaves: leave, edit from the description, delete, admins, wall post removal, taking a collection from its verses, adding and removing a collection, invite; the collections kept for offline use. */
@RunWith(RobolectricTestRunner.class)
public class GroupAdminTest {
    Context ctx;
    ScriptureBrain brain;
    ActivityMain activity;
    /**
     * Set for each test: the owner's login, the auth code that register returned for him, and the
     * group's access code that savegroup returned.
     */
    String owner, ownerAuth, code;

    @BeforeClass
    public static void startServer() throws Exception {
        AccountsTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AccountsTest.stopServer();
    }

    // Each test has its own owner and a public group "Hills" with a picture, as the editor saves it, on the stand-in
    @Before
    public void groupOnServer() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        brain = ScriptureBrain.getInstance(ctx);
        // nanoTime written in base 36 gives each test a distinct owner name, so accounts made by
        // earlier tests do not collide on the server.
        owner = Long.toString(System.nanoTime(), 36) + "@mail.example";
        ownerAuth = AccountsTest.register(owner, "pw");
        // A real 8x8 PNG is written to a temp file and sent with the savegroup request; the reply
        // body is kept as the group's access code.
        File picture = File.createTempFile("group", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        code = Utilities.getStringFromURL(Utilities.getRemoteHost() + "/ScriptureGroups.axd?version=2&action=savegroup&username=" + owner
                + "&authcode=" + ownerAuth + "&accesscode=&groupname=Hills&description=Psalm%20121&private=0", picture);
    }

    private static String groups(String user, String auth, String action, String params) {
        // The action and the caller's credentials go in the query string and params is appended as
        // is, so it must start with "&"; the reply body is returned as a string.
        return Utilities.getStringFromURL(Utilities.getRemoteHost() + "/ScriptureGroups.axd?version=2&action=" + action + "&username=" + user + "&authcode=" + auth + params);
    }

    // A second account that has joined the group
    private String[] member() {
        // The member's name is the owner's name with "m" in front, so it is unique per test; he
        // joins with the access code.
        String name = "m" + owner, auth = AccountsTest.register(name, "pw");
        groups(name, auth, "joingroup", "&accesscode=" + code);
        return new String[]{name, auth};
    }

    // The user signs in as FragLogin does; the sync brings his groups; tab 4 → his one group
    private void openGroupAs(String user, String auth) throws InterruptedException {
        // registerUser followed by syncDB stores the user's groups locally before the activity is
        // built, so the Groups tab lists them; the sync has to succeed.
        brain.registerUser(user, "Ann", auth);
        assertTrue(brain.syncDB(ctx));
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idle();
        activity.findViewById(R.id.action_groups).performClick();
        idle();
        // Row 0 is the group made for this test, the only group its users belong to.
        tapRow(0);
        await(() -> top() instanceof FragGroupViewer && list().getAdapter() != null);
    }

    @Test
    public void leaveGroup() throws Exception {
        String[] m = member();
        openGroupAs(m[0], m[1]);
        // A member's menu has Leave but not the owner's Delete
        assertNotNull(menu().findItem(13));
        assertNull(menu().findItem(14));
        shadowOf(activity).clickMenuItem(13);
        // Clicks the view in a showing dialog that carries this label, then idles.
        press(R.string.group_viewer_leave);
        await(() -> top() instanceof MyGroupsFragment && list().getCount() == 0);
        // The member's name must be gone from the server's member list, not only from the screen.
        assertFalse(groups(owner, ownerAuth, "getgroupmembers", "&accesscode=" + code).contains(m[0]));
    }

    // Owner: viewer → description → Edit → editor filled from the server → save
    @Test
    public void editGroupFromDescription() throws Exception {
        openGroupAs(owner, ownerAuth);
        // Clicking the description opens its screen with the group's text; menu item 10's action
        // view then opens the editor.
        top().getView().findViewById(R.id.tvGroupDescription).performClick();
        idle();
        assertEquals("Psalm 121", ((TextView) top().getView().findViewById(R.id.txt_group_desc)).getText().toString());
        menu().findItem(10).getActionView().performClick();
        idle();
        EditText name = top().getView().findViewById(R.id.txtGroupName);
        // The editor fills its fields from the server after opening, so the name is awaited before
        // it is changed.
        await(() -> name.getText().toString().equals("Hills"));
        name.setText("Mountains");
        top().getView().findViewById(R.id.btnSave).performClick();
        // The rename is awaited in the local Groups row, and the description must come through the
        // save unchanged.
        await(() -> "Mountains".equals(Query.SELECT("GroupName").FROM("Groups").WHERE("AccessCode", code).ExecuteString(ctx)));
        assertEquals("Psalm 121", Query.SELECT("Description").FROM("Groups").WHERE("AccessCode", code).ExecuteString(ctx));
    }

    @Test
    public void deleteGroup() throws Exception {
        openGroupAs(owner, ownerAuth);
        // Item 14 is the owner-only entry that the leave test checks is absent for a member.
        shadowOf(activity).clickMenuItem(14);
        press(R.string.group_editor_delete_btn);
        await(() -> top() instanceof MyGroupsFragment && list().getCount() == 0);
        assertFalse(groups(owner, ownerAuth, "getgroup", "&accesscode=" + code).contains("Hills"));
    }

    // Owner on the members screen: his own row can't change; a member is made admin, then unmade
    @Test
    public void assignAndUnassignAdmin() throws Exception {
        String[] m = member();
        openGroupAs(owner, ownerAuth);
        tapRow(1);
        // The list is awaited at three rows; rowOf searches the fragment's recordset from index 1,
        // leaving row 0 out.
        await(() -> top() instanceof FragGroupMembers && list().getCount() == 3);
        tapRow(rowOf(owner));
        // Tapping his own row only shows a message dialog, which OK closes.
        assertNotNull(dialogView(ctx.getString(R.string.group_members_admin_msg)));
        press(android.R.string.ok);
        tapRow(rowOf(m[0]));
        press(R.string.group_members_assign);
        // memberRow picks the member's <Members> block out of the server's reply, where Admin must
        // turn to 1.
        await(() -> memberRow(m[0]).contains("<Admin>1</Admin>"));

        // Popping back to the viewer and reopening Members reloads the list, so it reflects the
        // new admin flag.
        BottomNavigationController.getInstance().popFragment();
        idle();
        tapRow(1);
        await(() -> top() instanceof FragGroupMembers && list().getCount() == 3);
        tapRow(rowOf(m[0]));
        press(R.string.group_members_unassign);
        await(() -> memberRow(m[0]).contains("<Admin>0</Admin>"));
    }

    @Test
    public void deleteWallPost() throws Exception {
        String[] m = member();
        // The member posts on the server before the owner signs in, so the owner's wall loads with
        // exactly one entry.
        groups(m[0], m[1], "savegroupwallpost", "&accesscode=" + code + "&message=Hello");
        openGroupAs(owner, ownerAuth);
        tapRow(2);
        await(() -> top() instanceof FragGroupMessageWall && list().getCount() == 1);
        ListView l = list();
        // The long-click listener is called directly with a view that the adapter builds for row
        // 0, just as a long press would call it.
        l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(0, null, l), 0, 0);
        press(R.string.group_wall_delete);
        await(() -> list().getCount() == 0);
    }

    // A post that doesn't reach the server keeps its text in the field
    @Test
    public void failedWallPostKeepsItsText() throws Exception {
        openGroupAs(owner, ownerAuth);
        tapRow(2);
        // The wall's rs field being set shows that its first load has finished.
        await(() -> top() instanceof FragGroupMessageWall && ReflectionHelpers.getField(top(), "rs") != null);
        EditText message = top().getView().findViewById(R.id.txtMessage);
        message.setText("Hello");
        String host = System.getProperty("fenvomex.host");
        // The fenvomex.host property is replaced while the post runs so it fails; finally restores
        // the saved value for the tests after it.
        System.setProperty("fenvomex.host", "http://127.0.0.1:9");
        try {
            Object shown = ReflectionHelpers.getField(top(), "rs");
            top().getView().findViewById(R.id.btnPost).performClick();
            // The failed post reloads the wall after its callback has run
            await(() -> ReflectionHelpers.getField(top(), "rs") != shown);
            assertEquals("Hello", message.getText().toString());
        } finally {
            System.setProperty("fenvomex.host", host);
        }
    }

    // The owner shares a one-verse collection; a new member opens its verses from the group
    private String[] memberOpensSharedPsalm() throws Exception {
        // The owner's collection is synced to the server before it is added to the group by its
        // guid.
        String guid = ownCollection("Help", new String[]{"121", "1", "1", "I will lift up mine eyes unto the hills"});
        groups(owner, ownerAuth, "addcollectiontogroup", "&accesscode=" + code + "&categoryguid=" + guid);
        String[] m = member();
        // freshInstall wipes the local database and preferences, so the member's session starts
        // without the owner's data.
        freshInstall();
        openGroupAs(m[0], m[1]);
        // Row 0 of the viewer leads to the group's collections, where the one shared collection is
        // then clicked.
        tapRow(0);
        await(() -> top() instanceof FragGroupCollectionsNew && recycler().getChildCount() == 1);
        recycler().getChildAt(0).performClick();
        idle();
        await(() -> top() instanceof FragGroupCollectionVerses && recycler().getChildCount() == 2);
        return m;
    }

    // A member opens a group collection's verses and takes it from there ("Keep this version")
    @Test
    public void takeCollectionFromItsVerses() throws Exception {
        String[] m = memberOpensSharedPsalm();
        assertNotNull(withText(recycler(), "I will lift up mine eyes unto the hills"));
        top().getView().findViewById(R.id.btnSelect).performClick();
        idle();
        // The keep button takes the verses in their shared translation; exactly one undeleted
        // local copy of that text must then belong to the member.
        press(R.string.group_coll_version_btn_keep);
        await(() -> top() instanceof FragGroupCollectionsNew);
        assertEquals(1, Query.SELECT("COUNT(*)").FROM("MemoryVerses").WHERE("UserName", m[0]).AND("Deleted", "0")
                .AND("VerseText", "I will lift up mine eyes unto the hills").GetCount(ctx));
    }

    // A member takes a group collection in a translation picked from the list
    @Test
    public void takeCollectionInAnotherTranslation() throws Exception {
        String[] m = memberOpensSharedPsalm();
        top().getView().findViewById(R.id.btnSelect).performClick();
        idle();
        press(R.string.group_coll_version_btn_neutral);
        // More than two rows are awaited because row 2 is the one picked.
        await(() -> top() instanceof BibleVersionFragment && ((RecyclerView) top().getView().findViewById(R.id.rv_bibles)).getChildCount() > 2);
        // Row 2's BibleId is read from the fragment's recordset before clicking, so the test does
        // not depend on which translation sits there.
        String bibleId = ((Recordset) ReflectionHelpers.getField(top(), "mRecordset")).getData(2, "BibleId");
        ((RecyclerView) top().getView().findViewById(R.id.rv_bibles)).getChildAt(2).performClick();
        idle();
        await(() -> top() instanceof FragGroupCollectionsNew);
        assertEquals(bibleId, Query.SELECT("BibleId").FROM("MemoryVerses").WHERE("UserName", m[0]).AND("Deleted", "0").ExecuteString(ctx));
    }

    // With no connection the collections screen shows the list kept from the last visit
    @Test
    public void groupCollectionsKeptForOffline() throws Exception {
        String guid = ownCollection("Help", new String[]{"121", "1", "1", "I will lift up mine eyes unto the hills"});
        groups(owner, ownerAuth, "addcollectiontogroup", "&accesscode=" + code + "&categoryguid=" + guid);
        openGroupAs(owner, ownerAuth);
        tapRow(0);
        await(() -> top() instanceof FragGroupCollectionsNew && recycler().getChildCount() == 1);
        // A successful load is made first and the screen left; reopening it with the host replaced
        // means only the kept list can show "Help".
        BottomNavigationController.getInstance().popFragment();
        idle();
        String host = System.getProperty("fenvomex.host");
        System.setProperty("fenvomex.host", "http://127.0.0.1:9");
        try {
            tapRow(0);
            await(() -> top() instanceof FragGroupCollectionsNew && recycler().getChildCount() == 1);
            assertNotNull(withText(recycler(), "Help"));
        } finally {
            System.setProperty("fenvomex.host", host);
        }
    }

    // Admin adds his collection of two running passages: the app warns first; then he removes it
    @Test
    public void addPassageCollectionThenRemoveIt() throws Exception {
        // Two verses of Psalm 23 covering verses 1–2 and 3–4, each stored as one passage.
        ownCollection("Psalm 23", new String[]{"23", "1", "2", "The LORD is my shepherd"}, new String[]{"23", "3", "4", "He restoreth my soul"});
        openGroupAs(owner, ownerAuth);
        tapRow(0);
        await(() -> top() instanceof FragGroupCollectionsNew && recycler().getAdapter() != null);
        ((ViewGroup) top().getView().findViewById(R.id.fab_menu)).findViewById(3).performClick();
        // His collections by name: his new one, then "Uncategorized"
        await(() -> top() instanceof FragGroupAddVerses && list().getCount() == 2);
        assertNotNull(withText(list().getAdapter().getView(0, null, list()), "Psalm 23"));
        list().getAdapter().getView(0, null, list()).findViewById(R.id.imgCheck).performClick();
        idle();
        // The warning is accepted with the button labelled by the settings_not_logged_in_btn
        // string.
        press(R.string.settings_not_logged_in_btn);
        // Selected on row 0 of rsCollections turns "1" once the add has gone through, and the
        // server's list then names the collection.
        await(() -> "1".equals(selected()));
        assertTrue(groups(owner, ownerAuth, "getgroupcollections", "&accesscode=" + code).contains("Psalm 23"));

        // Tapping the same check again offers removal; Selected drops back to "0" and the server
        // stops listing the collection.
        list().getAdapter().getView(0, null, list()).findViewById(R.id.imgCheck).performClick();
        idle();
        press(R.string.group_coll_remove_btn);
        await(() -> "0".equals(selected()));
        assertFalse(groups(owner, ownerAuth, "getgroupcollections", "&accesscode=" + code).contains("Psalm 23"));
    }

    @Test
    public void inviteFriends() throws Exception {
        String[] m = member();
        openGroupAs(m[0], m[1]);
        tapRow(3);
        // Row 3 starts a chooser, whose EXTRA_INTENT is the share intent; its text must carry the
        // access code.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(code));
    }

    // The owner's own collection of Psalms verses {chapter, start, end, text}, synced to the server
    private String ownCollection(String name, String[]... verses) {
        // Signs in as the owner so the collection and its verses belong to him, then syncs so the
        // server holds them.
        brain.registerUser(owner, "Ann", ownerAuth);
        String guid = brain.createCategory(name, "", "");
        for (String[] v : verses) {
            MemoryVerse verse = new MemoryVerse(ctx);
            verse.UserName = owner;
            verse.RefBook = "Psalms"; verse.RefChapter = v[0]; verse.RefVerseStart = v[1]; verse.RefVerseEnd = v[2];
            verse.VerseText = v[3];
            verse.BibleId = "4"; verse.IsPublic = "0"; verse.Memorized = "0"; verse.Deleted = "0";
            brain.assignVerse(verse.save(), guid);
        }
        assertTrue(brain.syncDB(ctx));
        return guid;
    }

    private void freshInstall() {
        // The database is closed before its file is deleted. The DBAccess and ScriptureBrain
        // singletons are then cleared, so the next getInstance builds new objects instead of
        // reusing the closed database.
        DBAccess.getInstance(ctx).close();
        ctx.deleteDatabase("fenvomex.db");
        // commit is used rather than apply, so the preferences are already empty when the next
        // step runs.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
        ReflectionHelpers.setStaticField(DBAccess.class, "mInstance", null);
        ReflectionHelpers.setStaticField(ScriptureBrain.class, "mInstance", null);
        brain = ScriptureBrain.getInstance(ctx);
    }

    private String memberRow(String user) {
        // The reply is split at each <Members> tag; the first piece containing the user's name is
        // returned, or "" if no piece does.
        for (String row : groups(owner, ownerAuth, "getgroupmembers", "&accesscode=" + code).split("<Members>"))
            if (row.contains(user)) return row;
        return "";
    }

    private String selected() {
        return ((Recordset) ReflectionHelpers.getField(top(), "rsCollections")).getData(0, "Selected");
    }

    private int rowOf(String user) {
        Recordset rs = ReflectionHelpers.getField(top(), "rs");
        // Starts at index 1, so row 0 is never matched; a name that is not found fails the test
        // with that name as the message.
        for (int i = 1; i < rs.recordCount; i++)
            if (user.equals(rs.getData(i, "UserName"))) return i;
        throw new AssertionError(user);
    }

    private android.view.Menu menu() {
        // Idles first so menu changes posted by the fragment are applied before the toolbar's menu
        // is read.
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static View dialogView(String text) {
        // Only dialogs still showing are searched, in the order Robolectric recorded them; the
        // first view with the text is returned, or null if none has it.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && withText(d.getWindow().getDecorView(), text) != null)
                return withText(d.getWindow().getDecorView(), text);
        return null;
    }

    private void press(int textId) {
        // If no showing dialog has the label, dialogView returns null and this call throws.
        dialogView(ctx.getString(textId)).performClick();
        idle();
    }

    // R10: group → Collections → FAB "New verse": the verse goes to the group's own collection, which the group then holds
    @Test
    public void newVerseInGroup() throws Exception {
        openGroupAs(owner, ownerAuth);
        tapRow(0);
        await(() -> top() instanceof FragGroupCollectionsNew && recycler().getAdapter() != null);
        ((ViewGroup) top().getView().findViewById(R.id.fab_menu)).findViewById(1).performClick();
        idle();
        FragEditVerseNew edit = (FragEditVerseNew) top();
        edit.setBook("Psalms");
        ((EditText) edit.getView().findViewById(R.id.txtChapter)).setText("121");
        ((EditText) edit.getView().findViewById(R.id.txtVerseStart)).setText("1");
        ((EditText) edit.getView().findViewById(R.id.txtVerseText)).setText("I will lift up mine eyes unto the hills");
        // SyncDate is cut to its first 19 characters, so it compares as text with the current time
        // at the same precision.
        String lastSync = Query.SELECT("MAX(SyncDate)").FROM("DBSync").WHERE("UserName", owner).ExecuteString(ctx).substring(0, 19);
        await(() -> Utilities.getDateTime().substring(0, 19).compareTo(lastSync) > 0); // the sync sends rows changed after its last start, to the second
        edit.getView().findViewById(R.id.btnSave).performClick();
        await(() -> top() instanceof FragGroupCollectionsNew);

        // The new verse's collection is found locally by chapter 121, which no other verse here
        // has; the server must list that collection for the group and hold the verse in it.
        String guid = Query.SELECT("CategoryGuid").FROM("vMemoryVersesXCategories").WHERE("RefChapter", "121").ExecuteString(ctx);
        assertTrue(groups(owner, ownerAuth, "getgroupcollections", "&accesscode=" + code).contains(guid));
        assertTrue(groups(owner, ownerAuth, "getgroupcollectionverses", "&accesscode=" + code + "&categoryguid=" + guid).contains("I will lift up mine eyes"));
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

    private static void tapRow(int position) {
        ListView l = list();
        // Clicks a row through a view that the adapter builds, so the row does not have to be laid
        // out on screen.
        l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
        idle();
    }

    private static void idle() {
        // One second of main-looper time lets posted UI work run; unlike FlashCardsTest.idleUntil,
        // it does not sleep to wait for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
