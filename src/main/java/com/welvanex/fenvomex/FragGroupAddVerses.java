/*
 * Shows the collections returned for a group access code as a list, each with a checkmark marking
 * whether it is in the group, and lets the user add or remove them. onCreate reads the access
 * code, and onCreateView builds the row adapter and calls loadData, which fetches and sorts the
 * rows asynchronously. Tapping a checkmark, or picking the add/remove option from a row's menu,
 * goes through onCheckBoxClicked. That method either checks the collection's first verses and then
 * calls addCollectionToGroup, or confirms removal. The shared rsCollections and
 * sTargetCategoryGuid carry state into the async callbacks, which update the row's "Selected"
 * value and rebind the adapter only on success.
 */
package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FragGroupAddVerses extends STListFragment
{
	/**
	 * Assigned in onCreateView and used by the adapter, dialogs and async callbacks, so it is null
	 * before that method runs.
	 */
	public FragmentActivity context;
	/**
	 * sTargetCategoryGuid is written by onCheckBoxClicked and read later by the add and remove
	 * calls, so they use whichever guid was set most recently.
	 */
	private String sAccessCode, sTargetCategoryGuid;
	private DARecordset daRecordset;
	/**
	 * Stays null until loadData succeeds; its row positions match the adapter's because both hold
	 * the same sorted object.
	 */
	private Recordset rsCollections;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.group_add_title));

		Bundle b = getArguments();
		sAccessCode = b.getString("AccessCode");

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		context = getActivity();
		final View layout = inflater.inflate(R.layout.frag_group_add_verses, container, false);

		// Tells DARecordset how to inflate, hold and fill each row of the list.
		ViewMap vm = new ViewMap()
		{
			@Override
			public View inflateView(Recordset rs, int position, ViewGroup vg)
			{
				return ViewGroup.inflate(context, R.layout.cell_verse_library_collection, null);
			}

			@Override
			public Object createViewHolder(final int position, View v)
			{
				return new ViewHolder(v);
			}

			@Override
			public void setViewValues(Object viewHolder, final Recordset rsData, final int position)
			{
				ViewHolder vh = (ViewHolder) viewHolder;
				vh.tvCollectionName.setText(rsData.getData(position, "categoryname"));

				String sSelected = rsData.getData(position, "selected");
				// Only the exact string "1" shows the active checkmark; "0" or any other value
				// shows the inactive one.
				boolean IsSelected = sSelected.equals("1");
				vh.imgCheck.setImageResource(IsSelected ? R.drawable.checkmark : R.drawable.checkmark_inactive);
				final String sCategoryGuid = rsData.getData(position, "categoryguid");
				vh.imgCheck.setClickable(true);
				// A new listener is set on every bind, so a reused row view always acts on its
				// current position.
				vh.imgCheck.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onCheckBoxClicked(position);
					}
				});
			}

			class ViewHolder
			{
				ImageView imgCheck;
				TextView tvCollectionName;

				public ViewHolder(View v)
				{
					imgCheck = (ImageView) v.findViewById(R.id.imgCheck);
					tvCollectionName = (TextView) v.findViewById(R.id.tvCollectionName);
				}
			}
		};

		// Create the data adapter using the view map to get the layout
		daRecordset = new DARecordset(context, null, vm);

		// Attach the adapter to the list
		setListAdapter(daRecordset);

		// Runs on every view creation, so returning to this fragment fetches the collections
		// again.
		loadData();

		return layout;
	}

	private void loadData()
	{
		Utilities.getGroupAdminCollectionsAsync(context, sAccessCode, Utilities.getUserName(context), new Utilities.ISendRecordset()
		{
			@Override
			public void onSendRecordset(boolean completedSuccessfully, Recordset rs)
			{
				if (completedSuccessfully)
				{
					rsCollections = rs;

					// Sorts in place before binding, so list positions and rsCollections indices
					// stay aligned for the click handlers.
					Collections.sort(rsCollections.Rows, new Comparator<Record>()
					{
						@Override
						public int compare(Record rec1, Record rec2)
						{
							Collator col = Collator.getInstance(Locale.US);
							// SECONDARY strength ignores case but not accents, so "apple" and
							// "Apple" compare equal while "resume" and "résumé" do not.
							col.setStrength(Collator.SECONDARY);
							// Compares the second column of each record.
							return col.compare(rec1.getData(1), rec2.getData(1));
						}
					});

					daRecordset.setDataSource(rs);

					// An empty result opens a dialog that cannot be dismissed by tapping outside
					// it.
					if (rsCollections.recordCount == 0)
					{
						new AlertStacked(context)
								.setTitle(R.string.no_verse_collection)
								.setMessage(R.string.no_verse_collection_msg)
								.setCancelable(false)
								.setPositiveButton(R.string.close, null)
								.setPositiveButton(R.string.go_to_my_verses, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										ActivityMain am = (ActivityMain) getActivity();
										if (am != null)
										{
											am.onMainMenuItemClicked(1);
										}
									}
								})
								.show();
					}
				}
				else
				{
					// On failure the adapter keeps whatever data it already had.
					Toast.makeText(context, getString(R.string.group_editor_no_internet_msg), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// The second menu option reads "add" when the row's value is "0" and "remove" otherwise.
		String sBtnText = getString((rsCollections.getData(position, "selected").equalsIgnoreCase("0")) ?
				R.string.add_coll_group : R.string.remove_coll_group);

		AlertStacked alert = new AlertStacked(context)
				.setTitle(R.string.options);

		alert.setPositiveButton(R.string.view_collection, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				Bundle b = new Bundle();
				b.putString("CategoryGuid", rsCollections.getData(position, "categoryguid"));
				b.putString("access_code", sAccessCode);
				b.putInt("index", position);
				// Passes the whole sorted recordset plus the row index to the next fragment.
				b.putSerializable("prev", rsCollections);
				b.putBoolean("isSelected", rsCollections.getData(position, "Selected").equalsIgnoreCase("1"));
				FragGroupCollectionVerses fgcv = new FragGroupCollectionVerses();
				fgcv.setArguments(b);
				Utilities.transact(fgcv);
			}
		});

		alert.setPositiveButton(sBtnText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				onCheckBoxClicked(position);
			}
		});

		alert.setPositiveButton(android.R.string.cancel, null);
		alert.show();
	}

	private void onCheckBoxClicked(final int position)
	{
		// Stored before any dialog opens so that later confirmations and callbacks can use it.
		sTargetCategoryGuid = rsCollections.getData(position, "categoryGuid");

		if (rsCollections.getData(position, "selected").equalsIgnoreCase("0"))
		{
			// Fetches at most the first two non-deleted verses of this collection from the local
			// database, in book, chapter and verse order.
			Recordset rs = Query.SELECT("RefBook, RefChapter, RefVerseStart, RefVerseEnd")
					.FROM("MemoryVersesXCategories a " +
							"JOIN MemoryVerses b ON a.MemoryVerseGuid = b.MemoryVerseGuid AND b.Deleted <> 1")
					.WHERE("a.Deleted <> 1")
					.AND("CategoryGuid", "=", sTargetCategoryGuid)
					.ORDERBY("RefBook, RefChapter, RefVerseStart, RefVerseEnd")
					.LIMIT(2).ExecuteRecordset(context);

			boolean shouldUseWarning = false;
			// For example, 3:1-3 followed by 3:4-6 in the same book warns, because 3 equals 4
			// minus 1 and the first entry spans several verses. Two single verses such as 3:1-1
			// and 3:2-2 do not warn.
			if (rs.recordCount >= 2)
			{
				Record rec1 = rs.Rows.get(0);
				Record rec2 = rs.Rows.get(1);
				if (rec1.getData("refbook").equalsIgnoreCase(rec2.getData("refbook"))
						&& rec1.getData("refChapter").equalsIgnoreCase(rec2.getData("refChapter"))
						&& (Integer.parseInt(rec1.getData("refVerseEnd")) == (Integer.parseInt(rec2.getData("refVerseStart")) - 1))
						&& (!(rec1.getData("refVerseStart").equalsIgnoreCase(rec1.getData("refVerseEnd"))
								&& rec2.getData("refVerseStart").equalsIgnoreCase(rec2.getData("refVerseEnd")))))
				{
					shouldUseWarning = true;
				}
			}

			if (shouldUseWarning)
			{
				// Only the second button goes on to add the collection; the first just closes the
				// warning.
				new AlertStacked(context)
						.setTitle(R.string.passage_not_recommended)
						.setMessage(R.string.passage_not_recommended_msg)
						.setPositiveButton(android.R.string.ok, null)
						.setPositiveButton(R.string.settings_not_logged_in_btn, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								addCollectionToGroup(position);
							}
						})
						.show();
			}

			else
			{
				addCollectionToGroup(position);
			}
		}

		else
		{
			new AlertStacked(context)
					.setTitle(R.string.group_coll_remove_group)
					.setMessage(R.string.group_remove_warning)
					.setPositiveButton(R.string.group_coll_remove_btn, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// The loading popup is hidden in the callback on both success and
							// failure.
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));

							Utilities.deleteCollectionFromGroupAsync(context, sAccessCode, Utilities.getUserName(context), sTargetCategoryGuid, new Utilities.ISendCompleteStatus()
							{
								@Override
								public void onComplete(boolean completedSuccessfully)
								{
									if (completedSuccessfully)
									{
										// The local row changes only after the server confirms,
										// and rebinding the adapter redraws the checkmark.
										rsCollections.replaceObjectInColumnAtRow(position, "Selected", "0");
										daRecordset.setDataSource(rsCollections);
										// Lets other listeners know the group's collection set
										// changed.
										LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msgGroupCollectionsAltered"));
									} else
									{
										Toast.makeText(context, "Please Try again.", Toast.LENGTH_SHORT).show();
									}
									LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
								}
							});
						}
					})
					.setPositiveButton(android.R.string.cancel, null)
					.show();
		}
	}

	private void addCollectionToGroup(final int position)
	{
		// Same pattern as removal, except that failure shows no message and only hides the popup.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));

		Utilities.addCollectionToGroupAsync(context, sAccessCode, Utilities.getUserName(context), sTargetCategoryGuid, new Utilities.ISendCompleteStatus()
		{
			@Override
			public void onComplete(boolean completedSuccessfully)
			{
				if (completedSuccessfully)
				{
					rsCollections.replaceObjectInColumnAtRow(position, "Selected", "1");
					daRecordset.setDataSource(rsCollections);
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msgGroupCollectionsAltered"));
				}

				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
			}
		});
	}
}
