/*
 * Maps one row of the MemoryVerses table, held in 28 text fields, to an object that the
 * constructors or read load and that save, create or update write back. save inserts when
 * MemoryVerseGUID is null or empty and updates otherwise, then runs an optional callback once the
 * write returns. create and the no-argument update stamp the timestamp fields themselves, while
 * update(String) takes ModifiedOn from the caller. Every call uses the DBAccess instance for the
 * stored context, and reads fill the fields by column position.
 */
package com.welvanex.dal;

import android.content.Context;
import android.database.Cursor;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.Utilities;

public class MemoryVerse {

    public MemoryVerse(Context c) { this.context = c; }
    /**
     * A null or empty id skips the query, leaving every field at "".
     */
    public MemoryVerse(Context c, CharSequence id) { this.context = c; if (id != null && !id.equals("")) { this.read(id); }  }
    /**
     * Always queries, and if no row matches, the fields keep their defaults.
     */
    public MemoryVerse(Context c, CharSequence column, CharSequence value) { this.context = c;  this.read(column,  value); }

	/**
	 * Empty means unsaved: save routes to create, which assigns a generated id.
	 */
	public CharSequence MemoryVerseGUID = "";
	public CharSequence UserName = "";
	public CharSequence RefBook = "";
	public CharSequence RefChapter = "";
	public CharSequence RefVerseStart = "";
	public CharSequence RefVerseEnd = "";
	public CharSequence VerseText = "";
	public CharSequence KeyWords = "";
	public CharSequence BibleId = "";
	public CharSequence IsPublic = "";
	public CharSequence Memorized = "";
	public CharSequence BestWPM = "";
	public CharSequence DisplayIndex = "";
	public CharSequence SuccessCount = "";
	public CharSequence LastMemorizedOn = "";
	public CharSequence MemorizedOn = "";
	/**
	 * Written only by create. Neither update touches this column, so the creation time survives
	 * later saves.
	 */
	public CharSequence CreatedOn = "";
	/**
	 * Overwritten by create, by update() with the current time, and by update(String) with the
	 * caller's value.
	 */
	public CharSequence ModifiedOn = "";
	/**
	 * create sets this to "0" and delete writes 1 to the row. read does not filter on it, so a
	 * flagged row still loads with its stored value here.
	 */
	public CharSequence Deleted = "";
	public CharSequence VerseAudioRecorded = "";
	public CharSequence ReferenceAudioRecorded = "";
	public CharSequence LastVerseRecordingDate = "";
	public CharSequence LastReferenceRecordingDate = "";
	public CharSequence Illustrated = "";
	public CharSequence LastIllustrationDate = "";
	public CharSequence CurrentBucket = "";
	public CharSequence MaxBucket = "";
	public CharSequence NextReviewOn = "";

    public Context context;

    public String save()
    {
        // Same as save(null), so no callback runs.
        return save(null);
    }

    public String save(Runnable doAfterSave)
    {
        // Example: a new verse with MemoryVerseGUID "" is inserted and its new id returned, while
        // a verse loaded by id is updated and its existing id returned. In both paths the callback
        // runs only after the write call returns, and not at all when it is null.
        if (this.MemoryVerseGUID == null || this.MemoryVerseGUID.equals(""))
        {
            String retval = this.create();
            if (doAfterSave != null)
            {
                doAfterSave.run();
            }
            return retval;
        }
        else
        {
            this.update();
            if (doAfterSave != null)
            {
                doAfterSave.run();
            }
            return this.MemoryVerseGUID.toString();
        }
    }

