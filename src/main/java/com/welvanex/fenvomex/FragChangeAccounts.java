/*
 * Lists the user profiles returned by getUserProfilesInactive plus a trailing entry that opens the
 * login screen, and switches the app to the account the user taps. onActivityCreated builds the
 * adapter with an empty source, wires the click listener, then loads the profiles on a
 * DbHandlerTask whose callback appends the login entry and hands the rows to the adapter. Tapping
 * an account logs in by user name, locks orientation, shows a non-cancelable dialog and starts a
 * sync task. That task's callback dismisses the dialog, unlocks orientation, broadcasts
 * msg_UserLogin and calls back into ActivityMain. onPause cancels both tasks and undoes the dialog
 * and the orientation lock, so neither outlives the screen.
 */
package com.welvanex.fenvomex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.fenvomex.util.Logger;

public class FragChangeAccounts extends STListFragment
{
	/**
	 * Adapter over the profile rows; it has no data until mProfileTask delivers a Recordset.
	 */
	DARecordset daAccounts;
	/**
	 * Host activity captured in onCreate; the code later casts it to ActivityMain, so the fragment
	 * only works inside that activity.
	 */
	FragmentActivity context; 
    /**
     * Progress dialog for an account switch; kept in a field so the sync callback and onPause can
     * both dismiss it.
     */
    private AlertDialog dSync;
    /**
     * Both tasks are kept in fields so that cancelPendingTasks can cancel whichever one is still
     * running.
     */
    private DbHandlerTask<Recordset> mProfileTask;
    private DbHandlerTask<Boolean> mAccountSync;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		context = getActivity(); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.frag_change_accounts, container, false);
		setTitle(getString(R.string.change_title));
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// The data source starts as null and is filled by setDataSource in the profile task's
		// callback.
		daAccounts = new DARecordset(getActivity(), 
        		null, 
        		new ViewMap()
        		{
            		// Caches the two text views of a cell, so each bind only casts the holder
            		// instead of looking the views up again.
            		class ViewHolder{
                        TextView tvData1;
                        TextView tvData2;

                        public ViewHolder(View v){
                        	tvData1 = (TextView)v.findViewById(R.id.text1);
                        	tvData2 = (TextView)v.findViewById(R.id.text2);
                        }
                    }
        			
					@Override
					public View inflateView(Recordset rs, int position, ViewGroup parent) 
					{
						FragmentActivity a = getActivity();
						View v = a.getLayoutInflater().inflate(R.layout.cell_change_accounts, parent, false);
						return v;
					}

					@Override
					public Object createViewHolder(int position, View v) 
					{
						return new ViewHolder(v);
					}

					@Override
					public void setViewValues(Object view, Recordset rs, int position) 
					{
						ViewHolder h = (ViewHolder) view;
                        String sUserName = rs.getRow(position).getData("UserName");

						// Visibility is reset on every bind because a reused cell may still have
						// its second line hidden from an earlier empty-name row.
						h.tvData2.setVisibility(View.VISIBLE);
						// a GUID-shaped user name belongs to an account that never logged in
						if (sUserName.length() == 36 && sUserName.contains("-"))
                        {
                            h.tvData1.setText(getString(R.string.change_unidentified));
                            h.tvData2.setText(getString(R.string.change_not_logged_in));
                        }
                        else if (sUserName.equals(""))
                        {
                            h.tvData1.setText(rs.getRow(position).getData("NickName"));
                            h.tvData2.setVisibility(View.GONE);
                        }
						else
                        {
                            h.tvData1.setText(rs.getRow(position).getData("NickName"));
                            h.tvData2.setText(sUserName);
                        }
					}
        		});
        
        setListAdapter(daAccounts); 
		
        this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The appended login entry stores the change_username string as its UserName, so
				// comparing with that string separates it from real accounts.
				Record r = daAccounts.getRecord(position);
				String sUserName = r.getData("UserName");

                if (sUserName.equals(getString(R.string.change_username)))
                {
                    // route to login screen
                    Utilities.transact(new FragLogin());
                }
                else
                {
                    Logger.log("FragChangeAccounts", "User switching to account: " + sUserName);
                    // The login call comes before the sync task is created, so the sync started
                    // below runs after the switch to this user name.
                    ScriptureBrain.getInstance(getActivity()).loginUserWithUserName(sUserName);

                    if (Utilities.isLicensed(context))
                        ((ActivityMain)context).hideAds();

                    // lock orientation
                    Utilities.LockOrientation(context);

                    //intentionally put out a message to the user that we're doing something
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.change_syncing);
                    builder.setMessage(R.string.change_syncing_msg);
                    builder.setCancelable(false);
                    // The dialog is non-cancelable, so it stays up until the sync callback or
                    // onPause dismisses it.
                    dSync = builder.show();

                    Logger.log("FragChangeAccounts", "Starting sync after account switch to: " + sUserName);
                    // do sync
                    mAccountSync = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Boolean>() {
                        @Override
                        public Boolean doInBackGround() {
                            Logger.log("FragChangeAccounts", "DbHandlerTask - calling syncDB for account switch");
                            // Runs on the background side of DbHandlerTask; it passes no AsyncTask
                            // and a tag string that names this caller.
                            return ScriptureBrain.getInstance(context).syncDB((Context)context, (AsyncTask)null, "FragChangeAccounts-accountSwitch");
                        }

                        @Override
                        public void onResultReceived(Boolean success) {
                            // onPause may already have dismissed the dialog, so the check and the
                            // empty catch keep the callback from failing when the dialog or its
                            // window is gone.
                            if (dSync != null && dSync.isShowing())
                            {
                                try
                                {
                                    dSync.dismiss();
                                }
                                catch (Exception e)
                                {

                                }
                            }

                            // unlock orientation
                            Utilities.UnlockOrientation(context);

                            // broadcast the login so that listening classes can process it
                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(new Intent("msg_UserLogin"));

                            ((ActivityMain)context).onMainMenuItemClicked(-1);
                        }
                    });
                    // Starts the sync; the result arrives in onResultReceived above.
                    mAccountSync.execute();
                }
			}
        	
        });
        
        // The profile load starts after the adapter is set, so its callback always has daAccounts
        // to fill.
        mProfileTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Recordset>() {
            @Override
            public Recordset doInBackGround() {
                return ScriptureBrain.getInstance(getActivity()).getUserProfilesInactive();
            }

            @Override
            public void onResultReceived(Recordset data) {
                // The login entry is added after the loaded rows, so it is always the last item in
                // the list; its _id and AuthCode are the placeholder "other".
                data.addRecord();
                data.addData("_id", "other");
                data.addData("UserName", getString(R.string.change_username));
                data.addData("AuthCode", "other");
                data.addData("NickName", getString(R.string.change_nickname));

                // Replacing the data source makes the list show the loaded rows.
                daAccounts.setDataSource(data);
            }
        });
        mProfileTask.execute();
	}

    @Override
    public void onPause() {
        // Undoes the state an account switch sets up, in case the user leaves while a sync is
        // still running.
        super.onPause();

        Utilities.UnlockOrientation(context);

        if (dSync != null && dSync.isShowing())
        {
            dSync.dismiss();
        }

        cancelPendingTasks();
    }

    /**
     * Cancels whichever tasks were created; either may still be null if the screen never got that
     * far.
     */
    private void cancelPendingTasks() {
        if (mProfileTask != null) {
            mProfileTask.cancel(true);
        }

        if (mAccountSync != null) {
            mAccountSync.cancel(true);
        }

        revertSyncUi();
    }

    /**
     * Dismisses the sync dialog if it is still showing, and ignores errors from a dialog whose
     * window is already gone.
     */
    private void revertSyncUi() {
        if (dSync != null && dSync.isShowing()) {
            try {
                dSync.dismiss();
            }
            catch (Exception ignored)
            {
            }
        }
    }
}
