/*
 * Lists every row of the local UserRewards table as a checkbox cell, where checking a row gives
 * that user a "lifetime" family licence shared from the signed-in user and unchecking takes it
 * back. Two extra rows, for creating an account and for logging in, are added after the query
 * rows, and both open the login screen. Rows load on a DbHandlerTask and reach the list through
 * the DARecordset adapter. Each licence change is saved through UserReward and starts a sync at
 * once, and bDataChanged makes onPause start another.
 */
package com.welvanex.fenvomex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.welvanex.DbHandlerTask;
import com.welvanex.SyncWorker;
import com.welvanex.dal.UserReward;
import com.welvanex.fenvomex.util.Logger;

public class FragProAccounts extends STFragment {

	public FragmentActivity context;

	/**
	 * Set once any licence is toggled, so that onPause knows to start a second sync.
	 */
	private boolean bDataChanged = false;
	private DARecordset daProAccounts;
	private DbHandlerTask<Recordset> mTask;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		setScreenTitle("Pro Account Manager");

		setTitle(getString(R.string.pro_title));
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.frag_pro_accounts, container, false);

		final ListView lv = (ListView) rootView.findViewById(R.id.list);

		// The adapter starts with no data source; rows only appear once the load task's
		// onResultReceived hands it the query result.
		daProAccounts = new DARecordset(context, null, new ViewMap() {
			@Override
			public View inflateView(Recordset recordset, int index, ViewGroup parent) {
				return ViewGroup.inflate(context, R.layout.cell_pro_accounts, null);
			}

			class ViewHolder {
				CheckBox checkBox;

				ViewHolder(View v) {
					checkBox = (CheckBox) v.findViewById(R.id.checkBox);
				}
			}

			@Override
			public Object createViewHolder(int index, View v) {
				return new ViewHolder(v);
			}

			@Override
			public void setViewValues(Object viewHolder, final Recordset recordset, final int index) {
				final ViewHolder holder = (ViewHolder) viewHolder;
				CheckBox checkBox = holder.checkBox;
				recordset.getRow(index).getData("UserName");
				checkBox.setText(recordset.getRow(index).getData("Username"));
				checkBox.setChecked(recordset.getRow(index).getData("PackageName").equals("lifetime"));

				// A row can be edited only when it has no parent user or its parent is the
				// signed-in user, so licences shared by someone else stay locked.
				boolean canCheck = recordset.getRow(index).getData("ParentUserName").equals(ScriptureBrain.getInstance(context).sUserName)
						|| recordset.getRow(index).getData("ParentUserName") == null || recordset.getRow(index).getData("ParentUserName").equals("");

				// A "lifetime" row is left enabled only when FamilyAccount is "1". For example,
				// PackageName "lifetime" with FamilyAccount "0" is a user's own licence and stays
				// disabled, while "lifetime" with "1" can be unchecked.
				checkBox.setEnabled(canCheck && (!recordset.getRow(index).getData("PackageName").equals("lifetime") || recordset.getRow(index).getData("FamilyAccount").equals("1")));
				checkBox.setOnClickListener(new android.view.View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						{
							// The two added rows are found by their PackageName markers and return
							// before any licence data is touched.
							String packageName = daProAccounts.getRecord(index).getData("PackageName");
							if (packageName.equals("login")) {
								Utilities.transact(new FragLogin());
								return;
							} else if (packageName.equals("create_account")) {
								Utilities.transact(new FragLogin());
								return;
							}
						}

						UserReward uReward = new UserReward(context, ScriptureBrain.getInstance(context).sUserName);

						// The click has already toggled the box, so isChecked is the new state.
						// Granting a fifth licence when 4 are already shared puts the box back and
						// shows a dialog instead.
						if (checkBox.isChecked() && Integer.parseInt(uReward.LicensesShared.toString()) >= 4) {
							checkBox.setChecked(false);
							new AlertStacked(context).setTitle(R.string.pro_no_licenses_title).setMessage(R.string.pro_no_licenses_msg).setPositiveButton(android.R.string.ok, null).show();
						} else {
							// Moves the parent's shared count by one, for example 2 to 3 on check
							// or 3 to 2 on uncheck.
							uReward.LicensesShared = Utilities.mathWithCharSequence(uReward.LicensesShared, checkBox.isChecked() ? "+" : "-", 1);
							uReward.save();

							UserReward uRewardFam = new UserReward(context, daProAccounts.getRecord((int) index).getData("UserName"));
							uRewardFam.FamilyAccount = checkBox.isChecked() ? "1" : "0";
							uRewardFam.PackageName = checkBox.isChecked() ? "lifetime" : "";
							uRewardFam.ParentUserName = checkBox.isChecked() ? ScriptureBrain.getInstance(context).sUserName : "";
							// A granted user takes the parent's package dates, and revoking clears
							// them to null.
							uRewardFam.PackageStartDate = checkBox.isChecked() ? uReward.PackageStartDate : null;
							uRewardFam.PackageEndDate = checkBox.isChecked() ? uReward.PackageEndDate : null;
							uRewardFam.save();

							// Writes the saved values back into the in-memory recordset, so
							// redrawn cells show the new state without reloading from the
							// database.
							recordset.replaceObjectInColumnAtRow(index, "FamilyAccount", uRewardFam.FamilyAccount.toString());
							recordset.replaceObjectInColumnAtRow(index, "PackageName", uRewardFam.PackageName.toString());
							recordset.replaceObjectInColumnAtRow(index, "ParentUserName", uRewardFam.ParentUserName.toString());

							bDataChanged = true;

							Logger.log("FragProAccounts", "Family account data changed, starting sync");
							SyncWorker.start(context, "FragProAccounts.familyAccountDataChanged");
						}
					}
				});
			}
		});
		lv.setAdapter(daProAccounts);

		// Handle tasks
		mTask = new DbHandlerTask<Recordset>(new DbHandlerTask.CallBacks<Recordset>() {
			@Override
			public Recordset doInBackGround() {
				// No WHERE clause, so every UserRewards row is listed.
				return Query.SELECT("b.UserName, b.PackageName, b.FamilyAccount, b.ParentUserName")
						.FROM("UserRewards b")
						.ExecuteRecordset(context);
			}

			@Override
			public void onResultReceived(Recordset daResult) {
				// The create-account row is added first and the login row second, after all query
				// rows; their PackageName values are the markers the click handler checks.
				daResult.addRecord();
				daResult.addData("UserName", getString(R.string.pro_new_account));
				daResult.addData("PackageName", "create_account");
				daResult.addData("FamilyAccount", "0");
				daResult.addData("ParentUserName", "");

				daResult.addRecord();
				daResult.addData("UserName", getString(R.string.pro_login));
				daResult.addData("PackageName", "login");
				daResult.addData("FamilyAccount", "0");
				daResult.addData("ParentUserName", "");

				daProAccounts.setDataSource(daResult);
			}
		});

		// Start the load task
		mTask.execute();

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (bDataChanged) {
			Logger.log("FragProAccounts", "onPause - data changed, starting sync");
			SyncWorker.start(context, "FragProAccounts.onPause");
		}

		// Stops the load task when the screen is left.
		if (mTask != null)
			mTask.cancel(true);
	}
}
