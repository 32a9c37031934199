/*
 * Maps one row of the MemoryVerseStats table, keyed by MemoryVerseStatGuid, onto public
 * CharSequence fields, using the same read, save and delete flow as MemoryVerseHeatMap.
 * MemoryVerseGuid is an ordinary column here, and both update methods rewrite it along with the
 * other values. create sets only the key and the two timestamps. Reads copy ten columns by
 * position.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class MemoryVerseStat {
	
	/**
	 * Row key; null or "" makes save() insert instead of update.
	 */
	public CharSequence MemoryVerseStatGuid = "";
	/**
	 * Not part of the key, so changing it and calling save() moves this row to a different verse
	 * GUID.
	 */
	public CharSequence MemoryVerseGuid = "";
	public CharSequence Success = "";
	public CharSequence pctAccuracy = "";
	public CharSequence WPM = "";
	public CharSequence CreatedOn = "";
	public CharSequence ModifiedOn = "";
	public CharSequence Reviewing = "";
	public CharSequence TypingMode = "";
	public CharSequence ExtraReview = "";

	public Context context;

	public MemoryVerseStat (Context context){
		this.context = context;
	}

	/**
	 * Reads only for a non-null, non-empty key. If no row matches, MemoryVerseStatGuid stays ""
	 * and a later save() inserts under a fresh GUID.
	 */
	public MemoryVerseStat (Context context, CharSequence MemoryVerseStatGuid){
		this.context = context;
		if (MemoryVerseStatGuid != null) {
			if (!MemoryVerseStatGuid.equals("")) {
				read(MemoryVerseStatGuid);
			}
		}
	}
	
	/**
	 * FieldValue must be non-null, because read calls toString on it.
	 */
	public MemoryVerseStat (Context context, CharSequence FieldName, CharSequence FieldValue){
		this.context = context;
		read(FieldName, FieldValue);
	}
	
	/**
	 * Example: after the first save() inserts and stores the generated key, a second save() takes
	 * the update branch for the same row.
	 */
	public String save(){
		if (MemoryVerseStatGuid != null && !MemoryVerseStatGuid.equals("")) {
			update();
			return MemoryVerseStatGuid.toString();
		} else {
			return create();
		}
	}

	/**
	 * Unlike the heat map's create, no deletion flag is written here. Only the key, CreatedOn and
	 * ModifiedOn are filled before the INSERT, and the method returns the key.
	 */
	public String create(){
		if (MemoryVerseStatGuid == null || MemoryVerseStatGuid.equals("")) {
			MemoryVerseStatGuid = Utilities.getGUID();
		}
		this.CreatedOn = Utilities.getDateTime();
		this.ModifiedOn = Utilities.getDateTime();
		
		DBAccess db = DBAccess.getInstance(context);

		// Keep the column list and the array in the same order; null fields are bound as "".
		db.executeSQL("INSERT INTO MemoryVerseStats (MemoryVerseStatGuid, MemoryVerseGuid, Success, pctAccuracy, WPM, CreatedOn, ModifiedOn, Reviewing, TypingMode, ExtraReview) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[]{"" + ((MemoryVerseStatGuid != null) ? MemoryVerseStatGuid.toString() : ""), "" + ((MemoryVerseGuid != null) ? MemoryVerseGuid.toString() : ""), "" + ((Success != null) ? Success.toString() : ""), "" + ((pctAccuracy != null) ? pctAccuracy.toString() : ""), "" + ((WPM != null) ? WPM.toString() : ""), "" + ((CreatedOn != null) ? CreatedOn.toString() : ""), "" + ((ModifiedOn != null) ? ModifiedOn.toString() : ""), "" + ((Reviewing != null) ? Reviewing.toString() : ""), "" + ((TypingMode != null) ? TypingMode.toString() : ""), "" + ((ExtraReview != null) ? ExtraReview.toString() : "")});
		return MemoryVerseStatGuid.toString();
 	}
	
	/**
	 * Lets the caller set ModifiedOn instead of the current time; CreatedOn and the key are left
	 * untouched.
	 */
	public void update(String ModifiedOn){
		this.ModifiedOn = ModifiedOn;
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL("UPDATE MemoryVerseStats SET MemoryVerseGuid = ?, Success = ?, pctAccuracy = ?, WPM = ?, ModifiedOn = ?, Reviewing = ?, TypingMode = ?, ExtraReview = ? WHERE MemoryVerseStatGuid = ?", new String[]{"" + ((MemoryVerseGuid != null) ? MemoryVerseGuid.toString() : ""), "" + ((Success != null) ? Success.toString() : ""), "" + ((pctAccuracy != null) ? pctAccuracy.toString() : ""), "" + ((WPM != null) ? WPM.toString() : ""), "" + ((ModifiedOn != null) ? ModifiedOn.toString() : ""), "" + ((Reviewing != null) ? Reviewing.toString() : ""), "" + ((TypingMode != null) ? TypingMode.toString() : ""), "" + ((ExtraReview != null) ? ExtraReview.toString() : ""), ""+MemoryVerseStatGuid.toString()});
	}
	
	/**
	 * Writes current time to ModifiedOn, then updates every non-key column except CreatedOn. A key
	 * with no matching row changes nothing.
	 */
	public void update(){
		this.ModifiedOn = Utilities.getDateTime();
		DBAccess db = DBAccess.getInstance(context);

		db.executeSQL("UPDATE MemoryVerseStats SET MemoryVerseGuid = ?, Success = ?, pctAccuracy = ?, WPM = ?, ModifiedOn = ?, Reviewing = ?, TypingMode = ?, ExtraReview = ? WHERE MemoryVerseStatGuid = ?", new String[]{"" + ((MemoryVerseGuid != null) ? MemoryVerseGuid.toString() : ""), "" + ((Success != null) ? Success.toString() : ""), "" + ((pctAccuracy != null) ? pctAccuracy.toString() : ""), "" + ((WPM != null) ? WPM.toString() : ""), "" + ((ModifiedOn != null) ? ModifiedOn.toString() : ""), "" + ((Reviewing != null) ? Reviewing.toString() : ""), "" + ((TypingMode != null) ? TypingMode.toString() : ""), "" + ((ExtraReview != null) ? ExtraReview.toString() : ""), ""+MemoryVerseStatGuid.toString()});
	}

	/**
	 * First match only; with no match the fields stay unchanged.
	 */
	public void read(CharSequence MemoryVerseStatGuid){
		Cursor c = DBAccess.getInstance(context).GetCursorForQuery("SELECT * FROM MemoryVerseStats WHERE MemoryVerseStatGuid = ?", new String[]{MemoryVerseStatGuid.toString()});
		if (c.moveToNext()) {
			loadUserFromReader(c, this);
		}
		c.close();
	}
	
	public void read(CharSequence FieldName, CharSequence FieldValue){
		// FieldName goes into the SQL text unbound and must be a column of MemoryVerseStats.
		String strsql = "SELECT * FROM MemoryVerseStats WHERE " + FieldName + " = ?";
		Cursor c = DBAccess.getInstance(context).GetCursorForQuery(strsql, new String[]{FieldValue.toString()});
		if (c.moveToNext()) {
			loadUserFromReader(c, this);
		}
		c.close();
	}

	/**
	 * Sets the Deleted and ModifiedBy columns, neither of which has a field in this class, so
	 * loadUserFromReader never reads them back.
	 */
	public static void delete(CharSequence MemoryVerseStatGuid, Context context){
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL("UPDATE MemoryVerseStats SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE MemoryVerseStatGuid = ?", new String[]{ScriptureBrain.getInstance(context).sUserName, Utilities.getDateTime(), MemoryVerseStatGuid.toString()});
	}
	
	/**
	 * Positions 0 to 9 follow the column order of the INSERT in create; any reordering of table
	 * columns shifts these values.
	 */
	private static void loadUserFromReader(Cursor cursor, MemoryVerseStat stat){
		stat.MemoryVerseStatGuid = cursor.getString(0);
		stat.MemoryVerseGuid = cursor.getString(1);
		stat.Success = cursor.getString(2);
		stat.pctAccuracy = cursor.getString(3);
		stat.WPM = cursor.getString(4);
		stat.CreatedOn = cursor.getString(5);
		stat.ModifiedOn = cursor.getString(6);
		stat.Reviewing = cursor.getString(7);
		stat.TypingMode = cursor.getString(8);
		stat.ExtraReview = cursor.getString(9);
	}
	
	/**
	 * Returns the table name used in this class's SQL.
	 */
	public CharSequence getTableName(){
		return "MemoryVerseStats";
	}
}
