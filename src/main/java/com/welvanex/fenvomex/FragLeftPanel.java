/*
 * Shows the user's level progress, a review list of prioritized memory verses and a leaderboard,
 * with the two lists in separate tabs. onCreateView binds the views and builds the tabs.
 * onActivityCreated, and later any of four local broadcasts, run loadStats, loadReview and
 * loadRankings in that order. Each list loader installs a fresh DARecordset adapter with no data,
 * fetches rows on the AsyncTask thread pool and hands them to the adapter in onPostExecute on the
 * main thread. Rankings first pass through processRankingsWithGaps, which adds "a...b" gap rows
 * and alias columns, and then the list scrolls to the current user's row.
 */
package com.welvanex.fenvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;

public class FragLeftPanel extends STFragment
{
    private TabHost tabHost;
    FragmentActivity context;
    boolean bReviewing = true;

    private TextView tvCurrentLevel, tvPointsProgress, tvDisplayName, tvPointsCurrentLevel,
        tvPointsNextLevel, tvCurrentLevelProgress, tvNextLevelProgress, tvHeaderVerses, tvHeaderPoints;
    private ProgressBar pbLevelProgress;

    ListView lvReview, lvRankings;
    DARecordset daVerses, daRankings;
    TextView tvStatsTitle, tvVersesCurrent, tvVersesSelected, tvVersesMastered, tvRank;
    /**
     * Position of the current user's row in the processed rankings, where gap rows count as rows.
     * It is set both when that row is drawn and when onPostExecute searches for it to scroll.
     */
    private int iUserRankRow = 0;