    public String create()
    {
        // An id set by the caller is kept, so the row can be inserted under a chosen id.
        if (this.MemoryVerseGUID == null || this.MemoryVerseGUID.equals(""))
        {
            this.MemoryVerseGUID = Utilities.getGUID();
        }
        // CreatedOn, ModifiedOn and Deleted are overwritten here, so any values the caller put in
        // these three fields are discarded.
        this.CreatedOn = Utilities.getDateTime();
        this.ModifiedOn = Utilities.getDateTime();
        this.Deleted = "0";
        DBAccess dbAccess = DBAccess.getInstance(this.context);
        // 28 values in the order of the INSERT column list, with nulls turned into empty strings
        // so each placeholder is bound. A new column must go in the same position here, in the SQL
        // and in loadUserFromReader.
        String[] args = {(this.MemoryVerseGUID==null?"":this.MemoryVerseGUID.toString())
							,(this.UserName==null?"":this.UserName.toString())
							,(this.RefBook==null?"":this.RefBook.toString())
							,(this.RefChapter==null?"":this.RefChapter.toString())
							,(this.RefVerseStart==null?"":this.RefVerseStart.toString())
							,(this.RefVerseEnd==null?"":this.RefVerseEnd.toString())
							,(this.VerseText==null?"":this.VerseText.toString())
							,(this.KeyWords==null?"":this.KeyWords.toString())
							,(this.BibleId==null?"":this.BibleId.toString())
							,(this.IsPublic==null?"":this.IsPublic.toString())
							,(this.Memorized==null?"":this.Memorized.toString())
							,(this.BestWPM==null?"":this.BestWPM.toString())
							,(this.DisplayIndex==null?"":this.DisplayIndex.toString())
							,(this.SuccessCount==null?"":this.SuccessCount.toString())
							,(this.LastMemorizedOn==null?"":this.LastMemorizedOn.toString())
							,(this.MemorizedOn==null?"":this.MemorizedOn.toString())
							,(this.CreatedOn==null?"":this.CreatedOn.toString())
							,(this.ModifiedOn==null?"":this.ModifiedOn.toString())
							,(this.Deleted==null?"":this.Deleted.toString())
							,(this.VerseAudioRecorded==null?"":this.VerseAudioRecorded.toString())
							,(this.ReferenceAudioRecorded==null?"":this.ReferenceAudioRecorded.toString())
							,(this.LastVerseRecordingDate==null?"":this.LastVerseRecordingDate.toString())
							,(this.LastReferenceRecordingDate==null?"":this.LastReferenceRecordingDate.toString())
							,(this.Illustrated==null?"":this.Illustrated.toString())
							,(this.LastIllustrationDate==null?"":this.LastIllustrationDate.toString())
							,(this.CurrentBucket==null?"":this.CurrentBucket.toString())
							,(this.MaxBucket==null?"":this.MaxBucket.toString())
							,(this.NextReviewOn==null?"":this.NextReviewOn.toString())
							};
        dbAccess.executeSQL("INSERT INTO MemoryVerses (MemoryVerseGUID, UserName, RefBook, RefChapter, RefVerseStart, RefVerseEnd, VerseText, KeyWords, BibleId, IsPublic, Memorized, BestWPM, DisplayIndex, SuccessCount, LastMemorizedOn, MemorizedOn, CreatedOn, ModifiedOn, Deleted, VerseAudioRecorded, ReferenceAudioRecorded, LastVerseRecordingDate, LastReferenceRecordingDate, Illustrated, LastIllustrationDate, CurrentBucket, MaxBucket, NextReviewOn) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", args);

        return this.MemoryVerseGUID.toString();
    }
    
    
    public void update(String modifiedOn)
    {
        // The caller's value is stored on the object as well as written, so ModifiedOn reads back
        // what was passed.
        this.ModifiedOn = modifiedOn;
        DBAccess dbAccess = DBAccess.getInstance(this.context);

        // 27 values: the 26 SET columns in statement order, then the id for WHERE. CreatedOn and
        // MemoryVerseGUID are not in SET, so an update cannot change them. The id is not
        // null-guarded and must already be set.
        String[] args = {(this.UserName==null?"":this.UserName.toString())
                ,(this.RefBook==null?"":this.RefBook.toString())
                ,(this.RefChapter==null?"":this.RefChapter.toString())
                ,(this.RefVerseStart==null?"":this.RefVerseStart.toString())
                ,(this.RefVerseEnd==null?"":this.RefVerseEnd.toString())
                ,(this.VerseText==null?"":this.VerseText.toString())
                ,(this.KeyWords==null?"":this.KeyWords.toString())
                ,(this.BibleId==null?"":this.BibleId.toString())
                ,(this.IsPublic==null?"":this.IsPublic.toString())
                ,(this.Memorized==null?"":this.Memorized.toString())
                ,(this.BestWPM==null?"":this.BestWPM.toString())
                ,(this.DisplayIndex==null?"":this.DisplayIndex.toString())
                ,(this.SuccessCount==null?"":this.SuccessCount.toString())
                ,(this.LastMemorizedOn==null?"":this.LastMemorizedOn.toString())
                ,(this.MemorizedOn==null?"":this.MemorizedOn.toString())
                ,(this.ModifiedOn==null?"":this.ModifiedOn.toString())
                ,(this.Deleted==null?"":this.Deleted.toString())
                ,(this.VerseAudioRecorded==null?"":this.VerseAudioRecorded.toString())
                ,(this.ReferenceAudioRecorded==null?"":this.ReferenceAudioRecorded.toString())
                ,(this.LastVerseRecordingDate==null?"":this.LastVerseRecordingDate.toString())
                ,(this.LastReferenceRecordingDate==null?"":this.LastReferenceRecordingDate.toString())
                ,(this.Illustrated==null?"":this.Illustrated.toString())
                ,(this.LastIllustrationDate==null?"":this.LastIllustrationDate.toString())
                ,(this.CurrentBucket==null?"":this.CurrentBucket.toString())
                ,(this.MaxBucket==null?"":this.MaxBucket.toString())
                ,(this.NextReviewOn==null?"":this.NextReviewOn.toString())
                ,(this.MemoryVerseGUID.toString())};
        dbAccess.executeSQL("UPDATE MemoryVerses SET UserName = ?, RefBook = ?, RefChapter = ?, RefVerseStart = ?, RefVerseEnd = ?, VerseText = ?, KeyWords = ?, BibleId = ?, IsPublic = ?, Memorized = ?, BestWPM = ?, DisplayIndex = ?, SuccessCount = ?, LastMemorizedOn = ?, MemorizedOn = ?, ModifiedOn = ?, Deleted = ?, VerseAudioRecorded = ?, ReferenceAudioRecorded = ?, LastVerseRecordingDate = ?, LastReferenceRecordingDate = ?, Illustrated = ?, LastIllustrationDate = ?, CurrentBucket = ?, MaxBucket = ?, NextReviewOn = ? WHERE MemoryVerseGUID = ?", args);
    }
    
