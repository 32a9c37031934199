/*
 * ScriptureBrain is an app-wide singleton that holds the signed-in user's identity (username, auth
 * code, cached display name) and runs user-scoped work against the local database through DBAccess
 * and Query. That work covers account switching and migration, categories and their verse links,
 * verse statistics, and review ordering. It also calls the remote host for rankings, profile
 * settings and media files, and schedules review reminders with AlarmManager. Nearly every query
 * filters on sUserName, so one of setUserActive, registerUser, loginUser, loginUserWithUserName or
 * createIPhoneUser must set it before data methods run. The syncDB overloads share the
 * bDBSyncInProgress flag, so only one sync started through them runs at a time.
 */
package com.welvanex.fenvomex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.ListModel;
import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.android.support.PendingIntentCompat;
import com.welvanex.dal.MemoryVersesXCategory;
import com.welvanex.dal.UserReward;
import com.welvanex.dal.iPhoneUser;
import com.welvanex.fenvomex.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScriptureBrain {
	private static final String TAG = "ScriptureBrain";
	/**
	 * Set once in the constructor; getInstance passes the application context, so the singleton
	 * does not keep the caller's Activity alive.
	 */
	private final Context context;
	/**
	 * Empty string means no user is signed in. createIPhoneUser puts a GUID here for a device-only
	 * user, and isWebUser tells those apart. It is embedded in most queries below.
	 */
	public String sUserName = "";
	public String sAuthCode;
	/**
	 * Holds the previous username while an account switch runs. getNickName also uses it as the
	 * key that decides whether the cached sDisplayName is still valid.
	 */
	public String sLastUserName;
	/**
	 * Cached nickname. Setting it to null makes getNickName reload it from iPhoneUsers.
	 */
	public String sDisplayName;
	/**
	 * Checked and set inside synchronized(this) by both syncDB paths. It is cleared without the
	 * lock once the sync ends, and volatile makes that write visible to the next caller.
	 */
	public volatile boolean bDBSyncInProgress = false;

	private long lastSyncStartTime = 0; // Track when last sync started for diagnostics
	private String lastSyncSource = ""; // Track which method started the sync

	/**
	 * The single shared instance, created lazily by getInstance.
	 */
	private static ScriptureBrain mInstance = null;

	/**
	 * SQL fragment that builds a display reference. Book John, chapter 3, verses 16 to 17 gives
	 * "John 3:16-17"; when start and end are both 16 it gives "John 3:16".
	 * getPrioritizedMemoryVerses aliases it as Reference.
	 */
	private final String fsSelectReference = "refbook || ' ' || refchapter || ':' || refversestart || CASE WHEN refversestart != refverseend THEN '-' || refverseend ELSE '' END as Reference";

	/**
	 * Review list filled lazily by getCachedReviewList. Passing null to setCachedReviewList forces
	 * the next read to rebuild it.
	 */
	public Recordset rsCachedReviewList;
	private static Recordset rsProfile;

	public ScriptureBrain(Context contextIn) {
		// Only stores the context; it does not load the active user. getInstance does that through
		// setUserActive.
		context = contextIn;
	}

	/**
	 * Synchronized, so concurrent first calls create exactly one instance. Only the first call
	 * reads the active user from iPhoneUsers. Later calls return the existing instance whatever
	 * context they pass.
	 */
	public synchronized static ScriptureBrain getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ScriptureBrain(context.getApplicationContext());
			// A background sync starts only when an active user row exists and the first call
			// happens on the main thread. A first call from a worker thread loads the user but
			// starts no SyncWorker.
			if (mInstance.setUserActive()) {
				if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
					SyncWorker.start(context, "ScriptureBrain.getInstance-UIThread");
				}
			}
		}
		return mInstance;
	}

	// Doubles single quotes so free text can be embedded in a SQL string literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public boolean syncDB(Context context) {
		// Runs the blocking sync with no task attached, labelled for the diagnostic source field.
		return syncDB(context, (AsyncTask) null, "syncDB(context)");
	}

	public boolean syncDB(Context context, AsyncTask asyncTask) {
		return syncDB(context, asyncTask, "syncDB(context, AsyncTask)");
	}

	/**
	 * Blocking sync on the calling thread. It returns false at once if another sync holds the
	 * flag, otherwise it returns DBSync's result. An exception is printed and turned into false.
	 */
	public boolean syncDB(Context context, AsyncTask asyncTask, String source) {
		// Test and set happen under one lock, so two callers cannot both see false and start
		// overlapping syncs.
		synchronized (this) {
			if (bDBSyncInProgress) {
				return false;
			}

			bDBSyncInProgress = true;
		}
		lastSyncStartTime = System.currentTimeMillis();
		lastSyncSource = source;
		try {
			// asyncTask may be null when this is reached from the one-argument overload.
			return DBSync.SyncDataForUserName(sUserName, sAuthCode, Utilities.getRemoteHost(), context, asyncTask);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The finally block releases the flag even when DBSync throws, so later syncs are not
			// blocked for good. lastSyncStartTime is left as it was.
			bDBSyncInProgress = false;
			lastSyncSource = "";
		}
	}

	public boolean syncDB(final Context context, final Runnable runnable) {
		return syncDB(context, runnable, "syncDB(context, Runnable)");
	}

	/**
	 * Asynchronous sync. It returns true as soon as the task is queued, not when the sync
	 * succeeds, and false only when a sync is already running. The flag stays set until
	 * onPostExecute or onCancelled runs on the main thread.
	 */
	public boolean syncDB(final Context context, final Runnable runnable, String source) {
		synchronized (this) {
			if (bDBSyncInProgress) {
				return false;
			}
			bDBSyncInProgress = true;
		}
		lastSyncStartTime = System.currentTimeMillis();
		lastSyncSource = source;

		// The loading popup is shown before the task starts. Both completion paths below send the
		// matching hide message, so it closes whether the task finishes or is cancelled.
		Intent intent = new Intent("msg_ShowLoadingPopup");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

		AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
			private long asyncStartTime;

			@Override
			protected Boolean doInBackground(Void... params) {
				asyncStartTime = System.currentTimeMillis();
				try {
					// The task itself is passed so DBSync receives it. DBSync's boolean result is
					// ignored: this returns true whenever no exception escapes.
					DBSync.SyncDataForUserName(sUserName, sAuthCode, Utilities.getRemoteHost(), context, this);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				try {
					// The runnable runs whether or not the sync succeeded. Its exceptions are
					// caught so the flag reset and popup hide below still happen.
					runnable.run();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The flag is cleared only after the runnable returns, so a syncDB call made from
				// inside the runnable still sees a sync in progress and returns false.
				bDBSyncInProgress = false;
				lastSyncSource = "";

				Intent intent = new Intent("msg_HideLoadingPopup");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}

			@Override
			protected void onCancelled(Boolean result) {
				// On cancellation the runnable is never run; only the flag and the popup are
				// reset.
				bDBSyncInProgress = false;
				lastSyncSource = "";

				Intent intent = new Intent("msg_HideLoadingPopup");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		};
		asyncTask.execute();
		return true;
	}

	/**
	 * Lists the categories a verse is linked to, skipping deleted links and deleted categories.
	 * With excludeEmptyGuid set, the link to the category keyed by Utilities.getEmptyGuid() is
	 * left out; loginUser and createIPhoneUser create that category as "Uncategorized".
	 */
	public Recordset getMemoryVerseXCategoriesForVerse(String memoryVerseGuid, boolean excludeEmptyGuid) {
		String fsSQL = "";
		if (excludeEmptyGuid) {
			fsSQL = "SELECT a.categoryGuid as categoryGuid, b.CategoryName FROM MemoryVersesXCategories a JOIN Categories b ON a.categoryGUID = b.categoryGUID WHERE a.memoryVerseGuid = '" + memoryVerseGuid + "' AND a.deleted = 0 AND b.deleted = 0 AND a.CategoryGuid <> '" + Utilities.getEmptyGuid() + "'";
		} else {
			fsSQL = "SELECT a.categoryGuid as categoryGuid, b.CategoryName FROM MemoryVersesXCategories a JOIN Categories b ON a.categoryGUID = b.categoryGUID WHERE a.memoryVerseGuid = '" + memoryVerseGuid + "' AND a.deleted = 0 AND b.deleted = 0";
		}
		return DBAccess.getInstance(context).GetRecordset(fsSQL);
	}

	public String getVerseText(String Guid) {
		// No deleted or username filter, so any stored verse with this GUID is read.
		String fsSQL = "SELECT verseText FROM memoryVerses WHERE memoryverseguid = '" + Guid + "'";
		return DBAccess.getInstance(context).getStringForQuery(fsSQL);
	}

	public boolean IsTablet() {
		// True only for the XLARGE screen-size bucket of the current configuration.
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	public boolean IsTabletOrPhablet() {
		boolean blTablet = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		// True for the LARGE or XLARGE screen-size buckets.
		return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || blTablet);
	}

	/**
	 * Switches to pUserName after a registration. If that name has no iPhoneUsers row yet, it
	 * either renames the previous anonymous row and migrates its data, or inserts a new row. In
	 * both cases it then creates the Uncategorized category. If the name already has a row, no
	 * iPhoneUsers row is changed here. The rewards entry and the in-memory fields are updated in
	 * every case.
	 */
	public void registerUser(String pUserName, String pNickName, String pAuthCode) {
		this.sLastUserName = this.sUserName;
		// Must run before sUserName is overwritten, because isWebUser reads sUserName. A GUID
		// previous name yields false here, which selects the migrate branch below.
		boolean blIsWebUser = isWebUser();
		this.sUserName = pUserName;
		String fsSQL;
		if (DBAccess.getInstance(context).GetRecordCount("SELECT count(*) FROM iPhoneUsers WHERE username = '" + escapeSql(this.sUserName) + "'", true) == 0) {

			// Every row is deactivated so that the row updated or inserted next is the only active
			// one.
			DBAccess.getInstance(context).executeSQL("UPDATE iPhoneUsers SET activeUser = 0");
			if (this.sLastUserName != null && !this.sLastUserName.equals("") && !blIsWebUser) {
				// The last username wasn't null or blank, so they probably just turned off anonymous login and logged in with an existing web account

				fsSQL = "UPDATE iPhoneUsers SET ";
				fsSQL += "userName = '" + escapeSql(this.sUserName) + "', ";
				fsSQL += "authCode = '" + escapeSql(pAuthCode) + "', ";
				fsSQL += "nickName = '" + escapeSql(pNickName) + "', ";
				fsSQL += "activeUser = 1 ";
				// The previous row is renamed in place, so the old profile keeps its data under
				// the new name.
				fsSQL += "WHERE userName = '" + escapeSql(this.sLastUserName) + "'";

				DBAccess.getInstance(context).executeSQL(fsSQL);
				// This runs after sUserName already holds the new name, which
				// transferAccountFromUserName needs for its DBSync row. Its own iPhoneUsers update
				// matches nothing now, because the statement above already renamed that row.
				transferAccountFromUserName(this.sLastUserName, this.sUserName);
			} else {
				// The last username was null or blank and this was likely a new registration process.

				fsSQL = "INSERT INTO iPhoneUsers (username, nickname, authcode, activeuser) VALUES (";
				fsSQL += "'" + escapeSql(this.sUserName) + "', ";
				fsSQL += "'" + escapeSql(pNickName) + "', ";
				fsSQL += "'" + escapeSql(pAuthCode) + "', ";
				fsSQL += "1)";

				DBAccess.getInstance(context).executeSQL(fsSQL);
			}
			// The category key is a fixed GUID literal, not Utilities.getEmptyGuid() as in
			// loginUser and createIPhoneUser.
			createCategory("Uncategorized", "00000000-0000-0000-0000-000000000000");
		}
		// The previous username is passed as the parent, so the new account may join that user's
		// package when the rewards rules below allow it.
		CreateUserRewardsEntryIfNeeded(this.sLastUserName);

		// sLastUserName and sDisplayName are cleared so the next getNickName call reloads the
		// nickname from the database.
		this.sLastUserName = null;
		this.sDisplayName = null;
		this.sAuthCode = pAuthCode;
	}

	public void loginUserWithUserName(String userName) {
		// The previous name is kept, so getNickName sees a different user and refreshes the
		// nickname even though sDisplayName is also set below.
		this.sLastUserName = this.sUserName;
		String sSql = "UPDATE iPhoneUsers SET activeUser = 0";
		// Every row is deactivated first; the UPDATE that follows reactivates only the chosen
		// profile.
		DBAccess.getInstance(context).executeSQL(sSql);

		// Make the new user the active user.
		sSql = "UPDATE iPhoneUsers SET activeUser = 1 WHERE userName = '" + escapeSql(userName) + "'";
		DBAccess.getInstance(context).executeSQL(sSql);

		// Auth code and nickname are read back from the stored profile row rather than taken from
		// the caller.
		iPhoneUser ph = new iPhoneUser(context, userName);

		this.sUserName = userName;
		this.sAuthCode = ph.AuthCode.toString();
		this.sDisplayName = ph.NickName.toString();

		// Passing null as the parent skips package sharing when switching between stored profiles.
		CreateUserRewardsEntryIfNeeded(null);
	}

	public void loginUser(String responseValue) {
		// responseValue will come from the server like this:
		// authCode, nickname, userName

		String[] responseArray = responseValue.split(",");
		isWebUser();
		String previousUserName = this.sUserName;
		// The response must split into at least three comma-separated parts, or indexing throws
		// ArrayIndexOutOfBoundsException; any parts after the third are ignored.
		String authCode = responseArray[0];
		String nickName = responseArray[1];
		String userName = responseArray[2];
		this.sAuthCode = authCode;
		this.sDisplayName = nickName;
		this.sUserName = userName;
		// The rewards entry is settled for the new name, with the previous user as possible
		// parent, before the iPhoneUsers row is written below.
		CreateUserRewardsEntryIfNeeded(previousUserName);

		// If the new userName already exists in our db, update it with the new
		// AuthCode and nickname

		// Since the new user is being logged in, previous users need to be logged out.
		String sSql = "UPDATE iPhoneUsers SET activeUser = 0";
		DBAccess.getInstance(context).executeSQL(sSql);

		// Existing name: refresh its auth code and nickname and reactivate it. New name: insert an
		// active row and give it an Uncategorized category.
		if (DBAccess.getInstance(context).GetRecordCount("SELECT count(*) FROM iPhoneUsers WHERE username = '" + escapeSql(this.sUserName) + "'", true) == 0) {
			// The username does not exist in the database - create the user.

			sSql = "INSERT INTO iPhoneUsers (username, nickname, authcode, activeuser) VALUES (";
			sSql += "'" + escapeSql(this.sUserName) + "', ";
			sSql += "'" + escapeSql(this.sDisplayName) + "', ";
			sSql += "'" + escapeSql(this.sAuthCode) + "', ";
			sSql += "1)";
			DBAccess.getInstance(context).executeSQL(sSql);
			createCategory("Uncategorized", Utilities.getEmptyGuid());
		} else {
			sSql = "UPDATE iPhoneUsers SET authcode = '" + escapeSql(authCode) + "', nickName = '" + escapeSql(nickName) + "', activeUser = 1 WHERE userName = '" + escapeSql(this.sUserName) + "'";
			DBAccess.getInstance(context).executeSQL(sSql);
		}
	}

	/**
	 * Loads or starts the UserRewards row for sUserName. An empty CreatedOn marks a missing row,
	 * which is created with starter values. An existing row is saved back, possibly with
	 * family-sharing fields filled from parentUserName.
	 */
	public void CreateUserRewardsEntryIfNeeded(String parentUserName) {
		UserReward userRewards = new UserReward(this.context, this.sUserName);
		// The defaults set here are only for a row that does not exist yet.
		if (userRewards.CreatedOn.equals(""))// This user hasn't started rewards
		{
			userRewards.PackageName = "free";// default value
			userRewards.FamilyAccount = "0";// default value
		}

		// A missing row has just been given PackageName "free", so this branch is reached only for
		// an existing row whose PackageName is empty.
		if (parentUserName != null && !parentUserName.equals("") && (userRewards.PackageName.equals("") || userRewards.PackageName == null)) // The user was logged in before they logged in with whatever account is active
		{
			// See if the previously logged in user is a primary user,
			// and if so and they have licensesShared < 4, allow them to transfer
			// their package to this user.
			if (Utilities.isPrimaryAccount(this.context, parentUserName)) {
				UserReward parentUserRewards = new UserReward(this.context, parentUserName);

				// The parent's LicensesShared is compared with 4 and, when the check passes,
				// raised by one and saved at once. The child then takes the parent's package and
				// is marked as a family account.
				if (Utilities.comparisonWithCharSequence(parentUserRewards.LicensesShared, "<", 4)) {
					parentUserRewards.LicensesShared = Utilities.mathWithCharSequence(parentUserRewards.LicensesShared, "+", 1);
					parentUserRewards.save();
					userRewards.FamilyAccount = "1";
					userRewards.ParentUserName = parentUserName;
					userRewards.PackageName = parentUserRewards.PackageName;
				}
			}
		}
		// A new row gets starting level 1, zero points, no package dates and MaxBucket 80.
		// ParentUserName is set to empty here, then create() is called and update() is given a
		// fixed 1990 timestamp.
		if (userRewards.CreatedOn.equals("")) {
			userRewards.UserName = this.sUserName;
			userRewards.STLevel = "1";
			userRewards.STPoints = "0";
			userRewards.PackageStartDate = null;
			userRewards.PackageEndDate = null;
			userRewards.LicensesShared = "0";
			userRewards.ParentUserName = "";
			userRewards.MaxBucket = "80";
			userRewards.create();
			userRewards.update("1990-01-01T12:00:00.000-05:00");
		} else {
			// An existing row is written back so any family fields set above are stored.
			userRewards.save();
		}
	}

	/**
	 * Same rules as the one-argument overload, but for pUserName instead of the active user, so it
	 * can prepare rewards for an account that is not signed in.
	 */
	public void CreateUserRewardsEntryIfNeeded(String pUserName, String parentUserName) {
		UserReward userRewards = new UserReward(this.context, pUserName);
		if (userRewards.CreatedOn.equals("")) // No UserRewards record was found
		{
			userRewards.PackageName = "free";// default value
			userRewards.FamilyAccount = "0";// default value
		}

		if (parentUserName != null && !parentUserName.equals("") && (userRewards.PackageName.equals("") || userRewards.PackageName == null)) // The user was logged in before they logged in with whatever account is active
		{
			// See if the previously logged in user is a primary user,
			// and if so and they have licensesShared < 4, allow them to transfer
			// their package to this user.
			if (Utilities.isPrimaryAccount(this.context, parentUserName)) {
				UserReward parentUserRewards = new UserReward(this.context, parentUserName);

				if (Utilities.comparisonWithCharSequence(parentUserRewards.LicensesShared, "<", 4)) {
					parentUserRewards.LicensesShared = Utilities.mathWithCharSequence(parentUserRewards.LicensesShared, "+", 1);
					parentUserRewards.save();
					userRewards.FamilyAccount = "1";
					userRewards.ParentUserName = parentUserName;
					userRewards.PackageName = parentUserRewards.PackageName;
				}
			}
		}
		if (userRewards.CreatedOn.equals("")) {
			userRewards.UserName = pUserName;
			userRewards.STLevel = "1";
			userRewards.STPoints = "0";
			userRewards.PackageStartDate = null;
			userRewards.PackageEndDate = null;
			userRewards.LicensesShared = "0";
			userRewards.ParentUserName = "";
			userRewards.MaxBucket = "80";
			userRewards.create();
			userRewards.update("1990-01-01T12:00:00.000-05:00");
		} else {
			userRewards.save();
		}
	}

	public boolean isWebUser() {
		// A GUID username marks a device-only account created by createIPhoneUser; any other name
		// counts as a web account.
		if (Utilities.isGuid(this.sUserName)) {
			return false;
		} else {
			return true;
		}
	}

	public String getNickName() {
		// With no user at all, an empty nickname is returned and nothing is queried.
		if (this.sUserName == null) {
			return "";
		}
		// A blank sLastUserName is first set to the current name, so the cache test below compares
		// equal unless the user really changed.
		if (this.sLastUserName == null || this.sLastUserName.equals("")) {
			this.sLastUserName = this.sUserName;
		}
		// The nickname is queried again when none is cached or when sUserName differs from the
		// name it was cached for. Afterwards sLastUserName records that name.
		if (this.sDisplayName == null || this.sDisplayName.equals("") || !this.sUserName.equals(this.sLastUserName)) {
			String sSQL = "SELECT NickName FROM iPhoneUsers WHERE userName = '" + escapeSql(this.sUserName) + "'";
			this.sDisplayName = DBAccess.getInstance(context).getStringForQuery(sSQL);
			this.sLastUserName = this.sUserName;
		}
		return this.sDisplayName;
	}

	/**
	 * Loads the active profile into memory and reports whether one exists. If several rows are
	 * flagged active, the first returned row wins.
	 */
	public boolean setUserActive() {
		String sSql;
		Recordset rsUser;

		if (DBAccess.getInstance(context).GetRecordCount("SELECT count(*) FROM iPhoneUsers WHERE activeUser = 1", true) > 0) {
			sSql = "SELECT username, authCode FROM iPhoneUsers WHERE activeUser = 1";
			rsUser = DBAccess.getInstance(context).GetRecordset(sSql);

			this.sUserName = rsUser.getRow(0).getData("UserName");
			this.sAuthCode = rsUser.getRow(0).getData("AuthCode");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every owned table is rewritten by username and gets a fresh ModifiedOn.
	 * Utilities.getDateTime() is called once per statement, so the timestamps can differ slightly
	 * between tables.
	 */
	public void transferAccountFromUserName(String oldUserName, String userName) {
		// Moves all data of the old (anonymous) user to the new account, so that categories and memory verses
		// created before logging in stay with the user.
		userName = escapeSql(userName);
		oldUserName = escapeSql(oldUserName);
		DBAccess.getInstance(context).executeSQL("UPDATE iPhoneUsers SET userName = '" + userName + "' WHERE userName = '" + oldUserName + "'");
		DBAccess.getInstance(context).executeSQL("UPDATE Categories SET userName = '" + userName + "', ModifiedOn = '" + Utilities.getDateTime() + "' WHERE userName = '" + oldUserName + "'");
		DBAccess.getInstance(context).executeSQL("UPDATE MemoryVerses SET userName = '" + userName + "', ModifiedOn = '" + Utilities.getDateTime() + "' WHERE userName = '" + oldUserName + "'");
		DBAccess.getInstance(context).executeSQL("UPDATE UsersXCategories SET userName = '" + userName + "', ModifiedOn = '" + Utilities.getDateTime() + "' WHERE userName = '" + oldUserName + "'");
		DBAccess.getInstance(context).executeSQL("UPDATE UserRewards SET userName = '" + userName + "', ModifiedOn = '" + Utilities.getDateTime() + "' WHERE userName = '" + oldUserName + "'");
		DBAccess.getInstance(context).executeSQL("UPDATE UsersXBadges SET userName = '" + userName + "', ModifiedOn = '" + Utilities.getDateTime() + "' WHERE userName = '" + oldUserName + "'");
		DBAccess.getInstance(context).executeSQL("UPDATE Subscriptions SET userName = '" + userName + "', ModifiedOn = '" + Utilities.getDateTime() + "' WHERE userName = '" + oldUserName + "'");

		DBAccess.getInstance(context).executeSQL("UPDATE BibleNotes SET userName = '" + userName + "', ModifiedOn = '" + Utilities.getDateTime() + "' WHERE userName = '" + oldUserName + "'");
		DBAccess.getInstance(context).executeSQL("UPDATE BibleTags SET userName = '" + userName + "', ModifiedOn = '" + Utilities.getDateTime() + "' WHERE userName = '" + oldUserName + "'");
		DBAccess.getInstance(context).executeSQL("UPDATE BibleTagsXVerses SET userName = '" + userName + "', ModifiedOn = '" + Utilities.getDateTime() + "' WHERE userName = '" + oldUserName + "'");
		DBAccess.getInstance(context).executeSQL("UPDATE DictationExceptions SET userName = '" + userName + "', ModifiedOn = '" + Utilities.getDateTime() + "' WHERE userName = '" + oldUserName + "'");
		DBAccess.getInstance(context).executeSQL("UPDATE BibleBookmarks SET userName = '" + userName + "', ModifiedOn = '" + Utilities.getDateTime() + "' WHERE userName = '" + oldUserName + "'");

		// Add the timestamp to DBSync, so that anonymous changes get synced to the server for the correct user.
		Query fsInsertSync = Query.INSERT("UserName, SyncDate, DeviceId").INTO("DBSync").VALUES(new String[]{this.sUserName, "2000-01-01T00:00:00-00:00", Utilities.getAppId(this.context)});
		fsInsertSync.ExecuteNonQuery(context);
	}

	/**
	 * Maps a server registration failure to a localized message. Codes 1 and 4 give the same email
	 * message, and codes 5 and 6 both name pUserName as an existing account. Anything else, such
	 * as "Registration Failed:3", is put in place of ~placeholder1~ in the generic message.
	 */
	public String getRegistrationFriendlyError(String errorMessage, String pUserName) {
		if (errorMessage.equals("Registration Failed:1")) {
			errorMessage = context.getString(R.string.brain_error_email);
		} else if (errorMessage.equals("Registration Failed:2")) {
			errorMessage = context.getString(R.string.brain_error_password);
		} else if (errorMessage.equals("Registration Failed:4")) {
			errorMessage = context.getString(R.string.brain_error_email);
		} else if (errorMessage.equals("Registration Failed:5")) {
			errorMessage = context.getString(R.string.brain_error_email_exists) + " " + pUserName + " " + context.getString(R.string.brain_error_select_login);
		} else if (errorMessage.equals("Registration Failed:6")) {
			errorMessage = context.getString(R.string.brain_error_email_exists) + " " + pUserName + " " + context.getString(R.string.brain_error_select_login);
		} else {
			errorMessage = context.getString(R.string.brain_error_unknown).replace("~placeholder1~", errorMessage);
		}
		return errorMessage;
	}

	public Recordset loadMemoryVerse(String memoryVerseGuid) {
		// Reads all columns with no deleted or username filter; the caller edits the result and
		// passes it back to saveMemoryVerse.
		String fsSQL = "SELECT * FROM memoryVerses WHERE memoryverseguid = '" + memoryVerseGuid + "'";
		return DBAccess.getInstance(context).GetRecordset(fsSQL);
	}

	/**
	 * Saves only row 0 of the recordset. An empty or null MemoryVerseGuid means insert: a new GUID
	 * is generated, written back into the row so the caller sees it, and returned. Otherwise the
	 * row is updated, keyed by memoryVerseGUID.
	 */
	public String saveMemoryVerse(Recordset recordset) {
		String TableName = "memoryVerses";
		String uniqueColumnName = "memoryVerseGUID";
		boolean hasIdentity = false;
		String memoryVerseGuid = "";

		memoryVerseGuid = recordset.getRow(0).getData("MemoryVerseGuid");
		if (memoryVerseGuid == null || memoryVerseGuid.equals("")) {
			memoryVerseGuid = Utilities.getGUID();
			recordset.replaceObjectInColumnAtRow(0, "memoryVerseGuid", memoryVerseGuid);
			DBAccess.getInstance(context).insertIntoTable(TableName, recordset.getRow(0), uniqueColumnName, hasIdentity);
		} else {
			DBAccess.getInstance(context).updateTable(TableName, recordset.getRow(0), uniqueColumnName);
			memoryVerseGuid = recordset.getRow(0).getData("memoryVerseGuid");
		}
		return memoryVerseGuid;
	}

	public int getTotalVerseCount() {
		// Counts verses rather than records: a stored range from 16 to 18 adds (18 - 16) + 1 = 3.
		// Unmemorized verses are included.
		Query counterQuery = Query.SELECT("sum((refverseend - refversestart) + 1)").FROM("vMemoryVerses").WHERE("deleted", "0").AND("userName", this.sUserName);
		String s = counterQuery.ExecuteString(context);
		// SUM over no rows yields no value, so a null or empty result is reported as 0 instead of
		// being parsed.
		if (s != null && !s.equals("")) {
			return Integer.parseInt(s);
		} else {
			return 0;
		}
	}

	public int getTotalGroupCount() {
		// Counts the user's non-deleted memberships in groups that are themselves not deleted.
		Query counterQuery = Query.SELECT("count(*)").FROM("UsersXGroups a JOIN Groups b ON a.groupId = b.GroupId AND b.Deleted = 0").WHERE("a.UserName", this.sUserName).AND("a.deleted", "0");
		return counterQuery.GetCount(context);
	}

	public int getVersesCurrentCount() {
		// Verses memorized, not deleted, with CurrentBucket not -1, whose next review is still in
		// the future in UTC, summed by verse span. Verses already due are not counted.
		String fsSQL = "SELECT sum((refverseend - refversestart) + 1) FROM MemoryVerses WHERE memorized = 1 AND deleted = 0 AND userName = '" + escapeSql(this.sUserName) + "' AND CurrentBucket <> '-1' AND DateTime(NextReviewOn) > DateTime('now', 'utc')";
		return DBAccess.getInstance(context).GetRecordCount(fsSQL, true);

	}

	public int getVersesMasteredCount() {
		// The same span sum as the count above, but without the review-date test, so due and
		// not-yet-due memorized verses both count.
		String fsSQL = "SELECT sum((refverseend - refversestart) + 1) FROM MemoryVerses WHERE memorized = 1 AND deleted = 0 AND CurrentBucket <> '-1' AND userName = '" + escapeSql(this.sUserName) + "'";
		return DBAccess.getInstance(context).GetRecordCount(fsSQL, true);
	}

	public Cursor getCategoriesCursor() {
		// Runs the SQL built by getSqlforGetCategories and returns the live cursor.
		return DBAccess.getInstance(context).GetCursorForQuery(getSqlforGetCategories());
	}

	public String getSqlforGetCategories() {
		// Each of the user's categories gets a ParentCategoryGuid that is its own GUID when it is
		// top level, so parents and children share one grouping key. parentCategoryName is filled
		// only for top-level rows. VerseCount and MasteredVerseCount sum verse spans, and
		// VersesDue is always 0. MinPriority is days from now until the earliest review, with a
		// missing NextReviewOn treated as 2099-01-01.
		String fsSQL = Query.SELECT("(CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN CategoryName ELSE '' END AS parentCategoryName, CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN a.CategoryGuid ELSE ParentCategoryGuid END AS ParentCategoryGuid, " + "  (select sum((y.refverseend - y.refversestart) + 1) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = 0 and y.username = a.username where z.categoryguid = a.categoryGuid and z.deleted = 0) AS VerseCount, " + "  (select sum((y.refverseend - y.refversestart) + 1) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = 0 and y.memorized = 1 and y.username = a.username where z.categoryguid = a.categoryGuid and z.deleted = 0) AS MasteredVerseCount, " + "   (select MIN(JulianDay(COALESCE(w.NextReviewOn, '2099-01-01'))) - JulianDay('now', 'utc') from memoryversesxcategories x join memoryverses w on x.memoryverseguid = w.memoryverseguid and w.deleted = 0 and w.memorized = 1 and w.currentBucket <> '-1' and w.username = a.username where x.categoryguid = a.categoryGuid and x.deleted = 0) AS MinPriority, displayIndex, 0 AS VersesDue )").FROM("UsersXCategories a JOIN Categories b ON a.CategoryGuid = b.CategoryGuid AND b.Deleted = 0").WHERE("a.deleted", "0").AND("a.userName = ", this.sUserName).ShowQuery();
		return fsSQL;
	}

	public Recordset loadVersesInCategory(String categoryGuid) {
		// Priority is days until the next review, so a review due two days ago gives -2. Rows are
		// ordered by position in the category, then book order, chapter and verse. The LEFT JOINs
		// keep verses whose book or Bible has no match.
		String fsSQL = "SELECT memoryverseguid, reference, memorized, successcount, verseText, JulianDay(NextReviewOn) - JulianDay('now', 'utc') AS Priority, CurrentBucket, MaxBucket, refBook, refChapter, refVerseStart, refVerseEnd, verseAudioRecorded, referenceAudioRecorded, lastMemorizedOn, lastVerseRecordingDate, LastReferenceRecordingDate, illustrated, lastillustrationdate, abbreviation, categoryDisplayIndex, nextReviewOn FROM vmemoryversesxcategories a LEFT JOIN BooksOfTheBible b ON a.refBook = b.bookName LEFT JOIN Bibles c ON a.BibleId = c.BibleId WHERE a.deleted = 0 and a.memoryVerseXCategoryDeleted = 0 and categoryguid = '" + categoryGuid + "' and username = '" + escapeSql(this.sUserName) + "' ORDER BY a.categorydisplayIndex, b.displayIndex, a.refchapter, a.refversestart, a.refverseend";
		return DBAccess.getInstance(context).GetRecordset(fsSQL);
	}

	public Recordset loadSingleVerseDS(String memoryverseguid) {
		// Same columns as loadVersesInCategory for one verse of the current user; there is no
		// category link, so no ordering applies.
		String fsSQL = "SELECT memoryverseguid, reference, memorized, successcount, verseText, JulianDay(NextReviewOn) - JulianDay('now', 'utc') AS Priority, CurrentBucket, MaxBucket, refBook, refChapter, refVerseStart, refVerseEnd, verseAudioRecorded, referenceAudioRecorded, lastMemorizedOn, lastVerseRecordingDate, LastReferenceRecordingDate, illustrated, lastillustrationdate, c.abbreviation FROM vmemoryverses a LEFT JOIN BooksOfTheBible b ON a.refBook = b.bookName LEFT JOIN Bibles c ON a.BibleId = c.BibleId WHERE a.deleted = 0 and memoryverseguid = '" + memoryverseguid + "' and username = '" + escapeSql(this.sUserName) + "'";
		return DBAccess.getInstance(context).GetRecordset(fsSQL);
	}

	public Cursor loadVersesInCategoryCursor(String categoryGuid) {
		// memoryverseguid is aliased to _id because Android cursor adapters need an _id column.
		return DBAccess.getInstance(context).GetCursorForQuery("SELECT memoryverseguid AS _id, memoryVerseGuid, reference, memorized, successcount, verseText, JulianDay(NextReviewOn) - JulianDay('now', 'utc') AS Priority, CurrentBucket, MaxBucket, refBook, refChapter, refVerseStart, refVerseEnd, verseAudioRecorded, referenceAudioRecorded, lastMemorizedOn, lastVerseRecordingDate, LastReferenceRecordingDate, illustrated, lastillustrationdate, abbreviation, categoryDisplayIndex FROM vmemoryversesxcategories a LEFT JOIN BooksOfTheBible b ON a.refBook = b.bookName LEFT JOIN Bibles c ON a.BibleId = c.BibleId WHERE a.deleted = 0 and a.memoryVerseXCategoryDeleted = 0 and categoryguid = '" + categoryGuid + "' and username = '" + escapeSql(this.sUserName) + "' ORDER BY a.categorydisplayIndex, b.displayIndex, a.refchapter, a.refversestart, a.refverseend");
	}

	public Cursor loadAllUserVersesCursor() {
		// Every non-deleted verse of the user, in category-independent biblical order, with the
		// view's displayIndex.
		Query query = Query.SELECT("memoryverseguid AS _id, MemoryVerseGuid, Reference, Memorized, SuccessCount, VerseText, JulianDay(NextReviewOn) - JulianDay('now', 'utc') AS Priority, CurrentBucket, MaxBucket, RefBook, RefChapter, RefVerseStart, RefVerseEnd, VerseAudioRecorded, ReferenceAudioRecorded, LastMemorizedOn, LastVerseRecordingDate, LastReferenceRecordingDate, Illustrated, LastIllustrationDate, Abbreviation, a.displayIndex AS displayIndex").FROM("vmemoryverses a LEFT JOIN BooksOfTheBible b ON a.refBook = b.bookName LEFT JOIN bibles c ON a.bibleid = c.bibleid").WHERE("a.deleted", "0").AND("username", this.sUserName).ORDERBY("b.displayIndex, a.refchapter, a.refversestart, a.refverseend");

		return query.ExecuteCursor(context);
	}

	public Recordset loadAllUserVerses() {
		Query query = Query.SELECT("memoryverseguid AS _id, memoryVerseGuid, reference, memorized, successcount, verseText, JulianDay(NextReviewOn) - JulianDay('now', 'utc') AS Priority, CurrentBucket, MaxBucket, refBook, refChapter, refVerseStart, refVerseEnd, verseAudioRecorded, referenceAudioRecorded, lastMemorizedOn, lastVerseRecordingDate, LastReferenceRecordingDate, illustrated, lastIllustrationDate, abbreviation, nextreviewon").FROM("vmemoryverses a LEFT JOIN BooksOfTheBible b ON a.refBook = b.bookName LEFT JOIN bibles c ON a.bibleid = c.bibleid").WHERE("a.deleted", "0").AND("username", this.sUserName).ORDERBY("b.displayIndex, a.refchapter, a.refversestart, a.refverseend");

		return query.ExecuteRecordset(context);
	}

	public String getSqlForLoadVersesInCategory(String fsCategoryGuid) {
		// Returns the SQL text of loadVersesInCategoryCursor without running it, for callers that
		// run it themselves.
		String fsSQL = "SELECT memoryverseguid as _id, memoryVerseGuid, reference, memorized, successcount, verseText, JulianDay(NextReviewOn) - JulianDay('now', 'utc') AS Priority, CurrentBucket, MaxBucket, refBook, refChapter, refVerseStart, refVerseEnd, verseAudioRecorded, referenceAudioRecorded, lastMemorizedOn, lastVerseRecordingDate, LastReferenceRecordingDate, illustrated, lastillustrationdate, abbreviation, categoryDisplayIndex FROM vmemoryversesxcategories a LEFT JOIN BooksOfTheBible b ON a.refBook = b.bookName LEFT JOIN Bibles c ON a.BibleId = c.BibleId WHERE a.deleted = 0 and a.memoryVerseXCategoryDeleted = 0 and categoryguid = '" + fsCategoryGuid + "' and username = '" + escapeSql(this.sUserName) + "' ORDER BY a.categorydisplayIndex, b.displayIndex, a.refchapter, a.refversestart, a.refverseend";
		return fsSQL;
	}

	public Recordset loadVersesInPublicCategory(String categoryGuid) {
		// Lists a public category's verses, annotated for the current user. memorized comes from
		// the user's first private copy with the same reference, or 0 if there is none.
		// verseSelected counts the user's private copies that match both reference and Bible.
		String fsSQL = "SELECT memoryverseguid AS _id, reference, a.bibleId, abbreviation, ifnull((SELECT memorized FROM vmemoryVersesXCategories d WHERE d.reference = a.reference AND d.userName = '" + escapeSql(this.sUserName) + "' AND d.deleted = 0 AND d.memoryVerseXCategoryDeleted = 0 AND d.isPublic = 0 LIMIT 1), 0) As memorized, successcount, verseText, (SELECT count(*) FROM vmemoryVersesXCategories c WHERE c.reference = a.reference AND c.bibleid = a.bibleid AND c.userName = '" + escapeSql(this.sUserName) + "' AND c.deleted = 0 AND c.memoryVerseXCategoryDeleted = 0 AND c.isPublic = 0) As verseSelected FROM vmemoryversesxcategories a LEFT JOIN BooksOfTheBible b ON a.refBook = b.bookName LEFT JOIN Bibles c ON c.BibleId = a.BibleId WHERE a.deleted = 0 AND a.memoryVerseXCategoryDeleted = 0 and categoryguid = '" + categoryGuid + "' ORDER BY a.categorydisplayindex, b.displayIndex, a.refchapter, a.refversestart, a.refverseend";
		return DBAccess.getInstance(context).GetRecordset(fsSQL);
	}

	public String getSqlForLoadVersesInPublicCategory(String categoryGuid) {
		// Text-only variant of loadVersesInPublicCategory. verseSelected here matches on reference
		// alone, and bibleId and abbreviation are not selected.
		String fsSQL = "SELECT memoryverseguid as _id, reference, ifnull((SELECT memorized FROM vmemoryVersesXCategories d WHERE d.reference = a.reference AND d.userName = '" + escapeSql(this.sUserName) + "' AND d.deleted = 0 AND d.memoryVerseXCategoryDeleted = 0 AND d.isPublic = 0 LIMIT 1), 0) As memorized, successcount, verseText, (SELECT count(*) FROM vmemoryVersesXCategories c WHERE c.reference = a.reference AND c.userName = '" + escapeSql(this.sUserName) + "' AND c.deleted = 0 AND c.memoryVerseXCategoryDeleted = 0 AND c.isPublic = 0) As verseSelected FROM vmemoryversesxcategories a LEFT JOIN BooksOfTheBible b ON a.refBook = b.bookName WHERE a.deleted = 0 AND a.memoryVerseXCategoryDeleted = 0 and categoryguid = '" + categoryGuid + "' ORDER BY a.categorydisplayindex, b.displayIndex, a.refchapter, a.refversestart, a.refverseend";
		return fsSQL;
	}

	public void setCachedReviewList(Recordset rsCachedReviewList) {
		this.rsCachedReviewList = rsCachedReviewList;
	}

	public Recordset getCachedReviewList() {
		// Built from getPrioritizedMemoryVerses on first use and reused until setCachedReviewList
		// replaces it.
		if (this.rsCachedReviewList == null) {
			this.rsCachedReviewList = getPrioritizedMemoryVerses();
		}
		return this.rsCachedReviewList;
	}

	public void ResetDatabase() {
		// Wipes the local database, then the in-memory identity and the app id. The singleton
		// itself and any cached review list stay in memory.
		DBAccess.getInstance(context).ResetDataBase();
		this.sUserName = "";
		this.sAuthCode = "";
		this.sLastUserName = null;
		this.sDisplayName = null;

		Utilities.resetAppId(this.context);
	}

	public void Logout() {
		// Only the in-memory identity and the active flags are cleared; the user's local rows
		// remain, so the account can be chosen again later.
		this.sUserName = "";
		this.sAuthCode = "";
		this.sLastUserName = null;
		this.sDisplayName = null;

		String sql = "UPDATE iPhoneUsers SET ActiveUser = 0";
		DBAccess.getInstance(context).executeSQL(sql);
	}

	/**
	 * Asks the server for rankings of the current user plus every inactive local profile. The mode
	 * is limitedverses or limitedpoints depending on the flag. It returns null when no rankings
	 * table arrives or parsing throws.
	 */
	public Recordset loadRankings(final boolean limitedMemoryVerseCount) {
		final String prefix;

		ArrayList<String> users = Utilities.getInactiveUsers(context);
		StringBuilder usernames = new StringBuilder();
		// Builds a comma-separated list, such as "a,b" for two inactive users, then Uri-encodes it
		// as a single query parameter.
		for (int i = 0; i < users.size(); ++i) {
			if (i > 0) {
				usernames.append(",");
			}
			usernames.append(users.get(i));
		}

		if (limitedMemoryVerseCount) {
			prefix = "limitedverses";
		} else {
			prefix = "limitedpoints";
		}

		final String pUserName = this.sUserName == null ? "" : this.sUserName;
		// The random GUID in r makes each request URL unique, so an intermediate cache cannot
		// serve a stale response.
		String url = Utilities.getRemoteHost() + "/ScriptureRankings.axd?mode=" + prefix + "&username=" + Uri.encode(pUserName) + "&otherusernames=" + Uri.encode(usernames.toString()) + "&r=" + Utilities.getGUID();
		InputStream inputStream = Utilities.getStreamFromURL(url);

		ObjectHolder ohOutput = new ObjectHolder<Recordset>();

		XMLParser parser = new XMLParser();

		try {
			parser.parseXMLData(inputStream, null, new XMLHandler() {

				@Override
				public void receiveRecordset(Recordset recordsetIn) {
					// The table name is compared case-insensitively. Other tables in the response
					// are ignored, and several rankings tables are appended into one recordset.
					if (recordsetIn.TableName.toLowerCase().equals("rankings")) {

						if (ohOutput.getObject() == null) {
							ohOutput.setObject(recordsetIn);
						} else {
							((Recordset) ohOutput.getObject()).append(recordsetIn);
						}
					}
				}

				@Override
				public void parseComplete() {
				}

				@Override
				public void parseCancelled() {
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return (Recordset) ohOutput.getObject();
	}

	public Recordset loadRankings() {
		return this.loadRankings(false);
	}

	public String loadUserRank() {
		// Returns the raw response body; interpreting it is left to the caller.
		String url = Utilities.getRemoteHost() + "/ScriptureUserRank.axd?mode=" + "points" + "&username=" + Uri.encode(this.sUserName) + "&r=" + Utilities.getGUID();
		String response = Utilities.getStringFromURL(url);
		return response;
	}

	public Recordset getUserProfilesInactive() {
		// Inactive local profiles, with UserName aliased to _id for adapter use.
		String sql = "SELECT UserName AS _id, * FROM iPhoneUsers WHERE activeUser = 0 ORDER BY NickName";
		return DBAccess.getInstance(context).GetRecordset(sql);
	}

	/**
	 * Schedules the review reminder from preferences. NotificationFrequency 0 means daily, 1 to 7
	 * is a weekday in java.util.Calendar numbering (1 is Sunday), and 8 or more disables
	 * reminders. The time defaults to 12 o'clock when no hour is stored.
	 */
	public void setReviewNotification() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager == null) {
			return;
		}
		NotificationChannelController.createAll(context);

		Intent notificationIntent = new Intent(context, NotificationReceiver.class);
		notificationIntent.putExtra("alarm_message", context.getString(R.string.brain_review));
		// Fixed request code 1 with UPDATE_CURRENT means each call reuses and refreshes the same
		// pending broadcast, so only one reminder can be pending.
		PendingIntent sender = PendingIntent.getBroadcast(context, 1, notificationIntent, PendingIntentCompat.UPDATE_CURRENT);

		int dayOfWeek = Preferences.getInt("NotificationFrequency", 0);
		int hour = Preferences.getInt("NotificationTimeHour", 12);
		int minute = Preferences.getInt("NotificationTimeMinute");

		// Any earlier alarm is cancelled first, so changing or disabling the setting never leaves
		// an old alarm behind.
		alarmManager.cancel(sender);

		if (dayOfWeek >= 8) { // Notifications disabled
			return;
		}

		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
		calendar.set(java.util.Calendar.MINUTE, minute);
		calendar.set(java.util.Calendar.SECOND, 0);
		calendar.set(java.util.Calendar.MILLISECOND, 0);

		// Daily at 12:00: if it is now 13:00, the time is in the past and moves to tomorrow 12:00;
		// if it is 11:00, it stays today. Weekly with value 2 (Monday): the day is set within the
		// current week, then pushed forward a week at a time until it is in the future.
		if (dayOfWeek > 0 || calendar.getTimeInMillis() <= System.currentTimeMillis()) { // a weekly reminder moves to its weekday even when today's time is still ahead
			if (dayOfWeek == 0) {// Daily
				calendar.add(java.util.Calendar.DAY_OF_YEAR, 1);
			} else if (dayOfWeek > 0 && dayOfWeek < 8) {
				calendar.set(java.util.Calendar.DAY_OF_WEEK, dayOfWeek);

				while (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
					calendar.add(java.util.Calendar.WEEK_OF_YEAR, 1);
				}
			}
		}

		boolean canScheduleExactAlarms = true;
		// From API level S, exact alarms need permission; without it the code falls back to an
		// inexact repeating alarm.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			canScheduleExactAlarms = alarmManager.canScheduleExactAlarms();
		}

		long executionTime = calendar.getTimeInMillis();

		if (canScheduleExactAlarms) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, executionTime, sender);
			} else {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, executionTime, sender);
			}
			// The exact path schedules a single alarm, and the chosen time and frequency are
			// stored in preferences under these keys.
			Preferences.putString("NextNotificationTime", String.valueOf(executionTime));
			Preferences.putInt("NotificationFrequencyForReschedule", dayOfWeek);
		} else {
			// The fallback repeats every day, or every seven days for a weekly setting; nothing is
			// stored in preferences on this path.
			long interval = (dayOfWeek == 0) ? AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY * 7;
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, executionTime, interval, sender);
		}
	}

	public Recordset getPrioritizedMemoryVerses() {
		// Memorized, non-deleted verses of the user with CurrentBucket not -1, ordered by Priority
		// ascending, so the most overdue verse comes first.
		Query query = Query.SELECT("JulianDay(NextReviewOn) - JulianDay('now', 'utc') AS Priority, CurrentBucket, MaxBucket, NextReviewOn, memoryVerseGuid AS _id, memoryVerseGuid, " + this.fsSelectReference + ", memorized, successcount, verseAudioRecorded, referenceAudioRecorded, memorizedOn, lastMemorizedOn, lastVerseRecordingDate, LastReferenceRecordingDate, illustrated, lastIllustrationDate, abbreviation, refbook, refchapter, refversestart, refverseend, verseText").FROM("memoryverses a LEFT JOIN Bibles c ON a.BibleId = c.BibleId ").WHERE("memorized", "1").AND("deleted", "0").AND("username", this.sUserName).AND("CurrentBucket", "<>", "-1").ORDERBY("JulianDay(NextReviewOn) - JulianDay('now', 'utc')");
		Recordset rs = query.ExecuteRecordset(context);
		// Grouping of neighbouring verses is on unless the ReviewGrouped preference is false.
		if (Preferences.getBoolean("ReviewGrouped", true)) {
			rs = groupSequentialVerses(rs);
		}
		return rs;
	}

	// Groups sequential verses next to each other when they're part of the same chapter.
	public Recordset groupSequentialVerses(Recordset rs) {
		// The recordset's Rows list is reordered in place, and the same object is returned.
		// Example for due verses [John 3:17, Rom 8:1, John 3:16]: at i = 0, John 3:16 ends at 16 =
		// 17 - 1, so it moves to index 0. The loop then revisits index 0, finds 3:17 right after
		// it and stops. The result is [3:16, 3:17, Rom 8:1].
		int recordCount = rs.recordCount;
		if (recordCount <= 0) {
			return rs;
		}

		// Rows before this index form the due block and the rest form the upcoming block. It stays
		// 0 when the first verse is not yet due, so the whole list is then treated as upcoming.
		int upcomingLimit = 0;

		float fPriority1 = Float.parseFloat(rs.getRow(0).getData("Priority")); // The first verse is the most overdue; a negative priority means it is overdue.
		if (fPriority1 < 0) {
			upcomingLimit = rs.recordCount; // every verse is due unless an upcoming one is found below
			for (int i = 0; i < rs.recordCount; ++i) {
				float fPriority2 = Float.parseFloat(rs.getRow(i).getData("Priority"));

				if (fPriority2 >= 0) {
					// i marks the first upcoming verse in the list, so basically there will be i verses that are at least due.
					upcomingLimit = i;
					break;
				}
			}
		}

		// Verses before upcomingLimit are due or overdue; the rest are upcoming.
		for (int i = 0; i < upcomingLimit; ++i) {
			// Find the next verse after or before this one that is in the same chapter as this one.
			String book = rs.getRow(i).getData("refbook");
			// These parseInt calls need numeric chapter and verse fields, or NumberFormatException
			// is thrown.
			int chapter = Integer.parseInt(rs.getRow(i).getData("refchapter"));
			int verseStart = Integer.parseInt(rs.getRow(i).getData("refversestart"));
			int verseEnd = Integer.parseInt(rs.getRow(i).getData("refverseend"));

			int findStartingAt = i + 1;
			// The search stops at upcomingLimit, so a due verse is never pulled next to an
			// upcoming one.
			for (int j = findStartingAt; (j < upcomingLimit) && (j < rs.recordCount); ++j) {
				if (j < upcomingLimit && book.equals(rs.getRow(j).getData("refbook")) && (chapter == Integer.parseInt(rs.getRow(j).getData("refChapter")))) {
					// A verse that ends just before this one starts is its predecessor, so it is
					// moved in front of it.
					if (verseStart - 1 == Integer.parseInt(rs.getRow(j).getData("refVerseEnd"))) {
						Record r = rs.Rows.get(j);// Get the next verse

						rs.Rows.remove(j); // Remove the next verse
						rs.Rows.add(i, r); // Add the next verse at location 'i'
						// Decrementing i makes the loop re-examine the same position, now holding
						// the moved predecessor. A chain such as 3:17, 3:15, 3:16 can then gather
						// all three links.
						--i;
						break;
					} else if (verseEnd + 1 == Integer.parseInt(rs.getRow(j).getData("refVerseStart"))) {

						if (j == findStartingAt)// If it's already in the right order, do nothing.
							break;

						Record r = rs.Rows.get(j);// Get the next verse

						rs.Rows.remove(j);// Remove the next verse

						// A successor is moved to directly after position i. The scan then
						// continues with j + 1, whose row is unaffected by the move.
						rs.Rows.add(findStartingAt, r); // Add the next verse directly after 'i'
					}
				}
			}
		}

		// Now get upcoming verses all grouped together sequentially
		for (int i = upcomingLimit; i < rs.recordCount; ++i) {
			// Find the next verse after or before this one that is in the same chapter as this one.
			String book = rs.getRow(i).getData("refbook");
			// Same pairing as the due loop, but across the upcoming rows. There is no in-order
			// shortcut here; when j already equals i + 1, the remove and re-add leave the row
			// where it was.
			int chapter = Integer.parseInt(rs.getRow(i).getData("refchapter"));
			int verseStart = Integer.parseInt(rs.getRow(i).getData("refversestart"));
			int verseEnd = Integer.parseInt(rs.getRow(i).getData("refverseend"));

			int findStartingAt = i + 1;
			for (int j = findStartingAt; j < rs.recordCount; ++j) {
				if (book.equals(rs.getRow(j).getData("refbook")) && (chapter == Integer.parseInt(rs.getRow(j).getData("refChapter")))) {
					if (verseStart - 1 == Integer.parseInt(rs.getRow(j).getData("refVerseEnd"))) {
						Record r = rs.Rows.get(j);// Get the next verse

						rs.Rows.remove(j); // Remove the next verse
						rs.Rows.add(i, r); // Add the next verse at location 'i'
						--i;
						break;
					} else if (verseEnd + 1 == Integer.parseInt(rs.getRow(j).getData("refVerseStart"))) {
						Record r = rs.Rows.get(j);// Get the next verse

						rs.Rows.remove(j);// Remove the next verse

						rs.Rows.add(findStartingAt, r); // Add the next verse directly after 'i'
					}
				}
			}
		}
		return rs;
	}

	public Recordset getWebUserProfile(final AsyncTask asyncTask) {
		// Missing credentials return an empty recordset without any request. Callers always get a
		// non-null Recordset from this method.
		if (sUserName == null || sUserName.isEmpty() || sAuthCode == null || sAuthCode.isEmpty()) {
			Log.e(TAG, "getWebUserProfile: Invalid authentication - username or authcode is empty");
			return new Recordset();
		}
		
		String url = Utilities.getRemoteHost() + "/ScriptureSettings.axd?mode=Load&username=" + Uri.encode(sUserName) + "&authcode=" + sAuthCode;
		// The auth code is masked only in the logged copy of the URL; the request itself carries
		// it.
		Log.d(TAG, "getWebUserProfile: Requesting profile from URL: " + url.replace("&authcode=" + sAuthCode, "&authcode=***"));
		
		InputStream inputStream = Utilities.getStreamFromURL(url);

		if (inputStream == null) {
			Log.e(TAG, "getWebUserProfile: Failed to get stream from URL - network error or invalid response");
			return new Recordset();
		}

		XMLParser parser = new XMLParser();
		final ObjectHolder objectHolder = new ObjectHolder<Recordset>();

		try {
			parser.parseXMLData(inputStream, asyncTask, new XMLHandler() {

				@Override
				public void receiveRecordset(Recordset recordsetIn) {
					Log.d(TAG, "getWebUserProfile: Received recordset with " + (recordsetIn != null ? recordsetIn.recordCount : 0) + " records");
					// If several recordsets arrive, each replaces the previous one, so the last
					// one is returned.
					objectHolder.setObject(recordsetIn);
				}

				@Override
				public void parseComplete() {
					Log.d(TAG, "getWebUserProfile: Parse complete");
				}

				@Override
				public void parseCancelled() {
					Log.w(TAG, "getWebUserProfile: Parse cancelled");
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "getWebUserProfile: Exception during XML parsing", e);
			e.printStackTrace();
		}
		
		// An empty recordset replaces a missing result, whether parsing threw, was cancelled or
		// delivered nothing.
		if (objectHolder.getObject() == null) {
			Log.w(TAG, "getWebUserProfile: No data received, returning empty recordset");
			objectHolder.setObject(new Recordset());
		}

		return (Recordset) objectHolder.getObject();
	}

	/**
	 * Sends the profile settings, with the two flags written as "yes" or "no" and the free-text
	 * values Uri-encoded. The server's raw reply is returned unchanged.
	 */
	public String saveWebUserProfile(String forwardingAddress, String nickName, boolean receiveWeeklyReview, boolean receiveDailyReview) {
		String receiveWeeklyReviewValue;
		String receieveDailyReviewValue;
		if (receiveWeeklyReview) {
			receiveWeeklyReviewValue = "yes";
		} else {
			receiveWeeklyReviewValue = "no";
		}
		if (receiveDailyReview) {
			receieveDailyReviewValue = "yes";
		} else {
			receieveDailyReviewValue = "no";
		}

		String url = Utilities.getRemoteHost() + "/ScriptureSettings.axd?mode=Save&" + "username=" + Uri.encode(this.sUserName) + "&authcode=" + Uri.encode(this.sAuthCode) + "&forwardingaddress=" + Uri.encode(forwardingAddress) + "&nickname=" + Uri.encode(nickName) + "&weeklyreview=" + receiveWeeklyReviewValue + "&dailyreview=" + receieveDailyReviewValue;
		String responseValue = Utilities.getStringFromURL(url);
		return responseValue;
	}

	public Cursor searchForVersesContaining(String searchCriteria) {
		String escapedCriteria = escapeSql(searchCriteria);
		// The term is matched anywhere in the verse text or the reference. Quotes are doubled by
		// escapeSql, but % and _ in the term still act as LIKE wildcards.
		String fsSQL = "SELECT memoryVerseGUID AS _id, reference, memorized, verseAudioRecorded, successcount, verseText, JulianDay(NextReviewOn) - JulianDay('now', 'utc') AS Priority, CurrentBucket, MaxBucket, refBook, refChapter, refVerseStart, refVerseEnd, verseAudioRecorded, referenceAudioRecorded, lastMemorizedOn, lastVerseRecordingDate, LastReferenceRecordingDate, illustrated, lastillustrationdate, abbreviation FROM vMemoryVerses a LEFT JOIN BooksOfTheBible b ON a.refBook = b.bookName LEFT JOIN bibles c ON a.bibleid = c.bibleid WHERE (verseText like '%" + escapedCriteria + "%' OR reference like '%" + escapedCriteria + "%') AND a.deleted = 0 and username = '" + escapeSql(this.sUserName) + "' ORDER BY b.displayIndex, a.refchapter, a.refversestart, a.refverseend";
		return DBAccess.getInstance(context).GetCursorForQuery(fsSQL);
	}

	public Cursor searchForCategoriesContaining(String searchCriteria) {
		// Excludes the category named Uncategorized. MinPriority falls back to 99999 when no
		// memorized verse is linked. AllVersesMastered is '1' only when the category has at least
		// one verse and none of them is unmemorized.
		String sql = "SELECT categoryGuid AS _id, categoryName, " + "(select count(*) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = '0' where z.categoryguid = a.categoryguid and z.deleted = '0') AS VerseCount, " + "(select COALESCE(JulianDay(MIN(w.NextReviewOn)) - JulianDay('now'), 99999) from memoryversesxcategories x join memoryverses w on x.memoryverseguid = w.memoryverseguid and w.deleted = '0' and w.memorized = '1' where x.categoryguid = a.categoryguid and x.deleted = '0') AS MinPriority, " + "CASE WHEN (select count(*) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = '0' and y.memorized = '0' where z.categoryguid = a.categoryguid and z.deleted = '0') > 0 OR (select count(*) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = '0' where z.categoryguid = a.categoryguid and z.deleted = '0') = 0 " + " THEN '0' ELSE '1' END AS AllVersesMastered " + "FROM vUsersXCategories a WHERE deleted = 0 and userName = '" + escapeSql(this.sUserName) + "' and categoryName IS NOT NULL AND categoryName <> 'Uncategorized' " + "AND categoryName like '%" + escapeSql(searchCriteria) + "%' ORDER BY displayindex, categoryName";
		return DBAccess.getInstance(context).GetCursorForQuery(sql);
	}

	/**
	 * Soft-deletes a category tree. Children are removed depth-first, then the category row, then
	 * verses that would be left with no other category, then its verse links and user assignments.
	 * Rows are flagged Deleted = 1 with a new ModifiedOn rather than removed.
	 */
	public void deleteCategory(String categoryGuid) {
		String dateString = Utilities.getDateTime();

		// Recurse to delete any child collections first, unless the Category Guid is empty.
		if (!TextUtils.isEmpty(categoryGuid) && !categoryGuid.equalsIgnoreCase(Utilities.getEmptyGuid())) {
			// Recursion is skipped for an empty GUID because ParentCategoryGuid = '' would match
			// every top-level category and delete them all.
			Recordset children = Query.SELECT("CategoryGuid").FROM("Categories").WHERE("ParentCategoryGuid", categoryGuid).AND("Deleted <> 1").ExecuteRecordset(this.context);
			for (int i = 0; i < children.recordCount; i++) {
				deleteCategory(children.getRow(i).getData(0));
			}
		}

		Query.UPDATE("Categories").SET("Deleted", "1").AND("ModifiedOn", dateString).WHERE("CategoryGUID", categoryGuid).ExecuteNonQuery(this.context);

		// Delete MemoryVerses that are in this category only if they're not in other categories.
		StringBuilder fsDeleteVerses = new StringBuilder();
		// A verse is deleted only if it belongs to this category, has no live link to another
		// category the user holds, is not linked to the empty-GUID category, and is private.
		String fsSubQuery = "(SELECT MemoryVerseGuid FROM MemoryVersesXCategories WHERE CategoryGuid = '" + categoryGuid + "')";
		String fsSub1 = "(SELECT memoryVerseGuid FROM UsersXCategories a JOIN MemoryVersesXCategories b ON a.CategoryGUID = b.CategoryGUID WHERE a.CategoryGUID <> '" + categoryGuid + "' AND a.deleted = 0 AND b.deleted = 0 AND a.UserName = '" + escapeSql(this.sUserName) + "')";
		String fsSub2 = "(SELECT memoryVerseGUID FROM MemoryVersesXCategories WHERE CategoryGUID = '" + Utilities.getEmptyGuid() + "')";

		fsDeleteVerses.append("UPDATE MemoryVerses SET ");
		fsDeleteVerses.append("deleted = 1, ");
		fsDeleteVerses.append("ModifiedOn = '" + dateString + "' ");
		fsDeleteVerses.append("WHERE memoryVerseGUID IN ").append(fsSubQuery);
		fsDeleteVerses.append(" AND memoryVerseGUID NOT IN ").append(fsSub1);
		fsDeleteVerses.append(" AND memoryVerseGUID NOT IN ").append(fsSub2);
		fsDeleteVerses.append(" AND isPublic = 0");

		String sql = fsDeleteVerses.toString();
		DBAccess.getInstance(context).executeSQL(sql);

		// delete entries in the MemoryVersesXCategories table
		Query.UPDATE("MemoryVersesXCategories").SET("Deleted", "1").AND("ModifiedOn", dateString).WHERE("CategoryGuid", categoryGuid).ExecuteNonQuery(this.context);

		// delete all entries in UsersXCategories
		Query.UPDATE("UsersXCategories").SET("Deleted", "1").AND("ModifiedOn", dateString).WHERE("CategoryGuid", categoryGuid).ExecuteNonQuery(this.context);
	}

	public void unassignCategory(String categoryGuid, String userName) {
		// delete all entries in UsersXCategories
		Query.UPDATE("UsersXCategories").SET("deleted", "1").AND("ModifiedOn", Utilities.getDateTime()).WHERE("CategoryGuid", categoryGuid).AND("UserName", userName).ExecuteNonQuery(this.context);
	}

	public void updateCategory(String categoryGuid, String newCategoryName, String parentCategoryGuid) {
		// Renames and reparents in one statement and stamps ModifiedOn.
		Query.UPDATE("categories").SET("categoryName", newCategoryName).AND("ParentCategoryGUID", parentCategoryGuid).AND("ModifiedOn", Utilities.getDateTime()).WHERE("CategoryGUID", categoryGuid).ExecuteNonQuery(context);
	}

	public String createCategory(String newCategoryName, String parentCategoryGuid, String sourceCategoryGuid) {
		// Creates a fresh GUID and delegates to the four-argument overload.
		String categoryGuid = Utilities.getGUID();
		return createCategory(newCategoryName, categoryGuid, parentCategoryGuid, sourceCategoryGuid);
	}

	/**
	 * Idempotent: the category row is inserted only when its GUID is absent, and the user
	 * assignment only when this user has none. Calling it twice returns the same GUID without
	 * duplicate rows.
	 */
	public String createCategory(String newCategoryName, String categoryGuid, String parentCategoryGuid, String sourceCategoryGuid) {
		String dateString = Utilities.getDateTime();

		// Check for an existing category, and insert it if it doesn't exist
		if (Query.SELECT("count(*)").FROM("categories").WHERE("categoryGuid", categoryGuid).ExecuteString(this.context).equals("0")) {

			// The INSERT has no column list, so the values must follow the table's column order
			// exactly.
			String insertCategorySql = "INSERT INTO categories VALUES (?, ?, '', 0, NULL, ?, ?, ?, 0, ?, ?)";
			String[] fsCategoryParams = {categoryGuid, newCategoryName, this.sUserName, dateString, dateString, sourceCategoryGuid, parentCategoryGuid};

			DBAccess.getInstance(context).executeSQL(insertCategorySql, fsCategoryParams);
		}

		// Check whether this category is already assigned to this user.
		Query fsCountQuery = Query.SELECT("count(*)").FROM("UsersXCategories").WHERE("UserName", this.sUserName).AND("categoryGuid", categoryGuid);

		int count = fsCountQuery.GetCount(this.context);

		if (count == 0) {
			// This category isn't assigned to this user, so let's assign it.

			String sql = "INSERT INTO UsersXCategories VALUES (?, ?, ?, 0, ?, ?, 0)";
			String[] params = {Utilities.getGUID(), this.sUserName, categoryGuid, dateString, dateString};

			DBAccess.getInstance(context).executeSQL(sql, params);
		}
		return categoryGuid;
	}

	/**
	 * Same two-step insert as above, with the source and parent GUIDs stored as empty strings, so
	 * the category is top level.
	 */
	public String createCategory(String newCategoryName, String categoryGuid) {
		String dateString = Utilities.getDateTime();

		// Check for an existing category, and insert it if it doesn't exist
		if (Query.SELECT("count(*)").FROM("categories").WHERE("categoryGuid", categoryGuid).ExecuteString(this.context).equals("0")) {

			String insertCategorySql = "INSERT INTO categories VALUES (?, ?, '', 0, NULL, ?, ?, ?, 0, ?, ?)";
			String[] fsCategoryParams = {categoryGuid, newCategoryName, this.sUserName, dateString, dateString, "", ""};

			DBAccess.getInstance(context).executeSQL(insertCategorySql, fsCategoryParams);
		}

		// Check whether this category is already assigned to this user.
		Query fsCountQuery = Query.SELECT("count(*)").FROM("UsersXCategories").WHERE("UserName", this.sUserName).AND("categoryGuid", categoryGuid);

		int count = fsCountQuery.GetCount(this.context);

		if (count == 0) {
			// This category isn't assigned to this user, so let's assign it.

			String sql = "INSERT INTO UsersXCategories VALUES (?, ?, ?, 0, ?, ?, 0)";
			String[] params = {Utilities.getGUID(), this.sUserName, categoryGuid, dateString, dateString};

			DBAccess.getInstance(context).executeSQL(sql, params);
		}
		return categoryGuid;
	}

	public String getTranslationAbbreviation(int bibleId) {
		// Returns the Bible's abbreviation for the given numeric id, or whatever the query gives
		// back when no row matches.
		Query fsTranslationQuery = Query.SELECT("Abbreviation").FROM("Bibles").WHERE("BibleId", Integer.toString(bibleId));
		return fsTranslationQuery.ExecuteString(this.context);
	}

	/**
	 * Saves a new link at display index 0. The shown code does not check for an existing link
	 * first.
	 */
	public void assignVerse(String memoryVerseGuid, String CategoryGuid) {

		Utilities.getGUID();
		MemoryVersesXCategory newVerse = new MemoryVersesXCategory(this.context);
		newVerse.DisplayIndex = "0";
		newVerse.MemoryVerseGUID = memoryVerseGuid;
		newVerse.CategoryGUID = CategoryGuid;
		newVerse.save();
	}

	/**
	 * Flags the link as deleted; the verse row itself is left untouched.
	 */
	public void unassignVerse(String memoryVerseGuid, String CategoryGuid) {
		// Memory Verses need not be deleted

		// delete all entries in MemoryVersesXCategories
		Query.UPDATE("MemoryVersesXCategories").SET("Deleted", "1").AND("ModifiedOn", Utilities.getDateTime()).WHERE("CategoryGuid", CategoryGuid).AND("MemoryVerseGuid", memoryVerseGuid).ExecuteNonQuery(this.context);
	}

	public Recordset loadPublicCategories() {
		// Public English categories. categorySelected adds the user's private copies sourced from
		// each category to the user's direct assignments of it, so any value above 0 means the
		// user already has it.
		Query fsPublicCategoriesQuery =
				Query.SELECT("categoryguid AS _id, categoryname, " +
								"description, (SELECT count(*) FROM Categories b " +
								"WHERE b.SourceCategoryGUID = a.CategoryGUID " +
								"AND ispublic = 0 AND deleted = 0 AND userName = '" + escapeSql(this.sUserName) + "') + " +
								"(SELECT count(*) FROM UsersXCategories c " +
								"WHERE c.userName = '" + escapeSql(this.sUserName) + "' " +
								"AND c.CategoryGUID = a.CategoryGUID " +
								"AND deleted = 0) AS categorySelected")
						.FROM("Categories a")
						.WHERE("ispublic", "1")
						.AND("deleted", "0")
						.AND("language", "en")
						.ORDERBY("categoryName, userName, userName");
		return fsPublicCategoriesQuery.ExecuteRecordset(this.context);
	}

	public void assignPublicVerseToUser(String memoryVerseGuid, String reference, String bibleId) {

		// A public verse is copied into the category keyed by the empty GUID; an existing matching
		// copy is reused.
		duplicateAndAssignMemoryVerse(memoryVerseGuid, reference, bibleId, Utilities.getEmptyGuid());
	}

	public void unassignPublicVerseFromUser(String memoryVerseGuid) {
		String dateString = Utilities.getDateTime();

		// Finds the user's private copy by a book, chapter, range and Bible key, for example "John
		// 3:16-16|" followed by the Bible id. LIMIT 1 means only one copy is handled per call.
		String memoryVerseGuidForUser = Query.SELECT("memoryVerseGUID").FROM("MemoryVerses").WHERE("userName", this.sUserName).AND("IsPublic", "0").AND("Deleted", "0").AND("refBook || ' ' || refChapter || ':' || refVerseStart || '-' || refVerseEnd || '|' || bibleId = (SELECT refBook || ' ' || refChapter || ':' || refVerseStart || '-' || refVerseEnd || '|' || bibleId FROM memoryVerses WHERE memoryVerseGUID = '" + memoryVerseGuid + "')").LIMIT(1).ExecuteString(this.context);

		// delete verse since it's in Uncategorized
		Query.UPDATE("MemoryVerses").SET("deleted", "1").AND("modifiedOn", dateString).WHERE("MemoryVerseGuid", memoryVerseGuidForUser).ExecuteNonQuery(this.context);

		// also delete old assignment between verse and category
		Query fsUpdateQuery = Query.UPDATE("MemoryVersesXCategories").SET("Deleted", "1").AND("modifiedOn", dateString).WHERE("MemoryVerseGuid", memoryVerseGuidForUser);
		// Every link of that copy is deleted, whichever categories it was in.
		fsUpdateQuery.ExecuteNonQuery(this.context);
	}

	/**
	 * Copies a public category for the user: a private category row that points back to the
	 * source, an assignment at display index 0, and a private copy or reuse of each live verse.
	 */
	public void assignPublicCategoryToUser(String sourceCategoryGuid) {
		String sql;

		String dateString = Utilities.getDateTime();

		// Copy the public category as a new private category for this user
		String categoryGuid = Utilities.getGUID();

		// INSERT ... SELECT copies name and description from the source row. If the source GUID
		// matches nothing, no category is inserted, but the assignment below is still written.
		sql = "";
		sql += "INSERT INTO Categories SELECT '" + categoryGuid + "', ";
		sql += "CategoryName, Description, 0, '" + sourceCategoryGuid + "', ";
		sql += "'" + escapeSql(this.sUserName) + "', '" + dateString + "', '" + dateString + "', 0, '', ''";
		sql += " FROM Categories WHERE CategoryGUID = '" + sourceCategoryGuid + "'";

		DBAccess.getInstance(context).executeSQL(sql);

		// Create new UsersXCategoriesEntry
		String guid = Utilities.getGUID();
		DBAccess.getInstance(context).executeSQL("INSERT INTO UsersXCategories VALUES ('" + guid + "', '" + escapeSql(this.sUserName) + "', '" + categoryGuid + "', 0, '" + dateString + "', '" + dateString + "', 0)");

		// Get the previously public verses in the category so I can duplicate them and assign them to the user
		Query versesQuery = Query.SELECT("memoryVerseGuid, reference, bibleId").FROM("vMemoryVersesXCategories").WHERE("categoryGuid", sourceCategoryGuid).AND("deleted", "0").AND("memoryVerseXCategoryDeleted", "0");
		Recordset rsPreviouslyPublicVerses = versesQuery.ExecuteRecordset(this.context);

		for (int i = 0; i < rsPreviouslyPublicVerses.recordCount; i++) {
			String versePublicGuid = rsPreviouslyPublicVerses.getRow(i).getData("memoryVerseGuid");
			String reference = rsPreviouslyPublicVerses.getRow(i).getData("reference");
			String bibleId = rsPreviouslyPublicVerses.getRow(i).getData("bibleId");

			// Create a private copy of the verse and assign it to the user
			duplicateAndAssignMemoryVerse(versePublicGuid, reference, bibleId, categoryGuid);
		}
	}

	public void unassignPublicCategoryFromUser(String sourceCategoryGuid) {
		Query categoryQuery = Query.SELECT("categoryGuid").FROM("Categories").WHERE("sourceCategoryGUID", sourceCategoryGuid).AND("isPublic", "0").AND("deleted", "0").AND("userName", this.sUserName);
		// Finds the user's private copy of the public category and deletes it through
		// deleteCategory, which also removes its child categories and orphaned verses.
		String userCategoryGuid = categoryQuery.ExecuteString(this.context);

		// delete category, category/verse assignments, private verses
		deleteCategory(userCategoryGuid);
	}

	/**
	 * Links a verse into categoryGuid, reusing the user's live verse with the same reference and
	 * Bible when one exists; otherwise it copies the source row into a new private verse first.
	 */
	public void duplicateAndAssignMemoryVerse(String sourceMemoryVerseGuid, String reference, String bibleId, String categoryGuid) {
		String dateString = Utilities.getDateTime();

		String memoryVerseGuid = "";

		// Search for an existing memory verse that I can assign instead of duplicating one that already exists
		Query existingVerseQuery = Query.SELECT("MemoryVerseGuid").FROM("vMemoryVerses").WHERE("Reference", reference).AND("BibleId", bibleId).AND("userName", this.sUserName).AND("Deleted", "0");
		String existingVerseGuid = existingVerseQuery.ExecuteString(this.context);

		if (existingVerseGuid != null && !existingVerseGuid.equals("")) {
			// Assign the existing verse instead of duplicating

			assignVerse(existingVerseGuid, categoryGuid);

			// Also delete the old assignment between verse and uncategorized
			if (!categoryGuid.equals(Utilities.getEmptyGuid())) {
				// A reused verse leaves the empty-GUID category when it moves into a real one, so
				// it is not listed twice.
				unassignVerse(existingVerseGuid, Utilities.getEmptyGuid());
			}
		} else {
			// Create a new Memory Verse for this user

			memoryVerseGuid = Utilities.getGUID();

			// Only book, chapter, range, text, keywords, Bible, display index and success count
			// are copied from the source row. The username is set to the current user, and the
			// remaining columns get fixed values and the current timestamp.
			String sql = "";
			sql += "INSERT INTO MemoryVerses SELECT '" + memoryVerseGuid + "', ";
			sql += "'" + escapeSql(this.sUserName) + "', refBook, refChapter, refVerseStart, refVerseEnd, verseText, keywords, bibleId, ";
			sql += "0, 0, 0, displayIndex, successCount, null, null, ";
			sql += "'" + dateString + "', ";
			sql += "'" + dateString + "', ";
			sql += "0, 0, 0, ";
			sql += "null, null, 0 , null, '', '', ";
			sql += "null FROM MemoryVerses WHERE memoryVerseGUID = '" + sourceMemoryVerseGuid + "'";

			DBAccess.getInstance(context).executeSQL(sql);

			assignVerse(memoryVerseGuid, categoryGuid);
		}
	}

	public void createIPhoneUser() {
		// Creates a device-only user named by a fresh GUID. The rewards entry is written first,
		// with the previous user as possible parent, before the iPhoneUsers row exists.
		this.sLastUserName = this.sUserName;
		this.sUserName = Utilities.getGUID();

		CreateUserRewardsEntryIfNeeded(this.sLastUserName);

		String sSql = "UPDATE iPhoneUsers SET activeUser = 0";
		DBAccess.getInstance(context).executeSQL(sSql);

		// Make the new user the active user.
		sSql = "INSERT INTO iPhoneUsers (username, nickname, authcode, activeuser) VALUES (";
		sSql += "'" + escapeSql(this.sUserName) + "', ";
		sSql += "'', ";
		sSql += "'', ";
		// The new row gets empty nickname and auth code and is the only active row after the
		// UPDATE above.
		sSql += "1)";
		DBAccess.getInstance(context).executeSQL(sSql);

		createCategory("Uncategorized", Utilities.getEmptyGuid());
	}

	/**
	 * Joins the names of the user's categories that hold a live verse with this reference and
	 * Bible. ["Faith", "Hope"] gives "Faith, Hope", and no match gives "".
	 */
	public String getCategoryListForVerse(String Reference, String bibleId) {
		String returnValue = "";

		Query query = Query.SELECT("CategoryName").FROM("vMemoryVersesXCategories a JOIN Categories b ON b.CategoryGuid = a.CategoryGuid").WHERE("a.UserName", this.sUserName).AND("a.Reference", Reference).AND("a.BibleId", bibleId).AND("a.Deleted", "0").AND("a.MemoryVerseXCategoryDeleted", "0");
		Recordset rs = query.ExecuteRecordset(this.context);

		for (int i = 0; i < rs.recordCount; i++) {
			if (i == rs.recordCount - 1) {
				returnValue += rs.getRow(i).getData("CategoryName");
			} else {
				returnValue += rs.getRow(i).getData("CategoryName") + ", ";
			}
		}

		return returnValue;
	}

	public String getCategoryListForVerse(String fsMemoryVerseGuid) {
		// Passing false keeps the empty-GUID category's name in the list too.
		Recordset rsCategories = getMemoryVerseXCategoriesForVerse(fsMemoryVerseGuid, false);
		String returnValue = "";
		for (int i = 0; i < rsCategories.recordCount; i++) {
			if (i == rsCategories.recordCount - 1) {
				returnValue += rsCategories.getRow(i).getData("CategoryName");
			} else {
				returnValue += rsCategories.getRow(i).getData("CategoryName") + ", ";
			}
		}
		return returnValue;
	}

	/**
	 * Downloads an illustration into the app's files directory as <guid>.jpg. Failures are only
	 * printed, so an interrupted copy can leave a partial file behind.
	 */
	public void downloadFileFromMediaUrl(String illustrationGuid) {
		String path = this.context.getFilesDir().getAbsolutePath() + "/" + illustrationGuid + ".jpg";
		File file = new File(path);
		// The host comes from the fenvomex.host system property or the default. For guid abc, the
		// file abc.jpg becomes the path /media/abc/media.jpg.
		String downloadUrl = System.getProperty("fenvomex.host", "https://media-host.example") + "/media/" + file.getName().replace(".jpg", "/media.jpg");

		InputStream inputStream = Utilities.getStreamFromURL(downloadUrl);
		if (inputStream == null) {
			return;
		}

		OutputStream outputStream;
		try {
			outputStream = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[1024];
				int length;

				while ((length = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}
				outputStream.flush();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					outputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	// Server-based method to download media files
	public boolean downloadMediaFile(String fileNameIn) {
		// fileNameIn is a full local path; only its last name part is sent to the server. True is
		// returned only when the copy and close succeed and the file exists afterwards. A missing
		// stream, an uncreatable file or a write error returns false.
		Logger.log(TAG, "downloadMediaFile() - Starting download for: " + fileNameIn);
		
		File file = new File(fileNameIn);
		
		// Download via the server's ScriptureAudio handler
		String downloadUrl = Utilities.getRemoteHost() + "/ScriptureAudio.axd?platform=android&filename=" + file.getName();
		Logger.log(TAG, "downloadMediaFile() - Download URL: " + downloadUrl);

		// Names containing _ref are reference recordings, for which a missing file on the server
		// is logged as an ordinary case.
		boolean isReferenceRecording = file.getName().contains("_ref");
		InputStream inputStream = Utilities.getStreamFromURL(downloadUrl);
		if (inputStream == null) {
			if (isReferenceRecording) {
				Logger.log(TAG, "downloadMediaFile() - Reference recording not found on server (expected for unrecorded references): " + file.getName());
			} else {
				Logger.log(TAG, "downloadMediaFile() - Failed to get input stream. Possible causes: Network error, server error (500), or file not found (404)");
			}
			Logger.log(TAG, "downloadMediaFile() - Server returned non-200 status or connection failed for: " + downloadUrl);
			return false;
		}
		
		Logger.log(TAG, "downloadMediaFile() - Successfully got input stream, beginning file write");

		long totalBytes = 0;
		try {
			OutputStream outputStream;
			try {
				outputStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				Logger.log(TAG, "downloadMediaFile() - FileNotFoundException: Cannot create output file at: " + file.getAbsolutePath() + " - " + e.getMessage());
				e.printStackTrace();
				return false;
			}
			try {
				// A failure while closing the output is treated like a failed write.
				try {
					byte[] buffer = new byte[1024];
					int length;

					while ((length = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, length);
						totalBytes += length;
					}
					outputStream.flush();
					Logger.log(TAG, "downloadMediaFile() - Successfully downloaded " + totalBytes + " bytes to: " + file.getAbsolutePath());
				} finally {
					outputStream.close();
				}
			} catch (Exception ex) {
				Logger.log(TAG, "downloadMediaFile() - Exception during file write after " + totalBytes + " bytes: " + ex.getMessage());
				ex.printStackTrace();
				return false;
			}
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				Logger.log(TAG, "downloadMediaFile() - Exception closing input stream: " + e.getMessage());
				e.printStackTrace();
			}
		}

		// Verify the file was created
		if (file.exists()) {
			Logger.log(TAG, "downloadMediaFile() - Download complete. File exists with size: " + file.length() + " bytes");
			return true;
		} else {
			Logger.log(TAG, "downloadMediaFile() - ERROR: File does not exist after download attempt");
			return false;
		}
	}

	public Recordset getCategoriesForVerse(CharSequence memoryVerseGuid) {
		// Live categories of one verse, sorted by name; unlike getMemoryVerseXCategoriesForVerse,
		// this accepts any CharSequence GUID.
		Query query = Query.SELECT("a.CategoryGuid, b.CategoryName").FROM("MemoryVersesXCategories a JOIN Categories b ON b.CategoryGuid = a.CategoryGuid").WHERE("a.MemoryVerseGuid", memoryVerseGuid).AND("a.Deleted", "0").AND("b.Deleted", "0").ORDERBY("CategoryName");
		return query.ExecuteRecordset(context);
	}

	public int getUserLevel() {
		Query query = Query.SELECT("STLevel").FROM("UserRewards").WHERE("UserName", this.sUserName);
		// Needs a UserRewards row for the current user, created by CreateUserRewardsEntryIfNeeded;
		// otherwise parsing the result fails.
		return Integer.parseInt(query.ExecuteString(this.context));
	}

	public int GetCategoryVerseCount(String categoryGuid) {
		// Counts link rows with live verses, so a three-verse range counts as 1, unlike the span
		// sums elsewhere.
		Query query = Query.SELECT("count(*)").FROM("MemoryVersesXCategories a JOIN MemoryVerses b ON b.MemoryVerseGuid = a.MemoryVerseGuid").WHERE("a.CategoryGuid", categoryGuid).AND("b.Deleted", "0");
		String sVerseCount = query.ExecuteString(this.context);
		return Integer.parseInt(sVerseCount);
	}

	/**
	 * Each list position becomes the user's displayIndex for that category, 0 to n-1. All rows
	 * share one timestamp.
	 */
	public void reIndexCollections(List<ListModel> associations) {
		String timestamp = Utilities.getDateTime();

		for (int i = 0; i < associations.size(); i++) {
			String sql = "categoryGUID = ? AND username = ?";
			String[] params = {associations.get(i).getId(), this.sUserName};

			ContentValues cv = new ContentValues();

			cv.put("displayIndex", i);
			cv.put("modifiedOn", timestamp);
			DBAccess.getInstance(context).update("UsersXCategories", cv, sql, params);
		}
	}

	/**
	 * Same re-indexing, driven by a recordset. It also returns the GroupXCollectionId values in
	 * the new order, joined by commas, for example "g1,g2,g3".
	 */
	public String reIndexCollections(Recordset associations) {
		String timestamp = Utilities.getDateTime();
		StringBuilder guids = new StringBuilder();

		for (int i = 0; i < associations.recordCount; i++) {
			String sql = "categoryGUID = ? AND username = ?";
			String[] params = {associations.getData(i, "categoryguid"), this.sUserName};

			ContentValues cv = new ContentValues();

			cv.put("displayIndex", i);
			cv.put("modifiedOn", timestamp);
			DBAccess.getInstance(context).update("UsersXCategories", cv, sql, params);

			if (i == 0) {
				guids.append(associations.getData(i, "GroupXCollectionId"));
			} else {
				guids.append(",");
				guids.append(associations.getData(i, "GroupXCollectionId"));
			}
		}
		return guids.toString();
	}

	public void reIndexCollectionVerses(List<ListModel> associations, String categoryGuid) {
		String timestamp = Utilities.getDateTime();

		for (int i = 0; i < associations.size(); i++) {
			// The loop index becomes the link's displayIndex within categoryGuid, so list order
			// becomes display order.
			String sql = "UPDATE memoryVersesXCategories SET " + "displayIndex = " + i + ", " + "modifiedOn = '" + timestamp + "' " + "WHERE categoryGUID = '" + categoryGuid + "' " + "AND memoryVerseGUID = '" + associations.get(i).getId() + "'";
			DBAccess.getInstance(context).executeSQL(sql);
		}
	}

	/**
	 * Sorts the recordset's rows in place by book index, chapter, starting verse, then ending
	 * verse. It writes nothing to the database and returns the link GUIDs in the new order. Within
	 * one chapter, 3:16-17 sorts before 3:16-18.
	 */
	public String orderVerseDisplayIndiciesBiblically(Recordset associations) {
		Collections.sort(associations.Rows, new Comparator<Record>() {

			// Sort by book, then chapter, then starting verse, then ending verse.
			@Override
			public int compare(Record vs1, Record vs2) {
				int bookIndex1 = Integer.parseInt(vs1.getData("bookOfTheBibleIndex"));
				int bookIndex2 = Integer.parseInt(vs2.getData("bookOfTheBibleIndex"));

				if (bookIndex1 != bookIndex2) // Sort by Book
					if (bookIndex1 < bookIndex2)// if the first verse is in a prior
						// book
						return -1;
					else
						return 1;

				else // They're in the same book
				{
					int chapter1 = Integer.parseInt(vs1.getData("refChapter"));
					int chapter2 = Integer.parseInt(vs2.getData("refChapter"));

					if (chapter1 != chapter2) // Sort by Chapter
						if (chapter1 < chapter2)// if the first verse is in a prior
							// chapter
							return -1;
						else
							return 1;
					else // they're in the same chapter
					{
						int verseStart1 = Integer.parseInt(vs1.getData("refVerseStart"));
						int verseStart2 = Integer.parseInt(vs2.getData("refVerseStart"));

						if (verseStart1 != verseStart2)// Sort by starting verse
							if (verseStart1 < verseStart2)// if the first verse is
								// at a prior
								// verse
								return -1;
							else
								return 1;
						else // The starting verses are the same
						{
							int verseEnd1 = Integer.parseInt(vs1.getData("refVerseEnd"));
							int verseEnd2 = Integer.parseInt(vs2.getData("refVerseEnd"));

							if (verseEnd1 < verseEnd2)// if the first verses come
								// before the second
								return -1;
							else if (verseEnd1 > verseEnd2)
								return 1;
							else
								return 0;
						}
					}
				}
			}
		});

		return getVerseDisplayIndicies(associations);
	}

	/**
	 * Joins MemoryVerseXCategoryGuid values in current row order with commas; an empty recordset
	 * gives "".
	 */
	public String getVerseDisplayIndicies(Recordset associations) {
		StringBuilder guids = new StringBuilder();

		for (int i = 0; i < associations.recordCount; i++) {
			if (i == 0) {
				guids.append(associations.getData(i, "MemoryVerseXCategoryGuid"));
			} else {
				guids.append(",");
				guids.append(associations.getData(i, "MemoryVerseXCategoryGuid"));
			}
		}
		return guids.toString();
	}

	public Cursor getCursorForQuery(String sql) {
		// Runs caller-supplied SQL as-is and returns the cursor.
		return DBAccess.getInstance(context).GetCursorForQuery(sql);
	}
}
