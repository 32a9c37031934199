/*
 * Brings the app's local database schema and seed data up to date by reading the stored DBVersion
 * and applying numbered upgrade steps in turn. Every step is an if block keyed on the in-memory
 * currentVersion. Each step writes the next number to the DBVersion table, and all but the last
 * also advance currentVersion, so one call cascades from any known version through to the newest.
 * Blocks must stay in ascending order, because each one matches only the value the block above
 * leaves behind. Most SQL goes through DBAccess.getInstance(context).executeSQL, while version
 * writes and small lookups use the Query builder.
 */
package com.welvanex.fenvomex;

import android.content.Context;

import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.UserReward;
import com.welvanex.fenvomex.util.Logger;

/**
 * Holds only the static upgrade routine and keeps no state between calls.
 */
public class DBUpdates {
	/**
	 * Expects a DBVersion table holding a single version value; if that value cannot be read, the
	 * call ends before any step runs. Exceptions thrown outside the local try blocks propagate to
	 * the caller. Most steps write DBVersion only after their SQL, so a step that fails this way
	 * is attempted again on the next call.
	 */
	public static void RunDbUpdates(Context context) {
		// Stays 0 when the stored value is null or empty, and 0 matches none of the steps below,
		// so nothing changes in that case.
		int currentVersion = 0;
		try {
			// Any failure in this read lands in the catch below, including a non-numeric value
			// that makes parseInt throw.
			String CurrentVersion = Query.SELECT("DBVersion").FROM("DBVersion").ExecuteString(context);
			if (CurrentVersion != null && !CurrentVersion.isEmpty())
				currentVersion = Integer.parseInt(CurrentVersion); 
		}
		catch (Exception ex) {
			// Returning here skips every upgrade step. The message assumes the table is absent,
			// but a stored value that fails to parse also ends up here.
			Logger.log("DBUPDATES", "DBVersion table not found, assuming fresh database");
			return;
		}
			
		// Logs the version that was read, or 0 when the table held nothing.
		Logger.log("DBUPDATES", "Current DB version" + String.valueOf(currentVersion));
		
		// Version 5 needs only its number moved to 6; control then falls straight into the next
		// block in the same call.
		if (currentVersion == 5) {				
			Query.UPDATE("DBVersion").SET("DBVersion", "6").ExecuteNonQuery(context);	
			currentVersion = 6;
		}
		
		// Rebuilds the badge, reward and verse-statistics tables from scratch, so any rows they
		// held are lost. The block then extends MemoryVerses, seeds the badge list and gives each
		// user a lifetime package.
		if (currentVersion == 6) {
			try {
				// Dropping Badges has its own try, so its failure cannot skip the drops below. In
				// the next try, a throw on any drop skips the drops after it.
				DBAccess.getInstance(context).executeSQL("DROP TABLE Badges");
			} catch (Exception e) {}
			
			try {
				DBAccess.getInstance(context).executeSQL("DROP TABLE UsersXBadges");
				DBAccess.getInstance(context).executeSQL("DROP TABLE UserRewards");
				DBAccess.getInstance(context).executeSQL("DROP TABLE MemoryVerseStats");	
				DBAccess.getInstance(context).executeSQL("DROP TABLE MemoryVerseHeatMaps");
			} catch (Exception e) {}
			
			// These CREATE statements have no try and no IF NOT EXISTS, so an error here leaves
			// the call with DBVersion still at 6.
			DBAccess.getInstance(context).executeSQL("CREATE TABLE UsersXBadges (UserXBadgeGuid  TEXT NOT NULL, UserName TEXT NOT NULL, BadgeGuid TEXT NOT NULL, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, PRIMARY KEY (UserXBadgeGuid));");
			DBAccess.getInstance(context).executeSQL("CREATE TABLE Badges (BadgeGuid TEXT NOT NULL, Title TEXT NOT NULL, PointValue TEXT NOT NULL, Description TEXT NOT NULL, ImageUrl TEXT NOT NULL, DisplayIndex INTEGER NOT NULL, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, PRIMARY KEY (BadgeGuid));");
			// UserName is the primary key, so each user has at most one reward row.
			DBAccess.getInstance(context).executeSQL("CREATE TABLE UserRewards (UserName TEXT NOT NULL, STPoints INTEGER NOT NULL, STLevel INTEGER NOT NULL, STAllVersesCurrent DATETIME NULL, PackageName TEXT NOT NULL DEFAULT '', PackageStartDate DATETIME, PackageEndDate DATETIME, FamilyAccount INTEGER NOT NULL, ParentUserName TEXT NOT NULL, LicensesShared INTEGER NOT NULL, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, PRIMARY KEY (UserName));");
			DBAccess.getInstance(context).executeSQL("CREATE TABLE MemoryVerseStats (MemoryVerseStatGuid TEXT NOT NULL, MemoryVerseGuid TEXT NOT NULL, Success INTEGER NOT NULL, pctAccuracy INTEGER NOT NULL, WPM INTEGER NOT NULL, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, Reviewing BOOLEAN NOT NULL, TypingMode INTEGER NOT NULL, ExtraReview INTEGER NOT NULL, PRIMARY KEY (MemoryVerseStatGuid));");
			DBAccess.getInstance(context).executeSQL("CREATE TABLE MemoryVerseHeatMaps(MemoryVerseGuid TEXT NOT NULL, WordsAttempt1 TEXT NOT NULL, WordsAttempt2 TEXT NOT NULL, WordsAttempt3  TEXT NOT NULL, WordsAttempt4  TEXT NOT NULL, WordsAttempt5  TEXT NOT NULL, LettersAttempt1 TEXT NOT NULL, LettersAttempt2  TEXT NOT NULL, LettersAttempt3 TEXT NOT NULL, LettersAttempt4 TEXT NOT NULL, LettersAttempt5 TEXT NOT NULL, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, Deleted INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (MemoryVerseGuid));");
		
			try {
				// The three ALTERs share one try. If CurrentBucket already exists, the
				// duplicate-column error also skips adding MaxBucket and NextReviewOn.
				DBAccess.getInstance(context).executeSQL("ALTER TABLE MemoryVerses ADD COLUMN CurrentBucket INTEGER NOT NULL DEFAULT 0;");
				DBAccess.getInstance(context).executeSQL("ALTER TABLE MemoryVerses ADD COLUMN MaxBucket INTEGER NOT NULL DEFAULT 0;");
				DBAccess.getInstance(context).executeSQL("ALTER TABLE MemoryVerses ADD COLUMN NextReviewOn DATETIME;");
			} catch (Exception e) {}

			//Insert the default BadgeLibrary
			String dateTime = "2010-06-08T11:40:36.343-05:00";
			// Each description is spliced into a single-quoted SQL literal, so an apostrophe must
			// be written doubled, as in the Reviewer text.
			String description = "Select a collection from the verse library";				
			// UPPER stores each GUID in upper case. The column list names ImageURL while the table
			// defines ImageUrl; these match because SQL column names are case-insensitive.
			// PointValue goes in as text because its column is TEXT.
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('59d10170-781f-4ea2-b45c-1f271b47989c'), 10, 'Collector', '10', '"+description+"', 'badge_collector.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Create your own verse collection";
			// DisplayIndex rises by 10 for each badge, from 10 for the first to 210 for the last.
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('ff4b1cb1-65eb-484f-88d5-e76668317a41'), 20, 'Organizer', '10', '"+description+"', 'badge_organizer.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Enter or import a verse";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('35acb7e5-c8e2-4b3c-9e66-e33aca64d547'), 30, 'Memorizer', '10', '"+description+"', 'badge_memorizer.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Record yourself reading a verse";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('fe5e0396-3bc1-499f-9a2e-7662c201abf9'), 40, 'Recording Artist', '10', '"+description+"', 'badge_recording_artist.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Review a verse using flash cards";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('9a46a80a-f683-47a5-9654-950df129afae'), 50, 'Flash Cards', '10', '"+description+"', 'badge_flash_cards.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Start a Bible memory group";
			// Point values run 10 for the first five badges, 25 for the next five (starting here),
			// and 75 for the rest.
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('d82fec1d-5f65-4799-a1fa-2ceed9406de1'), 60, 'Team Leader', '25', '"+description+"', 'badge_team_leader.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Review a verse you''ve memorized";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('a2585521-3b61-4f6b-b04f-000113c76bb5'), 70, 'Reviewer', '25', '"+description+"', 'badge_reviewer.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize 10 verses in a Bible memory group";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('de3d70f1-ee66-40a6-9f97-00015355b918'), 80, 'Team Player', '25', '"+description+"', 'badge_team_player.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Keep at least 5 review verses current";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('a5a3db6a-4b56-4c81-bcd7-0001777338d8'), 90, 'Endurance', '25', '"+description+"', 'badge_endurance.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Increase your target accuracy from your preferences screen";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('e70a5bec-5983-4d7d-80fd-0002034eedf7'), 100, 'Challenger', '25', '"+description+"', 'badge_challenger.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize every verse in a Scripture Typer collection";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('bdc3dbe5-0791-4845-98ba-000208ff1362'), 110, 'Master Collector', '75', '"+description+"', 'badge_master_collector.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize the Top 100 Bible verses";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('5eb0ed66-b993-4daa-8f19-000240a965c8'), 120, 'Bible Scholar', '75', '"+description+"', 'badge_bible_scholar.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize 50 verses";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('32e5052b-ec1d-42a4-b93f-00031d138f88'), 130, 'Jubilee', '75', '"+description+"', 'badge_jubilee.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize 100 verses";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('35bc9651-4529-4d50-8080-00037aa376c6'), 140, 'Centennial', '75', '"+description+"', 'badge_centennial.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize 200 verses";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('58e096c8-6c07-40b5-b0c0-000384d0d68e'), 150, 'Bicentennial', '75', '"+description+"', 'badge_bicentennial.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize 500 verses";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('871beded-5c9a-48a7-b7e3-00038541618a'), 160, 'Quincentennial', '75', '"+description+"', 'badge_quincentennial.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize 1000 verses";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('d2e1beb7-89d0-45e4-82a1-00038fa3646f'), 170, 'Millennial', '75', '"+description+"', 'badge_millennial.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize 2000 verses";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('d950a852-0f3b-44ce-bd0a-00038ff911d0'), 180, 'Bimillennial', '75', '"+description+"', 'badge_bimillennial.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize 3000 verses";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('00ed50dc-b19c-42c1-85c5-0003edc8cb7a'), 190, 'Trimillennial', '75', '"+description+"', 'badge_trimillennial.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize 4000 verses";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('6c681c84-6344-4cfc-839a-000436d1f5a3'), 200, 'Quadrimillennial', '75', '"+description+"', 'badge_quadrimillennial.png', '"+dateTime+"', '"+dateTime+"');");
			
			description = "Memorize 5000 verses";
			DBAccess.getInstance(context).executeSQL("INSERT INTO [Badges] ([BadgeGuid], [DisplayIndex], [Title], [PointValue], [Description], [ImageURL], [CreatedOn], [ModifiedOn]) VALUES (UPPER('bc32a8ae-b845-4edb-af5e-000451f4d143'), 210, 'Quinmillennial', '75', '"+description+"', 'badge_quinmillennial.png', '"+dateTime+"', '"+dateTime+"');");
		
			//Give everyone a lifetime account
			try
			{
				// The whole loop sits in one try, so a failure on any user silently stops the
				// remaining users, and the step still writes version 7.
				Recordset rows = Query.SELECT("UserName").FROM("iPhoneUsers").ExecuteRecordset(context);
				for(int x=0;x<rows.recordCount;x++) {
					// Called with null on every pass, before that row's UserReward is built.
					ScriptureBrain.getInstance(context).CreateUserRewardsEntryIfNeeded(null);
					// Wraps the row's UserName in a UserReward; the fields set below are persisted
					// by save().
					UserReward mutableUserReward = new UserReward(context, rows.getRow(x).getData("UserName"));
					mutableUserReward.PackageName = "lifetime";
					mutableUserReward.PackageStartDate = Utilities.getDateTime();
					mutableUserReward.PackageEndDate = null;
					mutableUserReward.save();
				}
			}
			catch (Exception e ) {}
			
			// Written only after the tables, badges and grants, so a throw from an unguarded
			// CREATE or INSERT keeps the version at 6 for another attempt.
			Query.UPDATE("DBVersion").SET("DBVersion", "7").ExecuteNonQuery(context);	
			currentVersion = 7;
		}
		
