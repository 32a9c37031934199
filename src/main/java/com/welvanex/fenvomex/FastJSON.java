/*
 * Parses a line-based sync format: a |TableName| tag is followed by the table name, header lines
 * and column names, and each |Data| tag by one line per column, which becomes a Record passed to a
 * callback. readDataChunk parses text in memory and reports through IFastJSONCallbacks.
 * readDataFile reads a file from the app's files directory through StreamReader, reports through
 * the two listener interfaces, and stores a character offset in SharedPreferences so a later call
 * resumes after the last finished table. One Record is held at a time.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Scanner;

public class FastJSON {
    /**
     * Used only by readDataChunk; endDocument fires once per call, after the last record.
     */
    public interface IFastJSONCallbacks {
        void onReceiveRecord(Record record);

        void endDocument();
    }

    public interface OnRecordReceivedListener {
        void onRecordReceived(Record record);
    }

    public interface OnEndDocumentListener {
        void onEndDocument();
    }

    private static final String TAG = "FastJSON";
    private static final String SYNC_FILE_POSITION_KEY = "SyncFilePosition";

    /**
     * Only the one-argument constructor sets this, and only the three-argument one sets the other
     * three, so an instance reports records from just one of the two parse methods.
     */
    private IFastJSONCallbacks legacyCallbacks;
    private Context context;
    private OnRecordReceivedListener recordListener;
    private OnEndDocumentListener endDocumentListener;

    public FastJSON(IFastJSONCallbacks callbacks) {
        this.legacyCallbacks = callbacks;
    }

    public FastJSON(Context context, OnRecordReceivedListener recordListener, OnEndDocumentListener endDocumentListener) {
        this.context = context;
        this.recordListener = recordListener;
        this.endDocumentListener = endDocumentListener;
    }

    public void readDataChunk(String dataIn)
    {
        Scanner s = new Scanner(dataIn);
        String line;
        Recordset rs = null;
        String sField = null;
        int n_columns = 0;

        // Input of two characters or fewer is treated as empty: nothing is parsed, but endDocument
        // still fires.
        if(dataIn.length() > 2)
        {
            line = s.nextLine();

            while(s.hasNextLine())
            {
                if(line.equals("|TableName|"))
                {
                    rs = new Recordset();
                    rs.addRecord();
                    rs.TableName = s.nextLine();

                    // After the name come a skipped line, the record count, a skipped line, the
                    // column count and another skipped line before the column names.
                    s.nextLine();
                    String n_records = s.nextLine();
                    // The count is only parsed, so a non-number throws; records are found by their
                    // |Data| tags instead.
                    Integer.parseInt(n_records);
                    s.nextLine();
                    String count = s.nextLine();
                    n_columns = Integer.parseInt(count);
                    s.nextLine();

                    for(int i = 0;i<n_columns;i++)
                        rs.addColumn(s.nextLine());
                }

                // A |Data| tag met before any |TableName| header is ignored.
                if(line.equals("|Data|") && s.hasNextLine() && rs != null)
                {
                    for(int i = 0;i<n_columns;i++)
                    {
                        sField = s.nextLine();

                        if(sField.equals("|null|"))
                        {
                            rs.addData(null);
                        }
                        else
                        {
                            // The two-character sequence \r\n is replaced first; otherwise the \n
                            // pass would turn it into a backslash, r and a newline. Example:
                            // a\r\nb becomes a, carriage return, line feed, b.
                            sField = sField.replace("\\r\\n", "\r\n").replace("\\n", "\n");
                            rs.addData(sField);
                        }
                    }

                    if (legacyCallbacks != null) {
                        legacyCallbacks.onReceiveRecord(rs.getRow(0));
                    }

                    // Dropping the delivered row and adding a fresh one keeps the recordset at one
                    // row, so memory does not grow with the table size.
                    rs.Rows.remove(0);
                    rs.recordCount--;
                    rs.addRecord();
                }

                if(s.hasNextLine())
                    line = s.nextLine();
            }
        }
        if (legacyCallbacks != null) {
            legacyCallbacks.endDocument();
        }
    }

    /**
     * Parse server data chunk
     *
     * @param filename The filename to access
     */
    public boolean readDataFile(String filename) {
        // An instance built with the one-argument constructor always returns false here.
        if (context == null) {
            Log.e(TAG, "Context is null, cannot read data file");
            return false;
        }

        File dataDir = context.getFilesDir();
        File dataFile = new File(dataDir, filename);

        if (!dataFile.exists()) {
            Log.e(TAG, "Data file does not exist: " + filename);
            return false;
        }

        StreamReader reader = null;
        try {
            // Create stream reader for the file
            reader = new StreamReader(dataFile.getAbsolutePath());

            // Get saved position or default to 0
            long resumeLocation = getDefaultLong(SYNC_FILE_POSITION_KEY, 0L);

            // This method stores only 0 or the end of a finished table. After seeking, the first
            // line should be a |TableName| tag; if it is not, no table is read and the offset is
            // reset to 0.
            if (resumeLocation > 0) {
                reader.goTo(resumeLocation);
            }

            String line = reader.nextLine();

            // Process the file while the next tag is a table name
            while ("|TableName|".equals(line)) {
                Recordset rs = new Recordset();
                rs.addRecord();
                rs.TableName = reader.nextLine();

                // Read number of records
                line = reader.nextLine();
                // Unlike readDataChunk, the record count is read and dropped without being parsed.
                reader.nextLine();

                // Read number of columns
                line = reader.nextLine();
                int columnCount = Integer.parseInt(reader.nextLine());

                // Read column names
                line = reader.nextLine();
                for (int i = 0; i < columnCount; i++) {
                    rs.addColumn(reader.nextLine());
                }

                // The position starts just past the column names. A table with no records keeps it there.
                resumeLocation = reader.getOffset();
                line = reader.nextLine();

                while ("|Data|".equals(line)) {
                    boolean endOfFile = false;
                    for (int i = 0; i < columnCount; i++) {
                        line = reader.nextLine();
                        // A |Data| tag with nothing after it ends the parse as if the file ended
                        // there; a record cut off later is still delivered, with null for each
                        // missing column.
                        if (line == null && i == 0) {
                            endOfFile = true;
                            break;
                        }

                        if (line == null || "|null|".equals(line)) {
                            rs.addData(null);
                        } else {
                            // Replace escaped characters in the line
                            line = line.replace("\\r\\n", "\r\n").replace("\\n", "\n");
                            rs.addData(line);
                        }
                    }

                    // Stop processing when the end of the file was reached
                    if (endOfFile) {
                        break;
                    }

                    if (recordListener != null && rs.recordCount > 0) {
                        recordListener.onRecordReceived(rs.getRow(0));
                    }

                    // Remove the processed row
                    rs.Rows.remove(0);
                    rs.recordCount--;
                    rs.addRecord();

                    // Store the position
                    resumeLocation = reader.getOffset();
                    line = reader.nextLine();
                }

            setDefaultLong(SYNC_FILE_POSITION_KEY, resumeLocation);
            }

            // Every table was read, so the offset is cleared before the end listener runs and the
            // next call starts at the top of the file.
            setDefaultLong(SYNC_FILE_POSITION_KEY, 0);
            reader.close();

            if (endDocumentListener != null) {
                endDocumentListener.onEndDocument();
            }

            return true;

        } catch (Exception e) {
            Log.e(TAG, "Error reading data file: " + filename, e);
            return false;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Get a long value from SharedPreferences
     */
    private long getDefaultLong(String key, long defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences("FastJSON", Context.MODE_PRIVATE);
        return prefs.getLong(key, defaultValue);
    }

    /**
     * Set a long value in SharedPreferences
     */
    private void setDefaultLong(String key, long value) {
        SharedPreferences prefs = context.getSharedPreferences("FastJSON", Context.MODE_PRIVATE);
        prefs.edit().putLong(key, value).apply();
    }

    /**
     * Line reader that keeps track of its offset in the file
     */
    private static class StreamReader {
        private String filePath;
        private BufferedReader bufferedReader;
        private long currentOffset;

        public StreamReader(String filePath) throws IOException {
            this.filePath = filePath;
            this.bufferedReader = new BufferedReader(new FileReader(filePath));
            this.currentOffset = 0;
        }

        public String nextLine() {
            try {
                // Offsets count characters read, including line separators, so they agree with
                // skip() in goTo. A trailing \r before \n is dropped from the returned line.
                StringBuilder sb = new StringBuilder();
                int c;
                while ((c = bufferedReader.read()) != -1) {
                    currentOffset++;
                    // Example: for ab followed by \r\n, four characters are read, currentOffset
                    // grows by 4 and ab is returned.
                    if (c == '\n') {
                        break;
                    }
                    sb.append((char) c);
                }
                // An empty line yields an empty string, and a last line without a newline is still
                // returned.
                if (c == -1 && sb.length() == 0) {
                    return null;
                }
                int len = sb.length();
                if (len > 0 && sb.charAt(len - 1) == '\r') {
                    sb.setLength(len - 1);
                }
                return sb.toString();
            } catch (IOException e) {
                Log.e(TAG, "Error reading line", e);
                return null;
            }
        }

        /**
         * Reopening restarts at character 0, so skip lands on the absolute offset wherever the
         * reader was.
         */
        public void goTo(long offset) {
            try {
                bufferedReader.close();
                bufferedReader = new BufferedReader(new FileReader(filePath));
                bufferedReader.skip(offset);
                currentOffset = offset;
            } catch (IOException e) {
                Log.e(TAG, "Error seeking to offset: " + offset, e);
            }
        }

        public long getOffset() {
            return currentOffset;
        }

        public void close() {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing reader", e);
            }
        }
    }
}
