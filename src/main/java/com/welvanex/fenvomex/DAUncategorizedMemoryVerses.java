/*
 * Binds each row of a verse cursor to a cell_memory_verse row showing reference, text,
 * translation, an audio marker, a review status and a two-part progress bar, plus an edit button
 * that opens the verse context menu. The constructor reads the user's MaxBucket from UserRewards
 * once, and that value is the denominator of every row's progress bar. Column indexes are looked
 * up in the constructor, again in swapCursor for each non-null cursor, and lazily in bindView
 * while the reference index is still -1. The verse GUID is always read from column 0.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import androidx.fragment.app.FragmentActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvanex.ItemChangeListener;

public class DAUncategorizedMemoryVerses extends CursorAdapter {
    public LayoutInflater inflater;
    private Context _context;
    /**
     * Not called by the adapter itself; each row's edit button passes it to the verse context
     * menu.
     */
    private ItemChangeListener mItemDeleteListener;
    /**
     * Collection the listed verses belong to; forwarded unchanged to the context menu.
     */
    public String sCollectionGuid;
    /**
     * Highest bucket of the current user, read once in the constructor; 0 when the query result is
     * empty. It is the full length of every progress bar.
     */
    public int iMaxBucket;

    // Column indices
    public int iReferenceColumnIndex = -1;
    public int iVerseTextColumnIndex = -1;
    /**
     * Fixed at 0 and never looked up, so the cursor must put the verse GUID in its first column.
     */
    public int iVerseGuidColumnIndex = 0;
    public int iTranslationColumnIndex = -1;
    public int iVerseAudioRecordedColumnIndex = -1;
    public int iMemorizedColumnIndex = -1;
    public int iPriorityColumnIndex = -1;
    public int iCurrentBucketColumnIndex = -1;
    public int iMaxBucketColumnIndex = -1;

    public DAUncategorizedMemoryVerses(Context context, Cursor c, String sCollectionGuid, ItemChangeListener listener){
        super(context, c, true);
        this._context = context;
        this.sCollectionGuid = sCollectionGuid;
        this.mItemDeleteListener = listener;
        this.inflater = LayoutInflater.from(context);
        String sMaxBucket = Query.SELECT("MaxBucket").FROM("UserRewards").WHERE("UserName", Utilities.getUserName(_context)).ExecuteString(_context);
        // An empty result is replaced by "0" before parsing, so a user without a rewards row gets
        // iMaxBucket 0.
        iMaxBucket = Integer.parseInt(TextUtils.isEmpty(sMaxBucket) ? "0" : sMaxBucket);

        if (c != null){
            iReferenceColumnIndex = c.getColumnIndex("Reference");
            iVerseTextColumnIndex = c.getColumnIndex("VerseText");
            iTranslationColumnIndex = c.getColumnIndex("abbreviation");
            iVerseAudioRecordedColumnIndex = c.getColumnIndex("verseAudioRecorded");
            iMemorizedColumnIndex = c.getColumnIndex("memorized");
            iPriorityColumnIndex  = c.getColumnIndex("Priority");
            iCurrentBucketColumnIndex  = c.getColumnIndex("CurrentBucket");
            iMaxBucketColumnIndex  = c.getColumnIndex("MaxBucket");
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.cell_memory_verse, parent, false);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Indexes are refreshed before the super call so the next bindView reads the new cursor's
        // columns; a null cursor keeps the old indexes.
        if (newCursor != null) {
            iReferenceColumnIndex = newCursor.getColumnIndex("reference");
            iVerseTextColumnIndex = newCursor.getColumnIndex("verseText");
            iTranslationColumnIndex = newCursor.getColumnIndex("abbreviation");
            iVerseAudioRecordedColumnIndex = newCursor.getColumnIndex("verseAudioRecorded");
            iMemorizedColumnIndex = newCursor.getColumnIndex("memorized");
            iPriorityColumnIndex  = newCursor.getColumnIndex("Priority");
            iCurrentBucketColumnIndex  = newCursor.getColumnIndex("CurrentBucket");
            iMaxBucketColumnIndex  = newCursor.getColumnIndex("MaxBucket");
        }

        return super.swapCursor(newCursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Resolves the indexes on first bind if neither the constructor nor swapCursor set them,
        // using -1 in the reference index as the marker.
        if (iReferenceColumnIndex == -1) {
            iReferenceColumnIndex = cursor.getColumnIndex("reference");
            iVerseTextColumnIndex = cursor.getColumnIndex("verseText");
            iTranslationColumnIndex = cursor.getColumnIndex("abbreviation");
            iVerseAudioRecordedColumnIndex = cursor.getColumnIndex("verseAudioRecorded");
            iMemorizedColumnIndex = cursor.getColumnIndex("memorized");
            iPriorityColumnIndex  = cursor.getColumnIndex("Priority");
            iCurrentBucketColumnIndex  = cursor.getColumnIndex("CurrentBucket");
            iMaxBucketColumnIndex  = cursor.getColumnIndex("MaxBucket");
        }

        // Captured as finals so the edit button's listener uses this row's values even after the
        // cursor moves on; index is the cursor position at bind time.
        final String sVerseGuid = cursor.getString(iVerseGuidColumnIndex);
        final String sReference = cursor.getString(iReferenceColumnIndex);
        final String sVerseText = cursor.getString(iVerseTextColumnIndex);
        final String sCurrentBucket = cursor.getString(iCurrentBucketColumnIndex);
        final String sMaxBucket = cursor.getString(iMaxBucketColumnIndex);
        final String sMemorizedValue = cursor.getString(iMemorizedColumnIndex);
        final int index = cursor.getPosition();

        // Verse reference
        TextView lblVerseReference = (TextView)view.findViewById(R.id.tvVerseReference);
        lblVerseReference.setText(sReference);

        // Verse Text
        TextView lblVerseText = (TextView)view.findViewById(R.id.tvVerseText);
        lblVerseText.setText(sVerseText);

        // Translation
        TextView lblTranslation = (TextView)view.findViewById(R.id.tvTranslation);
        lblTranslation.setText(cursor.getString(iTranslationColumnIndex));

        // Bullet
        TextView lblBullet = (TextView)view.findViewById(R.id.tvBullet);

        // Days until review
        final TextView lblDaysUntilReview = (TextView)view.findViewById(R.id.tvDaysUntilReview);

        // Checkmark
        final ImageView imgCheck = (ImageView)view.findViewById(R.id.imgCheck);

        // Review Frequency
        final TextView tvReviewFrequency = (TextView)view.findViewById(R.id.tvReviewFrequency);

        // Progress View
        View v1 = view.findViewById(R.id.vReviewProgress1);
        View v2 = view.findViewById(R.id.vReviewProgress2);

        // Display different things depending on whether reviews are off for this verse (bucket -1)
        if (sCurrentBucket != null && sCurrentBucket.equals("-1")) {
            lblDaysUntilReview.setText(context.getResources().getString(R.string.uncategorized_off));
            lblDaysUntilReview.setTextColor(Utilities.getColorRedSoft());

            imgCheck.setImageResource(R.drawable.checkmark);
            imgCheck.setColorFilter(Utilities.getColorGreenSoft());
            tvReviewFrequency.setText(context.getResources().getString(R.string.uncategorized_no_review));
            v1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0));
            v2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }
        else {
            // If the verse is memorized, then display the checkmark and the days until review
            if (cursor.getString(iMemorizedColumnIndex).equals("1")) {
                imgCheck.setImageResource(R.drawable.checkmark);
                lblBullet.setTextColor(cursor.getFloat(iPriorityColumnIndex) > 0 ? Utilities.getColorGreenSoft() : Utilities.getColorRedSoft());
                lblBullet.setVisibility(View.VISIBLE);

                // Priority holds the days until the next review, negative when overdue. For -2 the
                // bullet, label, bar and checkmark turn red, and the minus sign is stripped so the
                // label shows the overdue time as a positive amount.
                float fDaysUntilReview = cursor.getFloat(iPriorityColumnIndex);

                // A null from getTimeUntilNextReview shows "No Review Set"; the method is called
                // once for the test and again for the text.
                String sDaysUntilReview = Utilities.getTimeUntilNextReview(fDaysUntilReview) == null
                        ? "No Review Set" : Utilities.getTimeUntilNextReview(fDaysUntilReview).replace("-", "");
                lblDaysUntilReview.setText(sDaysUntilReview);
                if (fDaysUntilReview < 0) {
                    lblDaysUntilReview.setTextColor(Utilities.getColorRedSoft());
                    v1.setBackgroundColor(Utilities.getColorRedSoft());
                    imgCheck.setColorFilter(Utilities.getColorRedSoft());
                } else {
                    lblDaysUntilReview.setTextColor(Utilities.getColorGreenSoft());
                    v1.setBackgroundColor(Utilities.getColorGreenSoft());
                    imgCheck.setColorFilter(Utilities.getColorGreenSoft());
                }
                lblDaysUntilReview.setVisibility(View.VISIBLE);

                // Set Review Frequency text
                String sReviewFrequency = Utilities.bucketToFriendlyString(Integer.parseInt(sCurrentBucket), (FragmentActivity) _context);
                tvReviewFrequency.setText(sReviewFrequency);

                // Indicate this is a locked verse
                if (sMaxBucket != null && sMaxBucket.equals("-1")) {
                    String sLockString = "(";
                    String sReviewBucketTextIphone = context.getResources().getString(R.string.uncategorized_locked);
                    sLockString += sReviewBucketTextIphone;
                    sLockString += ")";
                    sLockString += tvReviewFrequency.getText().toString();
                    tvReviewFrequency.setText(sLockString);
                    v1.setBackgroundColor(Color.rgb(80, 80, 80));
                }

                // Set the progress bar
                float f = (float)Utilities.bucketToIndex(sCurrentBucket) / (float)Utilities.bucketToIndex(iMaxBucket);
                v1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, f));
                v2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1 - f));
            } else {
                imgCheck.setImageResource(R.drawable.checkmark_inactive);
                lblBullet.setVisibility(View.GONE);
                lblDaysUntilReview.setVisibility(View.GONE);
                tvReviewFrequency.setText(context.getResources().getString(R.string.uncategorized_not_memorized));
                v1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0));
                v2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        }

        // Recorded audio indicator
        ImageView imgMicrophoneMSCell = (ImageView)view.findViewById(R.id.imgRecorded);
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift.
        imgMicrophoneMSCell.setVisibility(cursor.getString(iVerseAudioRecordedColumnIndex).equals("1") ? View.VISIBLE : View.INVISIBLE);

        // Edit button
        final Button btnEdit = (Button)view.findViewById(R.id.btnEdit);
        btnEdit.setTag(sVerseGuid);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the captured row values, the collection GUID, the row position, the
                // context and the change listener to Utilities.showVerseContextMenu.
                Utilities.showVerseContextMenu(mItemDeleteListener, sVerseGuid, sReference, sVerseText, sCurrentBucket, sMaxBucket, sMemorizedValue, sCollectionGuid, index, context);
            }
        });
    }
}
