/*
 * Feeds FastJSON one chunk of the sync download format and collects every record through its
 * callbacks. The chunk holds two tables, each opened by |TableName| and described by its record
 * count, column count and column names. One |Data| block per record follows, with one line per
 * column; |null| stands for a null value, an escaped \r\n in text becomes a real line break, and
 * |End| ends the document.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The sync download format that FastJSON reads: tables, records, nulls and escaped line breaks. */
public class FastJSONTest {
    @Test
    public void readsRecordsOfEachTable() {
        List<Record> records = new ArrayList<>();
        // A one-element array, because the anonymous callback can only change captured state
        // through an object it refers to.
        boolean[] ended = {false};
        FastJSON parser = new FastJSON(new FastJSON.IFastJSONCallbacks() {
            public void onReceiveRecord(Record record) { records.add(record); }
            public void endDocument() { ended[0] = true; }
        });
        parser.readDataChunk("|TableName|\nMemoryVerses\n|RecordCount|\n2\n|ColumnCount|\n2\n|Columns|\nReference\nVerse\n"
                + "|Data|\nJohn 3:16\nFor God so loved\\r\\nthe world\n"
                + "|Data|\nPs 23:1\n|null|\n"
                + "|TableName|\nCategories\n|RecordCount|\n1\n|ColumnCount|\n1\n|Columns|\nCategoryName\n"
                + "|Data|\nPsalms\n|End|\n");
        assertEquals(3, records.size());
        assertEquals("MemoryVerses", records.get(0).recordset.TableName);
        assertEquals("For God so loved\r\nthe world", records.get(0).getData("Verse"));
        assertNull(records.get(1).getData("Verse"));
        assertEquals("Psalms", records.get(2).getData("CategoryName"));
        assertTrue(ended[0]);
    }
}
