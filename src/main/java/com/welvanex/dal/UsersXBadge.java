/*
 * Represents one row of UsersXBadges, which records that a user name holds a badge GUID, with its
 * own GUID key and timestamps. Constructors can load a row through read. save inserts through
 * create when the key is empty and updates otherwise. All SQL goes through the DBAccess singleton
 * with the fields bound as strings, and the static delete sets Deleted to 1.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class UsersXBadge {

	/**
	 * No Deleted field is kept, so reads and updates never touch that column; only delete sets it.
	 */
	public CharSequence UserXBadgeGuid = "", UserName = "", BadgeGuid = "", CreatedOn = "", ModifiedOn = "";
	public Context context;
	
	public UsersXBadge(Context _context) {
		context = _context;
	}
	
	public UsersXBadge(Context _context, CharSequence sID) {
		context = _context;
		// It returns early on a null or empty ID, leaving all fields empty.
		if (sID == null || sID.equals(""))
			return;
		read(sID);
	}
	
	public UsersXBadge(Context _context, CharSequence sField, CharSequence sValue) {
		context = _context;
		// sValue must be non-null, and sField is spliced into the SQL text as a column name.
		read(sField, sValue);
	}
	
	// ----------------------------------------------------------------------
	
	public String save() {
		// A non-empty key means update. A preset key on a record that was never inserted matches
		// no row, so such records need create.
		if (UserXBadgeGuid != null && !UserXBadgeGuid.equals("")) {
			update();
			return UserXBadgeGuid.toString();
		} else {
			return create();
		}
	}
	
	// ----------------------------------------------------------------------
	
	public String create() {
		// A key supplied by the caller is kept. Otherwise a new GUID is assigned, and the method
		// returns it.
		if (UserXBadgeGuid == null || UserXBadgeGuid.equals(""))
			UserXBadgeGuid = Utilities.getGUID();
		CreatedOn = Utilities.getDateTime();
		ModifiedOn = Utilities.getDateTime();
		
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(
				"INSERT INTO UsersXBadges " +
				"(UserXBadgeGuid, UserName, BadgeGuid, CreatedOn, ModifiedOn) " +
				"VALUES " +
				"(?, ?, ?, ?, ?)",
				new String[] {
						(UserXBadgeGuid == null ? "" : UserXBadgeGuid.toString()),
						(UserName == null ? "" : UserName.toString()),
						(BadgeGuid == null ? "" : BadgeGuid.toString()),
						(CreatedOn == null ? "" : CreatedOn.toString()),
						(ModifiedOn == null ? "" : ModifiedOn.toString())
						});
		
		return UserXBadgeGuid.toString();
	}
	
	// ----------------------------------------------------------------------

	public void update(String sDateTime) {
		// The caller supplies the timestamp; otherwise this is the same as update().
		ModifiedOn = sDateTime;
		
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(
				"UPDATE UsersXBadges SET UserName = ?, BadgeGuid = ?, ModifiedOn = ? WHERE UserXBadgeGuid = ?",
				new String[] {(UserName == null ? "" : UserName.toString()), (BadgeGuid == null ? "" : BadgeGuid.toString()), (ModifiedOn == null ? "" : ModifiedOn.toString()), 
						UserXBadgeGuid.toString()});
	}
	
	// ----------------------------------------------------------------------

	public void update() {
		// Only UserName, BadgeGuid and ModifiedOn are rewritten. UserXBadgeGuid must be non-null,
		// because it is bound without a guard.
		ModifiedOn = Utilities.getDateTime();
		
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(
				"UPDATE UsersXBadges SET UserName = ?, BadgeGuid = ?, ModifiedOn = ? WHERE UserXBadgeGuid = ?",
				new String[] {
						(UserName == null ? "" : UserName.toString()),
						(BadgeGuid == null ? "" : BadgeGuid.toString()), 
						(ModifiedOn == null ? "" : ModifiedOn.toString()),
						UserXBadgeGuid.toString()
						});
	}
	
	// ----------------------------------------------------------------------
	
	public void read(CharSequence UserXBadgeGuid) {
		DBAccess db = DBAccess.getInstance(context);
		Cursor cur = db.GetCursorForQuery("SELECT * FROM UsersXBadges WHERE UserXBadgeGuid = ?", 
				new String[] { UserXBadgeGuid.toString() });
		
		// Only the first match is loaded. With no match, the fields stay unchanged.
		if (cur.moveToNext()) {
			loadUserFromReader(cur, this);
		}
		
		cur.close();
	}

	// ----------------------------------------------------------------------
	
	public void read(CharSequence sField, CharSequence sValue) {
		DBAccess db = DBAccess.getInstance(context);
		Cursor cur = db.GetCursorForQuery("SELECT * FROM UsersXBadges WHERE " + sField + " = ?", 
				new String[] { sValue.toString() });
		
		if (cur.moveToNext()) {
			loadUserFromReader(cur, this);
		}
		
		cur.close();
	}
	
	// ----------------------------------------------------------------------

	public CharSequence getTableName() {
		return "UsersXBadges";
	}
	
	// ----------------------------------------------------------------------

	public static void delete(CharSequence sGUID, Context context) {
		// The current user's name from ScriptureBrain is recorded as ModifiedBy, next to Deleted
		// set to 1.
		ScriptureBrain sb = ScriptureBrain.getInstance(context);
		
		DBAccess db = DBAccess.getInstance(context);
		db.executeSQL(
				"UPDATE UsersXBadges SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE UserXBadgeGuid = ?", 
				new String[] {sb.sUserName, Utilities.getDateTime(), sGUID.toString()});
	}
	
	// ----------------------------------------------------------------------

	private static void loadUserFromReader(Cursor cur, UsersXBadge record) {
		// This assumes the columns are ordered UserXBadgeGuid, UserName, BadgeGuid, CreatedOn,
		// ModifiedOn, which is the same order create inserts them in.
		record.UserXBadgeGuid = cur.getString(0); 
		record.UserName = cur.getString(1); 
		record.BadgeGuid = cur.getString(2); 
		record.CreatedOn = cur.getString(3); 
		record.ModifiedOn = cur.getString(4); 
	}
	
	// ----------------------------------------------------------------------

}
