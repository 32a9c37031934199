/*
 * Runs in-app self-tests by reflection: RunUnitTests scans this class's declared methods for names
 * beginning "Test", skips an exclusion list, invokes each one statically and tallies true and
 * false results, while RunSpecificTest invokes one test by name. The tests share two static
 * fields: context, which a runner must set before any test touches DBAccess or ScriptureBrain, and
 * bSuccess, which each test resets to true and then ANDs its checks into. Most database tests seed
 * rows, check them and delete them again, and the user-related tests also clear ScriptureBrain's
 * user name fields so the next test starts with no logged-in user. printResult logs a failure and
 * passes the flag through as the test's return value.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class STUnitTests {

	/**
	 * Static because tests are invoked with no arguments; every test reads it through
	 * DBAccess.getInstance(context), so it must be assigned before the first test runs.
	 */
	public static Context context;

	/**
	 * Shared by all tests and reset at the start of each. A static field is also what lets the
	 * anonymous Runnable in TestDBSync update the result, since it cannot reassign a local
	 * variable of the enclosing method.
	 */
	public static boolean bSuccess;
	
	// run all unit tests except for excluded ones and return error message if any tests fail
	public static String RunUnitTests(Context ctx) {

		// Set before reflection starts so every invoked test sees the caller's context.
		context = ctx;
		
		int iPassCount = 0;
		int iFailed = 0;
		
		// Matched by exact method name, so renaming an excluded test would make it run again.
		List<String> exclusions = new ArrayList<String>();
		// exclude tests that depend on the network
		exclusions.add("TestDBSyncNetworkCommunication");
		exclusions.add("TestDBSync");
		
		// The order of getDeclaredMethods is not specified, which is why tests must not depend on
		// each other. The runner methods and printResult are returned too but fail the "Test"
		// prefix check.
		Method[] methods = STUnitTests.class.getDeclaredMethods();
		
		for (Method method : methods) {

			if (method.getName().startsWith("Test") && !exclusions.contains(method.getName())) {

				try {
					// A null argument array invokes the static no-argument method. Tests returning
					// primitive boolean come back boxed, so the Boolean cast covers both return
					// styles.
					if ((Boolean)method.invoke(null, null)) {
						iPassCount++;
					} 
					else {
						iFailed++;
					}
				} 
				catch (Exception ex) {
					// A test that throws is counted in neither tally, so it does not by itself
					// make the returned message non-empty.
					Log.e("", "Exception Raised In: " + method.getName());
				}
			}
		}
		
		Log.e("", iPassCount + " Succeeded, " + iFailed + " Failed");
		
		// Example: with 5 passes and 2 failures the caller receives "2 Unit Tests Failed"; with no
		// failures it receives an empty string.
		if (iFailed > 0) {
			
			return iFailed + " Unit Tests Failed";
		}
		
		return "";
	}
	
	// run a specific test and return result message
	public static String RunSpecificTest(Context ctx, String sUnitTestName) {
		
		context = ctx;
		
		try {
			
			// Null parameter types select the no-argument overload. An unknown name throws
			// NoSuchMethodException, which the catch below reports as a failure. Excluded tests
			// can still be run this way because no exclusion check is made.
			Method test = STUnitTests.class.getDeclaredMethod(sUnitTestName, null);
		
			if ((Boolean)test.invoke(null, null)) {
				
				return sUnitTestName + " PASSED";
			}
			
			return sUnitTestName + " FAILED";
		}
		
		catch (Exception ex) {
			
			// An exception thrown inside the test arrives wrapped in InvocationTargetException, so
			// the returned text shows the wrapper's message while the logged stack trace shows the
			// cause.
			Log.e("STUnitTests", "Exception in " + sUnitTestName, ex);
			return sUnitTestName + " FAILED with exception: " + ex.getMessage();
		}
	}
	
