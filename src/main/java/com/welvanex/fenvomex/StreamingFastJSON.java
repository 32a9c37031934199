/*
 * Reads a line-based table format from a BufferedReader and passes each data row to a
 * RecordHandler as its own one-row Recordset. A "|TableName|" marker line starts a header block:
 * the table name, then the record count, the column count and the column names, with a label line
 * skipped before each of the last three. Every later "|Data|" line is followed by exactly one line
 * per column. The header's column names and count are kept in locals and reused for every row
 * until the next header, and all other lines are skipped.
 */
package com.welvanex.fenvomex;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class StreamingFastJSON {
    private static final String TAG = "StreamingFastJSON";

    /**
     * Called synchronously on the parsing thread in file order: onTableStart once per header,
     * onRecordReceived once per row, then onParseComplete at the end or onError on failure.
     */
    public interface RecordHandler {
        void onRecordReceived(Recordset recordset);
        void onTableStart(String tableName, int recordCount);
        void onParseComplete();
        void onError(String error);
    }

    /**
     * Returns true after a normal end and false after reporting onError. The reader is read but
     * never closed here.
     */
    public boolean parseStream(BufferedReader reader, RecordHandler handler) {
        String line;
        String currentTableName = null;
        String[] columnNames = null;
        int totalRecordCount = 0;
        int columnCount = 0;
        int recordIndex = 0;

        try {
            while ((line = reader.readLine()) != null) {
                // Only marker lines are compared after trimming; the name, count and value lines
                // below are used exactly as read.
                line = line.trim();

                if ("|TableName|".equals(line)) {
                    // Read table name
                    currentTableName = reader.readLine();
                    if (currentTableName == null) {
                        handler.onError("Unexpected end of file after |TableName|");
                        return false;
                    }

                    // Skip the label line before the record count
                    reader.readLine();
                    String recordCountStr = reader.readLine();
                    if (recordCountStr == null) {
                        handler.onError("Missing record count");
                        return false;
                    }
                    // A count line that is not a plain integer, including one with surrounding
                    // spaces, throws NumberFormatException, which the catch below reports through
                    // onError.
                    totalRecordCount = Integer.parseInt(recordCountStr);

                    // Skip the label line before the column count
                    reader.readLine();
                    String columnCountStr = reader.readLine();
                    if (columnCountStr == null) {
                        handler.onError("Missing column count");
                        return false;
                    }
                    columnCount = Integer.parseInt(columnCountStr);

                    // Skip the label line before the column names
                    reader.readLine();
                    // A column count of 0 gives rows with no values. A negative count makes this
                    // allocation throw, which ends in the generic Exception branch.
                    columnNames = new String[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = reader.readLine();
                        if (columnName == null) {
                            handler.onError("Missing column name at index " + i);
                            return false;
                        }
                        columnNames[i] = columnName;
                    }

                    // Notify handler of table start
                    handler.onTableStart(currentTableName, totalRecordCount);
                    // Resetting per table makes the first-row column setup and the progress count
                    // start over for each table.
                    recordIndex = 0;

                } else if ("|Data|".equals(line) && currentTableName != null) {
                    // Read one record at a time
                    Recordset recordset = new Recordset(currentTableName);

                    // Add column information for first record
                    if (recordIndex == 0) {
                        // addColumn is called only for a table's first row; every row still gets
                        // the full name list assigned below.
                        for (String columnName : columnNames) {
                            recordset.addColumn(columnName);
                        }
                    }

                    // Read the record data
                    recordset.addRecord();
                    // Reading exactly columnCount lines per row keeps the reader aligned, so a
                    // value line that reads "|Data|" or "|TableName|" is taken as data, not as a
                    // marker.
                    for (int i = 0; i < columnCount; i++) {
                        String value = reader.readLine();
                        if (value == null) {
                            // End of input just after a |Data| marker, before any value, counts as
                            // a normal end; end of input inside a row is an error. Example: with 3
                            // columns, EOF at i=0 completes, while EOF at i=2 reports missing
                            // column 2.
                            if (i == 0) {
                                // End of file
                                handler.onParseComplete();
                                return true;
                            }
                            handler.onError("Incomplete record - missing column " + i);
                            return false;
                        }

                        // Handle null values and escape sequences
                        if ("|null|".equals(value)) {
                            // Only the exact line |null| becomes a Java null; any other text,
                            // including an empty line, is kept as a string.
                            recordset.addData(null);
                        } else {
                            // Unescape newlines and carriage returns
                            value = value.replace("\\r\\n", "\r\n")
                                    .replace("\\n", "\n");
                            // The escaped pair \r\n is replaced before \n alone; in the other
                            // order its \n half would be converted first, leaving a literal
                            // backslash-r. Example: the text a\r\nb becomes a, CR, LF, b, and a
                            // lone \r stays as written.
                            recordset.addData(value);
                        }
                    }

                    // Set up the column names in the recordset
                    recordset.ColumnNames = new ArrayList<>();
                    // Names are stored lowercased and mapped to their position, e.g. "UserID" at
                    // index 0 becomes "userid" → 0. If two names differ only by case, the map
                    // keeps the later index while the list keeps both.
                    recordset.ColumnMap = new HashMap<>();
                    for (int i = 0; i < columnNames.length; i++) {
                        recordset.ColumnNames.add(columnNames[i].toLowerCase());
                        recordset.ColumnMap.put(columnNames[i].toLowerCase(), i);
                    }
                    recordset.iColumnCount = columnCount;

                    // Send the single record to handler immediately
                    handler.onRecordReceived(recordset);

                    // Counts rows within the current table; the log below fires at 1000, 2000 and
                    // so on, and the header's declared total is used only for this log and
                    // onTableStart.
                    recordIndex++;

                    // Log progress
                    if (recordIndex % 1000 == 0) {
                        Log.d(TAG, "Processed " + recordIndex + "/" + totalRecordCount + " records for table " + currentTableName);
                    }
                }
            }

            // Reached when input runs out between rows or before any header, so empty input also
            // completes with true.
            handler.onParseComplete();
            return true;

        } catch (IOException e) {
            Log.e(TAG, "IO error during parsing", e);
            handler.onError("IO error: " + e.getMessage());
            return false;
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid number format", e);
            handler.onError("Invalid number format: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error during parsing", e);
            handler.onError("Unexpected error: " + e.getMessage());
            return false;
        }
    }
}