		if (currentVersion == 7) {
			// Clears the bucket fields on every verse, so rows not matched by the next statement
			// end at 0 and null. Every row also gets a fresh ModifiedOn.
			DBAccess.getInstance(context).executeSQL("UPDATE MemoryVerses SET CurrentBucket = 0, MaxBucket = 0, NextReviewOn = NULL, ModifiedOn = '" + Utilities.getDateTime() + "'");
			// Bucket is successcount / 10 using integer division on integer counts, capped at 8.
			// For example, 37 successes give 3, while 95 give 9, which is capped to 8.
			// NextReviewOn is lastMemorizedOn plus SuccessCount days, formatted by SQLite's
			// strftime with a -00:00 suffix, so 37 successes schedule a review 37 days after
			// lastMemorizedOn. Only memorized, non-public verses are touched.
			DBAccess.getInstance(context).executeSQL("UPDATE MemoryVerses SET CurrentBucket = CASE WHEN successcount / 10 > 8 THEN 8 ELSE successcount / 10 END, MaxBucket = CASE WHEN successcount / 10 > 8 THEN 8 ELSE successcount / 10 END, NextReviewOn = strftime('%Y-%m-%dT%H:%M:%S-00:00', DateTime(lastMemorizedOn, '+' || SuccessCount || ' day')), ModifiedOn = '" + Utilities.getDateTime() + "' WHERE Memorized = 1 AND IsPublic = 0");
			
			// The sync worker is started after the bucket rewrite and before version 8 is written.
			SyncWorker.start(context);
			
			Query.UPDATE("DBVersion").SET("DBVersion", "8").ExecuteNonQuery(context);	
			currentVersion = 8;
		}
		
