/*
 * Draws a stacked bar chart of one user's verse practice for a selected month, with one bar per
 * day. onCreateView sets up the chart and restores or defaults the selected month. It also reads
 * the earliest stats date to limit how far back the user can go, and wires the left and right
 * buttons to shift selectedTime by one month and redraw through generateChart. generateChart fills
 * each day with three stacked counts, taken from fixed sample arrays for one account or from
 * getHistoryDataForMonth, and then replaces the chart data.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class FragHistoryGraph extends STFragment {

    private BarChart chart;
    private ArrayList<Integer> barColors;
    /**
     * Today's date when the view was created; the right button cannot move past this month.
     */
    private LocalDate currentTime;
    /**
     * The month being shown; only its year and month reach the queries and labels.
     */
    private LocalDate selectedTime;
    /**
     * Earliest month with stats, the lower limit for the left button.
     */
    private LocalDate firstStatDate;
    private TextView tvGraphYear;
    private TextView tvGraphMonth;
    private FragmentActivity context;
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null month is saved as an empty string, which the restore path in onCreateView turns
        // back into today.
        outState.putString("selectedTime", selectedTime == null ? "" : selectedTime.toString());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        final View vHistoryGraph = inflater.inflate(R.layout.frag_history_graph, container, false);

        chart = (BarChart)vHistoryGraph.findViewById(R.id.chart);
        chart.setHardwareAccelerationEnabled(true);
        chart.getAxisRight().setEnabled(false);
        chart.setDrawValueAboveBar(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawAxisLine(true);
        chart.getAxisLeft().setDrawAxisLine(true);

        Description descr = new Description();
        descr.setText(getString(R.string.history_graph_dom));
        chart.setDescription(descr);

        chart.setDrawGridBackground(false);

        // Color order matches the stack order in each BarEntry and the labels set in
        // generateChart: memorized is blue, missing is red, cleared is green.
        barColors = new ArrayList<Integer>();
        barColors.add(Color.BLUE);
        barColors.add(Color.rgb(204, 0, 0));
        barColors.add(Color.rgb(0, 204, 0));

        if(savedInstanceState != null) {
            String savedSelectedTime = savedInstanceState.getString("selectedTime");
            if(!TextUtils.isEmpty(savedSelectedTime)) {
                selectedTime = new LocalDate(savedSelectedTime);
            } else {
                selectedTime = new LocalDate();
            }
        } else {
            selectedTime = new LocalDate();
        }
        currentTime = new LocalDate();

        String sMinStatDate = Query
            .SELECT("MIN(a.CreatedOn)")
            .FROM("MemoryVerseStats a JOIN MemoryVerses b ON b.MemoryVerseGuid = a.MemoryVerseGuid")
            .WHERE("b.UserName", ScriptureBrain.getInstance(context).sUserName)
            .ExecuteString(context);
        // The date is cut by fixed positions from a "YYYY-MM-DD..." prefix, so "2023-04-17 09:30"
        // gives 2023, 4, 17. With no stats at all, the range starts this month and the left button
        // does nothing.
        if(sMinStatDate != null && !sMinStatDate.equals("")) {
            firstStatDate = new LocalDate(
                Integer.parseInt(sMinStatDate.substring(0, 4)),
                Integer.parseInt(sMinStatDate.substring(5, 7)),
                Integer.parseInt(sMinStatDate.substring(8, 10)));
        } else {
            firstStatDate = new LocalDate(currentTime);
        }

        int nCurrentYear = Integer.parseInt(selectedTime.year().getAsText());
        tvGraphMonth = (TextView) vHistoryGraph.findViewById(R.id.tvGraphMonth);
        tvGraphMonth.setText(selectedTime.monthOfYear().getAsText());

        Button btnMonthLeft = (Button) vHistoryGraph.findViewById(R.id.btnMonthLeft);
        btnMonthLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Months are compared, not full dates. This means how far back the user can step
                // does not depend on the day of month in either date.
                if(selectedTime.withDayOfMonth(1).compareTo(firstStatDate.withDayOfMonth(1)) > 0) {
                    selectedTime = selectedTime.minusMonths(1);
                    generateChart(vHistoryGraph);
                }
            }
        });

        Button btnMonthRight = (Button) vHistoryGraph.findViewById(R.id.btnMonthRight);
        btnMonthRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping forward is allowed only while the selected month is before the current
                // month. The day of month does not matter here either.
                if(selectedTime.withDayOfMonth(1).compareTo(currentTime.withDayOfMonth(1)) < 0) {
                    selectedTime = selectedTime.plusMonths(1);
                    generateChart(vHistoryGraph);
                }
            }
        });

        generateChart(vHistoryGraph);
        setTitle(getString(R.string.history_graph_title));

        return vHistoryGraph;
    }
    /**
     * Rebuilds the whole chart for selectedTime and replaces any data from an earlier month.
     */
    private void generateChart(View vHistoryGraph) {
        // Zero-padded so it matches the strftime '%m' text in the query and forms a valid ISO date
        // below, e.g. March gives "03".
        String sMonth = String.format("%02d", selectedTime.getMonthOfYear());
        String sYear = Integer.toString(selectedTime.getYear());

        tvGraphMonth.setText(selectedTime.monthOfYear().getAsText());

        List<BarEntry> values = new ArrayList<BarEntry>();
        if(Utilities.getUserName(context).equals("demo.user@example.com")) {
            // Fixed sample data shown for the demo account
            int[] clear   = {3, 5, 8, 7, 4, 12, 7, 6, 16, 13, 21, 11, 9, 16, 27, 29, 10, 25, 18, 19, 16, 23, 28, 17, 28, 23, 31, 23, 29, 32, 36, 46, 59};
            int[] memory  = {3, 7, 10, 1, 5, 2, 3, 1, 1, 2, 5, 2, 3, 0, 0, 2, 0, 1, 0, 3, 4, 2, 1, 0, 2, 0, 0, 1, 3, 2, 0, 2, 0, 0, 2, 0, 1, 0, 3, 0, 0, 2, 1};
            int[] missing = {0, 3, 0, 11, 0, 0, 0, 0, 5, 0, 0, 0, 0, 13, 0, 0, 0, 0, 4, 0, 0, 0, 2, 5, 3, 9, 3, 6, 3, 7, 10, 5, 6};

            DateTime dtThisMonth = new DateTime(sYear + "-" + sMonth + "-01");
            // Number of days in the month, e.g. 29 for February 2024, so every day gets a bar even
            // when it has no data.
            int nDaysThisCalMonth = dtThisMonth.dayOfMonth().getMaximumValue();
            for(int nDay = 1; nDay <= nDaysThisCalMonth; nDay++) {
                // The arrays are indexed directly by day number, so element 0 is never read.
                float fClear   = clear[nDay];
                float fMemory  = memory[nDay];
                float fMissing = missing[nDay];
                // Stack order is memorized, missing, cleared.
                values.add(new BarEntry(nDay, new float[]{fMemory, fMissing, fClear}));
            }
        } else {
            // Real statistics for every other user
            Recordset rsMonthly = getHistoryDataForMonth(sYear, sMonth, context);
            // Cursor into the query rows, which hold only days that have stats.
            int nRecordIndex = 0;
            DateTime dtThisMonth = new DateTime(sYear + "-" + sMonth + "-01");
            int nDaysThisCalMonth = dtThisMonth.dayOfMonth().getMaximumValue();
            for(int nDay = 1; nDay <= nDaysThisCalMonth; nDay++) {
                float fClear;
                float fMemory;
                float fMissing;
                // A row is used only when its zero-padded day equals the current day, and then the
                // cursor moves on. With rows "03" and "07", days 1 and 2 get zeros, day 3 takes
                // row 0, and day 7 takes row 1. This relies on the rows arriving in ascending day
                // order.
                if(rsMonthly.recordCount > nRecordIndex && rsMonthly.getRow(nRecordIndex).getData("DayOfMonth").equals(String.format("%02d", nDay))) {
                    fClear   = Float.parseFloat(rsMonthly.getRow(nRecordIndex).getData("SuccessCount"));
                    fMemory  = Float.parseFloat(rsMonthly.getRow(nRecordIndex).getData("NewCount"));
                    fMissing = Float.parseFloat(rsMonthly.getRow(nRecordIndex).getData("ErrorCount"));
                    nRecordIndex++;
                } else {
                    fClear   = 0;
                    fMemory  = 0;
                    fMissing = 0;
                }
                values.add(new BarEntry(nDay, new float[]{fMemory, fMissing, fClear}));
            }
        }

        // Forcing the count to the number of days puts one label under each bar.
        chart.getXAxis().setLabelCount(values.size(), true);
        // Days start at 1, so the axis starts there instead of 0.
        chart.getXAxis().setAxisMinimum(1);

        BarDataSet set1;
        set1 = new BarDataSet(values, "BarDataSet");
        set1.setColors(barColors);
        set1.setValueTextColor(Color.WHITE);
        set1.setStackLabels(new String [] {getString(R.string.history_mem), getString(R.string.history_miss), getString(R.string.history_rev)});
        set1.setBarBorderWidth(0.0f);
        set1.setValueTextSize(6);
        set1.setValueFormatter(new VFormatter());
        set1.setLabel("");
        BarData data = new BarData(set1);

        chart.setData(data);

        // Lets the axis dip below zero by one fiftieth of its maximum, e.g. a maximum of 50 gives
        // -1, so zero-height days still sit just above the bottom. It reads the maximum after
        // setData, which is when the range has been computed.
        chart.getAxisLeft().setAxisMinimum(chart.getAxisLeft().getAxisMaximum() / -50);

        chart.invalidate();
        // Resets any zoom or pan so the new month is shown whole.
        chart.fitScreen();
    }
    /**
     * Returns one row per local calendar day of the given month for the current user, counting
     * only stats with TypingMode above 0. Each attempt weighs as many verses as its range covers,
     * so verses 4 to 6 count 3. SuccessCount adds that weight for successful attempts, and
     * ErrorCount is the total weight minus SuccessCount. NewCount adds the weight only for
     * successful, non-review attempts in TypingMode 2.
     */
    public static Recordset getHistoryDataForMonth(String sYear, String sMonth, Context context) {
        return Query
                .SELECT("strftime('%d', DateTime(a.CreatedOn, 'localtime')) AS DayOfMonth, " +
                        " SUM((b.refverseend - b.refversestart) + 1) - SUM(a.Success * ((b.refverseend - b.refversestart) + 1)) AS ErrorCount, " +
                        "Sum(a.Success * ((b.refverseend - b.refversestart) + 1)) AS SuccessCount, " +
                        "Sum(CASE WHEN a.Reviewing = 0 AND a.TypingMode = 2 AND a.Success = 1 THEN b.refVerseEnd - b.RefVerseStart + 1 ELSE 0 END) AS NewCount")
                .FROM("MemoryVerseStats a JOIN MemoryVerses b ON b.MemoryVerseGuid = a.MemoryVerseGuid")
                .WHERE("strftime('%Y-%m', a.CreatedOn, 'localtime')", sYear + "-" +sMonth)
                .AND("b.UserName", ScriptureBrain.getInstance(context).sUserName)
                .AND("a.TypingMode", ">", "0")
                .GROUPBY("strftime('%d', DateTime(a.CreatedOn, 'localtime'))")
                .ExecuteRecordset(context);
    }
    /**
     * Hides the label on empty stack segments and shows whole numbers only, so 0 shows nothing and
     * 3.0 shows "3".
     */
    private class VFormatter implements IValueFormatter {
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            if(value < 1 ) {
                return "";
            } else  {
                return String.valueOf((int)value);
            }
        }
    }

}
