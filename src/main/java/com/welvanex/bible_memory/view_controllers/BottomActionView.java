/*
 * Vertical, centered, clickable LinearLayout that shows an icon above a title. In XML use, init
 * reads the icon, title, an animate flag and an icon padding from the BottomActionView styleable;
 * when the flag is set, the icon pulses without end.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.welvanex.fenvomex.R;

public class BottomActionView extends LinearLayout {

    private ImageView mImgIcon;
    private TextView mTxtTitle;
    private boolean mIsAnimateAble;
    private int mIconPadding;

    public BottomActionView(Context context) {
        super(context);
        init(context, null);
    }

    public BottomActionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * With attrs null (creation from code), no icon, title or padding is set and no animation
     * starts until the setters are called.
     */
    private void init(Context context, AttributeSet attrs){
        setOrientation(VERTICAL);
        setClickable(true);
        setGravity(Gravity.CENTER);

        LayoutInflater.from(context).inflate(R.layout.view_bottom_action, this, true);
        mImgIcon = findViewById(R.id.img_icon);
        mTxtTitle = findViewById(R.id.txt_title);

        if(attrs != null) {
            // The raw indices 0 to 3 pick the animate flag, icon, padding and title, so they
            // depend on the order of entries in R.styleable.BottomActionView. recycle must come
            // after the last read.
            TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.BottomActionView);
            mImgIcon.setImageDrawable(styles.getDrawable(1));
            mIsAnimateAble = styles.getBoolean(0, false);
            mIconPadding = styles.getInteger(2, 0);
            // Padding is given in dp; for example, 8 at density 2.0 becomes 16 px on all four
            // sides. Zero or negative values leave the layout's padding unchanged.
            if(mIconPadding > 0){
                // convert dp to px
                mIconPadding = (int)(mIconPadding * getContext().getResources().getDisplayMetrics().density);
                Log.d("Padd", String.valueOf(mIconPadding));
                mImgIcon.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
            }
            mTxtTitle.setText(styles.getText(3));
            styles.recycle();
        }

        if(mIsAnimateAble) startAnimating();

    }

    private void startAnimating(){
        // Scales from 90% to 100% around a pivot at (50, 50) pixels; REVERSE with INFINITE makes
        // it shrink and grow again without end, 400 ms each way.
        Animation scale = new ScaleAnimation( 0.9f, 1f, 0.9f, 1.0f, 50, 50);
        scale.setDuration(400);
        scale.setRepeatCount(Animation.INFINITE);
        scale.setRepeatMode(Animation.REVERSE);

        mImgIcon.startAnimation(scale);
    }

    public void setTitle(String title){
        mTxtTitle.setText(title);
    }

    public String getTitle(){ return mTxtTitle.getText().toString();}

    public void setIcon(int iconId){mImgIcon.setImageResource(iconId);}
}