/* ===============*/
/* UNIT TESTS
/* RULES:
 * 1) The unit test name must begin with "Test". It must be public static and return boolean.
 * 2) It should function as a standalone test and not have any dependencies on previous tests.
 * 3) User interaction is not allowed. Any input should be hard-coded.
 */
	
	public static boolean TestDBSync() {
		
		bSuccess = true;
		
		// Leftover rows from an earlier run are removed first so the count check in the callback
		// can expect exactly one.
		DBAccess.getInstance(context).executeSQL("DELETE FROM iPhoneUsers WHERE UserName = 'unittest@typer.example'");
		DBAccess.getInstance(context).executeSQL("DELETE FROM MemoryVerses WHERE UserName = 'unittest@typer.example'");
		
		// register the test user
		ScriptureBrain.getInstance(context).registerUser("unittest@typer.example", "unittest", "999bef4e-a5ee-4512-87a4-4f7bd194771z");
		
		// Permits network calls on the calling thread. This replaces the thread's StrictMode
		// policy for the rest of the thread's life, not only for this test.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// Connect to ScriptureSync and sync db
		ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
			
			// bSuccess is read when the method returns, so this check counts only if syncDB has
			// invoked the callback by then.
			@Override
			public void run() {
				
				// check that import of db records was successful, should have a record for unittest
				int iCount = DBAccess.getInstance(context).GetRecordCount("SELECT Count(*) FROM MemoryVerses WHERE UserName = 'unittest@typer.example'", true);
				// Local rows were deleted before the sync, so the single expected MemoryVerses row
				// must come from the synced data.
				bSuccess = bSuccess && iCount == 1;
			}
		});
		
		// delete test records
		DBAccess.getInstance(context).executeSQL("DELETE FROM iPhoneUsers WHERE UserName = 'unittest@typer.example'");
		DBAccess.getInstance(context).executeSQL("DELETE FROM MemoryVerses WHERE UserName = 'unittest@typer.example'");

		// registerUser set these in-memory fields; clearing them leaves no logged-in user for the
		// next test.
		ScriptureBrain.getInstance(context).sUserName = null;
		ScriptureBrain.getInstance(context).sLastUserName = null;
		
		return printResult("TestDBSync", bSuccess);
	}
	
	/* test that DBChanges since last sync returns four recordsets */
	public static Boolean TestGetDBChangesSinceLastSync() {

		bSuccess = true;
		
		// record a sync date in dbsync
		String sLastSyncDate = Utilities.getDateTime();
		// Gives the user a last-sync date. The same date string is reused in the cleanup DELETE to
		// remove exactly this row.
		DBAccess.getInstance(context).executeSQL("INSERT INTO DBSYNC (UserName, SyncDate, DeviceId) VALUES ('unittest', '" + sLastSyncDate + "', 'testdevid')");
		
		// insert some db records to create a sync set
		String sGUID = Utilities.getGUID();

		// Removes any earlier test user so registerUser starts from a clean state.
		DBAccess.getInstance(context).executeSQL("DELETE FROM iPhoneUsers WHERE UserName = 'unittest@typer.example'");
		ScriptureBrain.getInstance(context).registerUser("unittest@typer.example", "unittest", "999bef4e-a5ee-4512-87a4-4f7bd194771z");
		
		// insert temp verse & cat
		DBAccess.getInstance(context).insertIntoTable("MemoryVerses", new Recordset("MemoryVerses", 
				new String[] {"MemoryVerseGuid","UserName","RefBook","RefChapter","RefVerseStart","RefVerseEnd","VerseText","IsPublic"}, 
				new String[] {sGUID,"unittest@typer.example","John","17","1","1","Jesus lifted up His eyes to Heaven", "0"}).getRow(0), "memoryVerseGuid", false);
		
		// cat
		DBAccess.getInstance(context).insertIntoTable("Categories", new Recordset("Categories", 
				new String[] {"CategoryGuid","CategoryName", "Username", "IsPublic"}, 
				new String[] {sGUID, "John Verses","unittest@typer.example", "0"}).getRow(0), "categoryGUID", false);
		
		// usersxcategories
		DBAccess.getInstance(context).insertIntoTable("UsersXCategories", new Recordset("UsersXCategories", 
				new String[] {"UserXCategoryGuid","UserName","CategoryGuid"}, 
				new String[] {sGUID, "unittest@typer.example", sGUID}).getRow(0), "UserXCategoryGuid", false);
		
		// memoryversesxcategories
		DBAccess.getInstance(context).insertIntoTable("MemoryVersesXCategories", new Recordset("MemoryVersesXCategories", 
				new String[] {"MemoryVerseXCategoryGuid","MemoryVerseGuid","CategoryGuid"}, 
				new String[] {sGUID,sGUID,sGUID}).getRow(0), "memoryVerseXCategoryGuid", false);
		
		// run the function
		DBSync.context = context;
		// Returns the change set as an XML string, which is parsed below into one recordset per
		// table.
		String sRecordsetData = DBSync.getDatabaseChangesSinceLastSyncFor("unittest@typer.example");
		
		// read in xml and process to ensure it's got 4 recordsets
		final List<Recordset> lrsTables = new ArrayList<Recordset>();
		
		XMLParser xmlParser = new XMLParser();
		
		try {
			xmlParser.parseXMLData(Utilities.convertStringToStream(sRecordsetData), null, new XMLHandler() {
				
				@Override
				public void receiveRecordset(Recordset rs) {
					
					// Called once per parsed recordset; the expected four are verses, categories
					// and the two link tables.
					lrsTables.add(rs);
				}
				
				@Override
				public void parseComplete() {}
				
				@Override
				public void parseCancelled() {}
			});
		} 
		catch (Exception ex) {
			
			// A parse error is only printed; the size check that follows still fails unless four
			// recordsets were delivered.
			ex.printStackTrace();
		}
		
		// verse count, cat count, verse x cat count, cat x usr count
		bSuccess = bSuccess && lrsTables.size() == 4;
		
		// clean up test records
		DBAccess.getInstance(context).executeSQL("DELETE FROM DBSYNC WHERE SyncDate = '" + sLastSyncDate + "'");
		
		// One GUID serves as the key of all four inserted rows, which works because each lies in a
		// different table, so each cleanup deletes by that same value.
		DBAccess.getInstance(context).executeSQL("DELETE FROM MemoryVerses WHERE MemoryVerseGuid = '" + sGUID + "'");
		DBAccess.getInstance(context).executeSQL("DELETE FROM MemoryVersesXCategories WHERE MemoryVersexCategoryGuid = '" + sGUID + "'");
		DBAccess.getInstance(context).executeSQL("DELETE FROM Categories WHERE CategoryGuid = '" + sGUID + "'");
		DBAccess.getInstance(context).executeSQL("DELETE FROM UsersXCategories WHERE UserXCategoryGuid = '" + sGUID + "'");
		
		DBAccess.getInstance(context).executeSQL("DELETE FROM iPhoneUsers WHERE UserName = 'unittest@typer.example'");
		
		ScriptureBrain.getInstance(context).sUserName = null;
		ScriptureBrain.getInstance(context).sLastUserName = null;
		
		return printResult("TestGetDBChangesSinceLastSync", bSuccess);
	}
	
	/* test that an inserted record can be read back with its values */
	public static Boolean TestInsertRecord() {
		
		// Reset because the static flag may still hold the previous test's result.
		bSuccess = true;
		
		// insert a memory verse
		Recordset rsTest = new Recordset();
		// Only three columns are supplied; every other MemoryVerses column is left to whatever the
		// insert does with absent values.
		rsTest.addColumn("MemoryVerseGUID");
		rsTest.addColumn("RefBook");
		rsTest.addColumn("RefChapter");

		rsTest.addRecord();
		String sGUID = Utilities.getGUID();
		// Values are added in the same order as the columns above: GUID, RefBook, RefChapter.
		rsTest.addData(sGUID);
		rsTest.addData("John");
		rsTest.addData("17");

		DBAccess.getInstance(context).insertIntoTable("MemoryVerses", rsTest.getRow(0), "MemoryVerseGUID", false);

		// select from memory verses and ensure record exists, data matches
		bSuccess = bSuccess && DBAccess.getInstance(context).GetRecordCount("SELECT COUNT(*) FROM MemoryVerses WHERE MemoryVerseGUID = '" + sGUID + "'", true) == 1;
		
		// select matching recordset
		Recordset rsTest2 = DBAccess.getInstance(context).GetRecordset("SELECT * FROM MemoryVerses WHERE MemoryVerseGUID = '" + sGUID + "'");
		// If the count check failed, && short-circuits, so getRow(0) is never called on an empty
		// result.
		bSuccess = bSuccess && (rsTest2.getRow(0).getData("RefBook").equals("John") && rsTest2.getRow(0).getData("RefChapter").equals("17"));
		
		DBAccess.getInstance(context).executeSQL("DELETE FROM MemoryVerses WHERE MemoryVerseGUID = '" + sGUID + "'");
		
		return printResult("TestInsertRecord", bSuccess);
	}
	
	// following test is network dependent
	public static Boolean TestDBSyncNetworkCommunication() {
	
		bSuccess = true;
		
		// Random GUIDs act as device id and auth code, so the request never matches stored
		// credentials.
		String sDeviceId = Utilities.getGUID();
		String sAuthCode = Utilities.getGUID();
		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// construct the request
		String r = "https://sync.typer.example/ScriptureSync.axd?deviceid=" + sDeviceId + "&username=tester@mail.example&authcode=" + sAuthCode;
		
		// Connect to ScriptureSync and get user records
		String sRecordsetData = null;
		
		// execute the request
		try {
			
			// Reads the whole response body; on a bad URL or I/O failure sRecordsetData stays
			// null.
			sRecordsetData = Utilities.convertStreamToString(
			    new URL(r).openStream());
		} catch (MalformedURLException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		// Passes only for a body longer than 1000 characters; an 800-character error page, or null
		// from a failed request, fails.
		bSuccess = sRecordsetData != null && sRecordsetData.length() > 1000;
		
		return printResult("TestDBSyncNetworkCommunication", bSuccess);
	}
	
	public static Boolean TestLoginReplaceExistingUser() {
		
		bSuccess = true;
		
		// clear out any current settings
		DBAccess.getInstance(context).executeSQL("DELETE FROM iPhoneUsers WHERE UserName = 'unittest@typer.example'");
		DBAccess.getInstance(context).executeSQL("DELETE FROM iPhoneUsers WHERE UserName = 'localtest'");
		
		// Clearing the in-memory user makes loginUser run as if nobody were logged in.
		ScriptureBrain.getInstance(context).sUserName = null;
		ScriptureBrain.getInstance(context).sLastUserName = null;
		
		// register as 'localtest'
		ScriptureBrain.getInstance(context).registerUser("localtest", "", "");
		
		// process login parameters for the test user
		ScriptureBrain.getInstance(context).loginUser("807bef4e-a5ee-4512-87a4-4f7bd194771d,unittest,unittest@typer.example");
		
		// make sure the test user name is set
		bSuccess = bSuccess && ScriptureBrain.getInstance(context).sUserName.equals("unittest@typer.example");
		// Once a check fails, bSuccess stays false, so every later message is logged as well; only
		// the first message logged names the check that actually failed.
		if (!bSuccess) {
			
			Log.e("", "new sUserName var not set");
		}
		
		// make sure the test user is created and becomes the active user
		bSuccess = bSuccess && (DBAccess.getInstance(context).GetRecordCount("SELECT count(*) FROM iPhoneUsers WHERE UserName = 'unittest@typer.example' AND ActiveUser = 1", true) == 1);
		
		if (!bSuccess) {
			
			Log.e("", "user not created/activated");
		}
		
		// make sure the 'localtest' record still exists
		bSuccess = bSuccess && DBAccess.getInstance(context).GetRecordCount("SELECT count(*) FROM iPhoneUsers WHERE UserName = 'localtest'", true) == 1;
		if (!bSuccess) {
			
			Log.e("", "localtest account was not found");
		}
		
		// Only the test user is removed; the 'localtest' row is left in place.
		DBAccess.getInstance(context).executeSQL("DELETE FROM iPhoneUsers WHERE UserName = 'unittest@typer.example'");
		
		ScriptureBrain.getInstance(context).sUserName = null;
		ScriptureBrain.getInstance(context).sLastUserName = null;
		
		return printResult("TestLoginReplaceExistingUser", bSuccess);
	}
	
	public static Boolean TestLogin() {
		
		// login user with unittest's credentials
		bSuccess = true;

		// process login parameters for the test user
		ScriptureBrain.getInstance(context).loginUser("807bef4e-a5ee-4512-87a4-4f7bd194771d,elvis,unittest@typer.example");
		
		// loginUser takes one comma-separated string, and the test expects its third field to
		// become sUserName. If sUserName stays null, equals throws and the runner reports an
		// exception rather than a failure.
		bSuccess = bSuccess && ScriptureBrain.getInstance(context).sUserName.equals("unittest@typer.example");
		bSuccess = bSuccess && (DBAccess.getInstance(context).GetRecordCount("SELECT count(*) FROM iPhoneUsers WHERE UserName = 'unittest@typer.example' AND ActiveUser = 1", true) == 1);
		
		ScriptureBrain.getInstance(context).sUserName = null;
		ScriptureBrain.getInstance(context).sLastUserName = null;
		
		return printResult("TestLogin", bSuccess);
	}
	
	public static Boolean TestRegistrationExistingUser() {
		
		bSuccess = true;
		
		// register a user named 'localtest'
		ScriptureBrain.getInstance(context).registerUser("localtest", "", "");
		
		DBAccess.getInstance(context).executeSQL("DELETE FROM iPhoneUsers WHERE UserName = 'unittest@typer.example'");
		
		ScriptureBrain.getInstance(context).registerUser("unittest@typer.example", "unittest", "999bef4e-a5ee-4512-87a4-4f7bd194771z");
		
		// The test user must be both the in-memory current user and the single active row in
		// iPhoneUsers.
		bSuccess = bSuccess && ScriptureBrain.getInstance(context).sUserName.equals("unittest@typer.example");
		bSuccess = bSuccess && (DBAccess.getInstance(context).GetRecordCount("SELECT count(*) FROM iPhoneUsers WHERE UserName = 'unittest@typer.example' AND ActiveUser = 1", true) == 1);
		
		DBAccess.getInstance(context).executeSQL("DELETE FROM iPhoneUsers WHERE UserName = 'unittest@typer.example'");
		
		ScriptureBrain.getInstance(context).sUserName = null;
		ScriptureBrain.getInstance(context).sLastUserName = null;
		
		return printResult("TestRegistrationExistingUser", bSuccess);
	}
	
	public static Boolean TestRegistration() {
		
		bSuccess = true;
		
		// remove any other records with that username
		DBAccess.getInstance(context).executeSQL("DELETE FROM iPhoneUsers WHERE UserName = 'unittest@typer.example'");
		
		// The username was just deleted, so this exercises a first-time registration.
		ScriptureBrain.getInstance(context).registerUser("unittest@typer.example", "unittest", "999bef4e-a5ee-4512-87a4-4f7bd194771z");
		
		bSuccess = bSuccess && ScriptureBrain.getInstance(context).sUserName.equals("unittest@typer.example");
		bSuccess = bSuccess && (DBAccess.getInstance(context).GetRecordCount("SELECT count(*) FROM iPhoneUsers WHERE UserName = 'unittest@typer.example' AND ActiveUser = 1", true) == 1);
		
		DBAccess.getInstance(context).executeSQL("DELETE FROM iPhoneUsers WHERE UserName = 'unittest@typer.example'");
		
		ScriptureBrain.getInstance(context).sUserName = null;
		ScriptureBrain.getInstance(context).sLastUserName = null;
		
		return printResult("TestRegistration", bSuccess);
	}
	
	public static Boolean TestXMLBuilder() {
		
		bSuccess = true;
		
		// --------- XML Document Building
		XMLBuilder xmlBuilder = new XMLBuilder();

		// The root element wraps the table elements: each child element name is a table and its
		// own children are columns.
		xmlBuilder.startElement("NewDataSet");
			
		xmlBuilder.startElement("MemoryVerses");
		xmlBuilder.writeElement("MemoryVerseGUID", "B39F1638-742F-46AB-8CEA-006F867FF987");
		xmlBuilder.writeElement("UserName", "member@mail.example");
		// endElement closes the most recently started element, so start and end calls must pair
		// up.
		xmlBuilder.endElement();
		
		xmlBuilder.startElement("Categories");
		xmlBuilder.writeElement("CategoryName", "James 1");
		xmlBuilder.writeElement("CreatedBy", "member@mail.example");
		xmlBuilder.endElement();
		
		xmlBuilder.startElement("Categories");
		xmlBuilder.writeElement("CategoryName", "James 2");
		xmlBuilder.writeElement("CreatedBy", "member@mail.example");
		xmlBuilder.endElement();
		
		// Closes NewDataSet; omitting it would leave the document unterminated.
		xmlBuilder.endElement();
		// --------- End XML Document Building
		
		// --------- XML Parsing 
		XMLParser xmlParser = new XMLParser();
		
		// convert xml string to stream
		InputStream in = new ByteArrayInputStream(xmlBuilder.doc.toString().getBytes(Charset.forName("UTF-16")));
		
		final List<Recordset> lrsTables = new ArrayList<Recordset>();
		
		try {
			xmlParser.parseXMLData(in, null, new XMLHandler() {
				
				@Override
				public void receiveRecordset(Recordset rs) {
					
					// collect each parsed recordset
					lrsTables.add(rs);
				}
				
				@Override
				public void parseComplete() {}
				
				@Override
				public void parseCancelled() {}
			});
		} 
		catch (Exception e) {
			// A parser exception forces failure before any recordset is inspected.
			Log.e("", "", e);
			bSuccess = false;
		}
		
		// tests
		bSuccess = bSuccess && lrsTables.size() == 2;
		
		// The two consecutive Categories elements merge into one recordset with 2 rows, giving 2
		// recordsets in total rather than 3.
		bSuccess = bSuccess && lrsTables.get(0).recordCount == 1;
		bSuccess = bSuccess && lrsTables.get(1).recordCount == 2;
		
		bSuccess = bSuccess && lrsTables.get(0).getRow(0).getData("MemoryVerseGUID").equals("B39F1638-742F-46AB-8CEA-006F867FF987");
		// Row 1 is the second Categories element, so this confirms both the row order and the
		// merge.
		bSuccess = bSuccess && lrsTables.get(1).getRow(1).getData("CategoryName").equals("James 2");
		
		return printResult("TestXMLBuilder", bSuccess);
	}

	public static Boolean TestTimezoneFixValidation() {

		bSuccess = true;

		// Test 1: Verify UTC datetime function works in FenvoMex SQLite context
		String testQuery1 = "SELECT DateTime('now', 'utc') as utc_now, DateTime('now') as local_now";
		// Checks that SQLite accepts the 'utc' modifier on DateTime; a working query yields one
		// row.
		Recordset rs1 = DBAccess.getInstance(context).GetRecordset(testQuery1);
		bSuccess = bSuccess && rs1.recordCount > 0;

		// Test 2: Verify UTC query pattern works without errors
		String testQuery2 = "SELECT COUNT(*) as count FROM MemoryVerses WHERE Memorized = '1' AND Deleted = '0' AND DateTime(NextReviewOn) <= DateTime('now', 'utc')";
		try {
			// COUNT(*) returns one row even when no verses are due, so recordCount > 0 tests that
			// the query ran, not that any verses matched.
			Recordset rs2 = DBAccess.getInstance(context).GetRecordset(testQuery2);
			bSuccess = bSuccess && rs2.recordCount > 0;
		} catch (Exception e) {
			Log.e("STUnitTests", "UTC query failed", e);
			bSuccess = false;
		}

		// Test 3: Verify UTC and local JulianDay functions work
		String testQuery3 = "SELECT JulianDay('now', 'utc') as utc_julian, JulianDay('now') as local_julian";
		try {
			// The same check as above, applied to JulianDay with and without the 'utc' modifier.
			Recordset rs3 = DBAccess.getInstance(context).GetRecordset(testQuery3);
			bSuccess = bSuccess && rs3.recordCount > 0;
		} catch (Exception e) {
			Log.e("STUnitTests", "UTC JulianDay query failed", e);
			bSuccess = false;
		}

		return printResult("TestTimezoneFixValidation", bSuccess);
	}

	/**
	 * The bSuccess parameter shadows the static field, which this method neither reads nor
	 * changes.
	 */
	public static Boolean printResult(String sMethodName, boolean bSuccess) {
		
		if (!bSuccess) {
			
			Log.e("", "Unit Test Failed: " + sMethodName);
		}
		
		return bSuccess;
	}
}
