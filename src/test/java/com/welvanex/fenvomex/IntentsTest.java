/*
 * Drives ActivityMain through Robolectric with the intents it can be launched by and checks which
 * fragment ends up on top, as reported by FlashCardsTest.current(). These intents are ACTION_VIEW
 * links made from Utilities.getRemoteHost() plus a share or group path, and a launch carrying the
 * extra source=notification. Accounts, verses and groups are created on the server that
 * AccountsTest starts once for the class. A test can then build data as one signed-in user, switch
 * users with account(), and open the link as the other. Dialogs are found by text among those
 * ShadowDialog has recorded as shown.
 */
package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.FlashCardsTest.current;
import static com.welvanex.fenvomex.FlashCardsTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs A6–A9 (shared links and the reminder tap), sharing a verse, and the review counter on the bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
    private Context c;
    /**
     * The ScriptureBrain instance for the application context; account() changes its signed-in
     * user, and syncedVerse reads sUserName from it.
     */
    private ScriptureBrain brain;

    /**
     * Registration, sync and group calls in every test go to this server, so it is started once
     * before any test and stopped after all of them.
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
    public void pastOnboarding() {
        // Written before any test builds an ActivityMain, so each launch is handled with
        // onboarding already marked done.
        Preferences.putBoolean("is_on_boarding_done", true);
        c = RuntimeEnvironment.getApplication();
        brain = ScriptureBrain.getInstance(c);
    }

    // A new web account, signed in on this device
    private void account(String email) {
        // AccountsTest.register creates the web account with password secret1 and returns the auth
        // code that registerUser signs this device in with; the empty second argument is passed as
        // is.
        brain.registerUser(email, "", AccountsTest.register(email, "secret1"));
    }

    // A verse of the signed-in account in the collection, synced to the server
    private String syncedVerse(String collection) {
        // UserName is copied from the signed-in user, so the verse belongs to whoever account()
        // signed in last.
        MemoryVerse v = new MemoryVerse(c);
        v.UserName = brain.sUserName; v.RefBook = "Psalms"; v.RefChapter = "23"; v.RefVerseStart = "1"; v.RefVerseEnd = "1";
        v.VerseText = "The LORD is my shepherd"; v.BibleId = "4"; v.IsPublic = "0"; v.Memorized = "0"; v.Deleted = "0";
        String guid = v.save();
        brain.assignVerse(guid, collection);
        // The sync must succeed so the verse exists on the server before a second account opens
        // its share link; the returned guid is the one used in the /share/verse/ path.
        assertTrue(brain.syncDB(c));
        return guid;
    }

    // The app opened by a link of the form the app shares
    private static ActivityMain open(String path) {
        // setup() runs the activity through create, start and resume, so the view intent is
        // handled before the activity is returned.
        return Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_VIEW, Uri.parse(Utilities.getRemoteHost() + path))).setup().get();
    }

    // Waits for the dialog showing the message, then taps its button
    private static void answer(String message, String button) throws InterruptedException {
        AccountsTest.await(() -> dialogWith(message) != null);
        AccountsTest.withText(dialogWith(message), button).performClick();
        idleUntil(() -> true);
    }

    /**
     * Returns the decor view of the first dialog, in ShadowDialog's shown order, that is still
     * showing and contains a view with the text; null if none does, which answer() and the group
     * test poll on.
     */
    private static View dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && AccountsTest.withText(d.getWindow().getDecorView(), text) != null) return d.getWindow().getDecorView();
        return null;
    }

    private static int tab(ActivityMain a) {
        // The selected item id of the bottom navigation bar, compared with menu ids such as
        // R.id.action_my_verses.
        return ((BottomNavigationView) a.findViewById(R.id.navigation)).getSelectedItemId();
    }

    @Test
    public void sharedVerseLinkBringsTheVerse() throws Exception {
        // Ann owns and syncs the verse; Ben then signs in and opens its link. The copy must carry
        // Ben's user name and the same verse text.
        account("ann@links.example");
        String shared = syncedVerse(brain.createCategory("Psalms", "", ""));
        account("ben@links.example");
        ActivityMain a = open("/share/verse/" + shared);
        answer(a.getString(R.string.main_received_msg), a.getString(android.R.string.ok));
        assertTrue(current() instanceof FragMemorize);
        // The guid in FragMemorize's arguments is the received copy, which is loaded from the
        // local database to check owner and text.
        MemoryVerse copy = new MemoryVerse(a, current().getArguments().getString("memoryVerseGuid"));
        assertEquals("ben@links.example", copy.UserName.toString());
        assertEquals("The LORD is my shepherd", copy.VerseText.toString());
    }

    @Test
    public void sharedCollectionLinkOpensTheCollection() throws Exception {
        account("cat@links.example");
        String shared = brain.createCategory("Shepherd", "", "");
        syncedVerse(shared);
        account("dan@links.example");
        MyVersesTest.verse(c, "John", "3", "16", "16", null); // a user with verses starts on Home
        ActivityMain a = open("/share/collection/" + shared);
        answer(a.getString(R.string.main_received_collection), a.getString(android.R.string.ok));
        assertTrue(current() instanceof FragCollectionViewer);
        assertEquals(R.id.action_my_verses, tab(a));
        String copy = current().getArguments().getString("collectionGuid");
        // The copy is a new category row owned by dan that keeps the name "Shepherd", looked up by
        // the guid FragCollectionViewer was opened with.
        assertEquals("Shepherd", Query.SELECT("CategoryName").FROM("Categories").WHERE("CategoryGUID", copy).AND("UserName", "dan@links.example").ExecuteString(a));
        RecyclerView verses = current().getView().findViewById(R.id.list);
        // The list fills after the fragment is shown, so the test waits for rows before searching
        // them for the synced verse.
        idleUntil(() -> verses.getChildCount() > 0);
        assertTrue(MyVersesTest.find(verses, "Psalms 23:1") != null);
    }

    // A group link: a device without an account is offered the login; an account sees the group
    @Test
    public void groupLinkOpensTheGroupForAccounts() throws Exception {
        String auth = AccountsTest.register("eve@links.example", "secret1");
        // The savegroup response is used directly as the join code in the /group/join/ path.
        String code = Utilities.getStringFromURL(Utilities.getRemoteHost() + "/ScriptureGroups.axd?version=2&action=savegroup&username=eve@links.example&authcode="
                + auth + "&groupname=Psalm%20Friends&description=We%20learn%20the%20psalms");
        // With only a device user from createIPhoneUser, the join link shows the account prompt,
        // and its button leads to FragLogin.
        brain.createIPhoneUser();
        ActivityMain a = open("/group/join/" + code);
        answer(a.getString(R.string.main_acct_msg), a.getString(R.string.main_acct_btn));
        assertTrue(current() instanceof FragLogin);

        // Same link after signing in as the group's creator: now the group viewer opens on the
        // Groups tab with the welcome dialog.
        brain.registerUser("eve@links.example", "", auth);
        a = open("/group/join/" + code);
        idleUntil(() -> true);
        assertTrue(current() instanceof FragGroupViewer);
        assertEquals(R.id.action_groups, tab(a));
        assertTrue(dialogWith(a.getString(R.string.main_group_welcome)) != null);
        TextView description = current().getView().findViewById(R.id.tvGroupDescription);
        // The description comes from the server after the viewer opens, so it is awaited rather
        // than asserted once.
        AccountsTest.await(() -> description.getText().toString().equals("We learn the psalms"));
    }

    @Test
    public void reminderTapOpensTheReview() {
        brain.createIPhoneUser();
        // The last argument "1" is the same value that reviewBadgeCountsDueVerses counts as due,
        // so the review opened from the reminder contains John 11:35.
        FlashCardsTest.verse(c, brain.createCategory("Lazarus", "", ""), "35", "Jesus wept.", "1");
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class, new Intent(c, ActivityMain.class).putExtra("source", "notification")).setup().get();
        idleUntil(() -> true);
        assertTrue(current() instanceof FragMemorize);
        // "review" stands in the collectionGuid argument in place of a category guid when
        // FragMemorize is opened for the review set.
        assertEquals("review", current().getArguments().getString("collectionGuid"));
        assertTrue(MyVersesTest.find(current().getView(), "John 11:35") != null);
    }

    @Test
    public void shareVerseSendsItsLink() {
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        String guid = FlashCardsTest.verse(a, brain.createCategory("Lazarus", "", ""), "35", "Jesus wept.", "1");
        FlashCardsTest.openCollection(a);
        ((RecyclerView) current().getView().findViewById(R.id.list)).getChildAt(0).performLongClick();
        idleUntil(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Share
        // The share starts a chooser, whose EXTRA_INTENT holds the actual ACTION_SEND intent.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The message holds the verse text and ends with the verse's share link, the same
        // /share/verse/ form the link tests open.
        assertTrue(text, text.contains("Jesus wept.") && text.endsWith(Utilities.getRemoteHost() + "/share/verse/" + guid));
    }

    // The Review tab's badge counts the mastered verses that are due, and recounts when a verse changes
    @Test
    public void reviewBadgeCountsDueVerses() throws Exception {
        brain.createIPhoneUser();
        String collection = brain.createCategory("Lazarus", "", "");
        String reviewed = FlashCardsTest.verse(c, collection, "35", "Jesus wept.", "1");
        FlashCardsTest.verse(c, collection, "25", "I am the resurrection, and the life", "1");
        // Two verses with "1" are due now and the one with "7" is not, so the badge first shows 2.
        FlashCardsTest.verse(c, collection, "43", "Lazarus, come forth.", "7"); // due in five days
        ActivityMain a = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ViewGroup item = a.findViewById(R.id.action_review);
        // The badge is taken as the last child of the Review item's view.
        TextView badge = (TextView) item.getChildAt(item.getChildCount() - 1);
        AccountsTest.await(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("2"));

        MemoryVerse v = new MemoryVerse(c, reviewed);
        // Setting NextReviewOn to the next date for bucket "1" from now moves the reviewed verse
        // out of the due set.
        v.NextReviewOn = Utilities.nextReviewDateForBucket("1", Utilities.getDateTime());
        v.save();
        // The save alone is not relied on; this broadcast is what the test sends so that the badge
        // recounts and drops from 2 to 1.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("msg_VerseMemorized"));
        AccountsTest.await(() -> badge.getText().toString().equals("1"));
    }
}
