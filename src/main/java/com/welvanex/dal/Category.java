/*
 * Maps one row of the Categories table onto public CharSequence fields and writes it back through
 * the shared DBAccess instance. save() sends an object with a non-empty CategoryGUID to update()
 * and any other object to create(). create() stamps CreatedOn, ModifiedOn and Deleted before it
 * inserts. The constructors that take an id or a field name call read(), which copies the first
 * matching row into the fields by column position. The static delete() flags a row by GUID instead
 * of removing it, and ParentCategoryGUID lets one category point at another.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class Category
{

    //Properties
    public CharSequence  CategoryGUID = "";
    /**
     * The fields default to empty strings, so an unsaved object takes the create() path in save()
     * and never binds null.
     */
    public CharSequence  CategoryName = "";
    public CharSequence  Description = "";
    public CharSequence  IsPublic = "";
    public CharSequence  SourceCategoryGUID = "";
    public CharSequence  UserName = "";
    public CharSequence  CreatedOn = "";
    public CharSequence  ModifiedOn = "";
    public CharSequence  Deleted = "";
    public CharSequence  ParentCategoryGUID = "";



    //Objects
    public Context context = null;



    public Category(Context context)
    {
        this.context = context;
    }
    /**
     * A null or empty GUID skips read(), which leaves the object ready to be inserted by save().
     */
    public Category(Context context, CharSequence CategoryGUID)
    {
        this.context = context;

            
        if (CategoryGUID != null && !CategoryGUID.equals("")) {
            read(CategoryGUID);
        }
    }
    /**
     * Loads by an arbitrary column. The value must be non-null, because read(FieldName, value)
     * calls toString() on it.
     */
    public Category(Context context, CharSequence FieldName, CharSequence value)
    {
        this.context = context;
        read(FieldName, value);
    }
    
    /**
     * Returns the GUID on both paths: the existing one after update(), or the one create()
     * assigns.
     */
    public String save()
    {
        // If the CategoryGUID variable is assigned, do an update
        if (CategoryGUID != null && !CategoryGUID.equals("")) {
            update();
            return CategoryGUID.toString();
        }
        else {
            return create();
        }    
    }

    public String create()
    {


        // A caller-supplied CategoryGUID is kept. A new GUID is generated only when it is null or
        // empty.
        if (CategoryGUID == null || CategoryGUID.equals(""))
            CategoryGUID = Utilities.getGUID();

        // The timestamps and Deleted = "0" are set on the object before the insert, so the
        // in-memory copy matches the stored row afterwards.
        CreatedOn = Utilities.getDateTime();
        ModifiedOn = Utilities.getDateTime();
        Deleted = "0";

        DBAccess con = DBAccess.getInstance(context);

        // The bind array follows the column list one-for-one, ten values for ten placeholders,
        // with a null field sent as an empty string.
        con.executeSQL("INSERT INTO Categories (CategoryGUID, CategoryName, Description, IsPublic, SourceCategoryGUID, UserName, CreatedOn, ModifiedOn, Deleted, ParentCategoryGuid) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] {
            CategoryGUID != null ? CategoryGUID.toString() : "",
            CategoryName != null ? CategoryName.toString() : "",
            Description != null ? Description.toString() : "",
            IsPublic != null ? IsPublic.toString() : "",
            SourceCategoryGUID != null ? SourceCategoryGUID.toString() : "",
            UserName != null ? UserName.toString() : "",
            CreatedOn != null ? CreatedOn.toString() : "",
            ModifiedOn != null ? ModifiedOn.toString() : "",
            Deleted != null ? Deleted.toString() : "",
            ParentCategoryGUID != null ? ParentCategoryGUID.toString() : "",
        });
        return CategoryGUID.toString();
    }

    /**
     * The given string is stored in ModifiedOn and written to that column. No current time is
     * taken here, unlike in update().
     */
    public void  update(String modifiedBy)
    {
        this.ModifiedOn = modifiedBy;
        DBAccess con = DBAccess.getInstance(context);

        // CreatedOn is not in the SET list, so it keeps its value from creation. CategoryGUID is
        // bound last for the WHERE clause.
        con.executeSQL("UPDATE Categories SET CategoryName = ?, Description = ?, IsPublic = ?, SourceCategoryGUID = ?, UserName = ?, ModifiedOn = ?, Deleted = ?, ParentCategoryGuid = ? WHERE CategoryGUID = ?", new String[] {
            CategoryName != null ? CategoryName.toString() : "",
            Description != null ? Description.toString() : "",
            IsPublic != null ? IsPublic.toString() : "",
            SourceCategoryGUID != null ? SourceCategoryGUID.toString() : "",
            UserName != null ? UserName.toString() : "",
            ModifiedOn != null ? ModifiedOn.toString() : "",
            Deleted != null ? Deleted.toString() : "",
            ParentCategoryGUID != null ? ParentCategoryGUID.toString() : "",
CategoryGUID.toString()
        });

    }

    public void  update()
    {

        // Stamps the current time on both the object and the row on every update.
        ModifiedOn = Utilities.getDateTime();

        DBAccess con = DBAccess.getInstance(context);

        con.executeSQL("UPDATE Categories SET CategoryName = ?, Description = ?, IsPublic = ?, SourceCategoryGUID = ?, UserName = ?, ModifiedOn = ?, Deleted = ?, ParentCategoryGuid = ? WHERE CategoryGUID = ?", new String[] {
            CategoryName != null ? CategoryName.toString() : "",
            Description != null ? Description.toString() : "",
            IsPublic != null ? IsPublic.toString() : "",
            SourceCategoryGUID != null ? SourceCategoryGUID.toString() : "",
            UserName != null ? UserName.toString() : "",
            ModifiedOn != null ? ModifiedOn.toString() : "",
            Deleted != null ? Deleted.toString() : "",
            ParentCategoryGUID != null ? ParentCategoryGUID.toString() : "",
CategoryGUID.toString()
        });

    }

    public void read(CharSequence CategoryGUID)
    {

        DBAccess con = DBAccess.getInstance(context);

        Cursor c = con.GetCursorForQuery("SELECT * FROM Categories WHERE CategoryGUID = ?", new String[] {CategoryGUID.toString()});
        // Only the first matching row is read. When nothing matches, the fields keep their
        // previous values.
        if (c.moveToNext())
        {
            loadUserFromReader(c, this);
        }

        c.close();

    }
    public void read(CharSequence FieldName, CharSequence value)
    {

        // FieldName becomes part of the SQL text and must be a column of Categories. Only value is
        // passed as a bound argument.
        String whereClause = "SELECT * FROM Categories WHERE " + FieldName + " = ?";

        DBAccess con = DBAccess.getInstance(context);

        Cursor c = con.GetCursorForQuery(whereClause, new String[] {value.toString()});
        if (c.moveToNext())
        {
            loadUserFromReader(c, this);
        }

        c.close();

    }
    public static void delete(CharSequence CategoryGUID, Context context)
    {

        DBAccess con = DBAccess.getInstance(context);

        ScriptureBrain brain = ScriptureBrain.getInstance(context);

        // Soft delete: the row keeps its data and is flagged Deleted = 1 with the current user
        // name and time. Both read() methods still return it.
        con.executeSQL("UPDATE Categories SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE CategoryGUID = ?", new String[] {
            brain.sUserName,
            Utilities.getDateTime(),
            CategoryGUID.toString()
        });

    }
    /**
     * Reads columns 0 to 9 by position. The table's column order must match the field order shown
     * here, or values land in the wrong fields.
     */
    private static void loadUserFromReader(Cursor c, Category category)
    {

        category.CategoryGUID = c.getString(0);
        category.CategoryName = c.getString(1);
        category.Description = c.getString(2);
        category.IsPublic = c.getString(3);
        category.SourceCategoryGUID = c.getString(4);
        category.UserName = c.getString(5);
        category.CreatedOn = c.getString(6);
        category.ModifiedOn = c.getString(7);
        category.Deleted = c.getString(8);
        category.ParentCategoryGUID = c.getString(9);


    }

    public CharSequence getTableName()
    {
        return "Categories";
    }
}