    /**
     * Rebuilds all three sections on any action registered in onResume. LocalBroadcastManager
     * delivers on the main thread, so touching the views here is allowed.
     */
    BroadcastReceiver refreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadStats();
            loadReview();
            loadRankings();
        }
    };

    public void onResume(){
        super.onResume();
        // Edits, deletions, memorizing a verse and logging in all change the stats, the review
        // order or the rankings, so each of these actions triggers a full reload.
        IntentFilter filter = new IntentFilter("msg_VerseEdited");
        filter.addAction("msg_VerseDeleted");
        filter.addAction("msg_VerseMemorized");
        filter.addAction("msg_UserLogin");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshBroadcastReceiver, filter);
    }

    public void onPause(){
        super.onPause();
        // Pairs with the registration in onResume, so a paused fragment gets no refreshes and the
        // next onResume does not register the receiver twice.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshBroadcastReceiver);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the adapters, stats loader and background tasks all read it
        // after this method returns.
        context = getActivity();
        View v = inflater.inflate(R.layout.frag_left_panel, container, false);

        pbLevelProgress = (ProgressBar) v.findViewById(R.id.pblevelprogress);
        tvPointsProgress = (TextView) v.findViewById(R.id.tvPointsProgress);
        tvPointsCurrentLevel = (TextView) v.findViewById(R.id.tvPointsCurrentLevel);
        tvPointsNextLevel = (TextView) v.findViewById(R.id.tvPointsNextLevel);
        tvCurrentLevelProgress = (TextView) v.findViewById(R.id.tvCurrentLevelProgress);
        tvNextLevelProgress = (TextView) v.findViewById(R.id.tvNextLevelProgress);
        tvCurrentLevel = (TextView) v.findViewById(R.id.tvCurrentLevel);
        tvDisplayName = (TextView) v.findViewById(R.id.tvDisplayName);

        lvReview = (ListView) v.findViewById(R.id.lvReview);
        lvRankings = (ListView) v.findViewById(R.id.lvRankings);
        tvHeaderVerses = (TextView) v.findViewById(R.id.tvHeaderVerses);
        tvHeaderPoints = (TextView) v.findViewById(R.id.tvHeaderPoints);

        tabHost = (TabHostExt) v.findViewById(R.id.tabHost);
        // A TabHost found by id rather than supplied by a TabActivity must have setup() called
        // before addTab, or adding tabs fails.
        tabHost.setup();

        setNewTab(context, tabHost, "tab1", "Review", R.id.tab1);
        setNewTab(context, tabHost, "tab2", "Rankings", R.id.tab2);

        // A single LayoutParams object, taken from the first tab, is given to both tabs, so both
        // get the same fixed height from the dimension resource.
        ViewGroup.LayoutParams layoutParams = tabHost.getTabWidget().getChildAt(0).getLayoutParams();
        layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen.DimenExp_35);
        View vTab1 = tabHost.getTabWidget().getChildAt(0);
        View vTab2 = tabHost.getTabWidget().getChildAt(1);
        vTab1.setLayoutParams(layoutParams);
        vTab2.setLayoutParams(layoutParams);
        // Makes each tab's built-in title view fill the tab's height and center its text, so the
        // label sits in the middle of the shortened tab.
        TextView title = (TextView) vTab1.findViewById(android.R.id.title);
        title.setGravity(Gravity.CENTER);
        title.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        title.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        title = (TextView) vTab2.findViewById(android.R.id.title);
        title.setGravity(Gravity.CENTER);
        title.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        title.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

        return v;
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Creates a tab whose indicator is the plain title text and whose content is an existing child
     * view of the layout, found by contentID.
     */
    private void setNewTab(Context context, TabHost tabHost, String tag, String title, int contentID)
    {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(title);
        tabSpec.setContent(contentID);
        tabHost.addTab(tabSpec);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs the first load here because the views bound in onCreateView exist by now.
        super.onActivityCreated(savedInstanceState);
        loadStats();
        loadReview();
        loadRankings();
    }

    private void loadStats()
    {
        // The nickname is always shown. When there is no user name, the method returns early and
        // the level and progress views keep whatever they already display.
        tvDisplayName.setText(ScriptureBrain.getInstance(context).getNickName());
        String userName = ScriptureBrain.getInstance(context).sUserName;
        if (userName == null)
            return;
        UserReward ur = new UserReward(context, userName);
        // The level and points are parsed from their string form, so a non-numeric value throws
        // NumberFormatException.
        int currentLevel = Integer.parseInt(ur.STLevel.toString());
        int currentPoints = Integer.parseInt(ur.STPoints.toString());
        int currentLevelPoints = RewardsSystemMethods.pointsToLevelUp(currentLevel);
        int nextLevelPoints = RewardsSystemMethods.pointsToLevelUp(currentLevel + 1);
        // Fraction of the way from the current level's threshold to the next, as a percentage. For
        // example, with level 3, thresholds of 100 and 250 and 175 points, (175-100)/(250-100)*100
        // gives 50. Float division avoids truncating to 0 before the multiply.
        pbLevelProgress.setSecondaryProgress((int) (((float) (currentPoints - currentLevelPoints) / ((float) (nextLevelPoints - currentLevelPoints))) * 100));

        tvPointsProgress.setText(ur.STPoints.toString().concat(" ").concat(getString(R.string.left_panel_pts)));
        tvPointsCurrentLevel.setText(Integer.toString(currentLevelPoints));
        tvPointsNextLevel.setText(Integer.toString(nextLevelPoints));
        tvCurrentLevelProgress.setText(ur.STLevel.toString().concat(" ").concat(getString(R.string.left_panel_level)));
        // The next level's label is the current level parsed again plus one, for example "3" gives
        // "4 " followed by the level string.
        tvNextLevelProgress.setText((Integer.toString(Integer.parseInt(ur.STLevel.toString()) + 1)).concat(" ").concat(getString(R.string.left_panel_level)));
        tvCurrentLevel.setText(ur.STLevel.toString().concat(" ").concat(getString(R.string.left_panel_level)));
    }

    private void loadReview()
    {
        // The adapter starts with a null data source, so the list stays empty until the background
        // query finishes. Each reload replaces the previous adapter.
        daVerses =
            new DARecordset(getActivity(), null, new ViewMap() {
                @Override
                public View inflateView(Recordset r, int position, ViewGroup parent) {
                    return context.getLayoutInflater().inflate(R.layout.cell_review_verse__left_panel, parent, false);
                }
                @Override
                public Object createViewHolder(int position, View row)
                {
                    return new ViewHolder(row);
                }
                @Override
                public void setViewValues(Object holder, Recordset r, int position)
                {
                    ViewHolder viewHolder = (ViewHolder)holder;
                    viewHolder.tvReference.setText(r.getRow(position).getData("Reference"));
                    viewHolder.tvDaysUntilReview.setText(r.getRow(position).getData("Priority"));
                    float priority = Float.parseFloat(r.getRow(position).getData("Priority"));
                    // A null result from getTimeUntilNextReview falls back to the no-review
                    // string. Otherwise the helper's text replaces the raw priority set just
                    // above.
                    viewHolder.tvDaysUntilReview.setText(Utilities.getTimeUntilNextReview(priority) == null ? getString(R.string.left_panel_no_review) : Utilities.getTimeUntilNextReview(priority));
                    // A negative priority is drawn red and anything else green. Both branches set
                    // the color, so a recycled row never keeps the color of the row it showed
                    // before.
                    if (priority < 0) {
                        viewHolder.tvDaysUntilReview.setTextColor(Color.rgb(200, 100, 100));
                        viewHolder.tvBullet.setTextColor(Color.rgb(200, 100, 100));
                    }
                    else {
                        viewHolder.tvDaysUntilReview.setTextColor(Color.rgb(150, 200, 150));
                        viewHolder.tvBullet.setTextColor(Color.rgb(150, 200, 150));
                    }
                }

                class ViewHolder
                {
                    TextView tvReference, tvDaysUntilReview, tvBullet;
                    LinearLayout llContainer;

                    public ViewHolder(View row)
                    {
                        tvReference = (TextView) row.findViewById(R.id.tvReference);
                        tvBullet = (TextView) row.findViewById(R.id.tvBullet);
                        tvDaysUntilReview = (TextView) row.findViewById(R.id.tvDaysUntilReview);
                        llContainer = (LinearLayout) row.findViewById(R.id.llContainer);
                    }
                }
        });

        lvReview.setAdapter(daVerses);

        // The tapped position indexes the recordset currently in the adapter. That same recordset
        // is cached in ScriptureBrain before FragMemorize is pushed, so the index and the cached
        // list match.
        lvReview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragMemorize mnFragment = new FragMemorize();
                Bundle bundle = new Bundle();
                bundle.putInt("iIndex", position);
                bundle.putString("memoryVerseGuid", daVerses.getDataSource().getRow(position).getData("memoryVerseGuid"));
                bundle.putString("collectionGuid", "review");
                ScriptureBrain.getInstance(context).setCachedReviewList(daVerses.getDataSource());
                mnFragment.setArguments(bundle);
                ((ActivityMain)getActivity()).onMainMenuItemClicked(2);
                BottomNavigationController.getInstance().pushFragment(mnFragment);
            }
        });
        // The prioritized verse query runs off the main thread. Only onPostExecute, back on the
        // main thread, touches the adapter. The null argument is passed as the varargs array.
        new AsyncTask<Void, Integer, Recordset>() {

            @Override
            protected Recordset doInBackground(Void... voids) {

                ScriptureBrain sb = ScriptureBrain.getInstance(context);
                return sb.getPrioritizedMemoryVerses();

            }

            @Override
            protected void onPostExecute(Recordset recordset) {
                super.onPostExecute(recordset);
                daVerses.setDataSource(recordset);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    private void loadRankings()
    {
        // Set header visibility based on rankings type
        boolean bLegacyRankings = Preferences.getBoolean("LegacyRankings", false);
        if (bLegacyRankings) {
            tvHeaderVerses.setVisibility(View.VISIBLE);
            tvHeaderPoints.setVisibility(View.GONE);
        } else {
            tvHeaderPoints.setVisibility(View.VISIBLE);
            tvHeaderVerses.setVisibility(View.GONE);
        }
        // The rankings adapter also starts empty and is replaced on each reload. Rows come from
        // processRankingsWithGaps, so they may be gap rows.
        daRankings =
                new DARecordset(getActivity(), null, new ViewMap() {
                    @Override
                    public View inflateView(Recordset r, int position, ViewGroup parent) {
                        return getActivity().getLayoutInflater().inflate(R.layout.cell_ranking, parent, false);
                    }
                    @Override
                    public Object createViewHolder(int position, View row) {
                        return new ViewHolder(row);
                    }
                    @Override
                    public void setViewValues(Object holder, Recordset r, int rankRow)
                    {
                        ViewHolder viewHolder = (ViewHolder)holder;

                        // A gap row made by processRankingsWithGaps holds text such as "4...9" in
                        // Ranking and empty strings in every other column.
                        String sRanking = r.getRow(rankRow).getData("Ranking");
                        
                        // Check which mode we're in: Legacy or Points
                        boolean bLegacyRankings = Preferences.getBoolean("LegacyRankings", false);
                        
                        // Handle gap rows (marked with "...")
                        if (sRanking != null && sRanking.contains("...")) {
                            // A gap row shows its range in the name column, centered and grey, and
                            // hides both metric views. The other branch restores the alignment,
                            // color and text, because rows are recycled.
                            viewHolder.tvRanking.setText("");
                            viewHolder.tvDisplayName.setText(sRanking);
                            viewHolder.tvDisplayName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            viewHolder.tvDisplayName.setTextColor(Color.GRAY);
                            viewHolder.tvVerseCount.setVisibility(View.GONE);
                            viewHolder.tvPoints.setVisibility(View.GONE);
                            viewHolder.tvLevel.setText("");
                        } else {
                            viewHolder.tvRanking.setText(sRanking);
                            viewHolder.tvDisplayName.setText(r.getRow(rankRow).getData("DisplayName"));
                            viewHolder.tvDisplayName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                            viewHolder.tvDisplayName.setTextColor(Color.BLACK);
                            // STLevel is an alias copied from the "Level" column by
                            // processRankingsWithGaps.
                            viewHolder.tvLevel.setText(r.getRow(rankRow).getData("STLevel"));
                            
                            // Show appropriate metric based on mode
                            if (bLegacyRankings) {
                                viewHolder.tvVerseCount.setText(r.getRow(rankRow).getData("VersesCurrent"));
                                viewHolder.tvVerseCount.setVisibility(View.VISIBLE);
                                viewHolder.tvPoints.setVisibility(View.GONE);
                            } else {
                                // Points is an alias copied from the lowercase "points" column by
                                // processRankingsWithGaps.
                                viewHolder.tvPoints.setText(r.getRow(rankRow).getData("Points"));
                                viewHolder.tvPoints.setVisibility(View.VISIBLE);
                                viewHolder.tvVerseCount.setVisibility(View.GONE);
                            }
                        }
                        
                        // Highlight the current user's row (case-insensitive comparison)
                        String rowUserName = r.getRow(rankRow).getData("UserName");
                        // Null names become empty strings, so rows without a user name fall into
                        // the transparent-background branch below rather than throwing.
                        if (rowUserName == null) rowUserName = "";
                        rowUserName = rowUserName.toLowerCase();
                        
                        String currentUserName = ScriptureBrain.getInstance(context).sUserName;
                        if (currentUserName == null) currentUserName = "";
                        currentUserName = currentUserName.toLowerCase();
                        
                        // Reset bold
                        viewHolder.tvRanking.setTypeface(null, Typeface.NORMAL);
                        // Every row is first drawn with a normal typeface, so a recycled row that
                        // was once the bold current-user row does not stay bold.
                        viewHolder.tvDisplayName.setTypeface(null, Typeface.NORMAL);
                        viewHolder.tvVerseCount.setTypeface(null, Typeface.NORMAL);
                        viewHolder.tvLevel.setTypeface(null, Typeface.NORMAL);
                        viewHolder.tvPoints.setTypeface(null, Typeface.NORMAL);
                        
                        // Don't highlight gap rows
                        if (sRanking != null && sRanking.contains("...")) {
                            // The order of these checks matters. Gap rows and rows with an empty
                            // user name are excluded first, so an empty current user name can
                            // never match and highlight them.
                            viewHolder.cellView.setBackgroundColor(Color.TRANSPARENT);
                        } else if (rowUserName.isEmpty()) {
                            viewHolder.cellView.setBackgroundColor(Color.TRANSPARENT);
                        } else if (rowUserName.equals(currentUserName)) {
                            // Bold keeps each view's current typeface family and only changes the
                            // style.
                            viewHolder.tvRanking.setTypeface(viewHolder.tvRanking.getTypeface(), Typeface.BOLD);
                            viewHolder.tvDisplayName.setTypeface(viewHolder.tvDisplayName.getTypeface(), Typeface.BOLD);
                            viewHolder.tvVerseCount.setTypeface(viewHolder.tvVerseCount.getTypeface(), Typeface.BOLD);
                            viewHolder.tvLevel.setTypeface(viewHolder.tvLevel.getTypeface(), Typeface.BOLD);
                            viewHolder.tvPoints.setTypeface(viewHolder.tvPoints.getTypeface(), Typeface.BOLD);
                            viewHolder.cellView.setBackgroundColor(Utilities.getColorGreenSoft());
                            // Records where the current user's row was drawn. This agrees with the
                            // index found by the scroll search, since both use the processed
                            // recordset.
                            iUserRankRow = rankRow;
                        } else {
                            // Gently highlight other real users with soft green tint
                            int colorSofter = (Utilities.getColorGreenSoft() & 0x00FFFFFF) | 0x80000000;
                            // Keeps the RGB of the soft green and forces alpha to 0x80, about half
                            // opacity. For example, 0xFF88CC88 becomes 0x8088CC88.
                            viewHolder.cellView.setBackgroundColor(colorSofter);
                        }
                    }
                    class ViewHolder
                    {
                        /**
                         * The whole row view, used as the target for the background color.
                         */
                        View cellView;
                        TextView tvRanking, tvVerseCount, tvDisplayName, tvLevel, tvPoints;
                        public ViewHolder(View row)
                        {
                            cellView = row;
                            tvDisplayName = (TextView) row.findViewById(R.id.tvDisplayName);
                            tvRanking = (TextView) row.findViewById(R.id.tvRanking);
                            tvVerseCount = (TextView) row.findViewById(R.id.tvVerseCount);
                            tvLevel = (TextView) row.findViewById(R.id.tvLevel);
                            tvPoints = (TextView) row.findViewById(R.id.tvPoints);
                        }
                    }
                });
        lvRankings.setAdapter(daRankings);
        new AsyncTask<Void, Integer, Recordset>() {

            @Override
            protected Recordset doInBackground(Void... voids) {

                ScriptureBrain sb = ScriptureBrain.getInstance(context);
                // Use Legacy or Points rankings based on preference
                boolean bLegacyRankings = Preferences.getBoolean("LegacyRankings", false);
                // The preference is read again on the background thread to choose which rankings
                // query runs.
                return sb.loadRankings(bLegacyRankings);

            }

            @Override
            protected void onPostExecute(Recordset recordset) {
                super.onPostExecute(recordset);
                // With a null or empty result, the adapter keeps its null source and no scrolling
                // is done.
                if (recordset == null || recordset.recordCount <= 0)
                    return;
                
                // Process rankings to insert gap indicators
                Recordset processedRankings = processRankingsWithGaps(recordset);
                daRankings.setDataSource(processedRankings);
                
                // Scroll to the current user's position
                String currentUserName = ScriptureBrain.getInstance(context).sUserName;
                if (currentUserName != null) {
                    currentUserName = currentUserName.toLowerCase();
                    for (int i = 0; i < processedRankings.recordCount; i++) {
                        String rowUserName = processedRankings.getRow(i).getData("UserName");
                        if (rowUserName != null && rowUserName.toLowerCase().equals(currentUserName)) {
                            iUserRankRow = i;
                            final int scrollPos = i;
                            // The selection is posted so it runs after the list has handled the
                            // new data source. Otherwise the position could be applied before the
                            // rows exist.
                            lvRankings.post(new Runnable() {
                                @Override
                                public void run() {
                                    lvRankings.setSelection(scrollPos);
                                }
                            });
                            break;
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }
    
    /**
     * Process rankings to insert gap indicators between non-consecutive ranks.
     */
    private Recordset processRankingsWithGaps(Recordset original) {
        // Builds a new recordset and leaves the original unchanged.
        Recordset result = new Recordset();
        
        // Copy column names
        for (String colName : original.ColumnNames) {
            result.addColumn(colName);
        }
        
        // Also add standard columns that daRankings expects
        if (!original.ColumnNames.contains("Ranking")) {
            // Ranking is guaranteed to exist as a column, so gap rows and fallback ranks have
            // somewhere to go.
            result.addColumn("Ranking");
        }
        
        // A prevRank of 0 means no row has been processed yet, so a gap row is never inserted
        // before the first ranked row.
        int prevRank = 0;
        for (int i = 0; i < original.recordCount; i++) {
            String currentRankStr = original.getData(i, "Ranking");
            int currentRank;
            
            // No ranking value - use row position
            if (currentRankStr == null || currentRankStr.isEmpty()) {
                // Falls back to the 1-based row index, so the fifth row with no rank gets 5.
                currentRank = i + 1;
            } else {
                // A non-numeric ranking throws NumberFormatException and the whole processing step
                // fails.
                currentRank = Integer.parseInt(currentRankStr);
            }
            
            // If there's a gap between previous rank and current rank, add an ellipse row
            if (prevRank > 0 && currentRank > prevRank + 1) {
                // A gap row is inserted only when ranks jump forward by more than one. For
                // example, 3 followed by 10 gives "4...9", while 3 followed by 4, or an equal or
                // lower rank, adds nothing.
                result.addRecord();
                String gapText = (prevRank + 1) + "..." + (currentRank - 1);
                // Every column other than Ranking gets an empty string. This leaves UserName
                // empty, so the adapter never highlights a gap row.
                for (String colName : result.ColumnNames) {
                    if (colName.equals("Ranking")) {
                        result.addData(colName, gapText);
                    } else {
                        result.addData(colName, "");
                    }
                }
            }
            
            // Copy the original row
            result.addRecord();
            // Copies the original columns by name in their original order. Values may be null.
            for (String colName : original.ColumnNames) {
                String value = original.getData(i, colName);
                result.addData(colName, value);
            }
            
            // If Ranking column was empty, set it to row position
            if (currentRankStr == null || currentRankStr.isEmpty()) {
                // Writes the fallback rank computed above, so the adapter shows a number even for
                // rows that had none.
                result.addData("Ranking", Integer.toString(currentRank));
            }
            
            // Add aliased columns for the layout
            if (original.getData(i, "Level") != null) {
                // The ranking layout reads STLevel and Points, so these values are copied under
                // those names when the source columns have a value for this row.
                result.addData("STLevel", original.getData(i, "Level"));
            }
            if (original.getData(i, "points") != null) {
                result.addData("Points", original.getData(i, "points"));
            }
            
            // The fallback rank also counts as the previous rank, so gaps are measured against it.
            prevRank = currentRank;
        }
        
        // The returned recordset holds the copied and aliased rows in the original order, with gap
        // rows placed between them.
        return result;
    }
}