		if (currentVersion == 8) {
			//BadgeLibrary - change the Millennial badge description
			Query.UPDATE("Badges").SET("Description", "Memorize 1000 verses").WHERE("Title", "Millennial").ExecuteNonQuery(context);
			Query.UPDATE("DBVersion").SET("DBVersion", "9").ExecuteNonQuery(context);	
			currentVersion = 9;
		}
		
		// Versions 9 and 10 share one step and both end at 11, just as 11 and 12 end at 13 below.
		if (currentVersion == 9 || currentVersion == 10) {
			// The three group tables are created without IF NOT EXISTS, so an existing table makes
			// the call throw before version 11 is written.
			DBAccess.getInstance(context).executeSQL("CREATE TABLE Groups (GroupId INTEGER PRIMARY KEY NOT NULL, AccessCode TEXT, GroupName TEXT, Description TEXT, GroupImageId TEXT, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, Deleted BOOL)");
			DBAccess.getInstance(context).executeSQL("CREATE TABLE UsersXGroups (UsersXGroupsId INTEGER PRIMARY KEY NOT NULL, UserName TEXT, GroupId INTEGER, Admin BOOL, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, Deleted BOOL)");
			DBAccess.getInstance(context).executeSQL("CREATE TABLE GroupsXCollections (GroupXCollectionId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, GroupId INTEGER, CategoryGuid TEXT, CategoryName TEXT, Selected BOOL, Owner BOOL)");
			
			// Sets the SyncAllGroupData preference to true through a static Preferences call that
			// does not take the passed context.
			Preferences.putBoolean("SyncAllGroupData", true);
			
			// Existing reward rows receive MaxBucket 80 through the column default.
			DBAccess.getInstance(context).executeSQL("ALTER TABLE UserRewards ADD COLUMN MaxBucket INTEGER NOT NULL DEFAULT 80");
			
			Query.UPDATE("DBVersion").SET("DBVersion", "11").ExecuteNonQuery(context);	
			currentVersion = 11;
		}
		
