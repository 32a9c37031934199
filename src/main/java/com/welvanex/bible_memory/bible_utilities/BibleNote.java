/*
 * Maps one row of the BibleNotes table to an object with public string fields, and saves, loads
 * and soft-deletes that row through the app's database helpers. save picks insert or update
 * depending on whether BibleNoteGuid is set, and create generates the GUID when it is missing. The
 * read methods fill the fields from the first matching row. The fields start as empty strings, and
 * null fields are written to the database as empty strings.
 */
package com.welvanex.bible_memory.bible_utilities;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.Query;
import com.welvanex.fenvomex.Utilities;

public class BibleNote {

    public String BibleNoteGuid = "";
    public String UserName = "";
    public String RefBookIndex = "";
    public String RefChapter = "";
    public String RefVerse = "";
    public String NoteText = "";
    public String Notebook = "";
    public String CreatedOn = "";
    public String ModifiedOn = "";
    public String NoteTitle = "";

    public int viewType;

    public boolean isFocusable;

    public long stableId;

    private Context mContext;

    public BibleNote(Context context) {
        mContext = context;
        viewType = 1;
    }

    /**
     * A null or empty id gives a blank note, and nothing is read.
     */
    public BibleNote(Context context, String id) {
        mContext = context;
        viewType = 1;
        if (id != null && !id.isEmpty()) {
            read(id);
        }
    }

    public BibleNote(Context context, String column, String value) {
        mContext = context;
        viewType = 1;
        read(column, value);
    }

    /**
     * Example: a new note whose BibleNoteGuid is "" is inserted and its new GUID returned. After
     * that, calling save on the same object updates the row instead.
     */
    public String save() {
        if (BibleNoteGuid == null || BibleNoteGuid.isEmpty()) {
            return create();
        } else {
            update();
            return BibleNoteGuid;
        }
    }

    /**
     * Keeps a GUID the caller has already set, so a note can be inserted under a known id.
     * CreatedOn and ModifiedOn are both reset here from two separate getDateTime calls.
     */
    public String create() {
        if (TextUtils.isEmpty(BibleNoteGuid)) {
            BibleNoteGuid = Utilities.getGUID();
        }
        CreatedOn = Utilities.getDateTime();
        ModifiedOn = Utilities.getDateTime();

        String guid = BibleNoteGuid;
        String userName = UserName == null ? "" : UserName;
        String bookid = RefBookIndex == null ? "" : RefBookIndex;
        String chapId = RefChapter == null ? "" : RefChapter;
        String verse = RefVerse == null ? "" : RefVerse;
        String noteText = NoteText == null ? "" : NoteText;
        String notebook = Notebook == null ? "" : Notebook;
        String createdOn = CreatedOn == null ? "" : CreatedOn;
        String modifiedOn = ModifiedOn == null ? "" : ModifiedOn;
        String columns = "BibleNoteGuid, UserName, RefBookIndex, RefChapter, RefVerse, NoteText, Notebook, CreatedOn, ModifiedOn";
        String[] values = new String[]{guid, userName, bookid, chapId, verse, noteText, notebook, createdOn, modifiedOn};
        Query query = Query.INSERT(columns)
                .INTO("BibleNotes")
                .VALUES(values);
        query.ExecuteNonQuery(mContext);
        return BibleNoteGuid;
    }

    /**
     * Writes the caller's timestamp instead of the current time. The field takes the argument
     * exactly as given, but a null is stored in the database as an empty string. CreatedOn is not
     * touched by either update.
     */
    public void update(String modifiedOn) {
        ModifiedOn = modifiedOn;
        String userName = UserName == null ? "" : UserName;
        String bookid = RefBookIndex == null ? "" : RefBookIndex;
        String chapId = RefChapter == null ? "" : RefChapter;
        String verse = RefVerse == null ? "" : RefVerse;
        String noteText = NoteText == null ? "" : NoteText;
        String notebook = Notebook == null ? "" : Notebook;
        modifiedOn = modifiedOn == null ? "" : modifiedOn;
        String sql = "UPDATE BibleNotes SET UserName = ?, RefBookIndex = ?, RefChapter = ?, RefVerse = ?, NoteText = ?, Notebook = ?, ModifiedOn = ? WHERE BibleNoteGuid = ?";
        String[] args = new String[]{userName, bookid, chapId, verse, noteText, notebook, modifiedOn, BibleNoteGuid};
        DBAccess.getInstance(mContext).executeSQL(sql, args);
    }

