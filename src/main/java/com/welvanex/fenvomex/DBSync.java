/*
 * Runs a two-way sync between the local SQLite tables and a remote server for one user.
 * SyncDataForUserName gathers local rows changed since the last recorded sync into an XML dataset,
 * posts it, and saves the server's reply to a per-user cache file. It then streams that file
 * through an XML parser whose callbacks apply each recordset to local tables in batched
 * transactions. Preference flags mark a file that was downloaded but not fully applied, so a later
 * call re-parses it instead of downloading again. All state is held in static fields, including
 * the Context every helper uses, so SyncDataForUserName must set them before the helpers run, and
 * two syncs must not run at once.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.fenvomex.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParserException;

public class DBSync {

    private static final String TAG = "DBSync";
    /**
     * Set by SyncDataForUserName and read by every helper here (cache directory, database access,
     * app id), so the public helpers depend on a sync call having stored it first.
     */
    public static Context context;
    /**
     * Loaded from the "SyncAllGroupData" preference at the start of each sync, sent to the server
     * as 1 or 0, and turned off in the preference once a parse completes.
     */
    public static boolean bSyncAllGroupData;
    /**
     * Snapshot of the "forceFullReSync" preference. getDatabaseChangesSinceLastSyncFor reloads it,
     * and parseComplete clears the preference only after the whole file has been applied.
     */
    public static boolean bForceFullSync;
    public static String sRemoteHost;
    public static String sUserName;
    /**
     * Holds only the most recent local-date parse failure from syncRecordSet; iErrorCount counts
     * all of them. Both are reset at the start of each sync.
     */
    public static String sErrorInfo;
    public static int iErrorCount;

    // Commit tracking while parsing
    private static int recordCount = 0;
    /**
     * Table name of the previous recordset. A change of name forces a commit, and the empty start
     * value makes the first recordset commit straight away.
     */
    private static String lastTableName = "";
    private static boolean memoryVersesSynced = false;
    /**
     * Milliseconds at which the current batch transaction began. The time-based commit in
     * receiveRecordset measures from here.
     */
    private static long lastCommitTime = 0;

    // Timestamp at which the current sync started
    public static String syncStartedAt = "";

    // First sync progress tracking
    private static boolean firstSyncComplete = false;
    /**
     * Counts recordsets received during a first sync. It drives the progress percentage and is
     * reset at the start of every sync call.
     */
    private static int totalTablesProcessed = 0;
    /**
     * Optional listener that is called only while the first sync has not yet completed. When it is
     * null, no progress is reported.
     */
    private static ISyncProgressListener progressListener;

    public interface ISyncProgressListener {
        /**
         * Receives 0 to 95 while recordsets arrive, then 100 once the parse finishes.
         */
        void onProgress(int percentComplete);
    }

    /**
     * Keeps the listener in a static field, so it stays set for later syncs until it is replaced
     * or set to null.
     */
    public static void setSyncProgressListener(ISyncProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Returns true once the sync file has been opened and parsed without an IOException or XML
     * error. Returns false when the download fails, the file cannot be opened, or parsing throws.
     * The task is passed to the parser, which calls parseCancelled when the sync is cancelled, and
     * the method still returns true in that case.
     */
    public static boolean SyncDataForUserName(String pUserName, String pAuthCode, String pRemoteHost, Context inContext, AsyncTask task) {

        context = inContext;
        sRemoteHost = pRemoteHost;
        sUserName = pUserName;
        sErrorInfo = "";
        iErrorCount = 0;
        // recordCount counts recordsets, not rows, and is the basis of the interval commits in
        // receiveRecordset.
        recordCount = 0;
        File sSyncFile = null;
        String sDatabaseChanges = "";
        lastTableName = "";
        memoryVersesSynced = false;


        // Recovery path: a previous sync downloaded its file but never finished applying it. That
        // file is reused, together with the start time stored when it was downloaded, so the
        // DBSync row written later carries the original start time.
        if(hasPendingSyncFile(sUserName))
        {
            // If no start time was stored, the current time is used instead.
            syncStartedAt = Preferences.getString("LastSyncStartTime-"+ sUserName, Utilities.getDateTime());
            sSyncFile = getSyncFile(sUserName);

            // If the flag is set but the file has gone (for example, the cache was cleared), the
            // flags are dropped and sSyncFile stays null, so the normal download path below runs.
            if(sSyncFile == null || !sSyncFile.exists())
            {
                sSyncFile = null;
                clearSyncRecoveryFlags(sUserName);
            }
        }

        String sAuthCode;
        String sAppID;
        String sPlatform;
        String sVersion;

        sAppID = Utilities.getAppId(context);
        sAuthCode = pAuthCode ;
        // A null auth code is sent as the literal "not" rather than left out of the query string.
        if(sAuthCode == null)
            sAuthCode = "not";

        // Defaults to true, so a device with no stored value asks for all group data on its first
        // sync.
        bSyncAllGroupData = Preferences.getBoolean("SyncAllGroupData", true);
        bForceFullSync = Preferences.getBoolean("forceFullReSync", false);
        totalTablesProcessed = 0;
        // Read once per sync. The callbacks use this snapshot, so commit sizing and progress
        // reporting stay in first-sync mode for the whole run, even after parseComplete writes
        // true.
        firstSyncComplete = Preferences.getBoolean("FirstSyncComplete", false);

        sPlatform = (Utilities.IsKindleFire() ? "kindle" : "android");
        sVersion = Utilities.getAppVersion(context);

        // Only a fresh sync builds the request and uploads local changes. In the recovery path
        // nothing is sent, and the already-downloaded reply is applied as it is.
        if(sSyncFile == null) {
            // Only the user name is URL-encoded; the other values are appended as they are.
            // format=Abbreviated and the group-data flag are passed to the server.
            String postURL = sRemoteHost + "/ScriptureSync.axd?username=" + Uri.encode(sUserName) + "&authcode=" + sAuthCode + "&deviceid=" + sAppID + "&platform=" + sPlatform + "&version=" + sVersion + "&format=Abbreviated&syncallgroupdata=" + (bSyncAllGroupData ? "1" : "0");

            //Get the date || When we started sync
            if(sSyncFile == null)
                syncStartedAt = Utilities.getDateTime();

            //Compile changes since the last sync
            sDatabaseChanges = getDatabaseChangesSinceLastSyncFor(sUserName);

            // Local changes travel in the POST body, and the reply is streamed to the per-user
            // cache file. A null result means all retries failed.
            sSyncFile = downloadSyncFile(postURL, sDatabaseChanges, sUserName);
            if(sSyncFile == null)
            {
                clearSyncRecoveryFlags(sUserName);
                return false;
            }

            // The pending flag and start time are written only after the file is fully on disk, so
            // a crash during parsing leads the next call into the recovery path.
            markSyncFileDownloaded(sUserName, syncStartedAt);
        }

        // Open the sync file
        InputStream inputStream;
        try
        {
            // If the file cannot be opened, the recovery flags are cleared but the file is kept,
            // so the next call downloads it again and overwrites it.
            inputStream = new FileInputStream(sSyncFile);
        }
        catch(IOException e)
        {
            Logger.log(TAG, "Failed to open sync file: " + e.getMessage());
            clearSyncRecoveryFlags(sUserName);
            return false;
        }

        try
        {
            // Parse the XML with streaming recordset callbacks
            XMLParser parser = new XMLParser(context);
            // Opens the first batch transaction before parsing. receiveRecordset commits and
            // reopens it, and parseComplete commits the last one.
            DBAccess.getInstance(context).getWritableDatabase().beginTransaction();
            lastCommitTime = System.currentTimeMillis();

            // The parser calls receiveRecordset for each table block, then either parseComplete or
            // parseCancelled. The callbacks share the static commit counters above.
            parser.parseXMLData(inputStream, task, new XMLHandler() {
                @Override
                public void receiveRecordset(Recordset recordset) {
                    try {
                        // Dispatches by table name, giving each table the column used to match an
                        // existing row. A table name with no branch is not applied, but it still
                        // counts toward commits and progress.
                        if(recordset.TableName.equals("Categories")) {
                            syncRecordSet(recordset, recordset.TableName, "CategoryGUID");
                        }
                        else if(recordset.TableName.equals("MemoryVerses")) {
                            syncRecordSet(recordset, recordset.TableName, "MemoryVerseGUID");
                            memoryVersesSynced = true;
                        }
                        else if(recordset.TableName.equals("MemoryVersesXCategories")) {
                            syncRecordSet(recordset, recordset.TableName, "MemoryVerseXCategoryGUID");
                        }
                        else if(recordset.TableName.equals("UsersXCategories")) {
                            syncRecordSet(recordset, recordset.TableName, "UserXCategoryGUID");
                        }
                        else if(recordset.TableName.equals("Bibles")) {
                            syncRecordSet(recordset, recordset.TableName, "BibleId");
                        }
                        else if(recordset.TableName.equals("UsersXBadges")) {
                            syncRecordSet(recordset, recordset.TableName, "UserXBadgeGuid");
                        }
                        else if(recordset.TableName.equals("UserRewards")) {
                            // UserRewards rows are matched by user name, and existing rows are
                            // merged field by field in syncUserRewardsRecord rather than
                            // overwritten.
                            syncRecordSet(recordset, recordset.TableName, "UserName");
                        }
                        else if(recordset.TableName.equals("MemoryVerseStats")) {
                            syncRecordSet(recordset, recordset.TableName, "MemoryVerseStatGuid");
                        }
                        else if(recordset.TableName.equals("MemoryVerseHeatMaps")) {
                            // Heat map rows use the memory verse GUID as their key, so each verse
                            // has at most one matched heat map row.
                            syncRecordSet(recordset, recordset.TableName, "MemoryVerseGuid");
                        }
                        else if(recordset.TableName.equals("Groups")) {
                            syncRecordSet(recordset, recordset.TableName, "GroupId");
                        }
                        else if(recordset.TableName.equals("UsersXGroups")) {
                            syncRecordSet(recordset, recordset.TableName, "UsersXGroupsId");
                        }
                        else if(recordset.TableName.equals("BibleNotes")) {
                            syncRecordSet(recordset, recordset.TableName, "BibleNoteGuid");
                        }
                        else if(recordset.TableName.equals("BibleTags")) {
                            syncRecordSet(recordset, recordset.TableName, "BibleTagGuid");
                        }
                        else if(recordset.TableName.equals("BibleTagsXVerses")) {
                            syncRecordSet(recordset, recordset.TableName, "BibleTagXVerseGuid");
                        }
                        else if(recordset.TableName.equals("BibleBookmarks")) {
                            syncRecordSet(recordset, recordset.TableName, "BibleBookmarkGuid");
                        }
                        else if(recordset.TableName.equals("DictationExceptions")) {
                            syncRecordSet(recordset, recordset.TableName, "DictationExceptionGuid");
                        }
                        else if(recordset.TableName.equals("Subscriptions")) {
                            // Subscriptions have two possible identifiers, so they use their own
                            // matcher instead of syncRecordSet.
                            syncSubscriptionRecordSet(recordset);
                        }

                        //Commit when switching tables, and every commitInterval records within a table
                        int commitInterval = firstSyncComplete ? 5 : 1000;
                        // A commit happens on a table change or every commitInterval recordsets.
                        // After the first sync, with interval 5, recordCount 5, 10 and 15 commit.
                        // During the first sync, with interval 1000, only 1000, 2000 and so on
                        // commit. recordCount is checked before it is incremented below.
                        boolean shouldCommit = !lastTableName.equals(recordset.TableName) || (recordCount > 0 && ((recordCount % commitInterval) == 0));

                        // Memory usage check
                        Runtime runtime = Runtime.getRuntime();
                        long totalMemory = runtime.totalMemory();
                        long freeMemory = runtime.freeMemory();
                        long maxMemory = runtime.maxMemory();
                        long usedMemory = totalMemory - freeMemory;
                        // Fraction of the maximum heap in use. For example, 150 MB used out of a
                        // 192 MB maximum gives about 0.78, which is over the 0.75 threshold.
                        float memoryUsage = (float)usedMemory / (float)maxMemory;

                        // Force a commit under memory pressure
                        if(memoryUsage > 0.75f) {
                            shouldCommit = true;
                            Logger.log(TAG, "Memory pressure detected (" + (int)(memoryUsage * 100) + "%), forcing commit");
                        }

                        // Time-based commits
                        long currentTime = System.currentTimeMillis();
                        // Any batch open for more than 100 ms is committed, so in practice most
                        // recordsets commit once their batch grows slow. The lastCommitTime > 0
                        // check skips this before the first batch has started.
                        if(lastCommitTime > 0 && (currentTime - lastCommitTime) > 100) { // 100ms
                            shouldCommit = true;
                            Logger.log(TAG, "Time-based commit triggered after " + (currentTime - lastCommitTime) + "ms");
                        }

                        if(shouldCommit) {
                            // Marking success before endTransaction keeps the batch. Rows applied
                            // so far stay even if a later recordset fails.
                            DBAccess.getInstance(context).getWritableDatabase().setTransactionSuccessful();
                            DBAccess.getInstance(context).getWritableDatabase().endTransaction();

                            if(memoryUsage > 0.75f) {
                                // Only requested under memory pressure, after the batch has been
                                // committed.
                                System.gc(); // Force garbage collection
                            }

                            // Small delay between commits once the first sync has completed
                            if(firstSyncComplete) {
                                try {
                                    Thread.sleep(10); // 10ms delay
                                } catch(InterruptedException e) {}
                            }

                            // A new batch must be open before the next recordset arrives, because
                            // the next commit and parseComplete both assume a transaction is in
                            // progress.
                            DBAccess.getInstance(context).getWritableDatabase().beginTransaction();
                            lastCommitTime = System.currentTimeMillis();
                        }

                        // Updated after the commit check so that the check compares against the
                        // previous recordset's table.
                        lastTableName = recordset.TableName;
                        recordCount++;

                        // Update progress for first sync
                        if(!firstSyncComplete &&  progressListener != null) {
                            totalTablesProcessed++;
                            // One step per recordset, out of 15. The 3rd recordset reports
                            // 3*100/15 = 20, and the 15th and later report 95. 100 is reported
                            // only by parseComplete.
                            int progress = Math.min(95, (totalTablesProcessed * 100) / 15); // 15 total tables, cap at 95%
                            progressListener.onProgress(progress);
                        }
                    } catch(Exception e) {
                        Logger.log(TAG, "Error syncing recordset: " + e.getMessage());
                        // Ends the open batch without marking it successful, which drops the
                        // changes from the failing recordset's batch, then rethrows so the parser
                        // stops.
                        DBAccess.getInstance(context).getWritableDatabase().endTransaction();
                        throw e;
                    }
                }

                @Override
                public void parseComplete() {
                    try {
                        // Commits the last open batch before the cleanup and bookkeeping below,
                        // which run outside any batch transaction.
                        DBAccess.getInstance(context).getWritableDatabase().setTransactionSuccessful();
                        DBAccess.getInstance(context).getWritableDatabase().endTransaction();
                    } catch(Exception e) {
                        Logger.log(TAG, "Error ending final transaction: " + e.getMessage());
                    }

                    //Finally, clean up all tables
                    String[] AryTables = new String[]{"Categories", "MemoryVerses", "MemoryVersesXCategories", "UsersXCategories", "Groups", "UsersXGroups"};
                    // Rows flagged deleted = 1 are purged only in these six tables, after the
                    // server data has been applied.
                    for(String sTableName : AryTables)
                    {
                        Query.DELETE(sTableName).WHERE("deleted = 1").ExecuteNonQuery(context);
                    }

                    if(!firstSyncComplete)
                    {
                        // Persisted for later syncs only. The static snapshot stays false for the
                        // rest of this run, so the 100% progress call below still fires.
                        Preferences.putBoolean("FirstSyncComplete", true);
                    }

                    //Update dbsync
                    Query.INSERT("username, syncdate, deviceid").INTO("DBSync").VALUES(new String[] { sUserName, syncStartedAt, Utilities.getAppId(context) }).ExecuteNonQuery(context);

                    //Notify the server that everything went OK
                    String sAppID = Utilities.getAppId(context);
                    String sPlatform = (Utilities.IsKindleFire() ? "kindle" : "android");
                    String sVersion = Utilities.getAppVersion(context);
                    // The DBSync row just inserted stores the sync start time, and
                    // getDatabaseChangesSinceLastSyncFor reads the newest such row as its cut-off
                    // on the next sync. The same start time is reported to the server here.
                    String successURL = sRemoteHost + "/ScriptureSyncSuccess.axd?username=" + Uri.encode(sUserName) + "&deviceid=" + sAppID + "&platform=" + sPlatform + "&version=" + sVersion + "&datetime=" + Uri.encode(syncStartedAt);
                    // The reply to this request is not checked, so a failed notification does not
                    // change the local outcome.
                    Utilities.getStringFromURL(successURL);

                    // The file and flags are removed only after a successful parse. On cancel or
                    // IOException both stay for recovery.
                    deleteSyncFile(sUserName);
                    // Together with deleteSyncFile, this ends recovery mode for the user, so the
                    // next call downloads fresh data.
                    clearSyncRecoveryFlags(sUserName);

                    //Mark complete for force full only once the parser finishes successfully
                    if(bForceFullSync)
                    {
                        // Cleared only here, so an interrupted forced sync keeps forcing a full
                        // upload until a parse completes.
                        Preferences.putBoolean("forceFullReSync", false);
                    }

                    //Sync All Group Data is a one-time flag, unset it.
                    if(bSyncAllGroupData)
                    {
                        Preferences.putBoolean("SyncAllGroupData", false);
                    }

                    // Schedule notifications silently
                    if(memoryVersesSynced) {
                        // Notifications are rescheduled only when a MemoryVerses recordset was
                        // received in this run.
                        NotificationSetupHelper.scheduleNotificationsSilently(context);
                    }

                    // Set progress to 100% for first sync
                    if(!firstSyncComplete &&  progressListener != null) {
                        // Uses the snapshot taken at the start, so this fires only during a run
                        // that began as a first sync.
                        progressListener.onProgress(100);
                    }
                }

                @Override
                public void parseCancelled() {
                    // Make sure transaction is properly ended
                    try {
                        // Only ends the transaction if one is open. Because it is ended without
                        // marking success, the batch in progress is not kept. Batches committed
                        // earlier remain, and the file and flags stay in place so the next call
                        // re-applies the whole file.
                        if(DBAccess.getInstance(context).getWritableDatabase().inTransaction()) {
                            DBAccess.getInstance(context).getWritableDatabase().endTransaction();
                        }
                    } catch(Exception e) {
                        Logger.log(TAG, "Error ending transaction on cancel: " + e.getMessage());
                    }

                    Logger.log(TAG, "Sync cancelled - keeping sync file for recovery");
                }
            });
        }
        catch(IOException e)
        {
            // The file and recovery flags are left in place, so the next call re-parses the same
            // file instead of downloading again.
            Logger.log(TAG, "IOException during sync: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        catch(XmlPullParserException e)
        {
            Logger.log(TAG, "XmlPullParserException during sync: " + e.getMessage());
            e.printStackTrace();

            // Log the actual error content to help debug
            try
            {
                // Try to read and log what was actually returned
                if(sSyncFile != null && sSyncFile.exists())
                {
                    // Reads the whole reply into memory only to log it when the XML cannot be
                    // parsed, decoded as UTF-8.
                    FileInputStream fis = new FileInputStream(sSyncFile);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int length;
                    while((length = fis.read(buffer)) != -1) {
                        baos.write(buffer, 0, length);
                    }
                    fis.close();
                    String fullContent = new String(baos.toByteArray(), "UTF-8");

                    Logger.log(TAG, "Full server response that caused XML parsing error:");
                    Logger.log(TAG, "File size: " + sSyncFile.length() + " bytes");
                    Logger.log(TAG, "================== START CONTENT ==================");
                    // Log in chunks to avoid truncation
                    int chunkSize = 1000;
                    // Logs in 1000-character slices. A 2500-character reply is logged as 0-1000,
                    // 1000-2000 and 2000-2500.
                    for(int i = 0; i < fullContent.length(); i += chunkSize) {
                        int endIndex = Math.min(i + chunkSize, fullContent.length());
                        Logger.log(TAG, fullContent.substring(i, endIndex));
                    }
                    Logger.log(TAG, "================== END CONTENT ==================");
                }
            }
            catch(Exception logEx)
            {
                Logger.log(TAG, "Failed to log error content: " + logEx.getMessage());
            }

            // An unparseable reply is discarded along with the flags, so the next call downloads a
            // new one instead of failing on the same file again.
            deleteSyncFile(sUserName);
            clearSyncRecoveryFlags(sUserName);
            return false;
        }
        finally
        {
            try
            {
                // Runs on every exit from the parse, including the early returns in the catch
                // blocks above.
                inputStream.close();
            }
            catch(IOException e)
            {
                Logger.log(TAG, "Error closing sync file stream: " + e.getMessage());
            }
            // Any transaction still open here is ended without a success mark, so its batch is not
            // committed.
            if(DBAccess.getInstance(context).getWritableDatabase().inTransaction())
            {
                DBAccess.getInstance(context).getWritableDatabase().endTransaction();
            }
        }

        return true;
    }

    //region Database Sync

    public static String getDatabaseChangesSinceLastSyncFor(String pUserName) {

        // Only web users upload changes. For anyone else the result is just an empty NewDataSet
        // element. This method reads the static context, so it needs a sync call to have set it
        // first.
        boolean bIsWebUser;
        bIsWebUser = Utilities.isWebUser(context);

        XMLBuilder xb = new XMLBuilder();
        xb.startElement("NewDataSet");

        if(bIsWebUser) {
            // The newest DBSync row for this user holds the start time of their last completed
            // sync. A user with no row is treated as syncing for the first time.
            String lastSyncDate = DBAccess.getInstance(context).getStringForQuery("SELECT SyncDate FROM DBSync WHERE UserName = '" + escapeSql(pUserName) + "' ORDER BY DBSyncId DESC LIMIT 1");
        	boolean bFirstSync = lastSyncDate.equals("");
            
            // Refreshes the static flag from the preference, so a force set after
            // SyncDataForUserName read it still applies here.
            bForceFullSync = Preferences.getBoolean("forceFullReSync", false);
            
            //If user chose to force a full re-sync, wipe out the last date
            if(bForceFullSync || lastSyncDate.equals("")) {
                // With a forced sync or no previous sync, this early fixed date makes every row
                // pass the ModifiedOn filter, so all local data is uploaded. bFirstSync is not set
                // by a forced sync, only by a missing DBSync row.
                lastSyncDate = "2002-02-02T00:00:00-00:00";
            }
            
            String whereClause;

            // The force flag is cleared in parseComplete, once the sync file has been parsed.
            
            //Now assemble all datasets of information that have changed since the last sync

            //MemoryVerses
            whereClause = "SELECT * FROM MemoryVerses WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "') AND ispublic = 0";
            // MemoryVerses and Categories upload only rows with ispublic = 0. The other tables
            // have no such filter.
            Recordset rsMemoryVerses = DBAccess.getInstance(context).GetRecordset(whereClause);

            //Categories
            whereClause = "SELECT * FROM Categories WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "') AND ispublic = 0";
            Recordset rsCategories = DBAccess.getInstance(context).GetRecordset(whereClause);

            //UsersXCategories
            whereClause = "SELECT * FROM UsersXCategories WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
            Recordset rsUsersXCategories = DBAccess.getInstance(context).GetRecordset(whereClause);

            //MemoryVersesXCategories
            whereClause = "SELECT * FROM MemoryVersesXCategories WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
            Recordset rsMemoryVersesXCategories = DBAccess.getInstance(context).GetRecordset(whereClause);

            //UsersXBadges
            whereClause = "SELECT * FROM UsersXBadges WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
            Recordset rsUsersXBadges = DBAccess.getInstance(context).GetRecordset(whereClause);

            //UserRewards
            whereClause = "SELECT * FROM UserRewards WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
            Recordset rsUserRewards = DBAccess.getInstance(context).GetRecordset(whereClause);

            //MemoryVerseStats are not sent up on the first sync
            Recordset rsMemoryVerseStats = new Recordset();
            if(!bFirstSync) {
                whereClause = "SELECT * FROM MemoryVerseStats WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
                rsMemoryVerseStats = DBAccess.getInstance(context).GetRecordset(whereClause);
            }

            //MemoryVerseHeatMaps
            whereClause = "SELECT * FROM MemoryVerseHeatMaps WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
            Recordset rsMemoryVerseHeatMaps = DBAccess.getInstance(context).GetRecordset(whereClause);

            //BibleNotes
            whereClause = "SELECT * FROM BibleNotes WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
            Recordset rsBibleNotes = DBAccess.getInstance(context).GetRecordset(whereClause);

            //BibleTags
            whereClause = "SELECT * FROM BibleTags WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
            Recordset rsBibleTags = DBAccess.getInstance(context).GetRecordset(whereClause);

            //BibleTagsXVerses
            whereClause = "SELECT * FROM BibleTagsXVerses WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
            Recordset rsBibleTagsXVerses = DBAccess.getInstance(context).GetRecordset(whereClause);

            //BibleBookmarks
            whereClause = "SELECT * FROM BibleBookmarks WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
            Recordset rsBibleBookmarks = DBAccess.getInstance(context).GetRecordset(whereClause);

            //DictationExceptions
            whereClause = "SELECT * FROM DictationExceptions WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
            Recordset rsDictationExceptions = DBAccess.getInstance(context).GetRecordset(whereClause);

            //Subscriptions
            whereClause = "SELECT * FROM Subscriptions WHERE DateTime(ModifiedOn) > DateTime('" + lastSyncDate + "')";
            Recordset rsSubscriptions = DBAccess.getInstance(context).GetRecordset(whereClause);

            //Rename the tables || Required for proper XML generation and parsing
            rsMemoryVerses.TableName = "MemoryVerses";
            rsCategories.TableName = "Categories";
            rsUsersXCategories.TableName = "UsersXCategories";
            rsMemoryVersesXCategories.TableName = "MemoryVersesXCategories";
            rsUsersXBadges.TableName = "UsersXBadges";
            rsUserRewards.TableName = "UserRewards";
            rsMemoryVerseStats.TableName = "MemoryVerseStats";
            rsMemoryVerseHeatMaps.TableName = "MemoryVerseHeatMaps";
            rsBibleNotes.TableName = "BibleNotes";
            rsBibleTags.TableName = "BibleTags";
            rsBibleTagsXVerses.TableName = "BibleTagsXVerses";
            rsBibleBookmarks.TableName = "BibleBookmarks";
            rsDictationExceptions.TableName = "DictationExceptions";
            rsSubscriptions.TableName = "Subscriptions";

            //Add the recordsets to the XML
            xb.appendRecordset(rsMemoryVerses);
            xb.appendRecordset(rsCategories);
            xb.appendRecordset(rsUsersXCategories);
            xb.appendRecordset(rsMemoryVersesXCategories);
            xb.appendRecordset(rsUsersXBadges);
            xb.appendRecordset(rsUserRewards);
            xb.appendRecordset(rsMemoryVerseStats);
            xb.appendRecordset(rsMemoryVerseHeatMaps);
            xb.appendRecordset(rsBibleNotes);
            xb.appendRecordset(rsBibleTags);
            xb.appendRecordset(rsBibleTagsXVerses);
            xb.appendRecordset(rsBibleBookmarks);
            xb.appendRecordset(rsDictationExceptions);
            xb.appendRecordset(rsSubscriptions);
        }

        xb.endElement();
        return xb.toString();
    }

    // Escapes single quotes for use inside a SQL string literal
    private static String escapeSql(String value) {
        // Doubles each single quote so the value stays inside a quoted literal, so it's becomes
        // it''s. Null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Applies server rows to one table. A row is inserted when no local row matches its key.
     * Otherwise it replaces the local row when the remote ModifiedOn is later, except for Bibles,
     * which are never updated, and UserRewards, which are merged whenever the dates differ. The
     * row's first column is taken as its key value.
     */
    public static void syncRecordSet(Recordset pRecordSet, String pTableName, String pPKColumnName) {
        boolean bRecordExists;
        
        for(Record record : pRecordSet.Rows) {
        	// Always false when passed to insertIntoTable below, because inserts only happen when
        	// no matching row was found.
        	bRecordExists = false;
        	// Rows whose first column is null, empty or the text nil are skipped without being
        	// counted or logged.
        	String sRecordID = record.getData(0);
        	
        	//Don't sync empty records
        	if(sRecordID == null || sRecordID.isEmpty() || sRecordID.equals("nil"))
        		continue;
        	
        	int rowCount;
        	
        	//Check to see if guid matches a already uppercase guid
        	if(pPKColumnName.toLowerCase().contains("guid"))
        	{
        		// For GUID-keyed tables, the incoming value is uppercased before comparison, so
        		// the match works only if local GUIDs are stored in upper case.
        		rowCount =  DBAccess.getInstance(context).GetRecordCount("SELECT count(*) from " + pTableName + " WHERE " + pPKColumnName + " = '" + escapeSql(sRecordID.toUpperCase()) + "'", true);
        	}
        	else
        	{
        		rowCount = DBAccess.getInstance(context).GetRecordCount("SELECT count(*) from " + pTableName + " WHERE " + pPKColumnName + " = '" + escapeSql(sRecordID) + "'", true);
        	}
            if(rowCount == 0) {
                //record does not exist, insert
                DBAccess.getInstance(context).insertIntoTable(pTableName, record, pPKColumnName, bRecordExists);

                //Set licensed here
                if (pTableName.equals("UserRewards"))
                {
                    // An inserted rewards row with the lifetime package turns on IsPro at once.
                    // Hiding ads is posted to the UI thread because this runs on the sync thread.
                    String packageName = record.getData("PackageName");
                    if("lifetime".equals(packageName))
                    {
                        Preferences.putBoolean("IsPro", true);
                        if(context instanceof ActivityMain)
                        {
                            ((ActivityMain)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ActivityMain) context).hideAds();
                                }
                            });
                        }
                    }
                }
            }
            else
            {
                //do not sync updates to Bibles table
                if (pTableName.equals("Bibles"))
                    continue;

                //record exists, see if we need to update it
                String remoteModifiedDate = record.getData("ModifiedOn");
                // Rows without a remote ModifiedOn are left untouched, because there is nothing to
                // compare.
                if(remoteModifiedDate != null)
                {
                    String localModifiedDate;

                	if(pPKColumnName.toLowerCase().contains("guid"))
                	{
                		// Here the key is read by column name, while the existence check above
                		// used the first column. The two agree only when the key column comes
                		// first in the row.
                		localModifiedDate = DBAccess.getInstance(context).getStringForQuery("SELECT modifiedOn FROM " + pTableName + " WHERE " + pPKColumnName + " = '" + escapeSql(record.getData(pPKColumnName).toUpperCase()) + "'");
                	}
                	else
                	{
                		localModifiedDate = DBAccess.getInstance(context).getStringForQuery("SELECT modifiedOn FROM " + pTableName + " WHERE " + pPKColumnName + " = '" + escapeSql(record.getData(pPKColumnName)) + "'");
                	}
                    Calendar cLocalDate = null;
                    Calendar cRemoteDate = null;
                    boolean bError = false;

                    try
                    {
                        cLocalDate = Utilities.getCalendarFromString(localModifiedDate);
                    }
                    catch(ParseException e)
                    {
                        e.printStackTrace();
                        // Only the latest local-date failure is kept in sErrorInfo, while
                        // iErrorCount counts each one. A remote-date failure below just skips the
                        // row without being recorded.
                        sErrorInfo = "Error Parsing Local Date: " + localModifiedDate + " For Table: " + pTableName + " PkColumnName: " + pPKColumnName + " Value: " + record.getData(pPKColumnName);
                        iErrorCount++;
                        bError = true;
                    }

                    try
                    {
                        cRemoteDate = Utilities.getCalendarFromString(remoteModifiedDate);
                    }
                    catch(ParseException e)
                    {
                        e.printStackTrace();
                        bError = true;
                    }

                    if(!bError)
                    {
                        //UserRewards are merged whenever the dates differ
                        if(pTableName.equals("UserRewards"))
                        {
                            // A remote rewards row that is either newer or older triggers a merge,
                            // so local progress is not lost when the server copy is older.
                            if(cRemoteDate.compareTo(cLocalDate) != 0)
                            {
                                syncUserRewardsRecord(record, pTableName, pPKColumnName);
                            }
                        }
                        else
                        {
                            //If the local modified date is older than the remote date, update the local record
                            if (cRemoteDate.compareTo(cLocalDate) > 0)
                            {
                                DBAccess.getInstance(context).updateTable(pTableName, record, pPKColumnName);
                            }
                        }
                    }
                }
            }
        }
    }

    //Merges the remote UserRewards record with the local one, keeping the better values of each
    private static void syncUserRewardsRecord(Record record, String pTableName, String pPKColumnName)
    {
        //Load the local rewards row for this user
        Recordset packageData = Query.SELECT("PackageName, PackageStartDate, STLevel, STPoints, BibleLicenses")
                .FROM("UserRewards")
                .WHERE("UserName", record.getData("UserName"))
                .ExecuteRecordset(context);

        // Row 0 of the local result is used. Missing values are replaced below with empty strings,
        // or with 0 for the numeric fields.
        String packageName = packageData.getData(0, "PackageName");
        String packageDate = packageData.getData(0, "PackageStartDate");
        String bibleLicenses = packageData.getData(0, "BibleLicenses");
        String level = packageData.getData(0, "STLevel");
        String points = packageData.getData(0, "STPoints");

        //Set default values
        packageName = packageName == null || packageName.isEmpty() ? "" : packageName;
        packageDate = packageDate == null || packageDate.isEmpty() ? "" : packageDate;
        bibleLicenses = bibleLicenses == null || bibleLicenses.isEmpty() ? "" : bibleLicenses;
        level = level == null || level.isEmpty() ? "0" : level;
        points = points == null || points.isEmpty() ? "0" : points;

        String webBibleLicenses = record.getData("BibleLicenses");
        webBibleLicenses = webBibleLicenses == null || webBibleLicenses.isEmpty() ? "" : webBibleLicenses;

        int localLevel;
        int localPoints;
        int webLevel;
        int webPoints;

        //Keep the longer bible license list
        if(bibleLicenses.length() > webBibleLicenses.length())
        {
            record.data.set(record.getIndexForColumn("BibleLicenses"), bibleLicenses);
        }

        //Prefer local package names if they have a lifetime license
        if("lifetime".equals(packageName))
            record.data.set(record.getIndexForColumn("PackageName"), "lifetime");

        //Use the local package date if the remote one is missing
        if(record.getData("PackageStartDate") == null || record.getData("PackageStartDate").isEmpty())
            record.data.set(record.getIndexForColumn("PackageStartDate"), packageDate);

        //Check points and levels. Keep the highest
        localLevel = Integer.parseInt(level);
        localPoints = Integer.parseInt(points);
        webLevel = Integer.parseInt(record.getData("STLevel") != null && !record.getData("STLevel").isEmpty() ? record.getData("STLevel") : "0");
        webPoints = Integer.parseInt(record.getData("STPoints") != null && !record.getData("STPoints").isEmpty() ? record.getData("STPoints") : "0");

        if(webLevel < localLevel)
            record.data.set(record.getIndexForColumn("STLevel"), String.valueOf(localLevel));

        if(webPoints < localPoints)
            record.data.set(record.getIndexForColumn("STPoints"), String.valueOf(localPoints));

        //Now, update the local record with the merged values
        DBAccess.getInstance(context).updateTable(pTableName, record, pPKColumnName);

        // Turns on IsPro only if the app is not already licensed, and hides ads on the UI thread
        // when the context is the main activity.
        if ("lifetime".equals(record.getData("PackageName"))) {
            if(!Utilities.isLicensed(context))
            {
                Preferences.putBoolean("IsPro", true);
                if(context instanceof ActivityMain)
                {
                    ((ActivityMain)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ActivityMain) context).hideAds();
                        }
                    });
                }
            }
        }
    }

    /**
     * Matches subscriptions by OriginalTransactionId when present, otherwise by SubscriptionId.
     * Rows with neither are skipped. A new row is inserted, and an existing one is updated when
     * the remote ModifiedOn is later, or whenever either date fails to parse.
     */
    private static void syncSubscriptionRecordSet(Recordset recordset) {
        for (Record record : recordset.Rows) {
            String originalTransactionId = record.getData("OriginalTransactionId");
            String subscriptionId = record.getData("SubscriptionId");

            if ((originalTransactionId == null || originalTransactionId.isEmpty()) &&
                (subscriptionId == null || subscriptionId.isEmpty())) {
                continue;
            }

            int rowCount = 0;
            if (originalTransactionId != null && !originalTransactionId.isEmpty()) {
                rowCount = DBAccess.getInstance(context).GetRecordCount(
                    "SELECT count(*) FROM Subscriptions WHERE OriginalTransactionId = '" + escapeSql(originalTransactionId) + "'", true);
            } else {
                rowCount = DBAccess.getInstance(context).GetRecordCount(
                    "SELECT count(*) FROM Subscriptions WHERE SubscriptionId = '" + escapeSql(subscriptionId) + "'", true);
            }

            if (rowCount == 0) {
                // Inserted with SubscriptionId given as the key column, even when the row was
                // looked up by OriginalTransactionId.
                DBAccess.getInstance(context).insertIntoTable("Subscriptions", record, "SubscriptionId", false);
            } else {
                String remoteModifiedDate = record.getData("ModifiedOn");
                String localModifiedDate;
                String whereClause;

                // Determine which identifier to use for lookup
                String lookupValue = originalTransactionId;
                if (originalTransactionId == null || originalTransactionId.isEmpty()) {
                    lookupValue = subscriptionId;
                    whereClause = "WHERE SubscriptionId = ?";
                } else {
                    whereClause = "WHERE OriginalTransactionId = ?";
                }

                if (originalTransactionId != null && !originalTransactionId.isEmpty()) {
                    localModifiedDate = DBAccess.getInstance(context).getStringForQuery(
                        "SELECT ModifiedOn FROM Subscriptions WHERE OriginalTransactionId = '" + escapeSql(originalTransactionId) + "'");
                } else {
                    localModifiedDate = DBAccess.getInstance(context).getStringForQuery(
                        "SELECT ModifiedOn FROM Subscriptions WHERE SubscriptionId = '" + escapeSql(subscriptionId) + "'");
                }
                try {
                    Calendar cLocalDate = Utilities.getCalendarFromString(localModifiedDate);
                    Calendar cRemoteDate = Utilities.getCalendarFromString(remoteModifiedDate);

                    // Only eight columns are updated, using bound parameters. The identifier
                    // columns themselves are not changed. An equal or older remote date leaves the
                    // row unchanged.
                    if (cRemoteDate.compareTo(cLocalDate) > 0) {
                        DBAccess.getInstance(context).executeSQL(
                            "UPDATE Subscriptions SET " +
                            "UserName = ?, " +
                            "ProductId = ?, " +
                            "LatestTransactionId = ?, " +
                            "PurchaseDate = ?, " +
                            "ExpirationDate = ?, " +
                            "Status = ?, " +
                            "Platform = ?, " +
                            "ModifiedOn = ? " + whereClause,
                            new String[] {
                                record.getData("UserName"),
                                record.getData("ProductId"),
                                record.getData("LatestTransactionId"),
                                record.getData("PurchaseDate"),
                                record.getData("ExpirationDate"),
                                record.getData("Status"),
                                record.getData("Platform"),
                                record.getData("ModifiedOn"),
                                lookupValue
                            });
                    }
                } catch (ParseException e) {
                    // If date parsing fails, update anyway
                    DBAccess.getInstance(context).executeSQL(
                        "UPDATE Subscriptions SET " +
                        "UserName = ?, " +
                        "ProductId = ?, " +
                        "LatestTransactionId = ?, " +
                        "PurchaseDate = ?, " +
                        "ExpirationDate = ?, " +
                        "Status = ?, " +
                        "Platform = ?, " +
                        "ModifiedOn = ? " + whereClause,
                        new String[] {
                            record.getData("UserName"),
                            record.getData("ProductId"),
                            record.getData("LatestTransactionId"),
                            record.getData("PurchaseDate"),
                            record.getData("ExpirationDate"),
                            record.getData("Status"),
                            record.getData("Platform"),
                            record.getData("ModifiedOn"),
                            lookupValue
                        });
                }
            }
        }
    }

    //endregion Database Sync
    
    //region OKHttp Stuff
    
    private static boolean hasPendingSyncFile(String pUserName)
    {
        // Per-user flag set after a download and removed on success or on an unrecoverable
        // failure. While it is set, SyncDataForUserName reuses the cached file.
        return Preferences.getBoolean("SyncFileDownloadedButNotCompletelyParsed-" + pUserName, false);
    }

    private static void markSyncFileDownloaded(String pUserName, String pSyncStartTime)
    {
        // Both keys are written together, so recovery can restore the original sync start time.
        Preferences.putBoolean("SyncFileDownloadedButNotCompletelyParsed-" + pUserName, true);
        Preferences.putString("LastSyncStartTime-" + pUserName, pSyncStartTime);
    }

    private static void clearSyncRecoveryFlags(String pUserName)
    {
        // Removes both recovery keys. The cached file itself is handled separately by
        // deleteSyncFile.
        Preferences.remove("SyncFileDownloadedButNotCompletelyParsed-" + pUserName);
        Preferences.remove("LastSyncStartTime-" + pUserName);
    }

    /**
     * Posts the change XML and writes the reply to the user's cache file, making up to three
     * attempts. Any exception, including a non-success status that is turned into an IOException,
     * counts as a failed attempt. The attempts are spaced by 1 s and then 2 s. Returns the file,
     * or null after the last failure or an interrupt.
     */
    private static File downloadSyncFile(String url, String postData, String username) {
        Logger.log(TAG, "Starting sync file download for user: " + username);

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.MINUTES)
                .build();

        // Get or create sync file
        File syncFile = getSyncFile(username);
        int maxRetries = 3;
        int retryCount = 0;
        long retryDelay = 1000; // Start with 1 second

        while (retryCount < maxRetries) {
            try {
                // Create request
                MediaType mediaType = MediaType.parse("text/plain; charset=utf-8");
                RequestBody body = RequestBody.create(postData, mediaType);

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                // Execute and save response
                Response response = client.newCall(request).execute();

                // The error body is read and logged before the response is closed. response.code()
                // still works after closing, so the thrown message can include it.
                if (!response.isSuccessful()) {
                    String errorBody = "";
                    try {
                        errorBody = response.body().string();
                        Logger.log(TAG, "Server error response (" + response.code() + "): " + errorBody);

                        // If it's the OriginalTransactionId error, log the POST data
                        if (errorBody.contains("The given key was not present in the dictionary")) {
                            Logger.log(TAG, "\n=== OriginalTransactionId Error Detected ===");
                            Logger.log(TAG, "POST data sent (first 1000 chars): " + (postData.length() > 1000 ? postData.substring(0, 1000) + "..." : postData));
                        }
                    } catch (Exception e) {
                        Logger.log(TAG, "Failed to read error response body");
                    }
                    response.close();

                    // Throw exception with the error details
                    throw new IOException("Server error (" + response.code() + "): " + errorBody);
                }

                // Write response to file
                try (InputStream in = response.body().byteStream();
                     FileOutputStream fos = new FileOutputStream(syncFile)) {
                    byte[] buffer = new byte[8192];
                    int read;

                    while ((read = in.read(buffer)) != -1) {
                        fos.write(buffer, 0, read);
                    }

                    fos.flush();
                }

                response.close();
                Logger.log(TAG, "Sync file downloaded successfully: " + syncFile.length() + " bytes");
                return syncFile;

            } catch (Exception e) {
                retryCount++;
                Logger.log(TAG, "Download attempt " + retryCount + " failed: " + e.getMessage());

                if (retryCount < maxRetries) {
                    try {
                        Thread.sleep(retryDelay);
                        // The delays run 1000 ms and then 2000 ms. No sleep follows the third
                        // failure, because the loop ends.
                        retryDelay *= 2; // Exponential backoff
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag for the caller and gives up at once,
                        // returning null while any partial file stays in place.
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    Logger.log(TAG, "All download attempts failed");
                    if (syncFile.exists()) {
                        // After the final failure, a partial file is removed so it cannot be
                        // mistaken for a downloaded reply.
                        syncFile.delete();
                    }
                }
            }
        }

        return null;
    }
    
    /**
     * Builds a stable per-user path in the app cache. Every character other than an ASCII letter
     * or digit becomes an underscore, so a.b@c maps to sync_a_b_c.txt. Different names can map to
     * the same file.
     */
    private static File getSyncFile(String username) {
        File cacheDir = context.getCacheDir();
        String filename = "sync_" + username.replaceAll("[^a-zA-Z0-9]", "_") + ".txt";
        return new File(cacheDir, filename);
    }
    
    /**
     * Deletes only this user's file, then sweeps stale sync files. A failed delete is logged but
     * not retried.
     */
    private static void deleteSyncFile(String username) {
        File syncFile = getSyncFile(username);
        if (syncFile.exists()) {
            boolean deleted = syncFile.delete();
            if (deleted) {
                Logger.log(TAG, "Deleted sync file: " + syncFile.getAbsolutePath());
            } else {
                Logger.log(TAG, "Failed to delete sync file: " + syncFile.getAbsolutePath());
            }
        }

        // Also clean up any old sync files that might be lying around
        cleanupOldSyncFiles();
    }

    /**
     * Removes every sync_*.txt in the cache directory whose last modification is more than 24
     * hours old, regardless of which user it belongs to. A null listing (for example, if the
     * directory is unreadable) ends the sweep.
     */
    private static void cleanupOldSyncFiles() {
        File cacheDir = context.getCacheDir();
        File[] files = cacheDir.listFiles();
        if (files == null) return;

        // 24*60*60*1000 = 86,400,000 ms, which fits in an int before it is widened for the
        // subtraction.
        long cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000); // 24 hours

        for (File file : files) {
            if (file.getName().startsWith("sync_") &&
                file.getName().endsWith(".txt") &&
                file.lastModified() < cutoffTime) {
                if (file.delete()) {
                    Logger.log(TAG, "Deleted old sync file: " + file.getName());
                }
            }
        }
    }
    
    //endregion OKHttp Stuff
}