		if(currentVersion == 11 || currentVersion == 12) {
			
			// The columnExists checks let this step run again without a duplicate-column error.
			// Existing books get Language 'en' from the default.
			if(!DBAccess.getInstance(context).columnExists("BooksOfTheBible", "Language"))
				DBAccess.getInstance(context).executeSQL("ALTER TABLE BooksOfTheBible ADD COLUMN Language TEXT NOT NULL DEFAULT 'en';");
			
			// Categories.Language has no default, so existing rows start as NULL.
			if(!DBAccess.getInstance(context).columnExists("Categories", "Language"))
				DBAccess.getInstance(context).executeSQL("ALTER TABLE Categories ADD COLUMN Language TEXT;");
			
			// Two updates cover both blank forms, the empty string and NULL, but only for public
			// categories; private ones keep whatever Language they had.
			Query.UPDATE("Categories").SET("language", "en").WHERE("ispublic", "1").AND("language = ''").ExecuteNonQuery(context);
			Query.UPDATE("Categories").SET("language", "en").WHERE("ispublic", "1").AND("language IS NULL").ExecuteNonQuery(context);
			
			Query.UPDATE("DBVersion").SET("DBVersion", "13").ExecuteNonQuery(context);
			currentVersion = 13;
		}
		
		if(currentVersion == 13){
			// Existing categories get an empty-string ParentCategoryGuid from the default, not
			// NULL.
			if(!DBAccess.getInstance(context).columnExists("Categories", "ParentCategoryGuid"))
				DBAccess.getInstance(context).executeSQL("ALTER TABLE Categories ADD COLUMN ParentCategoryGuid TEXT NOT NULL DEFAULT '';");
			
			Query.UPDATE("DBVersion").SET("DBVersion", "14").ExecuteNonQuery(context);
			currentVersion = 14;
		}

