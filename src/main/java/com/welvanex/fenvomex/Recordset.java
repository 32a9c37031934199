/*
 * Holds a table of string records in memory. Column names are registered first and mapped,
 * lowercased, to positions; rows are then appended and filled in order through addData, which
 * writes to the row at recordCount - 1. Each Record is built with a back reference to this
 * recordset, so name lookups go through ColumnMap. recordCount is kept by hand: each addRecord
 * variant and append increment it. filterOn builds a new recordset that shares this one's column
 * structures, and clear releases everything and unlinks the records.
 */
package com.welvanex.fenvomex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Recordset implements Serializable{
    /**
     * Index the next column receives; addColumn and addColumnInGroup read it and then increment
     * it.
     */
    public int iColumnCount = 0;
    public String TableName; //The table this recordset is for
    public ArrayList<Record> Rows = new ArrayList<Record>(); // Rows of records
    /**
     * A dotted column adds two keys here (the full name and the part after the first dot), so the
     * map's size can exceed the column count.
     */
    public HashMap<String,Number> ColumnMap = new HashMap<String,Number>(); // columnname to index mapping
    public ArrayList<String> ColumnNames = new ArrayList<String>();
    /**
     * addData uses this to find the current row, so changing Rows without adjusting it makes
     * addData write to a different row.
     */
    public Integer recordCount = 0;

    public Recordset() {
    }

    public Recordset(String tableName){ // Construct a new Recordset for the specified table
        TableName = tableName;
    }

    public Recordset(String tableName, String[] columnNames) {
        this (tableName);
        for (String name: columnNames) {
            addColumn(name);
        }
    }

    /**
     * Builds a one-row recordset; each value is passed to addData on that row in array order.
     */
    public Recordset(String tableName, String[] columnNames, String[] values) {
        this (tableName, columnNames);
        addRecord();
        for (String value : values) {
            addData(value);
        }
    }

    public void addColumn(String s){
        // Lowercasing here and in getIndexForColumn makes lookups ignore case; "Users.Name" is
        // stored as "users.name" and also as "name", and a later "Other.Name" overwrites the
        // "name" key.
        s = s.toLowerCase();
        ColumnMap.put(s, iColumnCount);
        if (s.contains(".")) {
            String s1 = s.substring(s.indexOf(".") + 1);
            ColumnMap.put(s1, iColumnCount);
        }
        ColumnNames.add(s);
        iColumnCount++;
    }

    public void addColumnInGroup(String s){
        s = s.toLowerCase();
        // If the counter is still zero while the map has keys, numbering restarts at the map size;
        // with keys "x" and "y" the new column gets index 2, and dotted names count twice.
        if (iColumnCount == 0 && ColumnMap.size() > 0) {
            iColumnCount = ColumnMap.size();
        }
        ColumnMap.put(s, iColumnCount);
        if (s.contains(".")) {
            String s1 = s.substring(s.indexOf(".") + 1);
            ColumnMap.put(s1, iColumnCount);
        }
        ColumnNames.add(s);
        iColumnCount++;
    }

    public int getIndexForColumn (String column) {
        column=column.toLowerCase();
        if (ColumnMap.containsKey(column))
            return ColumnMap.get(column).intValue();
        else
            return -1;
    }

    /**
     * Compares column 0 of each row to key, case-sensitively, and returns the first match;
     * getDataForKey below ignores case and returns null instead of -1.
     */
    public int getIndexForKey(String key) {
        for (int i = 0; i < Rows.size(); i++) {
            String value = Rows.get(i).getData(0);
            if (value != null && value.equals(key))
                return i;
        }
        return -1;
    }

    public String getColumnNameAtIndex(int i) {
        return ColumnNames.get(i);
    }

    public void addRecord() {
        Rows.add(new Record(this));
        recordCount += 1;
    }

    public void addRecord(int i) {
        // Add a record at a specific index
        Rows.add(i, new Record(this));
        recordCount += 1;
    }

    public void addRecord(int i, Record r) {
        // Add a record at a specific index
        Rows.add(i, r);
        recordCount += 1;
    }

    public void addData(String s){
        // With no rows added, recordCount is 0, so this asks for index -1 and throws.
        Rows.get(recordCount - 1).addData(s);
    }

    public void addData(String s, String s1){
        // An unknown column name resolves to -1, which is passed on to Record.addData unchanged.
        Rows.get(recordCount - 1).addData(getIndexForColumn(s.toLowerCase()),s1);
    }

    public void addData(int index, String s, String s1){
        Rows.get(index).addData(getIndexForColumn(s.toLowerCase()),s1);
    }

    public Record getRow(int i){
        return Rows.get(i);
    }

    public String getData(int row, int col) {
        return getRow(row).getData(col);
    }

    public String getData(int row, String col) {
        return getRow(row).getData(col);
    }

    public String getDataForKey(String key, String columnName) {
        for (Record r : Rows) {
            String value = r.getData(0);
            if (value != null && value.equalsIgnoreCase(key))
                return r.getData(columnName);
        }
        return null;
    }

    public void replaceObjectInColumnAtRow(int row, String ColName, String strNewValue)
    {
        int Ndx = getIndexForColumn(ColName);
        // Writes straight into the record's data list; an unknown column gives -1, which the
        // list's set rejects with IndexOutOfBoundsException.
        getRow(row).data.set(Ndx, strNewValue);
    }

    public void append (Recordset rsToAppend) {
        // Add the specified recordset to the end of this recordset
        Rows.addAll(rsToAppend.Rows);
        recordCount += rsToAppend.recordCount;
    }

    public Recordset filterOn (String strColumn, String strValue) {
        return filterOn(strColumn, strValue, false);
    }

    public Recordset filterOn (String strColumn, String strValue, boolean matchExact) {
        Recordset rsResult = new Recordset();
        // Because the column list and map are shared, adding a column to either recordset changes
        // both.
        rsResult.ColumnNames = ColumnNames;   // REF: Copy just the reference to already created data
        rsResult.ColumnMap = ColumnMap;
        rsResult.TableName = TableName;
        rsResult.iColumnCount = iColumnCount;
        rsResult.recordCount = 0;

        int nCol = getIndexForColumn(strColumn);

        for (Record r : Rows) {
            // Both modes ignore case; "jo" matches "John" when matchExact is false but only "jo"
            // or "JO" when it is true.
            if (matchExact) {
                if (r.getData(nCol).toLowerCase().equals(strValue.toLowerCase())) {
                    // cloneFor links each copied record to the result rather than to this
                    // recordset.
                    rsResult.Rows.add(r.cloneFor(rsResult));
                    rsResult.recordCount += 1;
                }
            } else {
                if (r.getData(nCol).toLowerCase().contains(strValue.toLowerCase())) {
                    rsResult.Rows.add(r.cloneFor(rsResult));
                    rsResult.recordCount += 1;
                }
            }
        }

        return rsResult;
    }

    public void clear () {
        // Free all the data and break the references between records and this recordset
        if (Rows != null) {
            // Afterwards Rows, ColumnNames and ColumnMap are null, so any later add or get on this
            // instance throws NullPointerException; because filterOn shares the column list and
            // map, clearing one recordset also empties them for the other.
            for (Record r : Rows) {
                if(r!= null && r.data != null) {
                    r.data.clear();
                    r.data = null;
                    r.recordset = null;
                }
            }
            Rows.clear();
            Rows = null;
        }
        if (ColumnNames != null) {
            ColumnNames.clear();
            ColumnNames = null;
        }
        if (ColumnMap != null) {
            ColumnMap.clear();
            ColumnMap = null;
        }
        TableName = null;
        recordCount = 0;
        iColumnCount = 0;
    }
}
