/*
 * Reads tabular data from a stream and delivers it to an XMLHandler as Recordset batches followed
 * by parseComplete or parseCancelled. parseXMLData sniffs the first bytes: input starting with
 * |TableName| goes through StreamingFastJSON, one row per Recordset, and anything else goes
 * through an XmlPullParser that treats the root's children as rows and their children as fields.
 * The XML path keeps its progress in this object's fields, reset at its start, so one instance
 * must not run two parses at the same time. Delivered recordsets may be cleared right after
 * receiveRecordset returns, so handlers must copy what they keep.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLParser {
    private static final String TAG = "XMLParser";
    private boolean bFinished;
    private Recordset rs;
    private StringBuilder sCurrentString;
    private String sCurrentTable;
    private String sDataReference;
    private String sElementName;
    private int iTreeDepth;
    private boolean bStoreCharacters;
    private Context context;
    private XMLHandler client;

    public XMLParser() {
        this.bFinished = false;
        this.sCurrentString = new StringBuilder();
        this.bStoreCharacters = false;
        this.context = null; // Default constructor without context
    }

    public XMLParser(Context context) {
        this.bFinished = false;
        this.sCurrentString = new StringBuilder();
        this.bStoreCharacters = false;
        this.context = context;
    }

    /**
     * Runs synchronously on the calling thread; task is only polled for isCancelled and may be
     * null. The stream is not closed here.
     */
    public void parseXMLData(InputStream in, AsyncTask task, final XMLHandler handler) throws IOException, XmlPullParserException {
        this.client = handler;

        // mark/reset needs a buffered stream; a caller's BufferedInputStream is reused so its
        // already-buffered bytes are kept.
        BufferedInputStream bis = (in instanceof BufferedInputStream)
                ? (BufferedInputStream) in : new BufferedInputStream(in);
        // The mark limit of 8192 exceeds the 4096 sniffed bytes, so reset can rewind to the first
        // byte and the chosen parser sees the whole input.
        bis.mark(8192);

        // Sniff a small prefix to decide if content is XML, pipe-delimited, or unknown
        byte[] sniff = new byte[4096];
        // A single read may return fewer bytes than asked for, so reads repeat until the buffer is
        // full or the stream ends. An empty stream gives an empty prefix and goes to the XML path.
        int n = 0;
        int r;
        while (n < sniff.length && (r = bis.read(sniff, n, sniff.length - n)) != -1) {
            n += r;
        }
        String prefix = new String(sniff, 0, n, "UTF-8");
        // Strip UTF-8 BOM if present for robust detection
        if (prefix.startsWith("\uFEFF")) {
            // The BOM is removed only when it is the very first character; trim does not strip
            // U+FEFF, so whitespace before a BOM leaves it in place.
            prefix = prefix.substring(1);
        }
        String trimmed = prefix.trim();

        // Log first 200 chars for debugging
        Log.d(TAG, "Content preview: " + (prefix.length() > 200 ? prefix.substring(0, 200) + "..." : prefix));

        // Robust pipe-delimited detection: match with or without BOM or leading whitespace
        boolean pipeDelim = trimmed.startsWith("|TableName|");
        // The pipe check takes precedence when both match. XML-looking and unknown input follow
        // the same XML route and differ only in what is logged.
        boolean looksXmlish = trimmed.startsWith("<") || prefix.contains("<?xml")
                || prefix.contains("<Tables>") || prefix.contains("<NewDataSet>");
        try {
            // Rewinds to the mark so the chosen parser does not skip the sniffed bytes.
            bis.reset();
        } catch (IOException ioe) {
            // If a fresh stream was provided, mark/reset may not be supported or succeed; proceed best-effort
            Log.w(TAG, "Failed to reset input stream after sniffing; proceeding from current position");
        }

        // Pipe data is decoded as UTF-8 and read line by line; this method returns once that
        // parser has made its final handler call.
        if (pipeDelim) {
            Log.d(TAG, "Detected pipe-delimited format, routing to streaming parser");
            InputStreamReader reader = new InputStreamReader(bis, "UTF-8");
            parsePipeDelimitedData(new BufferedReader(reader), task, handler);
            return;
        } else if (looksXmlish) {
            Log.d(TAG, "XML content detected, using pull parser");
            parseTraditionalXML(bis, task, handler);
            return;
        } else {
            // Unknown; default to XML path but log warning
            Log.e(TAG, "Unknown format detected, attempting XML parse by default");
            parseTraditionalXML(bis, task, handler);
            return;
        }
    }

    // Helper to read all bytes from an InputStream
    private byte[] readAllBytes(InputStream is) throws IOException {
        // Copies the stream in 1024-byte chunks until read returns -1, holding the whole content
        // in memory.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }

    /**
     * Adapts StreamingFastJSON's callbacks to XMLHandler. A parse error reaches the handler as
     * parseCancelled, the same call used for cancellation, and the boolean result is only logged.
     */
    private void parsePipeDelimitedData(BufferedReader reader, AsyncTask task, final XMLHandler handler) throws IOException {
        // Use streaming parser directly on the BufferedReader
        StreamingFastJSON streamingParser = new StreamingFastJSON();

        boolean success = streamingParser.parseStream(reader, new StreamingFastJSON.RecordHandler() {
            @Override
            public void onRecordReceived(Recordset recordset) {
                // Skip dispatch if cancelled
                if (task == null || !task.isCancelled()) {
                    handler.receiveRecordset(recordset);
                    // Clear after dispatch to free memory
                    if (recordset != null) {
                        // Clearing right after dispatch means the handler must copy any data it
                        // needs during receiveRecordset.
                        recordset.clear();
                    }
                }
            }

            @Override
            public void onTableStart(String tableName, int recordCount) {
                Log.d(TAG, "Starting table: " + tableName + " with " + recordCount + " records");
            }

            @Override
            public void onParseComplete() {
                if (task != null && task.isCancelled()) {
                    handler.parseCancelled();
                } else {
                    handler.parseComplete();
                }
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Streaming parser error: " + error);
                handler.parseCancelled();
            }
        });

        if (!success) {
            Log.e(TAG, "Streaming parser failed");
        }
    }

    /**
     * Reads the whole input into one string, ending each line with \n, and passes it to FastJSON
     * in a single chunk, so memory use grows with input size.
     */
    private void parsePipeDelimitedString(BufferedReader reader, AsyncTask task, final XMLHandler handler) throws IOException {
        // Fallback to string-based parsing
        Log.d(TAG, "Using fallback string-based pipe-delimited parsing");

        // Read all content as string
        StringBuilder jsonBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            jsonBuilder.append(line).append("\n");
        }

        FastJSON fastJSON = new FastJSON(new FastJSON.IFastJSONCallbacks() {
            @Override
            public void onReceiveRecord(Record record) {
                // Convert Record to Recordset with single row
                Recordset singleRowRecordset = new Recordset();
                // Each received Record is copied into a new one-row Recordset column by column
                // from its parent's column list. A Record without a parent gives a table named
                // Unknown with a row but no columns or data.
                singleRowRecordset.TableName = record.recordset != null ? record.recordset.TableName : "Unknown";
                singleRowRecordset.addRecord();

                if (record.recordset != null) {
                    for (int i = 0; i < record.recordset.ColumnNames.size(); i++) {
                        singleRowRecordset.addColumn(record.recordset.ColumnNames.get(i));
                        singleRowRecordset.addData(record.getData(i));
                    }
                }

                // The copy is built even when cancelled; only the dispatch is skipped.
                if (task == null || !task.isCancelled()) {
                    handler.receiveRecordset(singleRowRecordset);
                }

                // Clean up record and recordset to free memory
                if (record != null && record.data != null) {
                    // Drops the Record's data list and parent link after the copy has been
                    // handled.
                    record.data.clear();
                    record.data = null;
                    record.recordset = null;
                }
            }

            @Override
            public void endDocument() {
                if (task != null && task.isCancelled()) {
                    handler.parseCancelled();
                } else {
                    handler.parseComplete();
                }
            }
        });

        // Pass the entire content to be parsed
        fastJSON.readDataChunk(jsonBuilder.toString());
    }

    /**
     * Treats depth 1 as the root, each depth-2 element as a row whose tag names its table, and
     * each depth-3 element as a field whose text is the value. Consecutive rows with the same tag
     * share one Recordset; a different tag sends the current one and starts another.
     */
    private void parseTraditionalXML(InputStream in, AsyncTask task, XMLHandler handler) throws IOException, XmlPullParserException {
        // Per-parse state is reset here so a reused instance carries nothing over from an earlier
        // parse.
        iTreeDepth = 0;
        this.rs = null;
        sCurrentTable = "";
        sElementName = "";
        sCurrentString.setLength(0);
        bStoreCharacters = false;

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the pull parser detect the encoding from the input.
        parser.setInput(in, null);

        new HashMap<>();
        int event = parser.getEventType();

        while (event != XmlPullParser.END_DOCUMENT) {
            // Checked once per event; on cancel the pending recordset is not sent and
            // parseComplete is not called.
            if (task != null && task.isCancelled()) {
                handler.parseCancelled();
                return;
            }

            if (event == XmlPullParser.START_TAG) {
                iTreeDepth++;
                String currentTag = parser.getName();
                Log.d(TAG, "START_TAG: " + currentTag + " at depth " + iTreeDepth);

                if (iTreeDepth == 2) {
                    // New table/row element
                    sElementName = currentTag;
                    // Example: rows <A/><A/><B/> send the A recordset with 2 rows when the first B
                    // starts. A recordset left empty after a batch send is replaced without a
                    // call, and A, B, A starts a fresh A recordset the second time.
                    if (!sElementName.equals(sCurrentTable)) {
                        // New table detected
                        if (this.rs != null && this.rs.recordCount > 0) {
                            Log.d(TAG, "Sending recordset: " + this.rs.TableName + " with " + this.rs.recordCount + " records");
                            handler.receiveRecordset(this.rs);
                        }
                        this.rs = new Recordset();
                        rs.TableName = sElementName;
                        sCurrentTable = sElementName;
                        Log.d(TAG, "Created new recordset for table: " + sElementName);
                    }
                    // The row is added before its fields arrive, so the first row's field END_TAGs
                    // see recordCount 1.
                    rs.addRecord();
                    Log.d(TAG, "Added record to " + sElementName + ", count: " + rs.recordCount);
                } else if (iTreeDepth == 3) {
                    // Field element
                    sElementName = currentTag;
                    bStoreCharacters = true;
                    Log.d(TAG, "Field element: " + sElementName);
                }
            } else if (event == XmlPullParser.END_TAG) {
                String currentTag = parser.getName();
                String currentValue = sCurrentString.toString();
                Log.d(TAG, "END_TAG: " + currentTag + " at depth " + iTreeDepth + ", value: " + currentValue);

                if (iTreeDepth == 3) {
                    // Field element complete
                    String value = currentValue;
                    // Case-insensitive true/false become "1"/"0"; any other text, including empty,
                    // is kept as is.
                    if (value.toLowerCase().equals("true")) value = "1";
                    else if (value.toLowerCase().equals("false")) value = "0";

                    // Columns are registered only while the recordset holds its first row, so they
                    // follow that row's field names and order. This also runs for the first row
                    // after each 500-row batch, since that starts a fresh recordset.
                    if (rs.recordCount == 1) {
                        rs.addColumn(sElementName);
                    }
                    rs.addData(sElementName, value);
                    Log.d(TAG, "Added data - field: " + sElementName + ", value: " + value);
                } else if (iTreeDepth == 2) {
                    // Row element complete - send the recordset in batches of 500 rows
                    if (this.rs != null && this.rs.recordCount > 0 && (this.rs.recordCount % 500 == 0)) {
                        // Sends after every 500th row closes, then continues with a new recordset
                        // for the same table. Example: 1200 <Item> rows go out as 500, 500, then
                        // 200 when the root closes. The sent recordset is cleared after the call,
                        // so the handler must copy its rows first.
                        Log.d(TAG, "Batch threshold reached for table " + this.rs.TableName + ": sending " + this.rs.recordCount + " rows");
                        handler.receiveRecordset(this.rs);
                        Recordset prev = this.rs;
                        this.rs = new Recordset();
                        this.rs.TableName = sCurrentTable;
                        // Clear previous to release memory
                        if (prev != null) prev.clear();
                    }
                } else if (iTreeDepth == 1) {
                    // End of document - send final recordset if exists
                    if (this.rs != null && this.rs.recordCount > 0) {
                        Log.d(TAG, "End of document, sending final recordset: " + this.rs.TableName + " with " + this.rs.recordCount + " records");
                        handler.receiveRecordset(this.rs);
                    }
                    // sent: the check after the loop must not send it again
                    this.rs = null;
                }

                // Every end tag clears the buffer and stops collection, so a value holds only text
                // read between its field's start tag and the next end tag.
                bStoreCharacters = false;
                sCurrentString.setLength(0);
                // Decremented after the checks above, so they see the depth of the element being
                // closed.
                iTreeDepth--;
            } else if (event == XmlPullParser.TEXT) {
                // Text is kept only after a field's start tag and before the next end tag;
                // whitespace between rows is ignored.
                if (bStoreCharacters) {
                    String text = parser.getText();
                    sCurrentString.append(Utilities.decodeXml(text));
                }
            }
            event = parser.next();
        }

        // Send any remaining recordset
        if (this.rs != null && this.rs.recordCount > 0) {
            Log.d(TAG, "Parser completed, sending remaining recordset: " + this.rs.TableName + " with " + this.rs.recordCount + " records");
            handler.receiveRecordset(this.rs);
        }

        Log.d(TAG, "XML parsing complete");
        // Also reached for a document with no rows, after any final send.
        handler.parseComplete();
    }

}
