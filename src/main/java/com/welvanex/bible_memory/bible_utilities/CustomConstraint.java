package com.welvanex.bible_memory.bible_utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Records where the last touch went down inside this layout, so a popup can open away from the
 * edges. The touch is never consumed here.
 */
public class CustomConstraint extends ConstraintLayout {

    public float actualXPos;
    public float actualYPos;

    public CustomConstraint(Context context) {
        super(context);
    }

    public CustomConstraint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomConstraint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            actualXPos = ev.getX();
            actualYPos = ev.getY();
        }
        return super.onInterceptTouchEvent(ev);
    }
}
