/*
 * Stacks two layers in one frame so a swipe can slide the top layer aside. At the back is a
 * full-size text view with its text aligned to the end, and over it the note cell layout is
 * inflated. The view listens to its own touches: a press records the start point, and each move to
 * the right starts a one-second translate animation of the top layer.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welvanex.fenvomex.R;

public class BibleNoteView extends FrameLayout implements View.OnTouchListener {
    /**
     * Back layer. It is added first, so it sits at child index 0 under the inflated cell.
     */
    private TextView mTxtDelete;

    /**
     * Touch point of the latest press, in this view's coordinates. Each move event is compared
     * against it.
     */
    private float mInitialX = 0;
    private float mInitialY = 0;
    private View mTopLayer;

    public BibleNoteView(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public BibleNoteView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public BibleNoteView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {

        mTxtDelete = new TextView(getContext());
        mTxtDelete.setGravity(Gravity.END);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(mTxtDelete, params);

        // With attachToRoot true, inflate returns the root, this view, so the top layer is taken
        // as the inflated cell, the child added after mTxtDelete.
        LayoutInflater.from(context).inflate(R.layout.cell_bible_note, this, true);
        mTopLayer = getChildAt(1);

        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every branch returns true, so the frame consumes each event of the gesture and keeps
        // receiving moves after the press.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = event.getX();
                mInitialY = event.getY();

                if (mInitialX == 0) {
                    mInitialX = event.getX();
                }

                if (mInitialY == 0) {
                    mInitialY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                Log.d("release", (mInitialX + event.getX()) + "");
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only a finger to the right of the press animates. Each move event starts a new
                // animation, which replaces the one already running on the top layer.
                if (mInitialX < event.getX()) {
                    translate(mInitialX, event.getX(), event.getY(), event.getY());
                }
                return true;
        }
        return true;
    }

    /**
     * TranslateAnimation takes offsets from the view's laid-out position. No fill-after is set, so
     * the top layer returns to its place when the animation ends.
     */
    private void translate(float fromX, float toX, float fromY, float toY) {
        Animation animation = new TranslateAnimation(fromX, toX, fromY, toY);
        animation.setDuration(1000);
        mTopLayer.startAnimation(animation);
    }
}
