/*
 * Maps one row of the BooksOfTheBible table onto public CharSequence fields and writes them back
 * through the shared DBAccess instance. A caller fills the fields and then calls save(). save()
 * runs update() when BookId is non-empty and create() when it is not. The constructors that take
 * an id or a field name load a row through read(), and loadUserFromReader copies that row into the
 * fields by column position. The static delete() flags a row by id rather than removing it.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

public class BooksOfTheBible
{

    //Properties
    public CharSequence  BookId = "";
    /**
     * The fields start as empty strings rather than null, so a new object sent to save() goes down
     * the create() path.
     */
    public CharSequence  BookName = "";
    public CharSequence  DisplayIndex = "";
    public CharSequence  ShowInList = "";



    //Objects
    public Context context = null;



    public BooksOfTheBible(Context context)
    {
        this.context = context;
    }
    /**
     * A null or empty id skips the lookup and leaves every field at its empty default, so a later
     * save() inserts a new row.
     */
    public BooksOfTheBible(Context context, CharSequence BookId)
    {
        this.context = context;

            
        if (BookId != null && !BookId.equals("")) {
            read(BookId);
        }
    }
    /**
     * The value must be non-null, because read(FieldName, value) calls value.toString().
     */
    public BooksOfTheBible(Context context, CharSequence FieldName, CharSequence value)
    {
        this.context = context;
        read(FieldName, value);
    }
    
    /**
     * Returns the row's id on both paths. For BookId "abc", update() runs and "abc" is returned.
     * For an empty BookId, create() makes a GUID and returns it.
     */
    public String save()
    {
        // If the BookId variable is assigned, do an update
        if (BookId != null && !BookId.equals("")) {
            update();
            return BookId.toString();
        }
        else {
            return create();
        }    
    }

    public String create()
    {


        // A preset BookId is kept, so a caller can insert a row with a chosen key. A GUID is
        // generated only when BookId is null or empty.
        if (BookId == null || BookId.equals(""))
            BookId = Utilities.getGUID();

        DBAccess con = DBAccess.getInstance(context);

        // Each ? takes the String at the same position, in column order. A null field is bound as
        // an empty string.
        con.executeSQL("INSERT INTO BooksOfTheBible (BookId, BookName, DisplayIndex, ShowInList) VALUES (?, ?, ?, ?)", new String[] {
            BookId != null ? BookId.toString() : "",
            BookName != null ? BookName.toString() : "",
            DisplayIndex != null ? DisplayIndex.toString() : "",
            ShowInList != null ? ShowInList.toString() : "",
        });
        return BookId.toString();
    }

    /**
     * Writes the same columns as update(), keyed on BookId. BookId must be non-null, because it is
     * converted with toString().
     */
    public void  update(String modifiedBy)
    {
        DBAccess con = DBAccess.getInstance(context);

        con.executeSQL("UPDATE BooksOfTheBible SET BookName = ?, DisplayIndex = ?, ShowInList = ? WHERE BookId = ?", new String[] {
            BookName != null ? BookName.toString() : "",
            DisplayIndex != null ? DisplayIndex.toString() : "",
            ShowInList != null ? ShowInList.toString() : "",
BookId.toString()
        });

    }

    public void  update()
    {


        DBAccess con = DBAccess.getInstance(context);

        // BookId is left out of the SET list and is bound last to fill the WHERE placeholder.
        con.executeSQL("UPDATE BooksOfTheBible SET BookName = ?, DisplayIndex = ?, ShowInList = ? WHERE BookId = ?", new String[] {
            BookName != null ? BookName.toString() : "",
            DisplayIndex != null ? DisplayIndex.toString() : "",
            ShowInList != null ? ShowInList.toString() : "",
BookId.toString()
        });

    }

    public void read(CharSequence BookId)
    {

        DBAccess con = DBAccess.getInstance(context);

        Cursor c = con.GetCursorForQuery("SELECT * FROM BooksOfTheBible WHERE BookId = ?", new String[] {BookId.toString()});
        // Only the first matching row is copied. When nothing matches, the fields keep whatever
        // they held before.
        if (c.moveToNext())
        {
            loadUserFromReader(c, this);
        }

        c.close();

    }
    public void read(CharSequence FieldName, CharSequence value)
    {

        // FieldName is spliced into the SQL text, so it must name a column of this table. Only
        // value is bound as a parameter.
        String whereClause = "SELECT * FROM BooksOfTheBible WHERE " + FieldName + " = ?";

        DBAccess con = DBAccess.getInstance(context);

        Cursor c = con.GetCursorForQuery(whereClause, new String[] {value.toString()});
        if (c.moveToNext())
        {
            loadUserFromReader(c, this);
        }

        c.close();

    }
    public static void delete(CharSequence BookId, Context context)
    {

        DBAccess con = DBAccess.getInstance(context);

        ScriptureBrain brain = ScriptureBrain.getInstance(context);

        // The row is kept and marked Deleted = 1, together with the current user name from
        // ScriptureBrain and the current time. read() does not filter on Deleted, so it still
        // finds the row.
        con.executeSQL("UPDATE BooksOfTheBible SET Deleted = 1, ModifiedBy = ?, ModifiedOn = ? WHERE BookId = ?", new String[] {
            brain.sUserName,
            Utilities.getDateTime(),
            BookId.toString()
        });

    }
    /**
     * Copies columns 0 to 3 by position, so the order of the table's columns from SELECT * must be
     * BookId, BookName, DisplayIndex, ShowInList.
     */
    private static void loadUserFromReader(Cursor c, BooksOfTheBible booksofthebible)
    {

        booksofthebible.BookId = c.getString(0);
        booksofthebible.BookName = c.getString(1);
        booksofthebible.DisplayIndex = c.getString(2);
        booksofthebible.ShowInList = c.getString(3);


    }

    public CharSequence getTableName()
    {
        return "BooksOfTheBible";
    }
}
