/*
 * Reads and writes rows of sqlite_sequence, the table in which SQLite keeps the last AUTOINCREMENT
 * value for each table, using the same save, create, update and read pattern as the other row
 * classes. name is the key and seq the stored counter, both held as text and bound as string
 * parameters through the DBAccess instance. save updates when name is set and otherwise inserts
 * with a generated GUID as the name. delete here removes the row outright instead of marking it.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class sqlite_sequence 
{
	/**
	 * name holds a table name and seq its counter value, both read as text.
	 */
	public CharSequence name="";
	public CharSequence seq="";

	public android.content.Context context;

	public sqlite_sequence(android.content.Context con)
	{
		context = con;
	}

	public sqlite_sequence(Context con, CharSequence gUID)
	{
		context = con;
		// A null or empty name skips the lookup.
		if (gUID!=null && !gUID.equals("")) 
		{
			this.read(gUID);
		}
	}

	public sqlite_sequence(Context con, CharSequence field, CharSequence key)
	{
		context = con;
		this.read(field, key);
	}

	/**
	* Create/Update a sqlite_sequence object to it's table in the database then return the key.
	* @return the name of the saved object.
	*/  
	public String save()
	{
		// A set name always routes to update, which changes seq for that table only.
		if (this.name != null && !this.name.equals("")) 
		{
			this.update();
			//update
			return this.name.toString();
		}
		else 
		{
			//create
			return this.create();
		}
	}

	public String create()
	{
		if (this.name == null || this.name.equals(""))
		{
			// Without a name, a GUID is used, so the inserted row carries a name no table has.
			this.name = Utilities.getGUID();
		}

		DBAccess dba = DBAccess.getInstance(context);
		dba.executeSQL("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)", 
			new String[] 
			{
				this.name!=null?this.name.toString():"", 
				this.seq!=null?this.seq.toString():""
			});
		return this.name.toString();
	}

	public void update(String dateTimeToUse)
	{

		DBAccess dba = DBAccess.getInstance(context);
		dba.executeSQL("UPDATE sqlite_sequence SET seq = ? WHERE name = ?", 
			new String[] 
			{
				this.seq!=null?this.seq.toString():"", 
				this.name.toString()
			});
	}

	public void update()
	{
		//should really check for transactional state and not update in a non-transaction.
		//should also check for dependencies. may use a stored proc to do that?

		DBAccess dba = DBAccess.getInstance(context);
		// Only seq changes; the name in the WHERE clause selects the row and must be non-null.
		dba.executeSQL("UPDATE sqlite_sequence SET seq = ? WHERE name = ?", 
			new String[] 
			{
				this.seq!=null?this.seq.toString():"", 
				this.name.toString()
			});
	}

	public void read(CharSequence gUID)
	{
		DBAccess dba = DBAccess.getInstance(context);
		Cursor c = dba.GetCursorForQuery("SELECT * FROM sqlite_sequence WHERE name = ?", new String[] { gUID.toString() });
		// Loads the first match only; with none the fields stay unchanged.
		while (c.moveToNext())
		{
			loadUserFromReader(c, this);
			break;
		}
		c.close();
	}

	public void read(CharSequence field, CharSequence key)
	{
		// field goes into the SQL text as a column name, while key is bound.
		String sql = "SELECT * FROM sqlite_sequence WHERE " + field + " = ?";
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
		// Unlike the other row classes, this removes the row instead of setting a Deleted flag.
		dba.executeSQL("DELETE FROM sqlite_sequence WHERE name = ?", 
				new String[] { gUID.toString() });
	}

	private static void loadUserFromReader(Cursor r, sqlite_sequence t)
	{
		// Column 0 is name and column 1 is seq, matching the INSERT order.
		t.name = r.getString(0);
		t.seq = r.getString(1);
	}

	public CharSequence getTableName()
	{
		return ("sqlite_sequence");
	}
}
