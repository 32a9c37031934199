/*
 * Maps one row of the MemoryVerseHeatMaps table onto public CharSequence fields and writes it back
 * through the DBAccess singleton. An object gets its values either from a constructor that reads
 * by key or by field and value, or from the caller setting fields directly. save() then runs an
 * UPDATE or an INSERT, depending on whether MemoryVerseGuid is set. create and both update methods
 * bind every field as a String, turning null into "". Reads copy columns by position, so the
 * table's column order and loadUserFromReader must agree. The static delete acts on the key alone
 * and does not load the row.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class MemoryVerseHeatMap {
	
	/**
	 * Row key; save() and create() treat null or "" as "not yet inserted".
	 */
	public CharSequence MemoryVerseGuid = "";
	public CharSequence WordsAttempt1 = "";
	public CharSequence WordsAttempt2 = "";
	public CharSequence WordsAttempt3 = "";
	public CharSequence WordsAttempt4 = "";
	public CharSequence WordsAttempt5 = "";
	public CharSequence LettersAttempt1 = "";
	public CharSequence LettersAttempt2 = "";
	public CharSequence LettersAttempt3 = "";
	public CharSequence LettersAttempt4 = "";
	public CharSequence LettersAttempt5 = "";
	public CharSequence CreatedOn = "";
	public CharSequence ModifiedOn = "";
	public CharSequence Deleted = "";

	/**
	 * Passed to DBAccess.getInstance on every read and write, so it must be non-null before any of
	 * them.
	 */
	public Context context;

	public MemoryVerseHeatMap (Context context){
		this.context = context;
	}

	/**
	 * If no row matches, the fields keep their "" defaults, including MemoryVerseGuid. A later
	 * save() would then insert a new row under a fresh GUID, not the one asked for here.
	 */
	public MemoryVerseHeatMap (Context context, CharSequence MemoryVerseGuid){
		this.context = context;
		if (MemoryVerseGuid != null && !MemoryVerseGuid.equals("")) {
			read(MemoryVerseGuid);
		}
	}
	
	/**
	 * FieldValue must be non-null, because read calls toString on it without a check.
	 */
	public MemoryVerseHeatMap (Context context, CharSequence FieldName, CharSequence FieldValue){
		this.context = context;
		read(FieldName, FieldValue);
	}
	
	/**
	 * Example: a new object has MemoryVerseGuid "", so create() generates a GUID and inserts. The
	 * field now holds that GUID, so a second save() updates the same row.
	 */
	public String save(){
		if (MemoryVerseGuid != null && !MemoryVerseGuid.equals("")) {
			update();
			return MemoryVerseGuid.toString();
		} else {
			return create();
		}
	}

	/**
	 * Keeps a key the caller assigned and generates one only when it is empty. Stamps CreatedOn
	 * and ModifiedOn with two separate getDateTime calls and forces Deleted to "0", overriding any
	 * value already set. Returns the key.
	 */
	public String create(){
		if (MemoryVerseGuid == null || MemoryVerseGuid.equals("")) {
			MemoryVerseGuid = Utilities.getGUID();
		}
		this.CreatedOn = Utilities.getDateTime();
		this.ModifiedOn = Utilities.getDateTime();
		this.Deleted = "0";
		
		DBAccess db = DBAccess.getInstance(context);

		// The column list and the parameter array must stay in the same order, since binding is
		// positional.
		db.executeSQL("INSERT INTO MemoryVerseHeatMaps (MemoryVerseGuid, WordsAttempt1, WordsAttempt2, WordsAttempt3, WordsAttempt4, WordsAttempt5, LettersAttempt1, LettersAttempt2, LettersAttempt3, LettersAttempt4, LettersAttempt5, CreatedOn, ModifiedOn, Deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[]{"" + ((MemoryVerseGuid != null) ? MemoryVerseGuid.toString() : ""), "" + ((WordsAttempt1 != null) ? WordsAttempt1.toString() : ""), "" + ((WordsAttempt2 != null) ? WordsAttempt2.toString() : ""), "" + ((WordsAttempt3 != null) ? WordsAttempt3.toString() : ""), "" + ((WordsAttempt4 != null) ? WordsAttempt4.toString() : ""), "" + ((WordsAttempt5 != null) ? WordsAttempt5.toString() : ""), "" + ((LettersAttempt1 != null) ? LettersAttempt1.toString() : ""), "" + ((LettersAttempt2 != null) ? LettersAttempt2.toString() : ""), "" + ((LettersAttempt3 != null) ? LettersAttempt3.toString() : ""), "" + ((LettersAttempt4 != null) ? LettersAttempt4.toString() : ""), "" + ((LettersAttempt5 != null) ? LettersAttempt5.toString() : ""), "" + ((CreatedOn != null) ? CreatedOn.toString() : ""), "" + ((ModifiedOn != null) ? ModifiedOn.toString() : ""), "" + ((Deleted != null) ? Deleted.toString() : "")});
		return MemoryVerseGuid.toString();
 	}
	
	/**
	 * Same as update() except the caller supplies ModifiedOn. CreatedOn is never written, so the
	 * row keeps its creation stamp. MemoryVerseGuid must be non-null, as toString is called on it
	 * directly.
	 */
	public void update(String ModifiedOn){
		this.ModifiedOn = ModifiedOn;
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL("UPDATE MemoryVerseHeatMaps SET WordsAttempt1 = ?, WordsAttempt2 = ?, WordsAttempt3 = ?, WordsAttempt4 = ?, WordsAttempt5 = ?, LettersAttempt1 = ?, LettersAttempt2 = ?, LettersAttempt3 = ?, LettersAttempt4 = ?, LettersAttempt5 = ?, ModifiedOn = ?, Deleted = ? WHERE MemoryVerseGuid = ?", new String[]{"" + ((WordsAttempt1 != null) ? WordsAttempt1.toString() : ""), "" + ((WordsAttempt2 != null) ? WordsAttempt2.toString() : ""), "" + ((WordsAttempt3 != null) ? WordsAttempt3.toString() : ""), "" + ((WordsAttempt4 != null) ? WordsAttempt4.toString() : ""), "" + ((WordsAttempt5 != null) ? WordsAttempt5.toString() : ""), "" + ((LettersAttempt1 != null) ? LettersAttempt1.toString() : ""), "" + ((LettersAttempt2 != null) ? LettersAttempt2.toString() : ""), "" + ((LettersAttempt3 != null) ? LettersAttempt3.toString() : ""), "" + ((LettersAttempt4 != null) ? LettersAttempt4.toString() : ""), "" + ((LettersAttempt5 != null) ? LettersAttempt5.toString() : ""), "" + ((ModifiedOn != null) ? ModifiedOn.toString() : ""), "" + ((Deleted != null) ? Deleted.toString() : ""), ""+MemoryVerseGuid.toString()});
	}
	
	/**
	 * Rewrites every column except the key and CreatedOn. If no row has this key, nothing changes
	 * and no row is created.
	 */
	public void update(){
		this.ModifiedOn = Utilities.getDateTime();
		DBAccess db = DBAccess.getInstance(context);

		db.executeSQL("UPDATE MemoryVerseHeatMaps SET WordsAttempt1 = ?, WordsAttempt2 = ?, WordsAttempt3 = ?, WordsAttempt4 = ?, WordsAttempt5 = ?, LettersAttempt1 = ?, LettersAttempt2 = ?, LettersAttempt3 = ?, LettersAttempt4 = ?, LettersAttempt5 = ?, ModifiedOn = ?, Deleted = ? WHERE MemoryVerseGuid = ?", new String[]{"" + ((WordsAttempt1 != null) ? WordsAttempt1.toString() : ""), "" + ((WordsAttempt2 != null) ? WordsAttempt2.toString() : ""), "" + ((WordsAttempt3 != null) ? WordsAttempt3.toString() : ""), "" + ((WordsAttempt4 != null) ? WordsAttempt4.toString() : ""), "" + ((WordsAttempt5 != null) ? WordsAttempt5.toString() : ""), "" + ((LettersAttempt1 != null) ? LettersAttempt1.toString() : ""), "" + ((LettersAttempt2 != null) ? LettersAttempt2.toString() : ""), "" + ((LettersAttempt3 != null) ? LettersAttempt3.toString() : ""), "" + ((LettersAttempt4 != null) ? LettersAttempt4.toString() : ""), "" + ((LettersAttempt5 != null) ? LettersAttempt5.toString() : ""), "" + ((ModifiedOn != null) ? ModifiedOn.toString() : ""), "" + ((Deleted != null) ? Deleted.toString() : ""), ""+MemoryVerseGuid.toString()});
	}

	public void read(CharSequence MemoryVerseGuid){
		// Only the first matching row is loaded; with no match this object is left as it was.
		Cursor c = DBAccess.getInstance(context).GetCursorForQuery("SELECT * FROM MemoryVerseHeatMaps WHERE MemoryVerseGuid = ?", new String[]{MemoryVerseGuid.toString()});
		if (c.moveToNext()) {
			loadUserFromReader(c, this);
		}
		c.close();
	}
	
	public void read(CharSequence FieldName, CharSequence FieldValue){
		// FieldName is placed into the SQL text and only the value is bound, so FieldName must be
		// an existing column name of this table.
		String strsql = "SELECT * FROM MemoryVerseHeatMaps WHERE " + FieldName + " = ?";
		Cursor c = DBAccess.getInstance(context).GetCursorForQuery(strsql, new String[]{FieldValue.toString()});
		if (c.moveToNext()) {
			loadUserFromReader(c, this);
		}
		c.close();
	}

	/**
	 * Marks the row instead of removing it: Deleted becomes 1, ModifiedBy gets the current user
	 * name from ScriptureBrain and ModifiedOn gets the current time. Objects already in memory are
	 * not updated.
	 */
	public static void delete(CharSequence MemoryVerseGuid, Context context){
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL("UPDATE MemoryVerseHeatMaps SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE MemoryVerseGuid = ?", new String[]{ScriptureBrain.getInstance(context).sUserName, Utilities.getDateTime(), MemoryVerseGuid.toString()});
	}
	
	/**
	 * Indexes 0 to 13 assume SELECT * returns columns in the order used by create's INSERT. SQL
	 * NULL columns come back as null, which a later save writes as "".
	 */
	private static void loadUserFromReader(Cursor cursor, MemoryVerseHeatMap map){
		map.MemoryVerseGuid = cursor.getString(0);
		map.WordsAttempt1 = cursor.getString(1);
		map.WordsAttempt2 = cursor.getString(2);
		map.WordsAttempt3 = cursor.getString(3);
		map.WordsAttempt4 = cursor.getString(4);
		map.WordsAttempt5 = cursor.getString(5);
		map.LettersAttempt1 = cursor.getString(6);
		map.LettersAttempt2 = cursor.getString(7);
		map.LettersAttempt3 = cursor.getString(8);
		map.LettersAttempt4 = cursor.getString(9);
		map.LettersAttempt5 = cursor.getString(10);
		map.CreatedOn = cursor.getString(11);
		map.ModifiedOn = cursor.getString(12);
		map.Deleted = cursor.getString(13);
	}
	
	/**
	 * Returns the same table name used in the SQL literals above.
	 */
	public CharSequence getTableName(){
		return "MemoryVerseHeatMaps";
	}
}
