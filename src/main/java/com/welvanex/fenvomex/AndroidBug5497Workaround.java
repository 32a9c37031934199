package com.welvanex.fenvomex;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Resizes the activity's content view to the visible display frame while the soft keyboard is shown,
 * and logs keyboard visibility changes.
 */
public class AndroidBug5497Workaround {

    private View mChildOfContent;
    /**
     * This starts at 0, so the first layout pass always counts as a change.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;
    private ViewTreeObserver.OnGlobalLayoutListener listener;
    private int iActionBarHeight = 0, iStatusBarHeight = 0, iOriginalHeight = 0;

    // Call from an Activity with AndroidBug5497Workaround.assistActivity(this);
    public static void assistActivity(Activity activity) {
        // The instance stays reachable only through the listener registered on the view tree.
        new AndroidBug5497Workaround(activity);
    }
    public AndroidBug5497Workaround(Activity activity) {
        // determine the action bar height
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            iActionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,activity.getResources().getDisplayMetrics());
        }

        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);

        listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        };
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(listener);


        // save the original resized view frame layout parameters
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        iOriginalHeight = frameLayoutParams.height;
    }

    public void killListener() {
        mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        listener = null;
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int rootViewHeight = mChildOfContent.getRootView().getHeight();
            int heightDifference = rootViewHeight - usableHeightNow;
            // The keyboard counts as visible when it takes more than a quarter of the root. For
            // example, root 2000 and usable 1200 give a difference of 800, which is above 500, so
            // the height becomes 1200.
            int threshold = rootViewHeight / 4;
            int resizeAmount = rootViewHeight;
            
            // Determine if keyboard is visible
            boolean isKeyboardVisible = heightDifference > threshold;
            
            // Log keyboard state change if it changes
            boolean wasKeyboardVisible = (rootViewHeight - usableHeightPrevious) > threshold;
            if (isKeyboardVisible != wasKeyboardVisible) {
                Log.d("AndroidBug5497", "Keyboard state changed: " + (isKeyboardVisible ? "VISIBLE" : "HIDDEN") + 
                      " (heightDiff=" + heightDifference + ", threshold=" + threshold + ")");
            }
            
            // Shrink to the usable height while the keyboard is visible, otherwise use the full root height.
            if (isKeyboardVisible) {
                resizeAmount = usableHeightNow;
            }
            frameLayoutParams.height = resizeAmount;
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // The visible frame excludes the area covered by the soft keyboard.
        return (r.bottom - r.top);
    }
}
