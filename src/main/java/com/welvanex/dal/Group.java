/*
 * Maps one row of the Groups table onto public CharSequence fields and persists it through the
 * shared DBAccess instance. save() sends a set GroupId to update() and a missing one to create().
 * create() stamps CreatedOn, ModifiedOn and Deleted = "0" before it inserts. The constructors that
 * take an id or a field name call read(), which copies the first matching row into the fields by
 * column position. The static delete() marks a group as deleted and leaves its row in place.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class Group
{

    //Properties
    public CharSequence  GroupId = "";
    /**
     * The fields start as empty strings, so a new Group goes down the create() path and never
     * binds a null value.
     */
    public CharSequence  AccessCode = "";
    public CharSequence  GroupName = "";
    public CharSequence  Description = "";
    public CharSequence  GroupImageId = "";
    public CharSequence  CreatedOn = "";
    public CharSequence  ModifiedOn = "";
    public CharSequence  Deleted = "";



    //Objects
    public Context context = null;



    public Group(Context context)
    {
        this.context = context;
    }
    /**
     * An empty or null GroupId skips read(), which leaves the object blank and ready to insert.
     */
    public Group(Context context, CharSequence GroupId)
    {
        this.context = context;

            
        if (GroupId != null && !GroupId.equals("")) {
            read(GroupId);
        }
    }
    /**
     * Looks a group up by any column, for example by AccessCode. The value must be non-null
     * because it is converted with toString().
     */
    public Group(Context context, CharSequence FieldName, CharSequence value)
    {
        this.context = context;
        read(FieldName, value);
    }
    
    /**
     * Returns the GroupId either way: the existing one after update(), or the one create()
     * assigns.
     */
    public String save()
    {
        // If the GroupId variable is assigned, do an update
        if (GroupId != null && !GroupId.equals("")) {
            update();
            return GroupId.toString();
        }
        else {
            return create();
        }    
    }

    public String create()
    {


        // A GroupId set by the caller is kept. A GUID is generated only for a null or empty id.
        if (GroupId == null || GroupId.equals(""))
            GroupId = Utilities.getGUID();

        // The timestamps and the Deleted flag are set on the object itself, so after the insert it
        // mirrors the stored row.
        CreatedOn = Utilities.getDateTime();
        ModifiedOn = Utilities.getDateTime();
        Deleted = "0";

        DBAccess con = DBAccess.getInstance(context);

        // Eight values are bound to the eight columns in the listed order, and null fields become
        // empty strings.
        con.executeSQL("INSERT INTO Groups (GroupId, AccessCode, GroupName, Description, GroupImageId, CreatedOn, ModifiedOn, Deleted) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new String[] {
            GroupId != null ? GroupId.toString() : "",
            AccessCode != null ? AccessCode.toString() : "",
            GroupName != null ? GroupName.toString() : "",
            Description != null ? Description.toString() : "",
            GroupImageId != null ? GroupImageId.toString() : "",
            CreatedOn != null ? CreatedOn.toString() : "",
            ModifiedOn != null ? ModifiedOn.toString() : "",
            Deleted != null ? Deleted.toString() : "",
        });
        return GroupId.toString();
    }

    /**
     * The given string is stored in ModifiedOn and written to the row. No current time is taken
     * here.
     */
    public void  update(String modifiedBy)
    {
        this.ModifiedOn = modifiedBy;
        DBAccess con = DBAccess.getInstance(context);

        // CreatedOn is not updated, so the creation time survives every save. GroupId fills the
        // final WHERE placeholder.
        con.executeSQL("UPDATE Groups SET AccessCode = ?, GroupName = ?, Description = ?, GroupImageId = ?, ModifiedOn = ?, Deleted = ? WHERE GroupId = ?", new String[] {
            AccessCode != null ? AccessCode.toString() : "",
            GroupName != null ? GroupName.toString() : "",
            Description != null ? Description.toString() : "",
            GroupImageId != null ? GroupImageId.toString() : "",
            ModifiedOn != null ? ModifiedOn.toString() : "",
            Deleted != null ? Deleted.toString() : "",
GroupId.toString()
        });

    }

    public void  update()
    {

        // Refreshes ModifiedOn to the current time on the object before writing it to the row.
        ModifiedOn = Utilities.getDateTime();

        DBAccess con = DBAccess.getInstance(context);

        con.executeSQL("UPDATE Groups SET AccessCode = ?, GroupName = ?, Description = ?, GroupImageId = ?, ModifiedOn = ?, Deleted = ? WHERE GroupId = ?", new String[] {
            AccessCode != null ? AccessCode.toString() : "",
            GroupName != null ? GroupName.toString() : "",
            Description != null ? Description.toString() : "",
            GroupImageId != null ? GroupImageId.toString() : "",
            ModifiedOn != null ? ModifiedOn.toString() : "",
            Deleted != null ? Deleted.toString() : "",
GroupId.toString()
        });

    }

    public void read(CharSequence GroupId)
    {

        DBAccess con = DBAccess.getInstance(context);

        Cursor c = con.GetCursorForQuery("SELECT * FROM Groups WHERE GroupId = ?", new String[] {GroupId.toString()});
        // Only the first row is copied. With no match, the previous field values remain.
        if (c.moveToNext())
        {
            loadUserFromReader(c, this);
        }

        c.close();

    }
    public void read(CharSequence FieldName, CharSequence value)
    {

        // FieldName is inserted into the SQL text and must be a column of Groups. Only value is
        // bound.
        String whereClause = "SELECT * FROM Groups WHERE " + FieldName + " = ?";

        DBAccess con = DBAccess.getInstance(context);

        Cursor c = con.GetCursorForQuery(whereClause, new String[] {value.toString()});
        if (c.moveToNext())
        {
            loadUserFromReader(c, this);
        }

        c.close();

    }
    public static void delete(CharSequence GroupId, Context context)
    {

        DBAccess con = DBAccess.getInstance(context);

        ScriptureBrain brain = ScriptureBrain.getInstance(context);

        // Soft delete: sets Deleted = 1 with the current user name and time. read() does not
        // filter on Deleted and still finds the row.
        con.executeSQL("UPDATE Groups SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE GroupId = ?", new String[] {
            brain.sUserName,
            Utilities.getDateTime(),
            GroupId.toString()
        });

    }
    /**
     * Columns 0 to 7 are read by position and must follow the order GroupId, AccessCode,
     * GroupName, Description, GroupImageId, CreatedOn, ModifiedOn, Deleted.
     */
    private static void loadUserFromReader(Cursor c, Group group)
    {

        group.GroupId = c.getString(0);
        group.AccessCode = c.getString(1);
        group.GroupName = c.getString(2);
        group.Description = c.getString(3);
        group.GroupImageId = c.getString(4);
        group.CreatedOn = c.getString(5);
        group.ModifiedOn = c.getString(6);
        group.Deleted = c.getString(7);


    }

    public CharSequence getTableName()
    {
        return "Groups";
    }
}
