package com.welvanex.fenvomex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.welvanex.android.extensions.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper over a database file shipped in assets. onCreate and onUpgrade do nothing and the version
 * stays at 1, because the schema comes from the copied file.
 */
public class DBAccess extends SQLiteOpenHelper {
    private static DBAccess mInstance;
    private final Context myContext;
    private static String DB_NAME = "fenvomex.db";

    public enum DATA_TYPE {
        INTEGER, FLOAT, STRING, NONE
    }

    private String sDefaultUserName = "";

    public DBAccess(Context context) {
        super(context, DB_NAME, null, 1);
        this.myContext = context;

        // Initialize database if needed
        try {
            // The asset copy happens before the first writable open, so write-ahead logging is
            // switched on for the copied file.
            this.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Enable write-ahead logging
        try {
            // If enabling WAL fails, the database stays in its default journal mode.
            getWritableDatabase().enableWriteAheadLogging();
        } catch (Exception e) {
            // Ignore failures
        }
    }

    /**
     * Get the singleton instance of the database access layer.
     *
     * @param context The application context
     * @return The DBAccess singleton instance
     */
    public static synchronized DBAccess getInstance(Context context) {
        if (mInstance == null) {
            // The application context is kept so the singleton never holds an Activity. mInstance
            // is assigned before the updates run, so a nested getInstance call from them gets this
            // instance and does not build a second one.
            mInstance = new DBAccess(context.getApplicationContext());
            // run any DB updates
            DBUpdates.RunDbUpdates(context);
        }
        return mInstance;
    }

    /**
     * Create the database from assets if it doesn't exist
     *
     * @throws IOException If there's an error accessing the database
     */
    public void createDataBase() throws IOException {
        boolean dbExists = checkDataBase();
        Log.d("DBAccess", "Database exists: " + dbExists);

        if (dbExists) {
            // Check if the database is properly initialized by looking for required tables
            try {
                SQLiteDatabase testDb = this.getReadableDatabase();
                Cursor cursor = testDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                // The count includes android_metadata, which the helper's open adds. A count of 1
                // or less therefore means nothing from the asset was ever copied.
                int tableCount = cursor.getCount();
                cursor.close();
                testDb.close();

                Log.d("DBAccess", "Existing database has " + tableCount + " tables");

                // If database exists but has no user tables (only android_metadata), it's corrupted/empty
                if (tableCount <= 1) {
                    Log.d("DBAccess", "Database is empty or only has android_metadata, will copy from assets");
                    dbExists = false;
                }
            } catch (Exception e) {
                Log.e("DBAccess", "Database might be corrupted: " + e.getMessage());
                // If we can't read the database, assume it needs to be re-copied
                myContext.deleteDatabase(DB_NAME);
                // An unreadable file is deleted and replaced with the asset copy, which drops any
                // local data in it.
                dbExists = false;
            }
        }

        if (!dbExists) {
            // The open and close first makes the helper create the databases directory and file,
            // so the FileOutputStream in copyDataBase has a directory to write into. The copy then
            // overwrites that file.
            Log.d("DBAccess", "Creating new database");
            // Need to create database
            this.getReadableDatabase().close();
            copyDataBase();
        }
    }

    /**
     * Check if database exists
     *
     * @return True if database file exists
     */
    private boolean checkDataBase() {
        File dbFile = myContext.getDatabasePath(DB_NAME);
        return dbFile.exists();
    }

    /**
     * Copy database from assets to default location
     *
     * @throws IOException If there's an error accessing the files
     */
    private void copyDataBase() throws IOException {
        Log.d("DBAccess", "Starting to copy database from assets");
        InputStream myInput = myContext.getAssets().open(DB_NAME);
        File dbFile = myContext.getDatabasePath(DB_NAME);

        Log.d("DBAccess", "Copying database to: " + dbFile.getAbsolutePath());
        OutputStream myOutput = new FileOutputStream(dbFile);

        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();

        Log.d("DBAccess", "Database copy complete. File exists: " + dbFile.exists() + ", Size: " + dbFile.length());
    }

    /**
     * Reset and recreate the database with a fresh copy from assets
     */
    public void ResetDataBase() {
        // Connections are closed before the files are deleted, so the old file is not still held
        // open. Clearing mInstance makes the next getInstance call build a new helper and run the
        // updates again.
        try {
            // Close existing database connections
            this.close();

            // Delete existing database and WAL files
            myContext.deleteDatabase(DB_NAME);
            deleteWALFiles();

            // Reset first sync flag to ensure fresh sync
            Preferences.remove("FirstSyncComplete");

            // Clear singleton instance
            mInstance = null;

            // Create fresh database
            this.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete WAL (Write-Ahead Logging) files to ensure a clean database reset
     */
    private void deleteWALFiles() {
        try {
            File dbFile = myContext.getDatabasePath(DB_NAME);
            File dbDir = new File(dbFile.getParent());

            // List of WAL-related files to delete
            File walFile = new File(dbDir, DB_NAME + "-wal");
            File shmFile = new File(dbDir, DB_NAME + "-shm");
            File journalFile = new File(dbDir, DB_NAME + "-journal");
            File walUpperCase = new File(dbDir, DB_NAME + ".WAL");
            File shmUpperCase = new File(dbDir, DB_NAME + ".SHM");

            deleteFileIfExists(walFile);
            deleteFileIfExists(shmFile);
            deleteFileIfExists(journalFile);
            deleteFileIfExists(walUpperCase);
            deleteFileIfExists(shmUpperCase);

            // Also check for any other SQLite temporary files
            File[] tempFiles = dbDir.listFiles();
            if (tempFiles != null) {
                for (File file : tempFiles) {
                    String fileName = file.getName();
                    // For "fenvomex.db" (17 characters) only 27-character names match: 17
                    // for the name, 3 for "-mj", 7 for the suffix.
                    if (fileName.startsWith(DB_NAME + "-mj") && fileName.length() == DB_NAME.length() + 10) {
                        // SQLite temporary journal files are named dbname-mj followed by seven characters
                        deleteFileIfExists(file);
                    }
                }
            }
        } catch (Exception e) {
            // WAL file cleanup is optional, so errors are ignored
        }
    }

    /**
     * Safely delete a file if it exists
     */
    private void deleteFileIfExists(File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            // Ignore errors deleting individual files
        }
    }

    /**
     * Make sure the database exists, copying it from assets if needed
     *
     * @throws SQLException If there's an error accessing the database
     */
    public void openDataBase() throws SQLException {
        try {
            this.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Attach another database to this connection for cross-database queries
     *
     * @param sPathToDB The full path to the database
     * @param sNickName The alias to use when referencing the database
     */
    public void attachToAnotherDatabase(String sPathToDB, String sNickName) {
        // Neither value is escaped. The path must not contain a single quote, and the alias must
        // be a plain identifier.
        String sql = "ATTACH DATABASE '".concat(sPathToDB).concat("'").concat( " AS " ).concat(sNickName);
        executeSQL(sql);
    }


    /**
     * Detach a previously attached database
     *
     * @param sPathToDB The full path to the database
     */
    public void detachDatabase(String sPathToDB)
    {
        String   sql = "DETACH DATABASE '".concat(sPathToDB).concat("'") ;
        executeSQL(sql);
    }


    /**
     * Execute a SQL statement with no return values
     *
     * @param sql The SQL statement to execute
     */
    public void executeSQL(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    /**
     * Execute a SQL statement with bind arguments and no return values
     *
     * @param sql The SQL statement to execute
     */
    public void executeSQL(String sql, String[] args) {
        getWritableDatabase().execSQL(sql, args);
    }

    /**
     * Check if a column exists in a table
     *
     * @param tableName The name of the table to check
     * @param columnName The name of the column to check
     * @return True if the column exists, false otherwise
     */

    public Boolean columnExists(String tableName, String columnName) {
        Boolean bColumnExists;
        String sql = "SELECT * FROM " + tableName;
        Cursor cursor = GetCursorForQuery(sql);

        int columnIndex = cursor.getColumnIndex(columnName);
        bColumnExists = columnIndex != -1;

        cursor.close();
        return bColumnExists;
    }

    /**
     * Execute a query and return a cursor to the results
     *
     * @param sql The SQL query to execute
     * @return A cursor to the query results
     */
    public Cursor GetCursorForQuery(String sql) {
        return GetCursorForQuery(sql, null);
    }

    /**
     * Execute a query and return a cursor to the results
     *
     * @param sql The SQL query to execute
     * @return A cursor to the query results
     */
    public Cursor GetCursorForQuery(String sql, String[] args) {
        return getReadableDatabase().rawQuery(sql, args);
    }

    /**
     * Execute a query and return the first column of the first row
     *
     * @param sql The SQL query to execute
     * @return The value of the first column of the first row, or empty string if no results
     */
    public String getStringForQuery(String sql)
    {
        return getStringForQuery(sql, null);
    }

    public String getStringForQuery(String sql, String[] args)
    {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        String retVal = "";

        // Both "no rows" and "first column is NULL" come back as an empty string.
        if(c.moveToNext()) {
            retVal = c.getString(0);
        }

        c.close();
        return retVal != null ? retVal : "";
    }

    /**
     * Execute a query and return the count of records, either by directly returning the scalar value
     * or by opening a cursor to the results
     *
     * @param sql The SQL query to execute
     * @param bSqlCount If true, treat the SQL as a count query; if false, count the rows returned
     * @return The count of records
     */
    public int GetRecordCount(String sql, boolean bSqlCount)
    {
        return GetRecordCount(sql, null, bSqlCount);
    }

    public int GetRecordCount(String sql, String[] args, boolean bSqlCount)
    {
        int retVal = 0;

        if(bSqlCount)
        {
            //we can just return the scalar value
            String count = getStringForQuery(sql, args);

            if(!TextUtils.isEmpty(count)) {
                // The scalar must be an integer written as text. A value such as "3.0" makes
                // parseInt throw NumberFormatException. An empty result counts as 0.
                retVal = Integer.parseInt(count);
            }
        }
        else  //we have to return the count of the cursor
        {
            Cursor c = getReadableDatabase().rawQuery(sql, args);
            // getCount walks the whole result set to count it.
            retVal = c.getCount();
            c.close();
        }

        return retVal;
    }

    /**
     * Execute a query and return the results as a Recordset
     *
     * @param sql The SQL query to execute
     * @return A Recordset containing the query results
     */
    public Recordset GetRecordset(String sql)
    {
        return GetRecordset(sql, null);
    }

    public Recordset GetRecordset(String sql, String[] args)
    {
        Recordset rs = new Recordset();

        Cursor c = getReadableDatabase().rawQuery(sql, args);

        int DataRecordCount = c.getCount();
        int FieldCount = c.getColumnCount();
        DATA_TYPE Types[] = new DATA_TYPE[FieldCount];

        for(int fieldIndex = 0;fieldIndex<FieldCount;fieldIndex++)
        {
            Types[fieldIndex]= DATA_TYPE.NONE;
            String colName = c.getColumnName(fieldIndex);
            rs.addColumn(colName);
        }

        for(int row = 0;row<DataRecordCount;row++)
        {
            rs.addRecord();
            // addRecord comes before that row's values, and the values are added in column order,
            // so they line up with the addColumn calls above.
            c.moveToNext();

            String data;
            for(int fieldIndex = 0;fieldIndex<FieldCount;fieldIndex++) {
                // Every value is read as a String. Numbers come back as text and SQL NULL as null.
                data = c.getString(fieldIndex);
                rs.addData(c.getString(fieldIndex));
            }
        }

        c.close();
        return rs;
    }

    /**
     * Insert a record into a table using data stored in a Record
     *
     * @param table The name of the table to insert into
     * @param data The data to insert
     * @param PKField The primary key field name
     * @param bSkipPKField If true, the primary key will not be included in the insert
     */
    public void insertIntoTable(String table, Record data, String PKField, boolean bSkipPKField)
    {
        String sql;
        String insertValues = "";
        String insertNames = "";
        String sDataItem;
        boolean bSkipField;
        boolean bMandatory;
        // table_info names are lowercased below, so the key name is lowercased too for the
        // comparison.
        PKField= PKField.toLowerCase();

        sql = "pragma table_info(" + table + ")";
        Recordset rsFields = GetRecordset(sql);

        for (int i = 0; i < rsFields.recordCount; i++ )	// for each fieldName of the rs
        {
            sDataItem = null;
            bSkipField = false;

            String field = rsFields.getRow(i).getData("name").toLowerCase();

            if(field.equals(PKField))
            {
                if(!bSkipPKField)
                {
                    sDataItem = data.getData(field);

                    // A 36-character value in a column whose name contains "guid" is uppercased.
                    // For example, 32 hex digits plus 4 hyphens make 36. updateTable compares keys
                    // with UPPER, so the two methods agree.
                    if (sDataItem != null && sDataItem.length() == 36 && field.contains("guid"))
                        sDataItem = sDataItem.toUpperCase();
                }
                else
                    continue;
            }
            else
            {
                sDataItem = data.getData(field);
            }

            bMandatory = rsFields.getRow(i).getData("notnull").equals("1");

            // if data value was null and the field is mandatory or is a standard field
            if (sDataItem == null || sDataItem.equals(""))
            {
                // An empty string counts as missing here. Audit columns get the current time or
                // sDefaultUserName instead of being left out.
                if(field.equals( "createdon"))
                {
                    insertNames += field;
                    insertValues+= "'".concat(Utilities.getDateTime()).concat("'");
                    bSkipField = false;
                }
                else if(field.equals( "modifiedon"))
                {
                    insertNames += field;
                    insertValues += "'".concat(Utilities.getDateTime()).concat("'");
                    bSkipField = false;
                }
                else if(field.equals( "createdby"))
                {
                    insertNames += field;
                    insertValues+= "'" + sDefaultUserName + "'";
                    bSkipField = false;
                }
                else if(field.equals( "modifiedby"))
                {
                    insertNames += field;
                    insertValues+= "'" + sDefaultUserName + "'";
                    bSkipField = false;
                }
                else if (!bMandatory)	// if there is not a value but the field is not mandatory
                {
                    // Optional columns with no value are left out of the INSERT, so SQLite stores
                    // the column default or NULL.
                    bSkipField = true;
                }
                else	// default value of field is ""
                {
                    insertNames+= field;
                    // A NOT NULL column with no value gets an empty string, which meets the
                    // constraint even when the column has no default.
                    insertValues+="''";
                    bSkipField = false;
                }
            }
            else if(!bSkipField)
            {
                insertNames += field;
                // Every value is written as a text literal, with single quotes doubled as SQL
                // literals require.
                insertValues+=  "'" + sDataItem.replace("'","''") + "'";
                bSkipField = false;
            }

            // Each column written is followed by a comma. The last one is trimmed after the loop.
            if (!bSkipField)
            {
                insertNames += ",";
                insertValues += ",";
            }

        }

        // At least one column must be written. With none, insertNames is empty and substring
        // throws StringIndexOutOfBoundsException.
        String lastChar = insertNames.substring(insertNames.length()-1);
        if(lastChar.equals(","))
        {
            insertNames = insertNames.substring(0, insertNames.length()-1);
            insertValues = insertValues.substring(0, insertValues.length()-1);
        }

        sql = "INSERT INTO " + table + " (" + insertNames + ") VALUES (" + insertValues + ")";
        executeSQL(sql);
    }

    public void updateTable(String table, Record data, String PKField)
    {
        PKField = PKField.toLowerCase();
        String sql = "pragma table_info(" + table + ")";
        Recordset rsFields = GetRecordset(sql);
        String sQuery = "";
        String sWhere = "";

        for(int i = 0;i<rsFields.recordCount;i++)
        {
            String field = rsFields.getRow(i).getData("name").toLowerCase();

            // The key is matched case-insensitively through UPPER. data must hold a non-null key
            // value, or toUpperCase throws.
            if(field.equals(PKField))
                sWhere = "UPPER(" + field + ") = '" + data.getData(field).toUpperCase().replace("'","''") + "'";
            else
            {
                boolean bMandatory = rsFields.getRow(i).getData("notnull").equals("1");
                String sDataItem = data.getData(field);

                // Only null leaves a column out. Unlike insertIntoTable, an empty string is
                // written as is. Audit columns that are null get fresh values on every update.
                if(sDataItem!=null)
                {
                    sQuery += field + " = '" + sDataItem.replace("'","''") + "',";
                }
                else if(field.equals("createdon"))
                {
                    sQuery += field + " = '" + Utilities.getDateTime() + "',";
                }
                else if(field.equals("modifiedon"))
                {
                    sQuery += field + " = '" + Utilities.getDateTime() + "',";
                }
                else if(field.equals("createdby"))
                {
                    sQuery += field + " = '" + sDefaultUserName + "',";
                }
                else if(field.equals("modifiedby"))
                {
                    sQuery += field + " = '" + sDefaultUserName + "',";
                }
            }
        }

        // At least one column must be set, or substring throws on the empty string.
        String lastChar = sQuery.substring(sQuery.length()-1);
        if(lastChar.equals(","))
            sQuery = sQuery.substring(0, sQuery.length()-1);

        sql = "UPDATE " + table + " SET " + sQuery + " WHERE " + sWhere;
        executeSQL(sql);
    }

    /**
     * Update records in the database using ContentValues
     *
     * @param table The table name to update
     * @param contentValues The new values
     * @param whereClause The WHERE clause (without the WHERE keyword)
     * @param whereArgs Arguments for the WHERE clause question marks
     * @return Number of rows affected
     */
    public int update(String table, ContentValues contentValues, String whereClause, String[] whereArgs) {
        // Unlike the string-built statements above, this binds its values through ContentValues
        // and whereArgs.
        return this.getWritableDatabase().update(table, contentValues, whereClause, whereArgs);
    }
}
