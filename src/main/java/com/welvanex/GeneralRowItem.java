/*
 * Builds a tappable two-part row in code, with a title on the start edge and a selection label on
 * the end edge that has a forward-arrow drawable to its right, both vertically centred. The row
 * shows a choice rather than editing it. Callers update the label through setSelectedTitle and can
 * keep the chosen item's id in mSelectedId. Default texts come from XML attributes at inflation.
 */
package com.welvanex;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvanex.fenvomex.R;

public class GeneralRowItem extends FrameLayout {

    private TextView mTitle;
    private TextView mSelectionTitle;
    private String mSelectedId;

    public GeneralRowItem(Context context) {
        super(context);
        init(context, null);
    }

    public GeneralRowItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GeneralRowItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Without attrs, as when created from code, both labels stay empty; the placeholders below
     * apply only to inflated views that lack those attributes.
     */
    private void init(Context context, AttributeSet attrs) {
        setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.CENTER;
        mTitle = new TextView(context);
        mTitle.setTextColor(getResources().getColor(R.color.black_lables));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.DimenExp_7));
        mTitle.setLayoutParams(params);

        mSelectionTitle = new TextView(context);
        mSelectionTitle.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.arrow_forward,0);
        // The spacing between the label text and the arrow is read from a dimension and truncated
        // to whole pixels.
        mSelectionTitle.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.DimenExp_10));
        params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.CENTER;
        mSelectionTitle.setLayoutParams(params);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.GeneralRowItem,
                    0, 0);
            // Index 1 of the styleable gives the title and index 0 gives the selection label, and
            // each falls back to its own placeholder.
            CharSequence text = a.getText(1);
            CharSequence text1 = a.getText(0);
            if (text != null) {
                mTitle.setText(text);
            } else {
                mTitle.setText("Title of Row");
            }
            if (text1 != null) {
                mSelectionTitle.setText(text1);
            } else {
                mSelectionTitle.setText("Tap To Select");
            }
            a.recycle();
        }
        addView(mTitle);
        addView(mSelectionTitle);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setSelectedTitle(String title) {
        mSelectionTitle.setText(title);
    }

    /**
     * Returns the label currently shown, which may still be a placeholder such as "Tap To Select"
     * rather than a real choice.
     */
    public String getSelectedTitle() {
        return mSelectionTitle.getText().toString();
    }

    public void setSelectedTitle(int resId) {
        mSelectionTitle.setText(resId);
    }

    /**
     * Replaces the end drawable, which is the arrow by default; passing 0 removes it.
     */
    public void setSelectedDrawable(int resId) {
        mSelectionTitle.setCompoundDrawablesWithIntrinsicBounds( 0,0,resId,0);
    }

    public void setSelectedId(String selectedId) {
        mSelectedId = selectedId;
    }

    public String getSelectedId() {
        return mSelectedId;
    }
}
