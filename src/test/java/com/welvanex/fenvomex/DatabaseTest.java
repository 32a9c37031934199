/*
 * Checks the database a fresh install builds once DBAccess and ScriptureBrain are first obtained
 * and a user is created: schema version 21, the fourteen named tables and 21 badges. It then saves
 * one Psalm verse through MemoryVerse, assigns it to a new collection, and reads it back through
 * loadVersesInCategory with its formatted reference and translation abbreviation.
 */
package com.welvanex.fenvomex;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.welvanex.dal.MemoryVerse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private Context ctx;

    @Before
    public void freshInstall() {
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void freshInstallMigratesAndStoresAVerseInACollection() {
        DBAccess.getInstance(ctx);
        ScriptureBrain brain = ScriptureBrain.getInstance(ctx);
        brain.createIPhoneUser();
        assertEquals("21", Query.SELECT("DBVersion").FROM("DBVersion").ExecuteString(ctx));
        // The count reaches 14 only if every listed name exists as a table, so a single missing
        // table fails the assertion.
        assertEquals(14, Query.SELECT("COUNT(*)").FROM("sqlite_master").WHERE("type", "table")
                .AND("name IN ('Badges','UsersXBadges','UserRewards','MemoryVerseStats','MemoryVerseHeatMaps','Groups','UsersXGroups',"
                        + "'GroupsXCollections','BibleNotes','BibleTags','BibleTagsXVerses','Subscriptions','BibleBookmarks','DictationExceptions')").GetCount(ctx));
        assertEquals(21, Query.SELECT("COUNT(*)").FROM("Badges").GetCount(ctx));

        String collection = brain.createCategory("Psalms", "", "");
        MemoryVerse verse = new MemoryVerse(ctx);
        verse.UserName = brain.sUserName;
        verse.RefBook = "Psalms"; verse.RefChapter = "23"; verse.RefVerseStart = "1"; verse.RefVerseEnd = "1";
        verse.VerseText = "The LORD is my shepherd; I shall not want.";
        verse.BibleId = "4"; verse.IsPublic = "0"; verse.Memorized = "0"; verse.Deleted = "0";
        brain.assignVerse(verse.save(), collection);

        Recordset rs = brain.loadVersesInCategory(collection);
        assertEquals(1, (int) rs.recordCount);
        // The stored book, chapter and single verse come back joined into one reference, "Psalms
        // 23:1".
        assertEquals("Psalms 23:1", rs.getRow(0).getData("reference"));
        // BibleId "4" is returned joined to its translation's abbreviation, which this test
        // expects to be "KJV".
        assertEquals("KJV", rs.getRow(0).getData("abbreviation"));
        assertEquals(1, brain.getTotalVerseCount());
    }
}
