/*
 * Maps one row of iPhoneUsers, keyed by UserName and holding a nickname, auth code, active flag
 * and notification settings, onto public text fields. save updates when UserName is set and
 * otherwise calls create, which fills UserName with a new GUID before inserting. The read
 * overloads and constructors load the first matching row by column position, and all statements go
 * through the DBAccess instance for the stored context with null fields bound as empty strings.
 * Unlike the link classes, inserts and updates here write no CreatedOn, ModifiedOn or Deleted
 * values, while delete sets Deleted, ModifiedBy and ModifiedOn.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class iPhoneUser 
{
	/**
	 * UserName doubles as the key, so an empty value here means the object has no stored row yet.
	 */
	public CharSequence UserName="";
	public CharSequence NickName="";
	public CharSequence AuthCode="";
	public CharSequence ActiveUser="";
	public CharSequence NotificationFrequency="";
	public CharSequence NotificationTimeOfDay="";
	public CharSequence NotificationSound="";

	public android.content.Context context;

	public iPhoneUser(android.content.Context con)
	{
		context = con;
	}

	public iPhoneUser(Context con, CharSequence gUID)
	{
		context = con;
		// With a null or empty user name the object is left blank instead of querying.
		if (gUID!=null && !gUID.equals("")) 
		{
			this.read(gUID);
		}
	}

	public iPhoneUser(Context con, CharSequence field, CharSequence key)
	{
		context = con;
		// A null key throws in read; an unmatched key leaves every field empty.
		this.read(field, key);
	}

	/**
	* Create/Update a iPhoneUsers object to it's table in the database then return the key.
	* @return the key of the saved object.
	*/  
	public String save()
	{
		// Because the user name is the key, any object with a name set goes to update; to add a
		// new named user call create directly.
		if (this.UserName != null && !this.UserName.equals("")) 
		{
			this.update();
			//update
			return this.UserName.toString();
		}
		else 
		{
			//create
			return this.create();
		}
	}

	public String create()
	{
		if (this.UserName == null || this.UserName.equals(""))
		{
			// With no name given, a generated GUID becomes the user name and is returned to the
			// caller.
			this.UserName = Utilities.getGUID();
		}

		DBAccess dba = DBAccess.getInstance(context);
		dba.executeSQL("INSERT INTO iPhoneUsers (UserName, NickName, AuthCode, ActiveUser, NotificationFrequency, NotificationTimeOfDay, NotificationSound) VALUES (?, ?, ?, ?, ?, ?, ?)", 
			new String[] 
			{
				this.UserName!=null?this.UserName.toString():"", 
				this.NickName!=null?this.NickName.toString():"", 
				this.AuthCode!=null?this.AuthCode.toString():"", 
				this.ActiveUser!=null?this.ActiveUser.toString():"", 
				this.NotificationFrequency!=null?this.NotificationFrequency.toString():"", 
				this.NotificationTimeOfDay!=null?this.NotificationTimeOfDay.toString():"", 
				this.NotificationSound!=null?this.NotificationSound.toString():""
			});
		// The returned value is the user name bound as the first INSERT parameter.
		return this.UserName.toString();
	}

	public void update(String dateTimeToUse)
	{

		DBAccess dba = DBAccess.getInstance(context);
		// UserName appears only in the WHERE clause, so this cannot rename a user; a changed name
		// targets a different row.
		dba.executeSQL("UPDATE iPhoneUsers SET NickName = ?, AuthCode = ?, ActiveUser = ?, NotificationFrequency = ?, NotificationTimeOfDay = ?, NotificationSound = ? WHERE UserName = ?", 
			new String[] 
			{
				this.NickName!=null?this.NickName.toString():"", 
				this.AuthCode!=null?this.AuthCode.toString():"", 
				this.ActiveUser!=null?this.ActiveUser.toString():"", 
				this.NotificationFrequency!=null?this.NotificationFrequency.toString():"", 
				this.NotificationTimeOfDay!=null?this.NotificationTimeOfDay.toString():"", 
				this.NotificationSound!=null?this.NotificationSound.toString():"", 
				this.UserName.toString()
			});
	}

	public void update()
	{
		//should really check for transactional state and not update in a non-transaction.
		//should also check for dependencies. may use a stored proc to do that?

		DBAccess dba = DBAccess.getInstance(context);
		// No timestamp is written here, and UserName must be non-null since it is bound with
		// toString.
		dba.executeSQL("UPDATE iPhoneUsers SET NickName = ?, AuthCode = ?, ActiveUser = ?, NotificationFrequency = ?, NotificationTimeOfDay = ?, NotificationSound = ? WHERE UserName = ?", 
			new String[] 
			{
				this.NickName!=null?this.NickName.toString():"", 
				this.AuthCode!=null?this.AuthCode.toString():"", 
				this.ActiveUser!=null?this.ActiveUser.toString():"", 
				this.NotificationFrequency!=null?this.NotificationFrequency.toString():"", 
				this.NotificationTimeOfDay!=null?this.NotificationTimeOfDay.toString():"", 
				this.NotificationSound!=null?this.NotificationSound.toString():"", 
				this.UserName.toString()
			});
	}

	public void read(CharSequence gUID)
	{
		DBAccess dba = DBAccess.getInstance(context);
		Cursor c = dba.GetCursorForQuery("SELECT * FROM iPhoneUsers WHERE UserName = ?", new String[] { gUID.toString() });
		// Stops after the first row; if none matches, the object keeps its previous values.
		while (c.moveToNext())
		{
			loadUserFromReader(c,this);
			break;
		}
		c.close();
	}

	public void read(CharSequence field, CharSequence key)
	{
	    // field is spliced into the SQL as a column name, and key is the only bound value.
	    String sql = "SELECT * FROM iPhoneUsers WHERE " + field + " = ?";
	    DBAccess dba = DBAccess.getInstance(context);
		Cursor c = dba.GetCursorForQuery(sql, new String[] { key.toString() });
		while (c.moveToNext())
		{
			loadUserFromReader(c,this);
			break;
		}
		c.close();
	}

	public static void delete(CharSequence gUID, Context context)
	{
		DBAccess dba = DBAccess.getInstance(context);
		// Keeps the row and flags it, recording the ScriptureBrain user name and the current time.
		dba.executeSQL("UPDATE iPhoneUsers SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE UserName = ?", 
				new String[] { ScriptureBrain.getInstance(context).sUserName, Utilities.getDateTime(), gUID.toString() });
	}

	private static void loadUserFromReader(Cursor r, iPhoneUser t)
	{
		// Reads rely on SELECT * returning columns in the same order as the INSERT column list.
		t.UserName = r.getString(0);
		t.NickName = r.getString(1);
		t.AuthCode = r.getString(2);
		t.ActiveUser = r.getString(3);
		t.NotificationFrequency = r.getString(4);
		t.NotificationTimeOfDay = r.getString(5);
		t.NotificationSound = r.getString(6);
	}

	public CharSequence getTableName()
	{
		return ("iPhoneUsers");
	}
}
