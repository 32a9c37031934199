// Stand-in for ogaclejapan's ArcLayout (MarginedArcLayout), which no registry here serves: lays its children out on a quarter arc around its bottom-end corner.
package com.ogaclejapan.arclayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MarginedArcLayout extends ViewGroup {

    private int mAxisRadius;

    public MarginedArcLayout(Context context) {
        super(context);
    }

    public MarginedArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The distance in pixels from the arc's origin to each child's centre.
     */
    public void setAxisRadius(int axisRadius) {
        mAxisRadius = axisRadius;
        requestLayout();
    }

    // The largest child box, margins included: index 0 width, index 1 height.
    private int[] maxChildSize() {
        int[] size = new int[2];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            size[0] = Math.max(size[0], child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            size[1] = Math.max(size[1], child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        return size;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildrenWithMargins();
        int[] max = maxChildSize();
        int width = getPaddingLeft() + getPaddingRight() + mAxisRadius + max[0];
        int height = getPaddingTop() + getPaddingBottom() + mAxisRadius + max[1];
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    private void measureChildrenWithMargins() {
        int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                child.measure(childSpec(lp.width, spec), childSpec(lp.height, spec));
            }
        }
    }

    private int childSpec(int size, int unspecified) {
        return size >= 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) : unspecified;
    }

    /**
     * Visible children go from the start side (180 degrees) to straight up (270 degrees), evenly
     * spaced, around an origin inset by half the largest child from the bottom-end corner.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int[] max = maxChildSize();
        int originX = r - l - getPaddingRight() - max[0] / 2;
        int originY = b - t - getPaddingBottom() - max[1] / 2;
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                count++;
            }
        }
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            double angle = Math.toRadians(count == 1 ? 225 : 180 + 90.0 * index / (count - 1));
            int centerX = originX + (int) Math.round(mAxisRadius * Math.cos(angle));
            int centerY = originY + (int) Math.round(mAxisRadius * Math.sin(angle));
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int left = centerX - (w + lp.leftMargin + lp.rightMargin) / 2 + lp.leftMargin;
            int top = centerY - (h + lp.topMargin + lp.bottomMargin) / 2 + lp.topMargin;
            child.layout(left, top, left + w, top + h);
            index++;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
