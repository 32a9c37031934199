/*
 * Each instance mirrors one Badges row as CharSequence fields, and the constructors can optionally
 * load that row by guid or by any single column. save() runs update() when BadgeGuid is non-empty
 * and create() otherwise. create() generates the guid if it is missing and stamps both timestamps.
 * delete() only sets a Deleted flag. All SQL goes through the DBAccess singleton with bound
 * values; the one exception is the column name in read(field, value).
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

/**
 * Class: Badge
 * Data access object for rows of the Badges table.
 */
public class Badge {

	/**
	 * Defaults to empty strings, so save() on a new object takes the insert path.
	 * loadUserFromReader may set these fields to null when a column is NULL.
	 */
	public CharSequence BadgeGuid = "",
    Title = "",
    PointValue = "",
    Description = "",
    ImageUrl = "",
    DisplayIndex = "",
    CreatedOn = "",
    ModifiedOn = "";
	
	public Context context;

	// Constructor
	public Badge(Context context){
		this.context = context;

	}

	public Badge(Context context, CharSequence guid ){
		this.context = context;

		// A null or empty guid skips the query and leaves every field at its default.
		if(guid != null && !guid.equals(""))
			this.read(guid);
	}

	public Badge( Context context, CharSequence field, CharSequence value ){
		this.context = context;
		
		// Runs the lookup without checking its arguments, so both field and value must be
		// non-null.
		this.read(field, value);

	}
	
	public String save(){
		String tmpGuid = null;
		
		// A non-empty guid always takes the update path, even when no row has that guid, in which
		// case the UPDATE matches zero rows.
		if(BadgeGuid != null && !BadgeGuid.equals(""))
		{
			// Update
			this.update();
			return BadgeGuid.toString();
		}
		else
			tmpGuid = create();
		
		return tmpGuid;
	}

	public String create(){
		
		// Make sure the Guid is set if it isn't already
		if(BadgeGuid == null || BadgeGuid.equals(""))
			BadgeGuid = Utilities.getGUID();
		
		// CreatedOn and ModifiedOn come from two separate calls to Utilities.getDateTime().
		this.CreatedOn = Utilities.getDateTime();
		this.ModifiedOn = Utilities.getDateTime();

		String sql = "INSERT INTO Badges (BadgeGuid, Title, PointValue, Description, ImageUrl, DisplayIndex, CreatedOn, ModifiedOn) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		
		// Any null field is bound as "", so the insert never passes null arguments.
		DBAccess.getInstance(context).executeSQL(sql, new String[]{ (this.BadgeGuid != null) ? this.BadgeGuid.toString() : "",
    (this.Title != null) ? this.Title.toString() : "",
    (this.PointValue != null) ? this.PointValue.toString() : "",
    (this.Description != null) ? this.Description.toString() : "",
    (this.ImageUrl != null) ? this.ImageUrl.toString() : "",
    (this.DisplayIndex != null) ? this.DisplayIndex.toString() : "",
    (this.CreatedOn != null) ? this.CreatedOn.toString() : "",
    (this.ModifiedOn != null) ? this.ModifiedOn.toString() : "" });
		
		return this.BadgeGuid.toString();
	}
	
	public void update(String user){
		// This overload stores the given argument in ModifiedOn, where update() stores the current
		// time, and then runs the same statement.
		this.ModifiedOn = user;
		String sql = "UPDATE Badges SET Title = ?, PointValue = ?, Description = ?, ImageUrl = ?, DisplayIndex = ?, ModifiedOn = ? WHERE BadgeGuid = ?";
		
		// Values must follow the placeholder order, with the six SET values first and the guid
		// last; BadgeGuid has no null guard here, so it must be set.
		DBAccess.getInstance(context).executeSQL(sql, new String[]{ (this.Title != null) ? this.Title.toString() : "",
    (this.PointValue != null) ? this.PointValue.toString() : "",
    (this.Description != null) ? this.Description.toString() : "",
    (this.ImageUrl != null) ? this.ImageUrl.toString() : "",
    (this.DisplayIndex != null) ? this.DisplayIndex.toString() : "",
    (this.ModifiedOn != null) ? this.ModifiedOn.toString() : "",
     this.BadgeGuid.toString()});
	}
	
	public void update(){
		this.ModifiedOn = Utilities.getDateTime();
		String sql = "UPDATE Badges SET Title = ?, PointValue = ?, Description = ?, ImageUrl = ?, DisplayIndex = ?, ModifiedOn = ? WHERE BadgeGuid = ?";

		DBAccess.getInstance(context).executeSQL(sql, new String[]{ (this.Title != null) ? this.Title.toString() : "",
    (this.PointValue != null) ? this.PointValue.toString() : "",
    (this.Description != null) ? this.Description.toString() : "",
    (this.ImageUrl != null) ? this.ImageUrl.toString() : "",
    (this.DisplayIndex != null) ? this.DisplayIndex.toString() : "",
    (this.ModifiedOn != null) ? this.ModifiedOn.toString() : "",
     this.BadgeGuid.toString()});
	}

	public void read( CharSequence guid ){
		// Get data
		String query = "SELECT * FROM Badges WHERE BadgeGuid = ?";
		Cursor reader = DBAccess.getInstance(context).GetCursorForQuery(query, new String[] {guid.toString()});

			// Only the first matching row is loaded; with no match, the fields keep their previous
			// values.
			if( reader.moveToNext() ){
				Badge.loadUserFromReader(reader, this);
			}

		reader.close();
	}
	
	public void read( CharSequence field, CharSequence value ){
		// Get data
		String query = "SELECT * FROM Badges WHERE " + field + " = ?";
		Cursor reader = DBAccess.getInstance(context).GetCursorForQuery(query, new String[] {value.toString()});

			if( reader.moveToNext() ){
				Badge.loadUserFromReader(reader, this);
			}

		reader.close();
	}
	
	public static void delete(CharSequence guid, Context context)
	{
		// A soft delete that marks the row Deleted and records the user name and time in
		// ModifiedBy and ModifiedOn, columns this class does not mirror.
		DBAccess.getInstance(context).executeSQL("UPDATE Badges SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE BadgeGuid = ?", new String[]{ScriptureBrain.getInstance(context).sUserName, Utilities.getDateTime(), guid.toString()} );
	}
	
	public CharSequence getTableName()
	{
		return "Badges";
	}
	
	/**
	 * The mapping is by position, so it depends on SELECT * returning BadgeGuid through ModifiedOn
	 * as the table's first eight columns, in this order.
	 */
	private static void loadUserFromReader( Cursor reader, Badge badge ){

			badge.BadgeGuid = reader.getString(0);
		badge.Title = reader.getString(1);
		badge.PointValue = reader.getString(2);
		badge.Description = reader.getString(3);
		badge.ImageUrl = reader.getString(4);
		badge.DisplayIndex = reader.getString(5);
		badge.CreatedOn = reader.getString(6);
		badge.ModifiedOn = reader.getString(7);

	}

}
