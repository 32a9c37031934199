/*
 * Builds a settings-style row in code, with a title TextView pinned to the start edge and a Switch
 * pinned to the end edge, both vertically centred in a FrameLayout. The title text comes from XML
 * attributes when the view is inflated, or from setTitle afterwards. Check changes on the switch
 * are forwarded to a SwitchListener, tagged with this view's id. A free-form selected id string
 * can be stored alongside the row.
 */
package com.welvanex;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.welvanex.fenvomex.R;

public class GeneralRowCbItem extends FrameLayout implements CompoundButton.OnCheckedChangeListener {

    private TextView mTitle;
    private Switch mSwitch;
    private SwitchListener mSwitchListener;
    private String mSelectedId;

    public GeneralRowCbItem(Context context) {
        super(context);
        init(context, null);
    }

    public GeneralRowCbItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GeneralRowCbItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * All three constructors share this; when the view is created from code (attrs null), the
     * title is left empty rather than given the placeholder text.
     */
    private void init(Context context, AttributeSet attrs) {
        setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.CENTER;
        mTitle = new TextView(context);
        mTitle.setTextColor(getResources().getColor(R.color.black_lables));
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.DimenExp_7));
        mTitle.setLayoutParams(params);

        mSwitch = new Switch(context);
        params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.CENTER;
        mSwitch.setLayoutParams(params);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(
                    attrs,
                    R.styleable.GeneralRowItem,
                    0, 0);
            // Index 1 of the GeneralRowItem styleable supplies the title; a missing value falls
            // back to the fixed placeholder.
            CharSequence text = a.getText(1);
            if (text != null) {
                mTitle.setText(text);
            } else {
                mTitle.setText("Title of Row");
            }
            a.recycle();
        }
        addView(mTitle);
        addView(mSwitch);
    }

    /**
     * This view is registered as the switch's change listener only here, so onCheckedChanged
     * cannot fire before mSwitchListener has been assigned.
     */
    public void setSwitchListener(SwitchListener switchListener) {
        this.mSwitchListener = switchListener;
        mSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * When the state actually changes, setChecked also fires the change listener, so a registered
     * SwitchListener is notified of programmatic changes too.
     */
    public void checkSwitch(boolean check) {
        mSwitch.setChecked(check);
    }

    public boolean isChecked() {
        return mSwitch.isChecked();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setSelectedId(String selectedId) {
        mSelectedId = selectedId;
    }

    public String getSelectedId() {
        return mSelectedId;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mSwitchListener.onSwitchChecked(getId(), isChecked);
    }

    public interface SwitchListener {
        void onSwitchChecked(int viewId, boolean isChecked);
    }
}
