/*
 * Clickable sheet that inflates bottom_sheet, shows how many verses are selected in its title, and
 * gives access to its child action views by index. It registers itself as its own click listener
 * with an empty handler, so taps on the sheet's background are taken by the sheet and do nothing.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welvanex.fenvomex.R;

public class BottomSheetMenu extends ConstraintLayout implements View.OnClickListener {

    private TextView mTxtTitle;

    public BottomSheetMenu(Context context) {
        super(context);
        init(context);
    }

    public BottomSheetMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        setClickable(true);
        setOnClickListener(this);

        LayoutInflater.from(context).inflate(R.layout.bottom_sheet, this, true);
        mTxtTitle = findViewById(R.id.txt_title);
    }

    public void setClickListener(View.OnClickListener listener){
        // Starts at index 2, so the first two children never get the listener; every later child
        // does.
        for(int i = 2; i < getChildCount(); i++){
            getChildAt(i).setOnClickListener(listener);
        }
    }

    public void setActionTitle(String title, int childIndex){
        // The child at childIndex must be a BottomActionView, or the cast throws
        // ClassCastException; setIcon has the same rule.
        BottomActionView actionView = (BottomActionView)getChildAt(childIndex);
        actionView.setTitle(title);
    }

    public void setIcon(int resId, int childIndex){
        BottomActionView actionView = (BottomActionView)getChildAt(childIndex);
        actionView.setIcon(resId);
    }

    public void setCount(int count){
        // Only exactly 1 uses the singular string; every other count, 0 included, fills
        // ~placeholder1~ in the plural string, so 3 puts "3" in its place.
        if(count == 1){
            mTxtTitle.setText(getResources().getString(R.string.selected_verse_count_one));
        }else {
            mTxtTitle.setText(getResources().getString(R.string.selected_verse_count_plural).replace("~placeholder1~", String.valueOf(count)));
        }
    }

    public void startAnimation(){

    }

    public void stopAnimation(){

    }

    @Override
    public void onClick(View v) {

    }
}
