// Stand-in for MPAndroidChart's BarChart (com.github.PhilJay:MPAndroidChart), which no registry here serves: a View that draws stacked bars with axes, labels, values, a legend and the description.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Touches do nothing in this stub, unlike MPAndroidChart's BarChart, where by default a tap
 * highlights a bar and drags and pinches scroll and zoom.
 */
public class BarChart extends View {

    private static final float BAR_WIDTH = 0.85f;

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Description mDescription = new Description();
    private BarData mData;
    private boolean mDrawValueAboveBar = true;
    private boolean mDrawGridBackground = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawValueAboveBar(boolean drawValueAboveBar) {
        mDrawValueAboveBar = drawValueAboveBar;
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        mDrawGridBackground = drawGridBackground;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    /**
     * Sets the axes' ranges from the data: y from the lowest value (at most 0) to the tallest
     * stack plus a tenth, x from the first to the last entry.
     */
    public void setData(BarData data) {
        mData = data;
        float yMin = 0;
        float yMax = 0;
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                yMin = Math.min(yMin, entry.getY());
                yMax = Math.max(yMax, entry.getY());
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
            }
        }
        if (xMin > xMax) {
            xMin = 0;
            xMax = 0;
        }
        yMax = yMax == 0 ? 1 : yMax * 1.1f;
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);
        mXAxis.calculate(xMin, xMax);
        invalidate();
    }

    /**
     * There is no zoom or scroll, so the whole chart always shows.
     */
    public void fitScreen() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without data this stub draws nothing, unlike MPAndroidChart, which shows its no-data
        // text.
        if (mData == null) {
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        float textSize = 10 * dp;
        mPaint.setTextSize(textSize);
        mPaint.setStyle(Paint.Style.FILL);

        float yMin = mAxisLeft.getAxisMinimum();
        float yMax = Math.max(mAxisLeft.getAxisMaximum(), yMin + 1);
        float xMin = mXAxis.getAxisMinimum() - 0.5f;
        float xMax = mXAxis.getAxisMaximum() + 0.5f;
        float yLabelWidth = mPaint.measureText(String.valueOf(Math.round(yMax))) + 4 * dp;
        boolean hasLegend = false;
        for (BarDataSet set : mData.getDataSets()) {
            hasLegend |= set.getStackLabels().length > 0 || (set.getLabel() != null && set.getLabel().length() > 0);
        }
        boolean xAtBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float left = getPaddingLeft() + (mAxisLeft.isEnabled() ? yLabelWidth : 0);
        float right = getWidth() - getPaddingRight() - (mAxisRight.isEnabled() ? yLabelWidth : 0);
        float top = getPaddingTop() + textSize + (mXAxis.isEnabled() && !xAtBottom ? textSize * 1.5f : 0);
        float legendHeight = hasLegend || mDescription.getText().length() > 0 ? textSize * 1.8f : 0;
        float bottom = getHeight() - getPaddingBottom() - legendHeight - (mXAxis.isEnabled() && xAtBottom ? textSize * 1.5f : 0);
        if (right <= left || bottom <= top) {
            return;
        }
        float scaleX = (right - left) / (xMax - xMin);
        float scaleY = (bottom - top) / (yMax - yMin);

        if (mDrawGridBackground) {
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, mPaint);
        }

        // Axes and their labels
        mPaint.setColor(Color.DKGRAY);
        mPaint.setStrokeWidth(dp);
        // No grid lines are drawn here, unlike MPAndroidChart, whose axes draw grid lines unless
        // they are turned off.
        YAxis[] yAxes = {mAxisLeft, mAxisRight};
        for (int a = 0; a < 2; a++) {
            YAxis axis = yAxes[a];
            if (!axis.isEnabled()) {
                continue;
            }
            float x = a == 0 ? left : right;
            if (axis.isDrawAxisLineEnabled()) {
                canvas.drawLine(x, top, x, bottom, mPaint);
            }
            mPaint.setTextAlign(a == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            // Labels are spread evenly over the range whether or not the count was forced, unlike
            // MPAndroidChart, which without force rounds the step to a readable interval.
            int count = Math.max(axis.getLabelCount(), 2);
            for (int i = 0; i < count; i++) {
                float value = yMin + i * (yMax - yMin) / (count - 1);
                float y = bottom - (value - yMin) * scaleY;
                canvas.drawText(String.valueOf(Math.round(value)), a == 0 ? x - 2 * dp : x + 2 * dp, y + textSize / 3, mPaint);
            }
        }
        if (mXAxis.isEnabled()) {
            float y = xAtBottom ? bottom : top;
            if (mXAxis.isDrawAxisLineEnabled()) {
                canvas.drawLine(left, y, right, y, mPaint);
            }
            mPaint.setTextAlign(Paint.Align.CENTER);
            float labelY = xAtBottom ? bottom + textSize * 1.2f : top - textSize * 0.4f;
            if (mXAxis.isForceLabelsEnabled() && mXAxis.getLabelCount() > 1) {
                int count = mXAxis.getLabelCount();
                float from = mXAxis.getAxisMinimum();
                float to = mXAxis.getAxisMaximum();
                for (int i = 0; i < count; i++) {
                    float value = from + i * (to - from) / (count - 1);
                    canvas.drawText(String.valueOf(Math.round(value)), left + (value - xMin) * scaleX, labelY, mPaint);
                }
            } else {
                for (BarDataSet set : mData.getDataSets()) {
                    for (BarEntry entry : set.getEntries()) {
                        canvas.drawText(String.valueOf(Math.round(entry.getX())), left + (entry.getX() - xMin) * scaleX, labelY, mPaint);
                    }
                }
            }
        }

        // Bars, one segment a stack value, with their values
        List<BarDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            for (BarEntry entry : set.getEntries()) {
                float barLeft = left + (entry.getX() - BAR_WIDTH / 2 - xMin) * scaleX;
                float barRight = barLeft + BAR_WIDTH * scaleX;
                float base = 0;
                float[] values = entry.getYVals();
                for (int k = 0; k < values.length; k++) {
                    float segBottom = bottom - (base - yMin) * scaleY;
                    float segTop = bottom - (base + values[k] - yMin) * scaleY;
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getColor(k));
                    canvas.drawRect(barLeft, segTop, barRight, segBottom, mPaint);
                    if (set.getBarBorderWidth() > 0) {
                        mPaint.setStyle(Paint.Style.STROKE);
                        mPaint.setStrokeWidth(set.getBarBorderWidth() * dp);
                        mPaint.setColor(Color.BLACK);
                        canvas.drawRect(barLeft, segTop, barRight, segBottom, mPaint);
                        mPaint.setStyle(Paint.Style.FILL);
                    }
                    String text = set.getValueFormatter() != null
                            ? set.getValueFormatter().getFormattedValue(values[k], entry, s, mViewPortHandler)
                            : String.valueOf(values[k]);
                    if (text != null && text.length() > 0) {
                        float valueSize = set.getValueTextSize() * dp;
                        mPaint.setTextSize(valueSize);
                        mPaint.setTextAlign(Paint.Align.CENTER);
                        mPaint.setColor(set.getValueTextColor());
                        float textY = mDrawValueAboveBar ? segTop - 2 * dp : (segTop + segBottom) / 2 + valueSize / 3;
                        canvas.drawText(text, (barLeft + barRight) / 2, textY, mPaint);
                        mPaint.setTextSize(textSize);
                    }
                    base += values[k];
                }
            }
        }

        // Legend at the bottom start, description at the bottom end
        float lineY = getHeight() - getPaddingBottom() - textSize * 0.6f;
        float x = getPaddingLeft();
        mPaint.setTextAlign(Paint.Align.LEFT);
        for (BarDataSet set : sets) {
            String[] labels = set.getStackLabels().length > 0 ? set.getStackLabels() : new String[]{set.getLabel()};
            for (int k = 0; k < labels.length; k++) {
                if (labels[k] == null || labels[k].length() == 0) {
                    continue;
                }
                mPaint.setColor(set.getColor(k));
                canvas.drawRect(x, lineY - textSize * 0.8f, x + textSize * 0.8f, lineY, mPaint);
                x += textSize * 1.2f;
                mPaint.setColor(Color.DKGRAY);
                canvas.drawText(labels[k], x, lineY, mPaint);
                x += mPaint.measureText(labels[k]) + textSize;
            }
        }
        mPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint.setColor(Color.GRAY);
        canvas.drawText(mDescription.getText(), getWidth() - getPaddingRight(), lineY, mPaint);
    }
}
