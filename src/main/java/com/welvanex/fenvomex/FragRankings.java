/*
 * Shows a leaderboard list and reloads it when the ranking mode is switched. onCreateView builds
 * the row adapter and adds a headless fragment tagged "HeadlessAsync" to the child fragment
 * manager, and this class supplies the AsyncCallBacks for that load. onPreExecute shows a loading
 * popup by broadcast, doInBackGround fetches rankings for the current bLegacyMode, and
 * onPostExecute hides the popup, inserts gap rows between non-consecutive ranks, installs the
 * result and scrolls to the session user's row. The options item flips bLegacyMode, saves it to
 * Preferences and reloads by replacing the headless fragment.
 */
package com.welvanex.fenvomex;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.HeadlessAsync;
import com.welvanex.android.extensions.Preferences;

public class FragRankings extends STListFragment implements HeadlessAsync.AsyncCallBacks<Recordset> {

  /**
   * Set from getActivity in onCreate and used for the loading broadcasts and the ScriptureBrain
   * lookups, so it is null before onCreate runs.
   */
  FragmentActivity context;
  DARecordset daRankings;
  /**
   * Read from the "LegacyRankings" preference in onCreate and flipped by menu item 1; it chooses
   * which rankings loadRankings returns and which menu label is shown.
   */
  private boolean bLegacyMode = false;
  /**
   * Position of the session user's row in the processed recordset, so gap rows are counted; -1
   * means no such row has been found.
   */
  private int userRowIndex = -1;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.context = getActivity();
    setTitle(getString(R.string.rankings_title));
    setHasOptionsMenu(true);
    bLegacyMode = Preferences.getBoolean("LegacyRankings", false);
  }

  // Inflate the layout for this fragment
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.frag_rankings, container, false);

    // The adapter has to exist before the load finishes, because onPostExecute calls
    // daRankings.setDataSource.
    createDataAdapter();

    injectHeadlessAsync();

    return v;
  }

  private void injectHeadlessAsync() {
    FragmentManager fm = getChildFragmentManager();
    // If a fragment with this tag is already attached, for example one restored by the child
    // manager, no second one is added, so only one load object exists at a time.
    if (fm.findFragmentByTag("HeadlessAsync") == null) {
      HeadlessAsync headless = new HeadlessAsync<>();
      fm.beginTransaction().add(headless, "HeadlessAsync").commit();
    }
  }

  public void createDataAdapter() {
    daRankings = new DARecordset(getActivity(), null, new ViewMap() {

      @Override
      public View inflateView(Recordset recordset, int position, ViewGroup parent) {
        return getActivity().getLayoutInflater().inflate(R.layout.cell_ranking, parent, false);
      }

      @Override
      public Object createViewHolder(int position, View v) {
        return new ViewHolder(v);
      }

      @Override
      public void setViewValues(Object viewHolder, Recordset data, int position) {
        ViewHolder holder = (ViewHolder)viewHolder;

        // For normal rows the "Ranking" cell holds a rank number; gap rows built by
        // processRankingsWithGaps hold a range such as "4...9" instead.
        String cellType = data.getRow(position).getData("Ranking");
        // Both branches set every text, alignment and colour because row views are reused, and a
        // leftover value from a previous row would otherwise show through.
        if (cellType != null && cellType.contains("...")) {
          // This is a gap row - show the skipped range text
          holder.tvRanking.setText("");
          holder.tvDisplayName.setText(cellType);
          holder.tvDisplayName.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
          holder.tvDisplayName.setTextColor(Color.GRAY);
          holder.tvVerseCount.setText("");
          holder.tvPoints.setText("");
          holder.tvLevel.setText("");
        } else {
          // This is a regular ranking row
          holder.tvRanking.setText(cellType);
          holder.tvDisplayName.setText(data.getRow(position).getData("DisplayName"));
          holder.tvDisplayName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
          holder.tvDisplayName.setTextColor(Color.BLACK);  // Reset to black for regular rows
          holder.tvVerseCount.setText(data.getRow(position).getData("VersesCurrent"));
          holder.tvLevel.setText(data.getRow(position).getData("STLevel"));
          holder.tvPoints.setText(data.getRow(position).getData("Points"));
        }

        // The row and session names are both lowercased, with null turned into empty, so "Ann" and
        // "ann" count as the same user.
        String textUserName = data.getRow(position).getData("UserName");
        if (textUserName == null) textUserName = "";
        textUserName = textUserName.toLowerCase();

        String sessionUserName = ScriptureBrain.getInstance(context).sUserName;
        if (sessionUserName == null) sessionUserName = "";
        sessionUserName = sessionUserName.toLowerCase();

        // Clear any existing styling
        holder.tvRanking.setTypeface(null, Typeface.NORMAL);
        holder.tvDisplayName.setTypeface(null, Typeface.NORMAL);
        holder.tvVerseCount.setTypeface(null, Typeface.NORMAL);
        holder.tvLevel.setTypeface(null, Typeface.NORMAL);
        holder.tvPoints.setTypeface(null, Typeface.NORMAL);

        // Special handling for gap rows
        if (cellType != null && cellType.contains("...")) {
          holder.cellView.setBackgroundColor(Color.TRANSPARENT);
        } else if (!textUserName.isEmpty()) {
          if (textUserName.equals(sessionUserName)) {
            // Current user - highlight with bold
            holder.tvRanking.setTypeface(holder.tvRanking.getTypeface(), Typeface.BOLD);
            holder.tvDisplayName.setTypeface(holder.tvDisplayName.getTypeface(), Typeface.BOLD);
            holder.tvVerseCount.setTypeface(holder.tvVerseCount.getTypeface(), Typeface.BOLD);
            holder.tvLevel.setTypeface(holder.tvLevel.getTypeface(), Typeface.BOLD);
            holder.tvPoints.setTypeface(holder.tvPoints.getTypeface(), Typeface.BOLD);

            holder.cellView.setBackgroundColor(Utilities.getColorGreenSoft());
          } else {
            // Other users - half-transparent soft green
            int baseColor = Utilities.getColorGreenSoft();
            // Keeps the RGB of the soft green and replaces its alpha with 0x80, about half
            // opacity; for example a colour 0xFF112233 becomes 0x80112233.
            int lightColor = (baseColor & 0x00FFFFFF) | 0x80000000;
            holder.cellView.setBackgroundColor(lightColor);
          }
        } else {
          // No username
          holder.cellView.setBackgroundColor(Color.TRANSPARENT);
        }
      }

      class ViewHolder {
        View cellView;
        TextView tvDisplayName;
        TextView tvRanking;
        TextView tvVerseCount;
        TextView tvLevel;
        TextView tvPoints;

        public ViewHolder(View v) {
          cellView = v;
          tvDisplayName = v.findViewById(R.id.tvDisplayName);
          tvRanking = v.findViewById(R.id.tvRanking);
          tvVerseCount = v.findViewById(R.id.tvVerseCount);
          tvLevel = v.findViewById(R.id.tvLevel);
          tvPoints = v.findViewById(R.id.tvPoints);
        }
      }
    });
    setListAdapter(daRankings);
  }

  @Override
  public void onPreExecute() {
    // The popup is shown by a local broadcast before the background step runs; onPostExecute sends
    // the matching hide message.
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
  }

  @Override
  public Recordset doInBackGround() {
    // bLegacyMode is read when this runs, so a toggle made before the reload changes which
    // rankings come back.
    return ScriptureBrain.getInstance(this.context).loadRankings(bLegacyMode);
  }

  @Override
  public void onPostExecute(Recordset results) {
    LocalBroadcastManager.getInstance(this.context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
    // The popup is hidden before the empty check so it also disappears on a null or empty result,
    // and in that case the list keeps whatever data it had.
    if (results == null || results.recordCount <= 0) return;

    // Process the recordset to add visual gaps
    Recordset processedResults = processRankingsWithGaps(results);
    daRankings.setDataSource(processedResults);

    String userName = ScriptureBrain.getInstance(this.context).sUserName;
    if (userName == null) return;
    userName = userName.toLowerCase();
    // The search runs over the processed rows so the index matches list positions; for ranks 1, 2,
    // 5 with the user at 5, the rows are 1, 2, "3...4", 5 and the index is 3.
    for (int i = 0; i < processedResults.recordCount; i++) {
      String rowUserName = processedResults.getRow(i).getData("UserName");
      if (rowUserName != null && rowUserName.toLowerCase().equals(userName)) {
        this.userRowIndex = i;
        final int position = i;
        // Posting defers setSelection until the list has handled the new data source; only the
        // first matching row is used.
        getListView().post(new Runnable() {
          @Override
          public void run() {
            getListView().setSelection(position);
          }
        });
        break;
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    MenuItem menuItem;
    // Item id 1 is the one onOptionsItemSelected handles, and its label is rebuilt from
    // bLegacyMode when invalidateOptionsMenu is called after a toggle.
    menuItem = (bLegacyMode) ?
      menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.most_verses)) :
      menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.most_points));

    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case 1:
        bLegacyMode = !bLegacyMode;
        // The new mode is saved so the next onCreate starts in the same mode.
        Preferences.putBoolean("LegacyRankings", bLegacyMode);
        getActivity().invalidateOptionsMenu();
        loadRankings();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void loadRankings() {
    // Emptying the list first means rows from the old mode are not shown while the new load runs.
    daRankings.setDataSource(new Recordset());
    FragmentManager fm = getChildFragmentManager();
    Fragment headless = fm.findFragmentByTag("HeadlessAsync");
    if (headless != null) {
      fm.beginTransaction().remove(headless).commit();
      // executePendingTransactions completes the removal now; without it injectHeadlessAsync would
      // still find the old tagged fragment and would not add a new one.
      fm.executePendingTransactions();
    }
    injectHeadlessAsync();
  }

  /**
   * Processes the rankings recordset to add visual gaps where rankings are skipped
   */
  private Recordset processRankingsWithGaps(Recordset originalResults) {
    // The result has the same columns as the input, plus extra gap rows placed between records.
    Recordset processedResults = new Recordset();

    // Copy all columns from original recordset
    for (String columnName : originalResults.ColumnNames) {
      processedResults.addColumn(columnName);
    }

    // A value of 0 means no ranked row has been seen yet, so no gap is ever put before the first
    // row.
    int previousRanking = 0;

    for (int i = 0; i < originalResults.recordCount; i++) {
      // Parse the ranking - handle null values
      String rankingStr = originalResults.getData(i, "Ranking");
      // A null rank counts as 0, which also stops a gap from being added before the row that
      // follows it.
      int currentRanking = 0;
      if (rankingStr != null) {
        currentRanking = Integer.parseInt(rankingStr);
      }

      // Check if we need to add a gap
      if (previousRanking > 0 && currentRanking > previousRanking + 1) {
        // Add a gap row for the skipped rankings
        processedResults.addRecord();
        int gapStart = previousRanking + 1;
        int gapEnd = currentRanking - 1;

        // Create a special gap row using literal triple dots
        processedResults.addData("Ranking", gapStart + "..." + gapEnd);
        processedResults.addData("DisplayName", "");
        processedResults.addData("UserName", "");
        processedResults.addData("VersesCurrent", "");
        processedResults.addData("Points", "");
        processedResults.addData("STLevel", "");
      }

      // Add the actual record
      processedResults.addRecord();
      for (String columnName : originalResults.ColumnNames) {
        processedResults.addData(columnName, originalResults.getData(i, columnName));
      }

      // Update previous ranking for next iteration
      previousRanking = currentRanking;
    }

    return processedResults;
  }
}
