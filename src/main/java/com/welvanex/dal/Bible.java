/*
 * Each instance mirrors one Bibles row as CharSequence fields, and the constructors can optionally
 * load that row by id or by any single column. save() runs update() when BibleId is non-empty and
 * create() otherwise. create() generates an id if it is missing and stamps CreatedOn. The updates
 * rewrite every column except BibleId and CreatedOn. delete() only sets a Deleted flag.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

/**
 * Class: Bible
 * Data access object for rows of the Bibles table.
 */
public class Bible {

	/**
	 * Defaults to empty strings, so save() on a new object inserts it; a NULL column loaded from
	 * the database leaves the matching field null.
	 */
	public CharSequence BibleId = "",
    Translation = "",
    Description = "",
    Thumbnail = "",
    LargeImage = "",
    Url = "",
    CreatedOn = "",
    Abbreviation = "";

	public Context context;

	// Constructor
	public Bible(Context context){
		this.context = context;

	}

	public Bible(Context context, CharSequence id ){
		this.context = context;

		// A null or empty id skips the query and leaves every field at its default.
		if(id != null && !id.equals(""))
			this.read(id);
	}

	public Bible( Context context, CharSequence field, CharSequence value ){
		this.context = context;
		
		this.read(field, value);

	}
	
	public String save(){
		String tmpGuid = null;
		
		// A non-empty id always takes the update path, even when no row has that id.
		if(BibleId != null && !BibleId.equals(""))
		{
			// Update
			this.update();
			return BibleId.toString();
		}
		else
			tmpGuid = create();
		
		return tmpGuid;
	}

	public String create(){
		
		// Make sure the Guid is set if it isn't already
		if(BibleId == null || BibleId.equals(""))
			BibleId = Utilities.getGUID();
		
		this.CreatedOn = Utilities.getDateTime();

		String sql = "INSERT INTO Bibles (BibleId, Translation, Description, Thumbnail, LargeImage, Url, CreatedOn, Abbreviation) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		
		// Any null field is bound as "", so the insert never passes null arguments.
		DBAccess.getInstance(context).executeSQL(sql, new String[]{ (this.BibleId != null) ? this.BibleId.toString() : "",
    (this.Translation != null) ? this.Translation.toString() : "",
    (this.Description != null) ? this.Description.toString() : "",
    (this.Thumbnail != null) ? this.Thumbnail.toString() : "",
    (this.LargeImage != null) ? this.LargeImage.toString() : "",
    (this.Url != null) ? this.Url.toString() : "",
    (this.CreatedOn != null) ? this.CreatedOn.toString() : "",
    (this.Abbreviation != null) ? this.Abbreviation.toString() : "" });
		
		return this.BibleId.toString();
	}
	
	public void update(String user){
		String sql = "UPDATE Bibles SET Translation = ?, Description = ?, Thumbnail = ?, LargeImage = ?, Url = ?, Abbreviation = ? WHERE BibleId = ?";
		
		// Values follow the placeholder order, with the guid last; BibleId is not null-guarded, so
		// it must be set.
		DBAccess.getInstance(context).executeSQL(sql, new String[]{ (this.Translation != null) ? this.Translation.toString() : "",
    (this.Description != null) ? this.Description.toString() : "",
    (this.Thumbnail != null) ? this.Thumbnail.toString() : "",
    (this.LargeImage != null) ? this.LargeImage.toString() : "",
    (this.Url != null) ? this.Url.toString() : "",
    (this.Abbreviation != null) ? this.Abbreviation.toString() : "",
     this.BibleId.toString()});
	}
	
	public void update(){
		// CreatedOn is not in the SET list, so an update keeps the value written at insert time.
		String sql = "UPDATE Bibles SET Translation = ?, Description = ?, Thumbnail = ?, LargeImage = ?, Url = ?, Abbreviation = ? WHERE BibleId = ?";

		DBAccess.getInstance(context).executeSQL(sql, new String[]{ (this.Translation != null) ? this.Translation.toString() : "",
    (this.Description != null) ? this.Description.toString() : "",
    (this.Thumbnail != null) ? this.Thumbnail.toString() : "",
    (this.LargeImage != null) ? this.LargeImage.toString() : "",
    (this.Url != null) ? this.Url.toString() : "",
    (this.Abbreviation != null) ? this.Abbreviation.toString() : "",
     this.BibleId.toString()});
	}

	public void read( CharSequence id ){
		// Get data
		String query = "SELECT * FROM Bibles WHERE BibleId = ?";
		Cursor reader = DBAccess.getInstance(context).GetCursorForQuery(query, new String[] {id.toString()});

			// Only the first matching row is loaded; with no match, the fields keep their previous
			// values.
			if( reader.moveToNext() ){
				Bible.loadUserFromReader(reader, this);
			}

		reader.close();
	}
	
	public void read( CharSequence field, CharSequence value ){
		// Get data
		String query = "SELECT * FROM Bibles WHERE " + field + " = ?";
		Cursor reader = DBAccess.getInstance(context).GetCursorForQuery(query, new String[] {value.toString()});

			if( reader.moveToNext() ){
				Bible.loadUserFromReader(reader, this);
			}

		reader.close();
	}
	
	public static void delete(CharSequence id, Context context)
	{
		// A soft delete that marks the row Deleted and records the user name and time in
		// ModifiedBy and ModifiedOn, columns with no field in this class.
		DBAccess.getInstance(context).executeSQL("UPDATE Bibles SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE BibleId = ?", new String[]{ScriptureBrain.getInstance(context).sUserName, Utilities.getDateTime(), id.toString()} );
	}
	
	public CharSequence getTableName()
	{
		return "Bibles";
	}
	
	/**
	 * The mapping is by position, so it depends on SELECT * returning BibleId through Abbreviation
	 * as the table's first eight columns, in this order.
	 */
	private static void loadUserFromReader( Cursor reader, Bible bible ){

			bible.BibleId = reader.getString(0);
		bible.Translation = reader.getString(1);
		bible.Description = reader.getString(2);
		bible.Thumbnail = reader.getString(3);
		bible.LargeImage = reader.getString(4);
		bible.Url = reader.getString(5);
		bible.CreatedOn = reader.getString(6);
		bible.Abbreviation = reader.getString(7);

	}

}