    // Stamps ModifiedOn with the current time before writing.
    public void update()
    {
        this.ModifiedOn = Utilities.getDateTime();
        DBAccess dbAccess = DBAccess.getInstance(this.context);

        // Same order as in update(String); only where ModifiedOn comes from differs.
        String[] args = {(this.UserName==null?"":this.UserName.toString())
							,(this.RefBook==null?"":this.RefBook.toString())
							,(this.RefChapter==null?"":this.RefChapter.toString())
							,(this.RefVerseStart==null?"":this.RefVerseStart.toString())
							,(this.RefVerseEnd==null?"":this.RefVerseEnd.toString())
							,(this.VerseText==null?"":this.VerseText.toString())
							,(this.KeyWords==null?"":this.KeyWords.toString())
							,(this.BibleId==null?"":this.BibleId.toString())
							,(this.IsPublic==null?"":this.IsPublic.toString())
							,(this.Memorized==null?"":this.Memorized.toString())
							,(this.BestWPM==null?"":this.BestWPM.toString())
							,(this.DisplayIndex==null?"":this.DisplayIndex.toString())
							,(this.SuccessCount==null?"":this.SuccessCount.toString())
							,(this.LastMemorizedOn==null?"":this.LastMemorizedOn.toString())
							,(this.MemorizedOn==null?"":this.MemorizedOn.toString())
							,(this.ModifiedOn==null?"":this.ModifiedOn.toString())
							,(this.Deleted==null?"":this.Deleted.toString())
							,(this.VerseAudioRecorded==null?"":this.VerseAudioRecorded.toString())
							,(this.ReferenceAudioRecorded==null?"":this.ReferenceAudioRecorded.toString())
							,(this.LastVerseRecordingDate==null?"":this.LastVerseRecordingDate.toString())
							,(this.LastReferenceRecordingDate==null?"":this.LastReferenceRecordingDate.toString())
							,(this.Illustrated==null?"":this.Illustrated.toString())
							,(this.LastIllustrationDate==null?"":this.LastIllustrationDate.toString())
							,(this.CurrentBucket==null?"":this.CurrentBucket.toString())
							,(this.MaxBucket==null?"":this.MaxBucket.toString())
							,(this.NextReviewOn==null?"":this.NextReviewOn.toString())
							,(this.MemoryVerseGUID.toString())};
        dbAccess.executeSQL("UPDATE MemoryVerses SET UserName = ?, RefBook = ?, RefChapter = ?, RefVerseStart = ?, RefVerseEnd = ?, VerseText = ?, KeyWords = ?, BibleId = ?, IsPublic = ?, Memorized = ?, BestWPM = ?, DisplayIndex = ?, SuccessCount = ?, LastMemorizedOn = ?, MemorizedOn = ?, ModifiedOn = ?, Deleted = ?, VerseAudioRecorded = ?, ReferenceAudioRecorded = ?, LastVerseRecordingDate = ?, LastReferenceRecordingDate = ?, Illustrated = ?, LastIllustrationDate = ?, CurrentBucket = ?, MaxBucket = ?, NextReviewOn = ? WHERE MemoryVerseGUID = ?", args);
    }

