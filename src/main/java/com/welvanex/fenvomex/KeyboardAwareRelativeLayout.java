/*
 * Guesses whether the soft keyboard is shown by watching how this layout's measured height changes
 * between measure passes, and reports each change to an optional listener. The first pass only
 * records the height. Each later pass compares the new height with the one before it: a shrink
 * larger than 128 dp reads as keyboard shown, and the listener is called only when that state
 * flips.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class KeyboardAwareRelativeLayout extends RelativeLayout {
    /**
     * Converted to pixels with the display density, so a density of 2.0 gives a threshold of 256
     * px.
     */
    private static final int KEYBOARD_VISIBLE_THRESHOLD_DP = 128;

    public interface OnKeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible);
    }

    private OnKeyboardVisibilityListener keyboardVisibilityListener;
    private boolean wasKeyboardVisible = false;
    /**
     * -1 marks that no measure pass has run yet.
     */
    private int previousHeight = -1;

    public KeyboardAwareRelativeLayout(Context context) {
        super(context);
    }

    public KeyboardAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardAwareRelativeLayout(Context context,
                                       AttributeSet attrs,
                                       int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnKeyboardVisibilityListener(OnKeyboardVisibilityListener listener) {
        keyboardVisibilityListener = listener;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        final int height = MeasureSpec.getSize(heightSpec);
        if (previousHeight == -1) {
            previousHeight = height;
            return;
        }

        final float density = getContext().getResources().getDisplayMetrics().density;
        final int threshold = (int)(density * KEYBOARD_VISIBLE_THRESHOLD_DP);
        // The height is compared with the previous pass, not the first one. Growing back by more
        // than the threshold reads as hidden; a smaller change keeps the current state.
        final int heightDelta = previousHeight - height;
        // Example at density 2.0: a previous height of 1800 px and a new height of 1200 px give a
        // delta of 600, which is over 256 and positive, so the keyboard counts as visible.
        final boolean keyboardVisible =
                Math.abs(heightDelta) > threshold ? heightDelta > 0 : wasKeyboardVisible;
        if (keyboardVisible != wasKeyboardVisible) {
            wasKeyboardVisible = keyboardVisible;
            if (keyboardVisibilityListener != null) {
                keyboardVisibilityListener.onKeyboardVisibilityChanged(keyboardVisible);
            }
        }
        previousHeight = height;
    }
}
