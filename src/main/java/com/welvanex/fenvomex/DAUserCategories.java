/*
 * Binds each category row of a cursor to a cell_user_category row showing its name, verse count, a
 * checkmark when the mastered count equals the verse count, and when the next review is due.
 * Column indexes are resolved in the constructor, refreshed in swapCursor for each non-null
 * cursor, and resolved on first bind if still -1. The review label and its colour are chosen from
 * the MinPriority column.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import androidx.cursoradapter.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class DAUserCategories extends CursorAdapter {
    public LayoutInflater inflater;
    private Context _context;

    // Column indices
    public int iCategoryNameColumnIndex = -1;
    public int iVerseCountColumnIndex = -1;
    public int iMinPriorityColumnIndex = -1;
    public int iAllVersesMemorizedColumnIndex = -1;

    public DAUserCategories(Context context, Cursor c){
        super(context, c, true);
        this._context = context;
        this.inflater = LayoutInflater.from(context);

        if (c != null) {
            iCategoryNameColumnIndex = c.getColumnIndex("categoryName");
            iVerseCountColumnIndex = c.getColumnIndex("VerseCount");
            iMinPriorityColumnIndex = c.getColumnIndex("MinPriority");
            iAllVersesMemorizedColumnIndex = c.getColumnIndex("MasteredVerseCount");
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.cell_user_category, parent, false);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // Indexes are refreshed before the cursor reaches CursorAdapter, so the next bind uses the
        // new cursor's columns; null keeps the old ones.
        if (c != null) {
            iCategoryNameColumnIndex = c.getColumnIndex("categoryName");
            iVerseCountColumnIndex = c.getColumnIndex("VerseCount");
            iMinPriorityColumnIndex = c.getColumnIndex("MinPriority");
            iAllVersesMemorizedColumnIndex = c.getColumnIndex("MasteredVerseCount");
        }
        return super.swapCursor(c);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (iCategoryNameColumnIndex == -1) {
            iCategoryNameColumnIndex = cursor.getColumnIndex("categoryName");
            iVerseCountColumnIndex = cursor.getColumnIndex("VerseCount");
            iMinPriorityColumnIndex = cursor.getColumnIndex("MinPriority");
            iAllVersesMemorizedColumnIndex = cursor.getColumnIndex("MasteredVerseCount");
        }

        // Collection Name
        TextView lblCollectionName = (TextView)view.findViewById(R.id.tvCollectionName);

        // Verse Count
        TextView lblVerseCount = (TextView)view.findViewById(R.id.tvVerseCount);

        // Review in
        TextView lblReviewIn = (TextView)view.findViewById(R.id.tvReviewIn);

        // Checkmark
        ImageView imgCheck = (ImageView)view.findViewById(R.id.imgCheck);

        // Find out if all the verses in this category are memorized
        String sAllVersesMastered = cursor.getString(iAllVersesMemorizedColumnIndex);
        String sVerseCount = cursor.getString(iVerseCountColumnIndex);
        // Counts are compared as strings: MasteredVerseCount "5" against VerseCount "5" shows the
        // full checkmark; a null or empty mastered count always shows the inactive one.
        if (!TextUtils.isEmpty(sAllVersesMastered) && sAllVersesMastered.equals(sVerseCount)) {
            imgCheck.setImageResource(R.drawable.checkmark);
        }
        else {
            imgCheck.setImageResource(R.drawable.checkmark_inactive);
        }

        // Set collection name and set verse count

        lblCollectionName.setText(cursor.getString(iCategoryNameColumnIndex));

        // A null or "0" verse count shows the empty-category text in grey and hides the review
        // label.
        if (sVerseCount == null || sVerseCount.equals("0")) {
            lblVerseCount.setText(context.getResources().getString(R.string.categories_empty));
            lblVerseCount.setTextColor(Color.rgb(136, 136, 136));
            lblReviewIn.setVisibility(View.GONE);
        }
        else {
            String verseCount = sVerseCount + " ";

            String iMinPriorityString = cursor.getString(iMinPriorityColumnIndex);
            // A missing MinPriority becomes 999999, which the next test treats like any value of
            // 9999 or more and labels new. Each branch below sets the label VISIBLE again, since a
            // recycled row may have had it hidden by the empty case.
            float iMinPriority = iMinPriorityString == null ? 999999 : Float.valueOf(iMinPriorityString);

            if (iMinPriority >= 9999) {
                lblReviewIn.setText(context.getText(R.string.myverses_new));
                lblReviewIn.setTextColor(Color.rgb(136, 136, 136));
                lblReviewIn.setVisibility(View.VISIBLE);
            }
            else if (iMinPriority > 0) {
                String strReviewIn = Utilities.getTimeUntilNextReview(iMinPriority) == null
                        ? context.getResources().getString(R.string.categories_review_no)
                        : context.getResources().getString(R.string.categories_review_in).concat(" ").concat(Utilities.getTimeUntilNextReview(iMinPriority));
                lblReviewIn.setText(strReviewIn);
                lblReviewIn.setTextColor(Color.rgb(150, 200, 150));
                lblReviewIn.setVisibility(View.VISIBLE);
            } else {
                // Zero or negative means due or overdue: for MinPriority -1.5 the time text loses
                // its minus sign and is drawn red.
                String strReviewIn = Utilities.getTimeUntilNextReview(iMinPriority).replace("-", "");
                lblReviewIn.setText(strReviewIn);
                lblReviewIn.setTextColor(Color.rgb(200, 100, 100));
                lblReviewIn.setVisibility(View.VISIBLE);
            }

            lblVerseCount.setText(verseCount);
            // The colour is set again here because a recycled row may still carry the grey of an
            // empty category.
            lblVerseCount.setTextColor(context.getResources().getColor(R.color.black_lables));
        }
    }
}
