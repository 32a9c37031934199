/*
 * Maps one row of UsersXGroups, linking a user name to a group id with an Admin value, onto public
 * text fields. save chooses between create and update by whether UsersXGroupsId is empty, while
 * the read overloads and the key constructors fill the fields from the first matching row.
 * Statements run through the DBAccess instance for the stored context, binding every value as a
 * string and replacing null fields with empty strings. The static delete marks a row as deleted
 * instead of removing it.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class UsersXGroup 
{
	/**
	 * All fields default to the empty string; an empty UsersXGroupsId is what makes save insert
	 * rather than update.
	 */
	public CharSequence UsersXGroupsId="";
	public CharSequence UserName="";
	public CharSequence GroupId="";
	public CharSequence Admin="";
	public CharSequence CreatedOn="";
	public CharSequence ModifiedOn="";
	public CharSequence Deleted="";

	public android.content.Context context;

	public UsersXGroup(android.content.Context con)
	{
		context = con;
	}

	public UsersXGroup(Context con, CharSequence gUID)
	{
		context = con;
		// Null or empty ids skip the query and leave every field at its default.
		if (gUID!=null && !gUID.equals("")) 
		{
			this.read(gUID);
		}
	}

	public UsersXGroup(Context con, CharSequence field, CharSequence key)
	{
		context = con;
		// No null check here: a null key throws inside read.
		this.read(field, key);
	}

	/**
	* Create/Update a UsersXGroups object to it's table in the database then return the key.
	* @return the GUID of the save object.
	*/  
	public String save()
	{
		// For example an object loaded by read keeps its UsersXGroupsId, so save updates that row
		// and returns the same id.
		if (this.UsersXGroupsId != null && !this.UsersXGroupsId.equals("")) 
		{
			this.update();
			//update
			return this.UsersXGroupsId.toString();
		}
		else 
		{
			//create
			return this.create();
		}
	}

	public String create()
	{
		if (this.UsersXGroupsId == null || this.UsersXGroupsId.equals(""))
		{
			// Only a missing id is generated; a caller-supplied id is inserted as given.
			this.UsersXGroupsId = Utilities.getGUID();
		}
		this.CreatedOn = Utilities.getDateTime();
		this.ModifiedOn = Utilities.getDateTime();
		// Every insert writes Deleted as "0" and sets both timestamps at creation.
		this.Deleted = "0";

		DBAccess dba = DBAccess.getInstance(context);
		dba.executeSQL("INSERT INTO UsersXGroups (UsersXGroupsId, UserName, GroupId, Admin, CreatedOn, ModifiedOn, Deleted) VALUES (?, ?, ?, ?, ?, ?, ?)", 
			new String[] 
			{
				this.UsersXGroupsId!=null?this.UsersXGroupsId.toString():"", 
				this.UserName!=null?this.UserName.toString():"", 
				this.GroupId!=null?this.GroupId.toString():"", 
				this.Admin!=null?this.Admin.toString():"", 
				this.CreatedOn!=null?this.CreatedOn.toString():"", 
				this.ModifiedOn!=null?this.ModifiedOn.toString():"", 
				this.Deleted!=null?this.Deleted.toString():""
			});
		return this.UsersXGroupsId.toString();
	}

	public void update(String dateTimeToUse)
	{
		// The caller's value is stored in the field as well as in the row, so the object matches
		// what was written.
		this.ModifiedOn = dateTimeToUse;

		DBAccess dba = DBAccess.getInstance(context);
		dba.executeSQL("UPDATE UsersXGroups SET UserName = ?, GroupId = ?, Admin = ?, ModifiedOn = ?, Deleted = ? WHERE UsersXGroupsId = ?", 
			new String[] 
			{
				this.UserName!=null?this.UserName.toString():"", 
				this.GroupId!=null?this.GroupId.toString():"", 
				this.Admin!=null?this.Admin.toString():"", 
				this.ModifiedOn!=null?this.ModifiedOn.toString():"", 
				this.Deleted!=null?this.Deleted.toString():"", 
				this.UsersXGroupsId.toString()
			});
	}

	public void update()
	{
		// The id is bound with toString and no fallback, so it must be non-null.
		this.ModifiedOn = Utilities.getDateTime();
		//should really check for transactional state and not update in a non-transaction.
		//should also check for dependencies. may use a stored proc to do that?

		DBAccess dba = DBAccess.getInstance(context);
		dba.executeSQL("UPDATE UsersXGroups SET UserName = ?, GroupId = ?, Admin = ?, ModifiedOn = ?, Deleted = ? WHERE UsersXGroupsId = ?", 
			new String[] 
			{
				this.UserName!=null?this.UserName.toString():"", 
				this.GroupId!=null?this.GroupId.toString():"", 
				this.Admin!=null?this.Admin.toString():"", 
				this.ModifiedOn!=null?this.ModifiedOn.toString():"", 
				this.Deleted!=null?this.Deleted.toString():"", 
				this.UsersXGroupsId.toString()
			});
	}

	public void read(CharSequence gUID)
	{
		DBAccess dba = DBAccess.getInstance(context);
		Cursor c = dba.GetCursorForQuery("SELECT * FROM UsersXGroups WHERE UsersXGroupsId = ?", new String[] { gUID.toString() });
		// The loop body runs at most once because of the break, loading just the first row.
		while (c.moveToNext())
		{
			loadUserFromReader(c,this);
			break;
		}
		c.close();
	}

	public void read(CharSequence field, CharSequence key)
	{
	    // The caller's field text becomes part of the WHERE clause; the key is passed as a bound
	    // value.
	    String sql = "SELECT * FROM UsersXGroups WHERE " + field + " = ?";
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
		// Marks the row with Deleted = 1 plus the ScriptureBrain user name and current time; it
		// leaves the row and any in-memory objects in place.
		dba.executeSQL("UPDATE UsersXGroups SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE UsersXGroupsId = ?", 
				new String[] { ScriptureBrain.getInstance(context).sUserName, Utilities.getDateTime(), gUID.toString() });
	}

	private static void loadUserFromReader(Cursor r, UsersXGroup t)
	{
		// Positional reads assume the table's column order matches the INSERT column list above.
		t.UsersXGroupsId = r.getString(0);
		t.UserName = r.getString(1);
		t.GroupId = r.getString(2);
		t.Admin = r.getString(3);
		t.CreatedOn = r.getString(4);
		t.ModifiedOn = r.getString(5);
		t.Deleted = r.getString(6);
	}

	public CharSequence getTableName()
	{
		return ("UsersXGroups");
	}
}