		if(currentVersion == 14){
			// Same guard as above; existing reward rows get an empty BibleLicenses string.
			if(!DBAccess.getInstance(context).columnExists("UserRewards", "BibleLicenses"))
				DBAccess.getInstance(context).executeSQL("ALTER TABLE UserRewards ADD COLUMN BibleLicenses TEXT NOT NULL DEFAULT '';");
				
			// Inserts the CSB translation only when no row has that abbreviation, so a rerun adds
			// no duplicate. The version 18 step later drops and refills Bibles, where CSB becomes
			// BibleId 14.
			int igCount = Query.SELECT("COUNT(*)").FROM("Bibles").WHERE("Abbreviation", "CSB").GetCount(context);
			if(igCount == 0)
				Query.INSERT("Translation, Abbreviation").INTO("Bibles").VALUES("Christian Standard Bible", "CSB").ExecuteNonQuery(context);
			
			Query.UPDATE("DBVersion").SET("DBVersion", "15").ExecuteNonQuery(context);
			currentVersion = 15;
		}
		
		if(currentVersion == 15) {
			// Here and in the next three steps, DBVersion is written before the schema change. If
			// the SQL below throws, the stored version has already moved on, and the next call
			// will not repeat the step.
			Query.UPDATE("DBVersion").SET("DBVersion", "16").ExecuteNonQuery(context);
			
			// Notes, tags and tag-to-verse links all address a verse by book index, chapter and
			// verse number.
			DBAccess.getInstance(context).executeSQL("CREATE TABLE BibleNotes (BibleNoteGuid TEXT PRIMARY KEY NOT NULL, RefBookIndex INTEGER, RefChapter INTEGER, RefVerse INTEGER, NoteText TEXT, Notebook TEXT, UserName TEXT, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL)");
			DBAccess.getInstance(context).executeSQL("CREATE TABLE BibleTags (BibleTagGuid TEXT PRIMARY KEY NOT NULL, TagName TEXT, TagColor TEXT, UserName TEXT, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, Deleted INTEGER NOT NULL DEFAULT 0, DisplayIndex INTEGER NOT NULL DEFAULT 0)");
			DBAccess.getInstance(context).executeSQL("CREATE TABLE BibleTagsXVerses (BibleTagXVerseGuid TEXT PRIMARY KEY NOT NULL, BibleTagGuid TEXT, RefBookIndex INTEGER, RefChapter INTEGER, RefVerse INTEGER, UserName TEXT, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, Deleted INTEGER NOT NULL DEFAULT 0)");
			
			currentVersion = 16;
		}
		
		if(currentVersion == 16) {
			Query.UPDATE("DBVersion").SET("DBVersion", "17").ExecuteNonQuery(context);
			try {
				// A database that ran the step above in this same chain already has DisplayIndex
				// on BibleTags. This ALTER then throws a duplicate-column error, which the catch
				// prints and ignores.
				DBAccess.getInstance(context).executeSQL("ALTER TABLE BibleTags ADD COLUMN DisplayIndex INTEGER NOT NULL DEFAULT 0;");
				
			} catch (Exception ex) {ex.printStackTrace();}
			currentVersion = 17;
		}
		
		if(currentVersion == 17) {
			Query.UPDATE("DBVersion").SET("DBVersion", "18").ExecuteNonQuery(context);
			// Adds the column to the table created in the version 9/10 step, giving existing rows
			// 0. This ALTER has no try.
			DBAccess.getInstance(context).executeSQL("ALTER TABLE GroupsXCollections ADD COLUMN GroupDisplayIndex INTEGER NOT NULL DEFAULT 0;");
			
			currentVersion = 18;
		}
		