    /**
     * Stamps ModifiedOn with the current time, then updates the row whose GUID matches. If no row
     * matches, nothing changes.
     */
    public void update() {
        ModifiedOn = Utilities.getDateTime();
        String userName = UserName == null ? "" : UserName;
        String bookid = RefBookIndex == null ? "" : RefBookIndex;
        String chapId = RefChapter == null ? "" : RefChapter;
        String verse = RefVerse == null ? "" : RefVerse;
        String noteText = NoteText == null ? "" : NoteText;
        String notebook = Notebook == null ? "" : Notebook;
        String modifiedOn = ModifiedOn == null ? "" : ModifiedOn;
        String sql = "UPDATE BibleNotes SET UserName = ?, RefBookIndex = ?, RefChapter = ?, RefVerse = ?, NoteText = ?, Notebook = ?, ModifiedOn = ? WHERE BibleNoteGuid = ?";
        String[] args = new String[]{userName, bookid, chapId, verse, noteText, notebook, modifiedOn, BibleNoteGuid};
        DBAccess.getInstance(mContext).executeSQL(sql, args);
    }

    /**
     * When no row matches, the fields keep their previous values.
     */
    public void read(String guid) {
        String sql = "SELECT BibleNoteGuid, RefBookIndex, RefChapter, RefVerse, NoteText, Notebook, UserName, CreatedOn, ModifiedOn FROM BibleNotes WHERE BibleNoteGuid = ?";
        String[] args = new String[]{guid};
        Cursor cursor = DBAccess.getInstance(mContext).GetCursorForQuery(sql, args);
        loadUserFromReader(cursor, this);
        cursor.close();
    }

    /**
     * The column name goes into the SQL text while only the value is bound, so column must name a
     * real BibleNotes column.
     */
    public void read(String column, String value) {
        String sql = "SELECT BibleNoteGuid, RefBookIndex, RefChapter, RefVerse, NoteText, Notebook, UserName, CreatedOn, ModifiedOn FROM BibleNotes WHERE " + column + " = ?";
        String[] args = new String[]{value};
        Cursor cursor = DBAccess.getInstance(mContext).GetCursorForQuery(sql, args);
        loadUserFromReader(cursor, this);
        cursor.close();
    }

    /**
     * A soft delete: the row stays, with Deleted set to 1 and ModifiedOn set to now. It acts on
     * the given id, which need not be this note's GUID.
     */
    public void delete(String id) {
        String sql = "UPDATE BibleNotes SET Deleted = 1, ModifiedOn = ? WHERE BibleNoteGuid = ?";
        String[] args = new String[]{Utilities.getDateTime(), id};
        DBAccess.getInstance(mContext).executeSQL(sql, args);
    }

    /**
     * Reads only the first row and maps values by position. The indexes must follow the SELECT
     * column order that both read methods use, where UserName is column 6 and not its position in
     * the insert.
     */
    private void loadUserFromReader(Cursor user, BibleNote bibleNote) {
        if (user.moveToNext()) {
            bibleNote.BibleNoteGuid = user.getString(0);
            bibleNote.RefBookIndex = user.getString(1);
            bibleNote.RefChapter = user.getString(2);
            bibleNote.RefVerse = user.getString(3);
            bibleNote.NoteText = user.getString(4);
            bibleNote.Notebook = user.getString(5);
            bibleNote.UserName = user.getString(6);
            bibleNote.CreatedOn = user.getString(7);
            bibleNote.ModifiedOn = user.getString(8);
        }
    }

    public String getTableName() {
        return "BibleNotes";
    }
}
