/*
 * Lists the rows of the Bibles table so the user can pick a translation, hands the choice to the
 * hosting activity, and pops itself off the bottom-navigation stack. The query runs in the
 * background through DbHandlerTask. It is started in onCreateView, cancelled in onPause, and
 * restarted in onResume only while no result has arrived. When the result arrives, its first row
 * is relabelled as a "keep current translation" choice with id "0". The nested adapter reads
 * mRecordset directly and shows nothing until then. Row clicks flow from the view holder to
 * onItemClick, which sends the row's BibleId through CommunicationCallBack.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.CommunicationCallBack;
import com.welvanex.DbHandlerTask;
import com.welvanex.RecyclerItemClickListener;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.util.HashMap;

public class BibleVersionFragment extends STFragment implements RecyclerItemClickListener {
    private BibleAdapter mBibleAdapter;
    private RecyclerView mRecyclerView;
    private Recordset mRecordset;
    private CommunicationCallBack mCommunicationCallBack;
    /**
     * Taken from the "from" argument; it stays 0 when the argument or the whole bundle is missing.
     */
    private int calledFrom;
    private DbHandlerTask<Recordset> mLoadBibleVersionTask;

    public BibleVersionFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            calledFrom = getArguments().getInt("from", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bible_list, container, false);
        mRecyclerView = view.findViewById(R.id.rv_bibles);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL,
                false);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mBibleAdapter = new BibleAdapter();
        mBibleAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(mBibleAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        setTitle(getString(R.string.choose_bible_version));
        // This is the first load. On the first onResume this task has not been cancelled, so
        // onResume does not start a second load.
        loadBibleVersions();


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only a load that onPause cancelled before it delivered. A finished load leaves
        // mRecordset set, and a fresh start leaves the task uncancelled, so neither case reloads.
        if (mRecordset == null && mLoadBibleVersionTask != null && mLoadBibleVersionTask.isCancelled()) {
            loadBibleVersions();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The load is cancelled whenever the fragment pauses. It starts again in onResume if
        // no result has arrived yet.
        if (mLoadBibleVersionTask != null && !mLoadBibleVersionTask.isCancelled()) {
            mLoadBibleVersionTask.cancel(true);
        }
    }

  @Override
  public void onAttach(Context context) {
      super.onAttach(context);
      try {
          // If the host does not implement CommunicationCallBack, the cast fails, the exception is
          // printed and the callback stays null; clicks then only pop the fragment.
          mCommunicationCallBack = (CommunicationCallBack) context;
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  private void loadBibleVersions() {
    mLoadBibleVersionTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Recordset>() {

      @Override
      public Recordset doInBackGround() {
          return Query.SELECT("BibleId, Translation, Abbreviation")
                  .FROM("Bibles")
                  .ORDERBY("CASE WHEN Translation = 'Other' THEN 0 ELSE 1 END, Translation")
                  .ExecuteRecordset(getContext());
      }
        @Override
        public void onResultReceived(Recordset result) {
            // Row 0, which is the 'Other' row when one exists, is overwritten in place. The first
            // list entry then means keeping the current translation, with BibleId "0".
            mRecordset = result;
            mRecordset.replaceObjectInColumnAtRow(0, "BibleId", "0");
            mRecordset.replaceObjectInColumnAtRow(0, "Translation", "Keep Current Translation(s)");
            mRecordset.replaceObjectInColumnAtRow(0, "Abbreviation", "Keep");
            mBibleAdapter.notifyDataSetChanged();
        }
    });

    mLoadBibleVersionTask.execute();
}

    @Override
    public void onItemClick(View v, int position, int id) {
        if(mCommunicationCallBack != null) {
            HashMap<String, Object> data = new HashMap<>();
            // Every pick sends an empty option_selected, including the keep-current pick with
            // BibleId "0".
            data.put("option_selected","");
            data.put("bible_id", mRecordset.getRow(position).getData("BibleId"));
            mCommunicationCallBack.onDataReceived(data);
        }
        BottomNavigationController.getInstance().popFragment();
    }

    class BibleAdapter extends RecyclerView.Adapter<BibleAdapter.BibleViewHolder>
    {
        class BibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private TextView txtTitle;
            private ImageView imgSelected;


            public BibleViewHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txt_title);
                // INVISIBLE rather than GONE, so the title keeps the indent the icon would take.
                itemView.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
                itemView.setOnClickListener(this);
            }

            public void setData(Record record) {
                txtTitle.setText(record.getData("translation"));
            }


            @Override
            public void onClick(View v) {
                // getAdapterPosition returns NO_POSITION while the row is being removed or re-laid
                // out, and indexing mRecordset with that value would be invalid.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                mClickListener.onItemClick(v, getAdapterPosition(), 0);
            }
        }

        private RecyclerItemClickListener mClickListener;

        @NonNull
        @Override
        public BibleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BibleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_category, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull BibleViewHolder holder, int position) {
            holder.setData(mRecordset.getRow(position));
        }

        @Override
        public int getItemCount() {
            // Returns zero until the background query delivers, so the list starts empty.
            return mRecordset == null ? 0 : mRecordset.recordCount;
        }

        public void setItemClickListener(RecyclerItemClickListener clickListener) {
            mClickListener = clickListener;
        }
    }
}
