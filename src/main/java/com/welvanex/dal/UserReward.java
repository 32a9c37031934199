/*
 * Holds one row of the UserRewards table, keyed by UserName, with points, level, package dates,
 * family-account and license fields kept as CharSequence text. read pulls the first row that
 * matches a user name or an arbitrary column through the DBAccess singleton and copies it by
 * column position. save updates when UserName is set and inserts otherwise. create fills in
 * timestamps and a default BibleLicenses value before the INSERT. Both update variants rewrite
 * every column except UserName and CreatedOn, and the static delete sets Deleted to 1 instead of
 * removing the row.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class UserReward {
	
	/**
	 * These defaults apply to records that were never read. Points and level start at "0" and
	 * MaxBucket at "80", and create inserts these values unless they are changed first.
	 */
	public CharSequence UserName="", STPoints="0", STLevel="0", STAllVersesCurrent="", PackageName="";
	public CharSequence PackageStartDate="", PackageEndDate="", FamilyAccount="", ParentUserName="";
	public CharSequence LicensesShared="", CreatedOn="", ModifiedOn="", MaxBucket="80", BibleLicenses="";
	public Context context;

	public UserReward(Context _context) {
		context = _context;
	}
	
	/**
	 * The parameter shadows the UserName field. A null or empty name skips the query and leaves
	 * all defaults in place.
	 */
	public UserReward(Context _context, CharSequence UserName) {
		context = _context;
		if (UserName != null && !UserName.equals(""))
			read(UserName);
	}
	
	/**
	 * sValue must be non-null, and sField is placed into the SQL text as a column name.
	 */
	public UserReward(Context _context, CharSequence sField, CharSequence sValue) {
		context = _context;
		read(sField, sValue);
	}
	
	// ----------------------------------------------------------------------
	
	
	public String save() {
		// UserName doubles as the key, so a record whose UserName was set before its first save is
		// updated, not inserted. Call create directly for a new user with a chosen name.
		if (UserName != null && !UserName.equals("")) {
			update();
			return UserName.toString();
		} else {
			return create();
		}
	}
	
	// ----------------------------------------------------------------------
	
	
	public String create() {
		// A UserName set by the caller is kept. Only a null or empty one is replaced with a GUID,
		// which the method then returns.
		if (UserName == null || UserName.equals(""))
			UserName = Utilities.getGUID();
		CreatedOn = Utilities.getDateTime();
		ModifiedOn = Utilities.getDateTime();
		
		// Only an empty value gets the default, which has three pipe-separated parts ending with
		// the current date-time. A value set before create is inserted unchanged.
		if (BibleLicenses == null || BibleLicenses.toString().isEmpty())
			BibleLicenses = "KJV|FREE|"+Utilities.getDateTime();
		
		DBAccess db = DBAccess.getInstance(context);
		// The fourteen values are bound in the same order as the column list, and null fields go
		// in as empty strings.
		db.executeSQL(
				"INSERT INTO UserRewards " +
				"(UserName, STPoints, STLevel, STAllVersesCurrent, PackageName, PackageStartDate, " +
				"PackageEndDate, FamilyAccount, ParentUserName, LicensesShared, CreatedOn, ModifiedOn, MaxBucket, BibleLicenses) " +
				"VALUES " +
				"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new String[] {
						(UserName == null ? "" : UserName.toString()),
						(STPoints == null ? "" : STPoints.toString()),
						(STLevel == null ? "" : STLevel.toString()),
						(STAllVersesCurrent == null ? "" : STAllVersesCurrent.toString()),
						(PackageName == null ? "" : PackageName.toString()),
						(PackageStartDate == null ? "" : PackageStartDate.toString()),
						(PackageEndDate == null ? "" : PackageEndDate.toString()),
						(FamilyAccount == null ? "" : FamilyAccount.toString()),
						(ParentUserName == null ? "" : ParentUserName.toString()),
						(LicensesShared == null ? "" : LicensesShared.toString()),
						(CreatedOn == null ? "" : CreatedOn.toString()),
						(ModifiedOn == null ? "" : ModifiedOn.toString()),
						(MaxBucket == null ? "" : MaxBucket.toString()),
						(BibleLicenses == null ? "" : BibleLicenses.toString()),
						});
		
		return UserName.toString();
	}
	
	// ----------------------------------------------------------------------

	public void update(String sDateTime) {
		// The caller chooses ModifiedOn; otherwise this is identical to update(). UserName must be
		// non-null, because it is bound without a null check.
		ModifiedOn = sDateTime;
				
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(
				"UPDATE UserRewards " +
				"SET STPoints = ?, STLevel = ?, STAllVersesCurrent = ?, PackageName = ?, PackageStartDate = ?, " +
				"PackageEndDate = ?, FamilyAccount = ?, ParentUserName = ?, LicensesShared = ?, ModifiedOn = ?, " +
				"MaxBucket = ?, BibleLicenses = ? WHERE UserName = ?",
				new String[] {
						(STPoints == null ? "" : STPoints.toString()),
						(STLevel == null ? "" : STLevel.toString()),
						(STAllVersesCurrent == null ? "" : STAllVersesCurrent.toString()),
						(PackageName == null ? "" : PackageName.toString()),
						(PackageStartDate == null ? "" : PackageStartDate.toString()),
						(PackageEndDate == null ? "" : PackageEndDate.toString()),
						(FamilyAccount == null ? "" : FamilyAccount.toString()),
						(ParentUserName == null ? "" : ParentUserName.toString()),
						(LicensesShared == null ? "" : LicensesShared.toString()),
						(ModifiedOn == null ? "" : ModifiedOn.toString()),
						(MaxBucket == null ? "" : MaxBucket.toString()),
						(BibleLicenses == null ? "" : BibleLicenses.toString()),
						UserName.toString()
						});
	}
	
	// ----------------------------------------------------------------------

	public void update() {
		// Every column except UserName and CreatedOn is overwritten with the current field values.
		// On a record where read found no row, that includes the constructor defaults.
		ModifiedOn = Utilities.getDateTime();
		
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(
				"UPDATE UserRewards " +
				"SET STPoints = ?, STLevel = ?, STAllVersesCurrent = ?, PackageName = ?, PackageStartDate = ?, " +
				"PackageEndDate = ?, FamilyAccount = ?, ParentUserName = ?, LicensesShared = ?, ModifiedOn = ?, " +
				"MaxBucket = ?, BibleLicenses = ? WHERE UserName = ?",
				new String[] {
						(STPoints == null ? "" : STPoints.toString()),
						(STLevel == null ? "" : STLevel.toString()),
						(STAllVersesCurrent == null ? "" : STAllVersesCurrent.toString()),
						(PackageName == null ? "" : PackageName.toString()),
						(PackageStartDate == null ? "" : PackageStartDate.toString()),
						(PackageEndDate == null ? "" : PackageEndDate.toString()),
						(FamilyAccount == null ? "" : FamilyAccount.toString()),
						(ParentUserName == null ? "" : ParentUserName.toString()),
						(LicensesShared == null ? "" : LicensesShared.toString()),
						(ModifiedOn == null ? "" : ModifiedOn.toString()),
						(MaxBucket == null ? "" : MaxBucket.toString()),
						(BibleLicenses == null ? "" : BibleLicenses.toString()),
						UserName.toString()
						});
	}
	
	// ----------------------------------------------------------------------
	
	public void read(CharSequence UserName) {
		// The parameter shadows the field. The query uses the argument, and the UserName field
		// changes only if a row is found.
		DBAccess db = DBAccess.getInstance(context);
		Cursor cur = db.GetCursorForQuery("SELECT * FROM UserRewards WHERE UserName = ?", 
				new String[] { UserName.toString() });
		
		// Only the first match is copied. With no match, every field keeps its previous value.
		if (cur.moveToNext()) {
			loadUserFromReader(cur, this);
		}
		
		cur.close();
	}

	// ----------------------------------------------------------------------
	
	public void read(CharSequence sField, CharSequence sValue) {
		DBAccess db = DBAccess.getInstance(context);
		// This serves the three-argument constructor. For example, read("ParentUserName", name)
		// loads the first row whose ParentUserName equals name.
		Cursor cur = db.GetCursorForQuery("SELECT * FROM UserRewards WHERE " + sField + " = ?", 
				new String[] { sValue.toString() });
		
		if (cur.moveToNext()) {
			loadUserFromReader(cur, this);
		}
		
		cur.close();
	}
	
	// ----------------------------------------------------------------------

	public CharSequence getTableName() {
		return "UserRewards";
	}
	
	// ----------------------------------------------------------------------

	public static void delete(CharSequence UserName, Context context) {
		// ModifiedBy is the current user's name from the ScriptureBrain singleton, which can
		// differ from the UserName being flagged.
		ScriptureBrain sb = ScriptureBrain.getInstance(context);
		
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(
				"UPDATE UserRewards SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE UserName = ?", 
				new String[] {sb.sUserName, Utilities.getDateTime(), UserName.toString()});
	}
	
	// ----------------------------------------------------------------------

	private static void loadUserFromReader(Cursor cur, UserReward record) {
		// The indexes follow the table's column order, which must match the INSERT column list:
		// UserName at 0 through BibleLicenses at 13.
		record.UserName = cur.getString(0); 
		record.STPoints = cur.getString(1); 
		record.STLevel = cur.getString(2); 
		record.STAllVersesCurrent = cur.getString(3); 
		record.PackageName = cur.getString(4); 
		record.PackageStartDate = cur.getString(5); 
		record.PackageEndDate = cur.getString(6); 
		record.FamilyAccount = cur.getString(7); 
		record.ParentUserName = cur.getString(8); 
		record.LicensesShared = cur.getString(9);
		record.CreatedOn = cur.getString(10); 
		record.ModifiedOn = cur.getString(11); 
		record.MaxBucket = cur.getString(12); 
		record.BibleLicenses = cur.getString(13); 
	}
	
	// ----------------------------------------------------------------------
}
