/*
 * Lists memory verses for review and opens one in FragMemorize. The verses are loaded on a
 * DbHandlerTask started in onActivityCreated from ScriptureBrain.getPrioritizedMemoryVerses.
 * onResultReceived either shows a "nothing to review" alert and disables the start button, or
 * fills the adapter and enables the button. Tapping a row or the start button caches the whole
 * recordset in ScriptureBrain and opens FragMemorize with that row's guid, its index and the
 * collection "review". onPause cancels a running load and onResume restarts it through
 * bLoadPending, while the menu item flips the "ReviewGrouped" preference and swaps in a fresh
 * FragReview.
 */
package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvanex.DbHandlerTask;
import com.welvanex.android.extensions.Preferences;
import com.ncapdevi.fragnav.FragNavController;
import com.welvanex.fragment_stack.BottomNavigationController;

public class FragReview extends STListFragment implements DbHandlerTask.CallBacks<Recordset> {

  DARecordset daVerses;   // the db fetched records data adapter
  /**
   * Its enabled state is set by onResultReceived: false for an empty result, true otherwise.
   */
  Button btnStartTheReview;  // shortcut for getting the review started
  /**
   * Null when no load is running; it is cleared both when a result arrives and when onPause
   * cancels the task.
   */
  DbHandlerTask<Recordset> mTask;    // to run task outside of UI thread
  boolean bLoadPending;   // a cancelled load that must be started again on resume

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View v = inflater.inflate(R.layout.frag_review, container, false);

    setTitle(getString(R.string.review_title));  // sets text in title bar
    this.setHasOptionsMenu(true);   // must have this override in fragment

    // button for starting the review
    btnStartTheReview = (Button) v.findViewById(R.id.btnStartTheReview);
    btnStartTheReview.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FragMemorize memorize = new FragMemorize();
        Bundle args = new Bundle();
        try {
          // This always starts at row 0 with iIndex 0. Any exception while building the arguments
          // or navigating is printed, and the tap then does nothing.
          args.putString("memoryVerseGuid", daVerses.getDataSource().getRow(0).getData("memoryverseguid"));
          args.putInt("iIndex", 0);
          args.putString("collectionGuid", "review");

          // attach the list of all called Memory Verses
          ScriptureBrain sb = ScriptureBrain.getInstance(getActivity());
          sb.setCachedReviewList(daVerses.getDataSource());

          memorize.setArguments(args);

          Utilities.transact(memorize);

        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

    return v;
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // The default is grouped, and the menu label offers the opposite of the stored state.
    final boolean bGrouped = Preferences.getBoolean("ReviewGrouped", true);
    MenuItem menuItem = menu.add((bGrouped) ? R.string.review_ungroup : R.string.review_group);
    menuItem.setShowAsAction(0);
    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        // bGrouped is captured when the menu is built, so the inverse is what gets stored. The new
        // FragReview that replaces this one runs onActivityCreated again and reloads the list.
        Preferences.putBoolean("ReviewGrouped", !bGrouped);
        FragNavController bnc = BottomNavigationController.getInstance();
        FragReview fragment = new FragReview();
        bnc.replaceFragment(fragment);

        return true;
      }
    });
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The adapter is created before the task starts so that onResultReceived has something to give
    // the recordset to.
    daVerses = new DARecordset(getActivity(), null, new ViewMap() {
      @Override
      public View inflateView(Recordset recordset, int position, ViewGroup parent) {
        return getActivity().getLayoutInflater().inflate(R.layout.cell_review_verse, parent, false);
      }

      @Override
      public Object createViewHolder(int position, View v) {
        return new ViewHolder(v);
      }

      @Override
      public void setViewValues(Object viewHolder, Recordset data, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;

        holder.tvReference.setText(data.getRow(position).getData("Reference"));
        // Priority is parsed as a float; a value below zero colours the time and bullet red,
        // otherwise green.
        float fPriority = Float.parseFloat(data.getRow(position).getData("Priority"));
        // A null from getTimeUntilNextReview is shown as the review_not_set text.
        holder.tvDaysUntilReview.setText(Utilities.getTimeUntilNextReview(fPriority) == null ? getString(R.string.review_not_set) : Utilities.getTimeUntilNextReview(fPriority));

        if (fPriority < 0) {
          holder.tvDaysUntilReview.setTextColor(Color.rgb(200, 100, 100));
          holder.tvBullet.setTextColor(Color.rgb(200, 100, 100));
        } else {
          holder.tvDaysUntilReview.setTextColor(Color.rgb(150, 200, 150));
          holder.tvBullet.setTextColor(Color.rgb(150, 200, 150));
        }
      }

      class ViewHolder {
        TextView tvReference;
        TextView tvDaysUntilReview;
        TextView tvBullet;
        LinearLayout llContainer;
        public ViewHolder(View v) {
          tvReference = v.findViewById(R.id.tvReference);
          tvDaysUntilReview = v.findViewById(R.id.tvDaysUntilReview);
          tvBullet = v.findViewById(R.id.tvBullet);
          llContainer = v.findViewById(R.id.llContainer);
        }
      }
    });
    setListAdapter(daVerses);

    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        FragMemorize memorize = new FragMemorize();
        Bundle args = new Bundle();

        // The tapped position is passed as iIndex, and the same recordset is cached, so the index
        // points at the chosen row of that list.
        args.putString("memoryVerseGuid", daVerses.getDataSource().getRow(position).getData("memoryverseguid"));
        args.putInt("iIndex", position);
        args.putString("collectionGuid", "review");

        // attach the list of all called Memory Verses
        ScriptureBrain sb = ScriptureBrain.getInstance(getActivity());
        sb.setCachedReviewList(daVerses.getDataSource());

        memorize.setArguments(args);

        Utilities.transact(memorize);
      }
    });

    // run data processing outside of the UI thread
    ScriptureBrain ymvObject = ScriptureBrain.getInstance(getActivity());
    // The task is given this fragment as its callbacks: doInBackGround supplies the data and
    // onResultReceived receives it.
    mTask = new DbHandlerTask<>(this);
    mTask.execute();           // start the DbHandlerTask

  }

  @Override
  public void onPause() {
    super.onPause();
    // Cancels the background load when the fragment pauses. The task is started in
    // onActivityCreated and started again in onResume if it was cancelled here.
    if (mTask != null) {
      // The flag is set only when a task reference is still held, so a load that already finished
      // is not repeated on resume.
      mTask.cancel(true);  // cancel the running task
      mTask = null;
      bLoadPending = true;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (bLoadPending) {
      bLoadPending = false;
      mTask = new DbHandlerTask<>(this);
      mTask.execute();
    }
  }

  @Override
  public Recordset doInBackGround() {
    return ScriptureBrain.getInstance(getActivity()).getPrioritizedMemoryVerses();
  }

  // Use the results message to display the data received on the ui
  @Override
  public void onResultReceived(Recordset recordset) {
    mTask = null;  // the load has finished
    // With no rows the alert is shown and the list is left as it was; otherwise the recordset
    // replaces the adapter's data.
    if (recordset.recordCount == 0) {
      new AlertStacked(getActivity())
          .setTitle(R.string.review_nothing_title)
          .setMessage(R.string.review_nothing_msg)
          .setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { }} )
          .setCancelable(false)
          .show();

      btnStartTheReview.setEnabled(false);  // no data, then disable the Review button
    } else {
      daVerses.setDataSource(recordset);
      btnStartTheReview.setEnabled(true);
    }
  }
}
