/*
 * Maps one row of the GroupsXCollections table to an object with six public text fields. The
 * constructors or read load the object, and save, create or update write it back. save chooses
 * insert or update by whether GroupXCollectionId is null or empty, so a new object gets an id on
 * its first save and keeps it afterward. Every database call gets the DBAccess instance from the
 * stored context, so context must be set first.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class GroupsXCollection {

    public GroupsXCollection(Context c) { this.context = c; }
    /**
     * A null or empty id skips the query, so every field keeps its empty default.
     */
    public GroupsXCollection(Context c, CharSequence id) { this.context = c; if (id != null && !id.equals("")) { this.read(id); }  }
    /**
     * Always queries, and if no row matches, the fields keep their empty defaults.
     */
    public GroupsXCollection(Context c, CharSequence column, CharSequence value) { this.context = c;  this.read(column,  value); }

	/**
	 * Empty means the object is not yet stored: save then routes to create, which assigns a
	 * generated id.
	 */
	public CharSequence GroupXCollectionId = "";
	public CharSequence GroupId = "";
	public CharSequence CategoryGuid = "";
	public CharSequence CategoryName = "";
	public CharSequence Selected = "";
	public CharSequence Owner = "";

    public Context context;

    public String save()
    {
        // Example: a new object with GroupXCollectionId "" goes to create, which assigns an id,
        // inserts the row and returns the id. An object loaded by id goes to update and returns
        // its existing id.
        if (this.GroupXCollectionId == null || this.GroupXCollectionId.equals(""))
        {
            return this.create();
        }
        else
        {
            this.update();
            return this.GroupXCollectionId.toString();
        }
    }

    public String create()
    {
        // An id set by the caller is kept, so create can insert a row under a chosen id.
        if (this.GroupXCollectionId == null || this.GroupXCollectionId.equals(""))
        {
            this.GroupXCollectionId = Utilities.getGUID();
        }
        DBAccess dbAccess = DBAccess.getInstance(this.context);
        // Nulls become empty strings so each of the six placeholders is bound, in the same order
        // as the INSERT column list.
        String[] args = {(this.GroupXCollectionId==null?"":this.GroupXCollectionId.toString())
							,(this.GroupId==null?"":this.GroupId.toString())
							,(this.CategoryGuid==null?"":this.CategoryGuid.toString())
							,(this.CategoryName==null?"":this.CategoryName.toString())
							,(this.Selected==null?"":this.Selected.toString())
							,(this.Owner==null?"":this.Owner.toString())
							};
        dbAccess.executeSQL("INSERT INTO GroupsXCollections (GroupXCollectionId, GroupId, CategoryGuid, CategoryName, Selected, Owner) VALUES (?, ?, ?, ?, ?, ?)", args);

        return this.GroupXCollectionId.toString();
    }
    
    
    // This table has no ModifiedOn column written here, so the timestamp is not used.
    public void update(String modifiedOn)
    {
        DBAccess dbAccess = DBAccess.getInstance(this.context);

        // The id goes last because it binds the WHERE placeholder. It is not null-guarded, so
        // GroupXCollectionId must already be set.
        String[] args = {(this.GroupId==null?"":this.GroupId.toString())
							,(this.CategoryGuid==null?"":this.CategoryGuid.toString())
							,(this.CategoryName==null?"":this.CategoryName.toString())
							,(this.Selected==null?"":this.Selected.toString())
							,(this.Owner==null?"":this.Owner.toString())
							,(this.GroupXCollectionId.toString())};
        dbAccess.executeSQL("UPDATE GroupsXCollections SET GroupId = ?, CategoryGuid = ?, CategoryName = ?, Selected = ?, Owner = ? WHERE GroupXCollectionId = ?", args);
    }
    
    public void update()
    {
        DBAccess dbAccess = DBAccess.getInstance(this.context);

        // Same binding order as update(String): five SET values, then the id. An id that matches
        // no row changes nothing.
        String[] args = {(this.GroupId==null?"":this.GroupId.toString())
							,(this.CategoryGuid==null?"":this.CategoryGuid.toString())
							,(this.CategoryName==null?"":this.CategoryName.toString())
							,(this.Selected==null?"":this.Selected.toString())
							,(this.Owner==null?"":this.Owner.toString())
							,(this.GroupXCollectionId.toString())};
        dbAccess.executeSQL("UPDATE GroupsXCollections SET GroupId = ?, CategoryGuid = ?, CategoryName = ?, Selected = ?, Owner = ? WHERE GroupXCollectionId = ?", args);
    }

    public void read(CharSequence id)
    {
        String query = "SELECT * FROM GroupsXCollections WHERE GroupXCollectionId = ?";
        DBAccess dbAccess = DBAccess.getInstance(this.context);
        String[] args = {id.toString()};
        Cursor cursor = dbAccess.GetCursorForQuery(query, args);
        // Only the first matching row is loaded. With no match, the object keeps its current field
        // values.
        if (cursor.moveToNext())
        {
            loadUserFromReader(cursor, this);
        }
        cursor.close();
    }

    public void read(CharSequence column, CharSequence value)
    {
        // column goes into the SQL text and must name a column of GroupsXCollections. Only value
        // is bound as a parameter.
        String query = "SELECT * FROM GroupsXCollections WHERE " + column + " = ?";
        DBAccess dbAccess = DBAccess.getInstance(this.context);
        String[] args = {value.toString()};
        Cursor cursor = dbAccess.GetCursorForQuery(query, args);
        if (cursor.moveToNext())
        {
            loadUserFromReader(cursor, this);
        }
        cursor.close();
    }


    // Soft delete: the row is only flagged as deleted.
    public static void delete(CharSequence id, Context context)
    {
        DBAccess dbAccess = DBAccess.getInstance(context);
        // Bound in order to ModifiedBy, ModifiedOn and the WHERE id. The user name comes from the
        // ScriptureBrain instance for this context.
        String[] args = {ScriptureBrain.getInstance(context).sUserName
            ,Utilities.getDateTime()
            ,id.toString()
        };
        dbAccess.executeSQL("UPDATE GroupsXCollections SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE GroupXCollectionId = ?", args);
    }

    private static void loadUserFromReader(Cursor cursor, GroupsXCollection theItem)
    {
        // Columns are read by index 0 to 5 from SELECT *, so this relies on the table returning
        // GroupXCollectionId, GroupId, CategoryGuid, CategoryName, Selected and Owner in that
        // order.
        theItem.GroupXCollectionId = cursor.getString(0);
theItem.GroupId = cursor.getString(1);
theItem.CategoryGuid = cursor.getString(2);
theItem.CategoryName = cursor.getString(3);
theItem.Selected = cursor.getString(4);
theItem.Owner = cursor.getString(5);

    }

    public CharSequence getTableName()
    {
        return "GroupsXCollections";
    }

}
