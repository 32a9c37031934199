/*
 * Checks that a verse survives a round trip through the WebServiceStandIn server that AccountsTest
 * starts, how downloaded rows merge with local ones, recovery after a broken or failed sync, and
 * importing verse text on the edit screen. The tests call ScriptureBrain and DBSync directly in
 * the order that login and settings would call them, with WorkManager's test driver running the
 * queued SyncWorker. ctx and brain are fetched again before each test from the Robolectric
 * application.
 */
package com.welvanex.fenvomex;

import static com.welvanex.fenvomex.AccountsTest.await;
import static com.welvanex.fenvomex.AccountsTest.register;
import static com.welvanex.fenvomex.AccountsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.welvanex.GeneralRowItem;
import com.welvanex.SyncWorker;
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

import standin.WebServiceStandIn;

/** Jobs W1/W2 (sync) and G2 (verse import) against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    Context ctx;
    ScriptureBrain brain;

    @BeforeClass
    public static void startServer() throws Exception {
        AccountsTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        AccountsTest.stopServer();
    }

    @Before
    public void freshInstall() {
        ctx = RuntimeEnvironment.getApplication();
        brain = ScriptureBrain.getInstance(ctx);
    }

    // A sign-up as FragLogin finishes it: the server's account becomes the app's user
    private void signUp(String email) {
        brain.registerUser(email, email.substring(0, 3), register(email, "secret1"));
    }

    @Test
    public void syncedVerseComesBackAfterResetAndLogin() throws Exception {
        signUp("sync@mail.example");
        MemoryVerse verse = new MemoryVerse(ctx);
        verse.UserName = brain.sUserName;
        verse.RefBook = "John"; verse.RefChapter = "3"; verse.RefVerseStart = "16"; verse.RefVerseEnd = "16";
        verse.VerseText = "For God so loved the world";
        verse.BibleId = "4"; verse.IsPublic = "0"; verse.Memorized = "0"; verse.Deleted = "0";
        String guid = verse.save();
        brain.assignVerse(guid, brain.createCategory("Gospel", "", ""));
        // The background sync the app queues for a web user, run once the network is there
        SyncWorker.start(ctx);
        // get(0) takes the one entry queued under the unique work name after start.
        WorkInfo work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("SyncWorker").get().get(0);
        // The worker is queued with constraints; marking them met lets the test driver run it
        // before its state is read.
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(work.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(ctx).getWorkInfoById(work.getId()).get().getState());

        // Settings' reset, then a login and sync as FragLogin does them
        brain.ResetDatabase();
        // Preferences are cleared along with the database, so nothing of the first account
        // remains; the count of 0 shows the verse is gone locally before the login.
        Preferences.clear();
        assertEquals(0, Query.SELECT("count(*)").FROM("MemoryVerses").WHERE("MemoryVerseGUID", guid).GetCount(ctx));
        // Logs in with the raw ScriptureLogin.axd response; the full sync after it must restore
        // the verse and its link to Gospel.
        brain.loginUser(Utilities.getStringFromURL(Utilities.getRemoteHost() + "/ScriptureLogin.axd?email=sync@mail.example&password=secret1"));
        assertTrue(brain.syncDB(ctx));
        assertEquals("For God so loved the world", Query.SELECT("VerseText").FROM("MemoryVerses").WHERE("MemoryVerseGUID", guid).ExecuteString(ctx));
        assertEquals(1, (int) brain.loadVersesInCategory(Query.SELECT("CategoryGUID").FROM("Categories").WHERE("CategoryName", "Gospel").ExecuteString(ctx)).recordCount);
    }

    // The merge rule for downloaded rows: a row replaces the local one only when newer; rewards keep the higher points
    @Test
    public void mergeKeepsTheNewerVerseAndTheHigherPoints() {
        brain.createIPhoneUser();
        MemoryVerse verse = new MemoryVerse(ctx);
        verse.UserName = brain.sUserName; verse.RefBook = "John"; verse.VerseText = "local"; verse.IsPublic = "0"; verse.Deleted = "0";
        String guid = verse.save();
        DBSync.context = ctx;
        String[] columns = {"MemoryVerseGUID", "VerseText", "ModifiedOn"};
        // A ModifiedOn in 2020 is older than the local row that was just saved, so the downloaded
        // text is ignored.
        DBSync.syncRecordSet(new Recordset("MemoryVerses", columns, new String[]{guid, "older", "2020-01-01T00:00:00.000-00:00"}), "MemoryVerses", "MemoryVerseGUID");
        assertEquals("local", brain.getVerseText(guid));
        // The lower-case GUID still matches the local row, and 2099 is newer, so the text is
        // replaced.
        DBSync.syncRecordSet(new Recordset("MemoryVerses", columns, new String[]{guid.toLowerCase(), "newer", "2099-01-01T00:00:00.000-00:00"}), "MemoryVerses", "MemoryVerseGUID");
        assertEquals("newer", brain.getVerseText(guid));

        RewardsSystemMethods.givePoints(50, ctx);
        String[] rewardColumns = {"UserName", "STPoints", "STLevel", "PackageName", "PackageStartDate", "BibleLicenses", "ModifiedOn"};
        // The ModifiedOn is newer but 20 points is below the local 50, so the points stay 50; the
        // next row with 80 is higher and wins.
        DBSync.syncRecordSet(new Recordset("UserRewards", rewardColumns, new String[]{brain.sUserName, "20", "1", "free", "", "", "2098-01-01T00:00:00.000-00:00"}), "UserRewards", "UserName");
        assertEquals("50", new UserReward(ctx, brain.sUserName).STPoints.toString());
        DBSync.syncRecordSet(new Recordset("UserRewards", rewardColumns, new String[]{brain.sUserName, "80", "1", "free", "", "", "2099-01-01T00:00:00.000-00:00"}), "UserRewards", "UserName");
        assertEquals("80", new UserReward(ctx, brain.sUserName).STPoints.toString());
    }

    // A sync file that won't parse is dropped, so the next sync downloads afresh
    @Test
    public void brokenSyncFileIsDownloadedAgain() throws Exception {
        signUp("broken@mail.example");
        // Malformed XML is written at the cache path the sync uses for this user, with every
        // non-alphanumeric character in the user name turned into an underscore.
        java.nio.file.Files.write(new java.io.File(ctx.getCacheDir(), "sync_" + brain.sUserName.replaceAll("[^a-zA-Z0-9]", "_") + ".txt").toPath(),
                "<NewDataSet><Categories><CategoryName>x</Wrong>".getBytes());
        // This flag marks a download as present but not fully parsed, so the next sync parses the
        // file instead of downloading.
        Preferences.putBoolean("SyncFileDownloadedButNotCompletelyParsed-" + brain.sUserName, true);
        // The first sync fails on the broken file; the second downloads afresh and succeeds.
        assertFalse(brain.syncDB(ctx));
        assertTrue(brain.syncDB(ctx));
    }

    // A requested full re-sync is kept until a sync completes
    @Test
    public void forcedFullResyncSurvivesAFailedDownload() {
        signUp("force@mail.example");
        Preferences.putBoolean("forceFullReSync", true);
        // Nothing listens on port 1 of localhost, so the download fails and returns false.
        assertFalse(DBSync.SyncDataForUserName(brain.sUserName, brain.sAuthCode, "http://127.0.0.1:1", ctx, null));
        assertTrue(Preferences.getBoolean("forceFullReSync", false));
    }

    @Test
    public void importVerseTextIntoNewVerse() throws Exception {
        brain.createIPhoneUser();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Utilities.transact(new FragEditVerseNew());
        shadowOf(Looper.getMainLooper()).idle();
        ((GeneralRowItem) activity.findViewById(R.id.btnSelectBook)).setSelectedTitle("John");
        ((EditText) activity.findViewById(R.id.txtChapter)).setText("3");
        ((EditText) activity.findViewById(R.id.txtVerseStart)).setText("16");
        // Book, chapter and start verse are filled in before the tap because the import uses them.
        activity.findViewById(R.id.btnImportVerseText).performClick();
        // The import is confirmed by clicking the dialog button found by its text.
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.edit_verse_import_btn)).performClick();
        EditText text = activity.findViewById(R.id.txtVerseText);
        // The text arrives from the server in the background, so await polls until the field is
        // filled.
        await(() -> text.getText().length() > 0);
        assertTrue(text.getText().toString(), text.getText().toString().startsWith("For God so loved the world, that he gave his only begotten Son"));
    }
}
