/*
 * Maps one row of the UsersXCategories table, which links a user name to a category GUID with a
 * display index, onto an object of public text fields. Callers fill the fields and call save,
 * which picks create when UserXCategoryGUID is null or empty and update otherwise, or they load
 * fields with a read overload or one of the key constructors. Every statement goes through the
 * DBAccess instance for the stored context, with values bound as string parameters and null fields
 * sent as empty strings. Rows are removed only by the static delete, which marks them rather than
 * dropping them.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class UsersXCategory 
{
	/**
	 * Each column is held as text and starts as the empty string, which save and create treat as
	 * "no key yet" for UserXCategoryGUID.
	 */
	public CharSequence UserXCategoryGUID="";
	public CharSequence UserName="";
	public CharSequence CategoryGUID="";
	public CharSequence DisplayIndex="";
	public CharSequence CreatedOn="";
	public CharSequence ModifiedOn="";
	public CharSequence Deleted="";

	public android.content.Context context;

	public UsersXCategory(android.content.Context con)
	{
		context = con;
	}

	public UsersXCategory(Context con, CharSequence gUID)
	{
		context = con;
		// A null or empty key leaves the object blank, so this constructor serves both new and
		// existing rows.
		if (gUID!=null && !gUID.equals("")) 
		{
			this.read(gUID);
		}
	}

	public UsersXCategory(Context con, CharSequence field, CharSequence key)
	{
		context = con;
		// key must be non-null because read calls toString on it; if no row matches, the fields
		// keep their empty defaults.
		this.read(field, key);
	}

	/**
	* Create/Update a UsersXCategories object to it's table in the database then return the key.
	* @return the GUID of the save object.
	*/  
	public String save()
	{
		// Any non-empty key is taken as an existing row, so a key set by hand on a new object
		// leads to an UPDATE that matches no row; call create directly to insert with a chosen
		// key.
		if (this.UserXCategoryGUID != null && !this.UserXCategoryGUID.equals("")) 
		{
			this.update();
			//update
			return this.UserXCategoryGUID.toString();
		}
		else 
		{
			//create
			return this.create();
		}
	}

	public String create()
	{
		// A key that is already set is kept, which lets a caller insert with its own GUID.
		if (this.UserXCategoryGUID == null || this.UserXCategoryGUID.equals(""))
		{
			this.UserXCategoryGUID = Utilities.getGUID();
		}
		this.CreatedOn = Utilities.getDateTime();
		this.ModifiedOn = Utilities.getDateTime();
		// New rows always start as not deleted, whatever the field held before.
		this.Deleted = "0";

		DBAccess dba = DBAccess.getInstance(context);
		dba.executeSQL("INSERT INTO UsersXCategories (UserXCategoryGUID, UserName, CategoryGUID, DisplayIndex, CreatedOn, ModifiedOn, Deleted) VALUES (?, ?, ?, ?, ?, ?, ?)", 
			new String[] 
			{
				this.UserXCategoryGUID!=null?this.UserXCategoryGUID.toString():"", 
				this.UserName!=null?this.UserName.toString():"", 
				this.CategoryGUID!=null?this.CategoryGUID.toString():"", 
				this.DisplayIndex!=null?this.DisplayIndex.toString():"", 
				this.CreatedOn!=null?this.CreatedOn.toString():"", 
				this.ModifiedOn!=null?this.ModifiedOn.toString():"", 
				this.Deleted!=null?this.Deleted.toString():""
			});
		// Returns the same key that was bound as the first INSERT parameter.
		return this.UserXCategoryGUID.toString();
	}

	public void update(String dateTimeToUse)
	{
		// Lets a caller stamp several rows with one shared timestamp instead of the current time.
		this.ModifiedOn = dateTimeToUse;

		DBAccess dba = DBAccess.getInstance(context);
		dba.executeSQL("UPDATE UsersXCategories SET UserName = ?, CategoryGUID = ?, DisplayIndex = ?, ModifiedOn = ?, Deleted = ? WHERE UserXCategoryGUID = ?", 
			new String[] 
			{
				this.UserName!=null?this.UserName.toString():"", 
				this.CategoryGUID!=null?this.CategoryGUID.toString():"", 
				this.DisplayIndex!=null?this.DisplayIndex.toString():"", 
				this.ModifiedOn!=null?this.ModifiedOn.toString():"", 
				this.Deleted!=null?this.Deleted.toString():"", 
				this.UserXCategoryGUID.toString()
			});
	}

	public void update()
	{
		// Unlike update(String), this stamps the current time; UserXCategoryGUID must be non-null
		// or the binding below throws.
		this.ModifiedOn = Utilities.getDateTime();
		//should really check for transactional state and not update in a non-transaction.
		//should also check for dependencies. may use a stored proc to do that?

		DBAccess dba = DBAccess.getInstance(context);
		dba.executeSQL("UPDATE UsersXCategories SET UserName = ?, CategoryGUID = ?, DisplayIndex = ?, ModifiedOn = ?, Deleted = ? WHERE UserXCategoryGUID = ?", 
			new String[] 
			{
				this.UserName!=null?this.UserName.toString():"", 
				this.CategoryGUID!=null?this.CategoryGUID.toString():"", 
				this.DisplayIndex!=null?this.DisplayIndex.toString():"", 
				this.ModifiedOn!=null?this.ModifiedOn.toString():"", 
				this.Deleted!=null?this.Deleted.toString():"", 
				this.UserXCategoryGUID.toString()
			});
	}

	public void read(CharSequence gUID)
	{
		DBAccess dba = DBAccess.getInstance(context);
		Cursor c = dba.GetCursorForQuery("SELECT * FROM UsersXCategories WHERE UserXCategoryGUID = ?", new String[] { gUID.toString() });
		// Only the first matching row is loaded; with no match the fields are left as they were.
		while (c.moveToNext())
		{
			loadUserFromReader(c,this);
			break;
		}
		c.close();
	}

	public void read(CharSequence field, CharSequence key)
	{
	    // field is placed into the SQL text as a column name, and only key is bound as a
	    // parameter.
	    String sql = "SELECT * FROM UsersXCategories WHERE " + field + " = ?";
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
		// The row stays in the table: Deleted becomes 1 and the current user from ScriptureBrain
		// and the current time are recorded, while objects already in memory are not changed.
		dba.executeSQL("UPDATE UsersXCategories SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE UserXCategoryGUID = ?", 
				new String[] { ScriptureBrain.getInstance(context).sUserName, Utilities.getDateTime(), gUID.toString() });
	}

	private static void loadUserFromReader(Cursor r, UsersXCategory t)
	{
		// Columns are read by position, so this relies on SELECT * returning them in the order
		// GUID, UserName, CategoryGUID, DisplayIndex, CreatedOn, ModifiedOn, Deleted.
		t.UserXCategoryGUID = r.getString(0);
		t.UserName = r.getString(1);
		t.CategoryGUID = r.getString(2);
		t.DisplayIndex = r.getString(3);
		t.CreatedOn = r.getString(4);
		t.ModifiedOn = r.getString(5);
		t.Deleted = r.getString(6);
	}

	public CharSequence getTableName()
	{
		return ("UsersXCategories");
	}
}