		if(currentVersion == 18) {
			Query.UPDATE("DBVersion").SET("DBVersion", "19").ExecuteNonQuery(context);
			DBAccess db = DBAccess.getInstance(context);
			// Drops and rebuilds Bibles with fixed ids, discarding every row it held, including
			// any added by the version 14 step.
			db.executeSQL("DROP TABLE IF EXISTS Bibles");
			db.executeSQL("CREATE TABLE \"Bibles\" (\"BibleId\" INTEGER PRIMARY KEY NOT NULL,\"Translation\" TEXT,\"Description\" TEXT,\"Thumbnail\" TEXT,\"LargeImage\" TEXT,\"Url\" TEXT,\"CreatedOn\" DATETIME,Abbreviation TEXT NOT NULL DEFAULT '');");
			// Ids run 1 to 15 and then 17; no row uses 16.
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(1, 'Amplified Version', NULL, NULL, NULL, NULL, NULL, 'AMP');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(2, 'New American Standard Bible', '', NULL, NULL, NULL, NULL, 'NASB');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(3, 'New International Version', '', NULL, NULL, NULL, NULL, 'NIV');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(4, 'King James Version', '', NULL, NULL, NULL, NULL, 'KJV');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(5, 'English Standard Version', '', NULL, NULL, NULL, NULL, 'ESV');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(6, 'New King James Version', '', NULL, NULL, NULL, NULL, 'NKJV');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(7, 'New Living Translation', '', NULL, NULL, NULL, NULL, 'NLT');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(8, 'Other', '', NULL, NULL, NULL, NULL, 'OTHER');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(9, 'The Message', '', NULL, NULL, NULL, NULL, 'MSG');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(10, 'New International Version 1984', NULL, NULL, NULL, NULL, '2012-04-02T14:32:03.000-00:00', 'NIV84');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(11, 'Holman Christian Standard Bible', NULL, NULL, NULL, NULL, '2012-07-30T16:37:40.000-00:00', 'HCSB');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(12, 'Reina-Valera 1960', NULL, NULL, NULL, NULL, NULL, 'RVR60');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(13, 'Reina-Valera 1909', NULL, NULL, NULL, NULL, NULL, 'RVR09');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(14, 'Christian Standard Bible', NULL, NULL, NULL, NULL, NULL, 'CSB');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(15, 'Legacy Standard Bible', NULL, NULL, NULL, NULL, NULL, 'LSB');");
			db.executeSQL("INSERT INTO Bibles(BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES(17, 'New American Standard Bible 2020', NULL, NULL, NULL, NULL, NULL, 'NASB2020');");
			// The NOT IN list mirrors the ids just inserted, so any verse pointing elsewhere is
			// moved to 8, the Other row. For example, a verse with BibleId 16 becomes 8 and gets a
			// new ModifiedOn.
			db.executeSQL("UPDATE memoryverses SET BibleId = 8, ModifiedOn = '" + Utilities.getDateTime() + "' WHERE BibleId NOT IN (1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17);");
			currentVersion = 19;
		}
		
		if(currentVersion == 19) {
			DBAccess db = DBAccess.getInstance(context);
			// IF NOT EXISTS on both the table and its UserName index lets this step run again
			// without error.
			db.executeSQL("CREATE TABLE IF NOT EXISTS Subscriptions (SubscriptionId TEXT PRIMARY KEY NOT NULL, UserName TEXT NOT NULL, ProductId TEXT NOT NULL, OriginalTransactionId TEXT, LatestTransactionId TEXT, PurchaseDate DATETIME NOT NULL, ExpirationDate DATETIME, Platform TEXT NOT NULL, Status TEXT, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL)");
			db.executeSQL("CREATE INDEX IF NOT EXISTS idx_subscriptions_username ON Subscriptions(UserName)");
			
			Query.UPDATE("DBVersion").SET("DBVersion", "20").ExecuteNonQuery(context);
			currentVersion = 20;
		}
		
		if(currentVersion == 20) {
			DBAccess db = DBAccess.getInstance(context);
			// Both tables use IF NOT EXISTS, so a repeat of this step does not fail on tables that
			// already exist.
			db.executeSQL("CREATE TABLE IF NOT EXISTS BibleBookmarks (BibleBookmarkGuid TEXT PRIMARY KEY NOT NULL, UserName TEXT NOT NULL, RefBookIndex INTEGER NOT NULL, RefChapter INTEGER NOT NULL, RefVerse INTEGER NOT NULL, BookmarkName TEXT, Notes TEXT, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL, Deleted INTEGER NOT NULL DEFAULT 0)");
			db.executeSQL("CREATE TABLE IF NOT EXISTS DictationExceptions (DictationExceptionGuid TEXT PRIMARY KEY NOT NULL, UserName TEXT NOT NULL, IncorrectText TEXT NOT NULL, CorrectText TEXT NOT NULL, CreatedOn DATETIME NOT NULL, ModifiedOn DATETIME NOT NULL)");
			
			// The last step writes 21 without advancing currentVersion, since no check follows it.
			Query.UPDATE("DBVersion").SET("DBVersion", "21").ExecuteNonQuery(context);
		}
		
	}
}
