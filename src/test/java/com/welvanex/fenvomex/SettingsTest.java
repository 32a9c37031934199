/*
 * Robolectric tests of the Settings list reached through Home's fifth menu cell: which rows a
 * local and a web user see, the preference pickers and switches, a full resync and a plain sync
 * against the server from AccountsTest, resetting the app, the support mail and the database
 * viewer behind a long press. The activity in a is built on the first openSettings call of a test
 * and reused after that, while list is set again on every call. rows, tapRow and tapItem read the
 * list and views that openSettings left. signUp registers straight through ScriptureBrain, so the
 * screen only reflects a new account when Settings is opened after it.
 */
package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.AccountsTest.await;
import static com.welvanex.fenvomex.AccountsTest.register;
import static com.welvanex.fenvomex.FlashCardsTest.current;
import static com.welvanex.fenvomex.FlashCardsTest.dialogText;
import static com.welvanex.fenvomex.FlashCardsTest.idleUntil;
import static com.welvanex.fenvomex.FlashCardsTest.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.UserReward;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs T1–T7: the settings rows as Home's Settings cell opens them, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Null at the start of each test, because JUnit makes a new instance per test, so the first
     * openSettings call builds it.
     */
    ActivityMain a;
    /**
     * The Settings ListView from the latest openSettings call. rows() and tapRow() read it.
     */
    ListView list;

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
        Preferences.putBoolean("is_on_boarding_done", true);
    }

    // A sign-up as FragLogin finishes it, before the app starts
    private void signUp(String email) {
        // Registers the user on the server and stores it on the device without any screen, so it
        // must come before openSettings if the rows are to show the account.
        ScriptureBrain.getInstance(RuntimeEnvironment.getApplication()).registerUser(email, "Ann", register(email, "secret1"));
    }

    // Home -> Settings cell
    private void openSettings() {
        // Builds the activity only once per test. Later calls reuse it, tap Home again and reopen
        // Settings, so the list is read anew after an account change.
        if (a == null) a = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        a.findViewById(R.id.action_home).performClick();
        idleUntil(() -> true);
        ((ViewGroup) a.findViewById(R.id.menuContainer)).getChildAt(4).performClick();
        idleUntil(() -> true);
        assertTrue(current() instanceof FragSettings);
        list = current().getView().findViewById(R.id.listView);
    }

    /**
     * Reads every row title by building each row through the adapter, so the order returned is the
     * adapter's order, including rows never laid out.
     */
    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvMenuItem)).getText().toString());
        return titles;
    }

    private void tapRow(int title) {
        // The title's place in rows() serves as both position and id for the click.
        int i = rows().indexOf(a.getString(title));
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idleUntil(() -> true);
    }

    // A row of the current screen's list (FragPreference's rows as its init adds them)
    private void tapItem(int list, int position) {
        // Scrolls first because findViewHolderForAdapterPosition returns null for a position that
        // has no bound view. The position refers to the order in which FragPreference's init adds
        // its rows.
        RecyclerView rows = current().getView().findViewById(list);
        rows.scrollToPosition(position);
        idleUntil(() -> true);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        idleUntil(() -> true);
    }

    // The points the server holds for the user, as its rankings list them
    private String serverPoints(String user) {
        // Reads the ranking rows from the server and returns the Points of the row with this
        // UserName. It returns null when the rankings are null or the user is missing.
        Recordset rankings = ScriptureBrain.getInstance(RuntimeEnvironment.getApplication()).loadRankings(false);
        for (int i = 0; rankings != null && i < rankings.recordCount; i++)
            if (user.equals(rankings.getData(i, "UserName"))) return rankings.getData(i, "Points");
        return null;
    }

    @Test
    public void settingsRowsFollowTheAccount() {
        openSettings();
        // A local user who has never signed in sees exactly these six rows in this order.
        assertEquals(Arrays.asList(a.getString(R.string.settings_menu_register), a.getString(R.string.settings_menu_login),
                a.getString(R.string.settings_menu_notifications), a.getString(R.string.settings_menu_prefs),
                a.getString(R.string.settings_support), a.getString(R.string.settings_menu_reset)), rows());

        signUp("staff@appmaker.example"); // an unpaid web user, of the staff: no licence to share, so no Pro accounts row
        openSettings();
        // After sign-up the same screen shows nine rows, in this order.
        assertEquals(Arrays.asList(a.getString(R.string.settings_menu_account), a.getString(R.string.settings_menu_sync),
                a.getString(R.string.settings_menu_change), a.getString(R.string.settings_menu_notifications), a.getString(R.string.settings_menu_profile),
                a.getString(R.string.settings_menu_prefs), a.getString(R.string.settings_support),
                a.getString(R.string.settings_menu_reset), a.getString(R.string.settings_menu_viewer)), rows());
    }

    // Lowering the longest review period stores it and, when confirmed, brings longer verses down to it
    @Test
    public void maxReviewTimeLoweredClampsVerses() {
        openSettings();
        String collection = ScriptureBrain.getInstance(a).createCategory("Lazarus", "", "");
        // The last argument is the verse's bucket: a weekly verse (7) and a daily one (1).
        String weekly = FlashCardsTest.verse(a, collection, "35", "Jesus wept.", "7");
        String daily = FlashCardsTest.verse(a, collection, "43", "Lazarus, come forth.", "1");
        tapRow(R.string.settings_menu_prefs);
        // Preference row 2 opens the longest-review-period options, and option 1 is "Every 2
        // days".
        tapItem(R.id.rv_preferences, 2);
        tapItem(R.id.rv_options, 1); // "Every 2 days"
        // The new maximum is stored before the dialog is answered. Saying yes then lowers the
        // weekly verse from 7 to 2, while the daily verse stays at 1.
        assertEquals("2", new UserReward(a, ScriptureBrain.getInstance(a).sUserName).MaxBucket.toString());
        tapDialogButton(a.getString(R.string.yes));
        assertEquals("2", new MemoryVerse(a, weekly).CurrentBucket.toString());
        assertEquals("1", new MemoryVerse(a, daily).CurrentBucket.toString());
        assertTrue(current() instanceof FragPreference);
        // Bucket 2 is now the user's maximum, so getNextBucket no longer moves it up.
        assertEquals("2", Utilities.getNextBucket("2", a)); // the review schedule stops there
    }

    // Target accuracy is stored as a percentage; the illustrations switch needs a licence
    @Test
    public void targetAccuracyAndLicensedSwitch() {
        openSettings();
        tapRow(R.string.settings_menu_prefs);
        // Preference row 3 opens target accuracy, and option 5 stores 95. The 90 passed to getInt
        // is only a default, so reading 95 proves the value was written.
        tapItem(R.id.rv_preferences, 3);
        tapItem(R.id.rv_options, 5);
        assertEquals(95, Preferences.getInt("TargetAccuracy", 90));
        assertTrue(current() instanceof FragPreference);

        RecyclerView prefs = current().getView().findViewById(R.id.rv_preferences);
        prefs.scrollToPosition(5);
        idleUntil(() -> true);
        // Row 5's switch controls illustrations. Without a licence the tap leaves it off, stores
        // false and shows the upgrade dialog.
        Switch illustrations = prefs.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.switch_toggle);
        illustrations.performClick();
        idleUntil(() -> true);
        assertFalse(illustrations.isChecked());
        assertFalse(Preferences.getBoolean("ShowIllustrations", false));
        assertTrue(dialogText().contains(a.getString(R.string.typing_upgrade_illustrations)));
    }

    // A switch flipped and then bound again keeps the user's choice
    @Test
    public void switchKeepsChoiceWhenRowRebound() {
        openSettings();
        tapRow(R.string.settings_menu_prefs);
        RecyclerView prefs = current().getView().findViewById(R.id.rv_preferences);
        prefs.scrollToPosition(7);
        idleUntil(() -> true);
        // Row 7's switch controls vibration on errors. Its default is true, so reading false
        // proves the tap was stored.
        prefs.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.switch_toggle).performClick(); // vibration off
        // Rebinding the row checks that the switch takes its state from the stored preference
        // rather than from its default.
        prefs.getAdapter().notifyItemChanged(7);
        idleUntil(() -> true);
        assertFalse(Preferences.getBoolean("VibrateOnError", true));
        assertFalse(((Switch) prefs.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.switch_toggle)).isChecked());
    }

    // Settings -> Preferences -> "Force a full resync": rows older than the last sync are sent again
    @Test
    public void forceFullResync() throws Exception {
        signUp("resync@mail.example");
        ScriptureBrain brain = ScriptureBrain.getInstance(RuntimeEnvironment.getApplication());
        // A first sync records a last-sync time, against which later changes are compared.
        assertTrue(brain.syncDB(RuntimeEnvironment.getApplication()));
        // a change a plain sync does not send, as from a restored backup
        RewardsSystemMethods.givePoints(70, RuntimeEnvironment.getApplication());
        // Backdating ModifiedOn puts the 70 points before the last sync, so only a full resync
        // sends them.
        DBAccess.getInstance(RuntimeEnvironment.getApplication()).executeSQL("UPDATE UserRewards SET ModifiedOn = '2020-01-01T00:00:00-00:00' WHERE UserName = ?", new String[]{"resync@mail.example"});
        openSettings();
        tapRow(R.string.settings_menu_prefs);
        // Preference row 11 is "Force a full resync". It asks for confirmation first and reports
        // with a done message, which the test waits for.
        tapItem(R.id.rv_preferences, 11);
        tapDialogButton(a.getString(R.string.continue_text));
        await(() -> dialogText().contains(a.getString(R.string.preferences_resync_done_msg)));
        // The server now holds the 70 points that a plain sync would have skipped.
        assertEquals("70", serverPoints("resync@mail.example"));
    }

    @Test
    public void syncNow() throws Exception {
        signUp("now@mail.example");
        openSettings();
        // The points are given after Settings opens, so only the sync row can carry them to the
        // server.
        RewardsSystemMethods.givePoints(40, a);
        tapRow(R.string.settings_menu_sync);
        // The sync shows a dialog at once and closes it when done. The test waits for that before
        // asking the server.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("40", serverPoints("now@mail.example"));
    }

    @Test
    public void resetAppReturnsToOnboarding() {
        openSettings();
        String guid = FlashCardsTest.verse(a, ScriptureBrain.getInstance(a).createCategory("Lazarus", "", ""), "35", "Jesus wept.", "1");
        tapRow(R.string.settings_menu_reset);
        tapDialogButton(a.getString(R.string.settings_reset_btn));
        // After the reset the verse is gone, no user profile remains and onboarding is marked as
        // not done.
        assertEquals(0, Query.SELECT("count(*)").FROM("MemoryVerses").WHERE("MemoryVerseGUID", guid).GetCount(a));
        assertEquals(0, DBAccess.getInstance(a).GetRecordCount("SELECT count(*) FROM iPhoneUsers", true));
        assertFalse(Preferences.getBoolean("is_on_boarding_done", false));
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertTrue(a.isFinishing());
        // The intent the reset started is used to build a new activity, which opens on the welcome
        // screen because the onboarding flag is now false.
        Robolectric.buildActivity(ActivityMain.class, restart).setup();
        idleUntil(() -> true);
        assertTrue(current() instanceof com.welvanex.fenvomex.onboarding.FragWelcome);
    }

    @Test
    public void contactSupportSendsMailWithUserNames() {
        signUp("first@mail.example");
        signUp("second@mail.example");
        openSettings();
        tapRow(R.string.settings_support);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Support opens a chooser wrapping an ACTION_SEND mail. Its first recipient ends with the
        // support address in angle brackets.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0].endsWith("<support@appmaker.example>"));
        // The body must begin with every stored user name, the later registration first. The body
        // is also the assertion's message, so a failure prints it.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Usernames: second@mail.example, first@mail.example\n"));
    }

    // A five-second long press on "Reset" opens the viewer; a table opens with its rows, and any SELECT runs
    @Test
    public void databaseViewerRunsQuery() {
        openSettings();
        int reset = rows().indexOf(a.getString(R.string.settings_menu_reset));
        // Calls the long-click listener directly to start the press on the Reset row.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(reset, null, list), reset, reset);
        // Advances the main looper's clock by five seconds so that the held press opens the
        // viewer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        idleUntil(() -> true);
        assertTrue(current() instanceof FragDatabaseViewer);
        ListView tables = current().getView().findViewById(android.R.id.list);
        idleUntil(() -> tables.getAdapter().getCount() > 0);
        int i = 0;
        while (!"iPhoneUsers".equals(((Cursor) tables.getAdapter().getItem(i)).getString(0))) i++;
        tables.performItemClick(tables.getAdapter().getView(i, null, tables), i, i);
        idleUntil(() -> true);
        assertTrue(current() instanceof FragDatabaseTable);
        // The iPhoneUsers table must show the current user's name.
        assertTrue(MyVersesTest.find(current().getView(), ScriptureBrain.getInstance(a).sUserName) != null);

        ((EditText) current().getView().findViewById(R.id.txtQuery)).setText("SELECT CategoryName FROM Categories");
        // Any SELECT typed into the query box runs. Categories holds an "Uncategorized" row, which
        // must appear in the result.
        current().getView().findViewById(R.id.btnGo).performClick();
        assertTrue(MyVersesTest.find(current().getView(), "Uncategorized") != null);
    }
}