    public void read(CharSequence id)
    {
        String query = "SELECT * FROM MemoryVerses WHERE MemoryVerseGUID = ?";
        DBAccess dbAccess = DBAccess.getInstance(this.context);
        String[] args = {id.toString()};
        Cursor cursor = dbAccess.GetCursorForQuery(query, args);
        // Only the first matching row is read. Through the id constructor, an unmatched id leaves
        // MemoryVerseGUID empty, so a later save inserts a new row with a fresh id.
        if (cursor.moveToNext())
        {
            loadUserFromReader(cursor, this);
        }
        cursor.close();
    }

    public void read(CharSequence column, CharSequence value)
    {
        // column goes into the SQL text and must name a MemoryVerses column; only value is bound.
        // If several rows match, the first one returned is loaded.
        String query = "SELECT * FROM MemoryVerses WHERE " + column + " = ?";
        DBAccess dbAccess = DBAccess.getInstance(this.context);
        String[] args = {value.toString()};
        Cursor cursor = dbAccess.GetCursorForQuery(query, args);
        if (cursor.moveToNext())
        {
            loadUserFromReader(cursor, this);
        }
        cursor.close();
    }


    // Soft delete: the row is only flagged as deleted.
    public static void delete(CharSequence id, Context context)
    {
        DBAccess dbAccess = DBAccess.getInstance(context);
        // Bound to ModifiedOn and then the WHERE id. The row stays in the table with Deleted set
        // to 1.
        String[] args = {Utilities.getDateTime()
            ,id.toString()
        };
        dbAccess.executeSQL("UPDATE MemoryVerses SET Deleted = 1, ModifiedOn = ? WHERE MemoryVerseGUID = ?", args);
    }

    private static void loadUserFromReader(Cursor cursor, MemoryVerse theItem)
    {
        // Indices 0 to 27 follow the INSERT column order, so SELECT * must return columns in that
        // order. An added or reordered column would shift every later field.
        theItem.MemoryVerseGUID = cursor.getString(0);
theItem.UserName = cursor.getString(1);
theItem.RefBook = cursor.getString(2);
theItem.RefChapter = cursor.getString(3);
theItem.RefVerseStart = cursor.getString(4);
theItem.RefVerseEnd = cursor.getString(5);
theItem.VerseText = cursor.getString(6);
theItem.KeyWords = cursor.getString(7);
theItem.BibleId = cursor.getString(8);
theItem.IsPublic = cursor.getString(9);
theItem.Memorized = cursor.getString(10);
theItem.BestWPM = cursor.getString(11);
theItem.DisplayIndex = cursor.getString(12);
theItem.SuccessCount = cursor.getString(13);
theItem.LastMemorizedOn = cursor.getString(14);
theItem.MemorizedOn = cursor.getString(15);
theItem.CreatedOn = cursor.getString(16);
theItem.ModifiedOn = cursor.getString(17);
theItem.Deleted = cursor.getString(18);
theItem.VerseAudioRecorded = cursor.getString(19);
theItem.ReferenceAudioRecorded = cursor.getString(20);
theItem.LastVerseRecordingDate = cursor.getString(21);
theItem.LastReferenceRecordingDate = cursor.getString(22);
theItem.Illustrated = cursor.getString(23);
theItem.LastIllustrationDate = cursor.getString(24);
theItem.CurrentBucket = cursor.getString(25);
theItem.MaxBucket = cursor.getString(26);
theItem.NextReviewOn = cursor.getString(27);

    }

    public CharSequence getTableName()
    {
        // Matches the table name written into each SQL string of this class. Changing one does not
        // change the others.
        return "MemoryVerses";
    }

}
