/*
 * Maps one row of the MemoryVersesXCategories table, which links a memory verse GUID to a category
 * GUID, onto public fields held as CharSequence text. Constructors can fill the fields through
 * read, which runs a SELECT through the DBAccess singleton and copies the first matching row by
 * column position. save chooses between create and update. create fills in the key and timestamps
 * and then inserts. update rewrites every column except the key and CreatedOn. The static delete
 * sets Deleted to 1 and leaves the row in the table.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class MemoryVersesXCategory {

	/**
	 * Every column is kept as text, and null values are written to the database as empty strings.
	 * The key must be non-null before update runs, because it is bound without a null check.
	 */
	public CharSequence MemoryVerseXCategoryGUID = "", MemoryVerseGUID = "", CategoryGUID = "";
	public CharSequence CreatedOn = "", ModifiedOn = "", Deleted = "", DisplayIndex = "";
	public Context context;
	
	public MemoryVersesXCategory(Context _context) {
		context = _context;
	}
	
	/**
	 * A null or empty ID skips the query and leaves every field at its empty default.
	 */
	public MemoryVersesXCategory(Context _context, CharSequence sID) {
		context = _context;
		if (sID != null && !sID.equals(""))
			read(sID);
	}
	
	/**
	 * This constructor has no guard, so sValue must be non-null. sField is placed into the SQL
	 * text as a column name.
	 */
	public MemoryVersesXCategory(Context _context, CharSequence sField, CharSequence sValue) {
		context = _context;
		read(sField, sValue);
	}
	
	// ----------------------------------------------------------------------
	
	public String save() {
		// A non-empty key is taken to mean the row already exists. A record given a preset key but
		// never inserted therefore matches no row here, so call create directly for it.
		if (MemoryVerseXCategoryGUID != null && !MemoryVerseXCategoryGUID.equals("")) {
			update();
			return MemoryVerseXCategoryGUID.toString();
		} else {
			return create();
		}
	}
	
	// ----------------------------------------------------------------------
	
	public String create() {
		// A key supplied by the caller is kept, so a row can be inserted under a known GUID. Only
		// a null or empty key is replaced with a fresh one, and that key is returned.
		if (MemoryVerseXCategoryGUID == null || MemoryVerseXCategoryGUID.equals(""))
			MemoryVerseXCategoryGUID = Utilities.getGUID();
		CreatedOn = Utilities.getDateTime();
		ModifiedOn = Utilities.getDateTime();
		// New rows always start with Deleted set to "0", whatever value was set on the object.
		Deleted = "0";
		
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(
				"INSERT INTO MemoryVersesXCategories " +
				"(MemoryVerseXCategoryGUID, MemoryVerseGUID, CategoryGUID, CreatedOn, ModifiedOn, Deleted, DisplayIndex) " +
				"VALUES " +
				"(?, ?, ?, ?, ?, ?, ?)",
				new String[] {
						(MemoryVerseXCategoryGUID == null ? "" : MemoryVerseXCategoryGUID.toString()),
						(MemoryVerseGUID == null ? "" : MemoryVerseGUID.toString()),
						(CategoryGUID == null ? "" : CategoryGUID.toString()),
						(CreatedOn == null ? "" : CreatedOn.toString()),
						(ModifiedOn == null ? "" : ModifiedOn.toString()),
						(Deleted == null ? "" : Deleted.toString()),
						(DisplayIndex == null ? "" : DisplayIndex.toString())
						});
		
		return MemoryVerseXCategoryGUID.toString();
	}
	
	// ----------------------------------------------------------------------

	public void update(String sDateTime) {
		// The caller supplies ModifiedOn instead of the current time. Otherwise this matches
		// update(), and CreatedOn is never rewritten.
		ModifiedOn = sDateTime;
				
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(
				"UPDATE MemoryVersesXCategories " +
				"SET MemoryVerseGUID = ?, CategoryGUID = ?, ModifiedOn = ?, Deleted = ?, DisplayIndex = ? " +
				"WHERE MemoryVerseXCategoryGUID = ?",
				new String[] {
						(MemoryVerseGUID == null ? "" : MemoryVerseGUID.toString()),
						(CategoryGUID == null ? "" : CategoryGUID.toString()),
						(ModifiedOn == null ? "" : ModifiedOn.toString()),
						(Deleted == null ? "" : Deleted.toString()),
						(DisplayIndex == null ? "" : DisplayIndex.toString()),
						MemoryVerseXCategoryGUID.toString()
						});
	}
	
	// ----------------------------------------------------------------------

	public void update() {
		// The current time replaces ModifiedOn before the UPDATE, so the stored value and the
		// field stay the same.
		ModifiedOn = Utilities.getDateTime();
		
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(
				"UPDATE MemoryVersesXCategories " +
				"SET MemoryVerseGUID = ?, CategoryGUID = ?, ModifiedOn = ?, Deleted = ?, DisplayIndex = ? " +
				"WHERE MemoryVerseXCategoryGUID = ?",
				new String[] {
						(MemoryVerseGUID == null ? "" : MemoryVerseGUID.toString()),
						(CategoryGUID == null ? "" : CategoryGUID.toString()),
						(ModifiedOn == null ? "" : ModifiedOn.toString()),
						(Deleted == null ? "" : Deleted.toString()),
						(DisplayIndex == null ? "" : DisplayIndex.toString()),
						MemoryVerseXCategoryGUID.toString()
						});
	}
	
	// ----------------------------------------------------------------------
	
	public void read(CharSequence sMemoryVerseXCategoryGUID) {
		DBAccess db = DBAccess.getInstance(context);
		Cursor cur = db.GetCursorForQuery("SELECT * FROM MemoryVersesXCategories WHERE MemoryVerseXCategoryGUID = ?", 
				new String[] { sMemoryVerseXCategoryGUID.toString() });
		
		// Only the first matching row is loaded. With no match, the fields keep the values they
		// already had, so a miss shows only as an unchanged or empty key.
		if (cur.moveToNext()) {
			loadUserFromReader(cur, this);
		}
		
		// The cursor is closed on both paths, including when no row matched.
		cur.close();
	}

	// ----------------------------------------------------------------------
	
	public void read(CharSequence sField, CharSequence sValue) {
		DBAccess db = DBAccess.getInstance(context);
		// Only the value is bound as a parameter. sField becomes part of the SQL text and must be
		// a column name of this table.
		Cursor cur = db.GetCursorForQuery("SELECT * FROM MemoryVersesXCategories WHERE " + sField + " = ?", 
				new String[] { sValue.toString() });
		
		if (cur.moveToNext()) {
			loadUserFromReader(cur, this);
		}
		
		cur.close();
	}
	
	// ----------------------------------------------------------------------

	public CharSequence getTableName() {
		return "MemoryVersesXCategories";
	}
	
	// ----------------------------------------------------------------------

	public static void delete(CharSequence sGUID, Context context) {
		// The acting user's name comes from the ScriptureBrain singleton and is stored as
		// ModifiedBy. The row stays in the table with Deleted set to 1.
		ScriptureBrain sb = ScriptureBrain.getInstance(context);
		
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(
				"UPDATE MemoryVersesXCategories SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE MemoryVerseXCategoryGUID = ?", 
				new String[] {sb.sUserName, Utilities.getDateTime(), sGUID.toString()});
	}
	
	// ----------------------------------------------------------------------

	private static void loadUserFromReader(Cursor cur, MemoryVersesXCategory record) {
		// These positions assume SELECT * returns MemoryVerseXCategoryGUID, MemoryVerseGUID,
		// CategoryGUID, CreatedOn, ModifiedOn, Deleted, DisplayIndex in that order. Any change to
		// the table layout shifts every field.
		record.MemoryVerseXCategoryGUID = cur.getString(0); 
		record.MemoryVerseGUID = cur.getString(1); 
		record.CategoryGUID = cur.getString(2); 
		record.CreatedOn = cur.getString(3); 
		record.ModifiedOn = cur.getString(4); 
		record.Deleted = cur.getString(5); 
		record.DisplayIndex = cur.getString(6); 
	}
	
	// ----------------------------------------------------------------------
	
}
