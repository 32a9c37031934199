/*
 * One menu entry for the arc: a vertical, centred column with a round image button above a white
 * text label. The item's own layout params are the arc layout's type, so it can be added to
 * MarginedArcLayout. The button, not the column, carries the id and the click listener, so a click
 * handler receives the button as its view. The setters pass labels, sizes, icons and background
 * states straight to the two child views.
 */
package com.welvanex.fab_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvanex.fenvomex.R;
import com.ogaclejapan.arclayout.MarginedArcLayout;

public class ItemFabMenu extends LinearLayout {

    private ImageButton mButton;
    private TextView mTextView;

    public ItemFabMenu(Context context) {
        super(context);
        init(context);
    }

    public ItemFabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ItemFabMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Uses the arc layout's params type so the arc layout accepts the item when it is added.
        this.setLayoutParams(new MarginedArcLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        this.setGravity(Gravity.CENTER);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setClickable(true);

        initItem(context);
    }

    private void initItem(Context context) {
        mButton = new ImageButton(context);

        // A square button, with one dimension used for both width and height.
        MarginedArcLayout.LayoutParams params = new MarginedArcLayout.LayoutParams(getDimension(R.dimen.item_circle_size_medium), getDimension(R.dimen.item_circle_size_medium));
        mButton.setLayoutParams(params);
        mButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mButton.setBackgroundResource(R.drawable.item_white_oval_selector);

        int padding = getDimension(R.dimen.fab_item_padding);
        mButton.setPadding(padding, padding, padding, padding);
        addView(mButton);

        //Label
        mTextView = new TextView(context);
        MarginedArcLayout.LayoutParams textParams = new MarginedArcLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mTextView.setLayoutParams(textParams);
        // The label colour is read once here; setters change only text and size.
        mTextView.setTextColor(getColor(com.thebluealliance.spectrum.R.color.white));
        addView(mTextView);

    }

    private int getDimension(int id) {
        return getResources().getDimensionPixelOffset(id);
    }

    @SuppressWarnings("deprecation")
    private int getColor(int id) {
        // From API 23 the overload that takes a theme is used, with no theme; older releases use
        // the one-argument form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? getResources().getColor(id, null) : getResources().getColor(id);
    }

    public void setLabel(String label) {
        mTextView.setText(label);
    }

    /**
     * The size is in scaled pixels, through TextView.setTextSize(float); an int argument selects
     * the other overload, so pass 14f rather than 14.
     */
    public void setLabelSize(float size) {
        mTextView.setTextSize(size);
    }

    /**
     * res is a dimension resource id; its pixel value is applied in raw pixels.
     */
    public void setLabelSize(int res) {
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimension(res));
    }

    public void setItemIcon(int icon) {
        mButton.setImageResource(icon);
    }

    public void setItemClickListener(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    /**
     * The id goes on the button, which is the view the click listener receives.
     */
    public void setItemId(int id) {
        mButton.setId(id);
    }


    /**
     * Replaces the button background with a pressed/normal pair. The empty state set is added last
     * because a state list uses the first entry that matches, and an empty set matches every
     * state.
     */
    public void setDrawableState() {
        Drawable drawable;
        StateListDrawable states = new StateListDrawable();

        drawable = getResources().getDrawable(R.drawable.item_red_oval_pressed);
        states.addState(new int[]{android.R.attr.state_pressed}, drawable);

        drawable = getResources().getDrawable(R.drawable.item_red_oval);
        states.addState(new int[]{}, drawable);
        mButton.setBackgroundDrawable(states);

    }
}
