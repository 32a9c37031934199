/*
 * Maps one row of the DBSync table, which holds a user name, sync date and device id under a
 * DBSyncId key, onto public fields. The shared DBAccess instance reads and writes that row. save()
 * updates the row when DBSyncId is set and inserts one otherwise. The constructors that take an id
 * or a field name call read(), which copies the first matching row by column position. The static
 * delete() flags a row instead of removing it.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class DBSync
{

    //Properties
    public CharSequence  DBSyncId = "";
    /**
     * Empty-string defaults mean a fresh object is inserted by save() and binds no nulls.
     */
    public CharSequence  UserName = "";
    public CharSequence  SyncDate = "";
    public CharSequence  DeviceId = "";



    //Objects
    public Context context = null;



    public DBSync(Context context)
    {
        this.context = context;
    }
    /**
     * A null or empty id skips the lookup, so the object stays blank until it is filled and saved.
     */
    public DBSync(Context context, CharSequence DBSyncId)
    {
        this.context = context;

            
        if (DBSyncId != null && !DBSyncId.equals("")) {
            read(DBSyncId);
        }
    }
    public DBSync(Context context, CharSequence FieldName, CharSequence value)
    {
        this.context = context;
        read(FieldName, value);
    }
    
    /**
     * Returns DBSyncId after update(), or the id that create() generated or kept.
     */
    public String save()
    {
        // If the DBSyncId variable is assigned, do an update
        if (DBSyncId != null && !DBSyncId.equals("")) {
            update();
            return DBSyncId.toString();
        }
        else {
            return create();
        }    
    }

    public String create()
    {


        // A preset DBSyncId is kept. Only a null or empty one is replaced with a GUID.
        if (DBSyncId == null || DBSyncId.equals(""))
            DBSyncId = Utilities.getGUID();

        DBAccess con = DBAccess.getInstance(context);

        // Binds values in column order. No timestamp is set here, so SyncDate must be filled in by
        // the caller.
        con.executeSQL("INSERT INTO DBSync (DBSyncId, UserName, SyncDate, DeviceId) VALUES (?, ?, ?, ?)", new String[] {
            DBSyncId != null ? DBSyncId.toString() : "",
            UserName != null ? UserName.toString() : "",
            SyncDate != null ? SyncDate.toString() : "",
            DeviceId != null ? DeviceId.toString() : "",
        });
        return DBSyncId.toString();
    }

    /**
     * Same statement as update(). DBSyncId must be non-null because it is bound through
     * toString().
     */
    public void  update(String modifiedBy)
    {
        DBAccess con = DBAccess.getInstance(context);

        con.executeSQL("UPDATE DBSync SET UserName = ?, SyncDate = ?, DeviceId = ? WHERE DBSyncId = ?", new String[] {
            UserName != null ? UserName.toString() : "",
            SyncDate != null ? SyncDate.toString() : "",
            DeviceId != null ? DeviceId.toString() : "",
DBSyncId.toString()
        });

    }

    public void  update()
    {


        DBAccess con = DBAccess.getInstance(context);

        con.executeSQL("UPDATE DBSync SET UserName = ?, SyncDate = ?, DeviceId = ? WHERE DBSyncId = ?", new String[] {
            UserName != null ? UserName.toString() : "",
            SyncDate != null ? SyncDate.toString() : "",
            DeviceId != null ? DeviceId.toString() : "",
DBSyncId.toString()
        });

    }

    public void read(CharSequence DBSyncId)
    {

        DBAccess con = DBAccess.getInstance(context);

        Cursor c = con.GetCursorForQuery("SELECT * FROM DBSync WHERE DBSyncId = ?", new String[] {DBSyncId.toString()});
        // Copies only the first matching row. When nothing matches, the fields are left unchanged.
        if (c.moveToNext())
        {
            loadUserFromReader(c, this);
        }

        c.close();

    }
    public void read(CharSequence FieldName, CharSequence value)
    {

        // FieldName is concatenated into the query and must be a DBSync column. value is bound,
        // and it must be non-null.
        String whereClause = "SELECT * FROM DBSync WHERE " + FieldName + " = ?";

        DBAccess con = DBAccess.getInstance(context);

        Cursor c = con.GetCursorForQuery(whereClause, new String[] {value.toString()});
        if (c.moveToNext())
        {
            loadUserFromReader(c, this);
        }

        c.close();

    }
    public static void delete(CharSequence DBSyncId, Context context)
    {

        DBAccess con = DBAccess.getInstance(context);

        ScriptureBrain brain = ScriptureBrain.getInstance(context);

        // Marks the row Deleted = 1 with the ScriptureBrain user name and the current time, and
        // keeps the row in the table.
        con.executeSQL("UPDATE DBSync SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE DBSyncId = ?", new String[] {
            brain.sUserName,
            Utilities.getDateTime(),
            DBSyncId.toString()
        });

    }
    /**
     * Positions 0 to 3 must line up with the table's column order for SELECT *.
     */
    private static void loadUserFromReader(Cursor c, DBSync dbsync)
    {

        dbsync.DBSyncId = c.getString(0);
        dbsync.UserName = c.getString(1);
        dbsync.SyncDate = c.getString(2);
        dbsync.DeviceId = c.getString(3);


    }

    public CharSequence getTableName()
    {
        return "DBSync";
    }
}
