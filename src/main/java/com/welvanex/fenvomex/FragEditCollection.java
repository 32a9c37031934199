/*
 * Creates or edits a collection, stored as a row in Categories with a name and an optional parent
 * folder, and can delete an existing one. onCreate reads the collection GUID, the parent GUID and
 * name, and a group access code from the arguments; onCreateView may override the parent with
 * values from ActivityMain's data map, fills the form and loads the folders that can act as a
 * parent. Saving runs doInBackGround on a DbHandlerTask with this fragment as its callbacks.
 * onResultReceived then either syncs and adds the collection to the group, or starts a background
 * sync, closes the screen and broadcasts a newly created collection. A null sCollectionGuid means
 * create mode until the first save stores the new GUID.
 */
package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.SyncWorker;
import com.welvanex.dal.Category;
import com.welvanex.dal.UsersXCategory;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.util.HashMap;

public class FragEditCollection extends STFragment implements DbHandlerTask.CallBacks<Boolean>
{
	/**
	 * After an insert, doInBackGround stores the new row's GUID here, so a later save on the same
	 * screen updates that row instead.
	 */
	public String sCollectionGuid;
	private EditText etCollectionName;
	/**
	 * Starts as the Editable from the text box; save() replaces it with a String.
	 */
	private CharSequence mCategoryName;
	/**
	 * An empty string means the collection has no parent folder and sits at the top level.
	 */
	private String mParentGUID;
    private String mParentFolder;
    /**
     * Folders that can act as a parent, handed to the folder picker; loadRSCategories always
     * appends a top-level entry with an empty GUID at the end.
     */
    private Recordset mRecordset;
    public FragmentActivity context;

    private DbHandlerTask<Boolean> mSaveTask;
    /**
     * Cleared when an existing collection is shown; it decides whether a save creates the user
     * link and sends the created broadcast.
     */
    private boolean mIsNew = true;
    /**
     * A non-empty code changes where the parent folders come from and how a save finishes.
     */
    private String mGroupAccessCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getArguments();
		if (b != null)
		{
			sCollectionGuid = b.getString("collectionGuid");
            mParentGUID = b.getString("ParentCategoryGUID", "");
			mParentFolder = b.getString("CategoryName", "");
            mGroupAccessCode = b.getString("groupAccessCode", "");

            // With no parent GUID, the folder label shows the top-level hint text.
            if (mParentGUID.isEmpty())
				mParentFolder = getString(R.string.edit_coll_lbl_folder_parent_hint);
		}
		else
			mParentGUID = "";

        mRecordset = new Recordset();

		setHasOptionsMenu(true);
        // Keeping the instance keeps the running save task and the loaded folders across
        // configuration changes.
        setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // The is_new_edit key marks a data map that carries a chosen parent; replacing the map
        // with an empty one afterwards makes those values apply only once.
        if((context = getActivity()) != null && ((ActivityMain)getActivity()).getDataReceived().get("is_new_edit") != null)
        {
            ActivityMain am = (ActivityMain)getActivity();
            mParentFolder = (String)am.getDataReceived().get("CategoryName");
            mParentGUID = (String)am.getDataReceived().get("ParentCategoryGUID");

            am.onDataReceived(new HashMap<>());
        }
        else
        {
            // When only a parent value is known and it is not GUID-shaped, the parent is taken
            // from the data map instead and the map is then cleared.
            if (TextUtils.isEmpty(mParentFolder) && !TextUtils.isEmpty(mParentGUID))
            {
                if (!Utilities.isGuid(mParentGUID)) {
                    ActivityMain am = (ActivityMain)getActivity();
                    mParentFolder = (String) am.getDataReceived().get("CategoryName");
                    mParentGUID = (String) am.getDataReceived().get("ParentCategoryGUID");

                    am.onDataReceived(new HashMap<>());
                }
            }
        }
		View v = inflater.inflate(R.layout.frag_edit_collection, container, false);

		v.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Utilities.HideKeyboard(context);
			}});
		
		setTitle(getString(R.string.edit_coll_title));
		
		etCollectionName = (EditText)v.findViewById(R.id.et_folder_name);
		final TextView lbl_parent_folder = (TextView) v.findViewById(R.id.lbl_parent_folder_hint);

		View rl_parent_folder = v.findViewById(R.id.rl_parent_folder);

        rl_parent_folder.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                // The picker receives the candidate parents that loadRSCategories loaded.
                b.putSerializable("Folders", mRecordset);
                Utilities.transact(CollectionFoldersFragment.newInstance(b));
            }
        });

		Button btnSave = (Button)v.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Names made only of spaces count as empty and produce the no-name alert instead
				// of a save.
				if(etCollectionName.getText().toString().trim().equals(""))
				{
					new AlertStacked(context)
						.setTitle("")
						.setMessage(R.string.edit_coll_no_name)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				}
				else
				{
					mCategoryName = etCollectionName.getText(); 
					save();
				}
			}
		});
		
		Button btnDelete = (Button)v.findViewById(R.id.btnDelete);
		btnDelete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				Utilities.HideKeyboard(context);
				
				// Only a saved collection can be deleted; on a new one, the button just closes the
				// screen.
				if(sCollectionGuid != null)
				{
					new AlertStacked(context)
							.setTitle(R.string.edit_coll_delete)
							.setMessage(R.string.edit_coll_delete_msg)
							.setPositiveButton(R.string.edit_coll_delete_btn, new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog,	int which) 
								{
                                    // delete the collection
									ScriptureBrain.getInstance(getActivity()).deleteCategory(sCollectionGuid);

									// fire off the collection deleted broadcast message
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_CollectionDeleted"));

                                    // sync in the background
									SyncWorker.start(context);
									// After the delete, broadcast and background sync, the whole
									// navigation stack is cleared rather than only this screen.
									BottomNavigationController.getInstance().clearStack();
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.show();
				}
				else
				{
					BottomNavigationController.getInstance().popFragment();
				}
			}
		});

        if (sCollectionGuid != null)
		{
			etCollectionName.setText(getCategoryField("CategoryName", sCollectionGuid));
			
			// The stored parent is read only when none was chosen and the label is not the
			// top-level hint, so choosing top level keeps the parent empty.
			if (TextUtils.isEmpty(mParentGUID) && !mParentFolder.equalsIgnoreCase(getString(R.string.edit_coll_lbl_folder_parent_hint)))
				mParentGUID = getCategoryField("ParentCategoryGUID", sCollectionGuid);

            if (!TextUtils.isEmpty(mParentGUID))
            {
                // A parent GUID wins over a passed folder name, because the label is looked up
                // from the database by GUID.
                lbl_parent_folder.setText(getCategoryField("CategoryName", mParentGUID));
            }
            else if (!TextUtils.isEmpty(mParentFolder))
            {
                lbl_parent_folder.setText(mParentFolder);
            }

            btnSave.setText(getText(R.string.update));
			// Marks edit mode, so saving does not create a second user link and does not send the
			// created broadcast.
			mIsNew = false;
		}
		else if (!TextUtils.isEmpty(mParentFolder))
		{
			lbl_parent_folder.setText(mParentFolder);
		}
		else if (!TextUtils.isEmpty(mParentGUID))
		{
			lbl_parent_folder.setText(getCategoryField("CategoryName", mParentGUID));
		}

		loadRSCategories();

		return v;
	}

	/**
	 * Returns the field from the first matching Categories row, or an empty string when no row
	 * matches, for example for an unknown GUID.
	 */
	private String getCategoryField(String sField, String sCategoryGuid) {
		Recordset rs = Query.SELECT(sField)
				.FROM("Categories")
				.WHERE("CategoryGuid", sCategoryGuid)
				.ExecuteRecordset(context);

		return rs.recordCount > 0 ? rs.getRow(0).getData(sField) : "";
	}

	/**
	 * Copies the text into a String before the task starts, so the background work reads a fixed
	 * value rather than the live text box.
	 */
	private void save(){
		mCategoryName = etCollectionName.getText().toString();

        mSaveTask = new DbHandlerTask<>(this);
        mSaveTask.execute();
	}

	/**
	 * Group collections come from an asynchronous group lookup, so mRecordset is replaced only
	 * when that result arrives; personal folders are queried directly.
	 */
	private void loadRSCategories() {
		if (!TextUtils.isEmpty(mGroupAccessCode))
        {
            Utilities.getGroupCollectionsAsync(context, mGroupAccessCode, Utilities.getUserName(context)
                    , new Utilities.ISendRecordset() {
                        @Override
                        public void onSendRecordset(boolean result, Recordset data) {
                            if (result)
                            {
                                // An empty result gets its columns declared, so the top-level
                                // entry added below has columns to be written into.
                                if (data.recordCount == 0) {
                                    data.addColumn("CategoryGuid");
                                    data.addColumn("CategoryName");
                                    data.addColumn("selected");
                                    data.addColumn("owner");
                                }

                                mRecordset = data;

                                mRecordset.addRecord();
                                mRecordset.addData("CategoryGuid", "");
                                mRecordset.addData("CategoryName", getString(R.string.edit_coll_lbl_folder_parent_hint));
                            }
                        }
                    });
        }
		else
        {
            // Only the current user's top-level folders that are not deleted (ParentCategoryGuid
            // empty or NULL) are offered as parents. OrderField puts the parent's name in front of
            // a folder's own name; for a top-level folder the subquery finds nothing and COALESCE
            // gives '', so "Psalms" sorts as "Psalms".
            Query q = Query.SELECT("CategoryGuid, CategoryName, ParentCategoryGuid, COALESCE((SELECT CategoryName FROM Categories WHERE CategoryGuid = a.parentcategoryguid), '') || CategoryName AS OrderField")
                    .FROM("categories a")
                    .WHERE("Deleted", "0")
                    .AND("UserName", Utilities.getUserName(context))
                    .AND_LPAREN("ParentCategoryGuid = ''")
                    .OR("ParentCategoryGuid IS NULL")
                    .RPAREN();

            // When editing, the collection itself is left out so it cannot be chosen as its own
            // parent.
            if (!TextUtils.isEmpty(sCollectionGuid))
                q = q.AND("CategoryGuid", "<>", sCollectionGuid);

            mRecordset = q.ORDERBY("OrderField")
                    .ExecuteRecordset(context);

            mRecordset.addRecord();
            mRecordset.addData("CategoryGuid", "");
            mRecordset.addData("CategoryName", getString(R.string.edit_coll_lbl_folder_parent_hint));
        }
	}

    /**
     * Runs on the background side of DbHandlerTask: it updates an existing row or inserts a new
     * Category, then awards the Organizer badge in either case.
     */
    @Override
    public Boolean doInBackGround() {
        if (sCollectionGuid != null) {
            // update the existing category
            ScriptureBrain.getInstance(context).updateCategory(sCollectionGuid, mCategoryName.toString(), mParentGUID);
        } else {
            Category c = new Category(context);
            c.CategoryName = mCategoryName;
            c.CategoryGUID = sCollectionGuid;
            c.UserName = Utilities.getUserName(context);
            c.IsPublic = "0";
            c.ParentCategoryGUID = mParentGUID;
            // save() returns the GUID of the new row, which onResultReceived then uses for the
            // group add and the created broadcast.
            sCollectionGuid = c.save();

            if (mIsNew) {
                // create the user reference
                UsersXCategory uxc = new UsersXCategory(context);
                uxc.UserName = Utilities.getUserName(context);
                uxc.CategoryGUID = sCollectionGuid;
                uxc.save();
            }
        }

        RewardsSystemMethods.giveBadge("Organizer", context);

        return null;
    }

    @Override
    public void onResultReceived(Boolean data) {
        // For a group collection the screen closes only when the group add completes; that add
        // starts from the Runnable passed to syncDB.
        if (!TextUtils.isEmpty(mGroupAccessCode))
        {
            // sync, then add the collection to the group
            ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                @Override
                public void run() {
                    Utilities.addCollectionToGroupAsync(context, mGroupAccessCode, Utilities.getUserName(context), sCollectionGuid, new Utilities.ISendCompleteStatus() {
                        @Override
                        public void onComplete(boolean data) {
                            BottomNavigationController.getInstance().popFragment();
                        }
                    });
                }
            });
        }
        else
        {
            // Outside a group, the sync starts in the background and the screen closes at once.
            // A new collection is then announced to the screen below (My Verses opens it, the
            // verse editor checks it).
            SyncWorker.start(context);
            BottomNavigationController.getInstance().popFragment();
            if (mIsNew)
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_CollectionCreated").putExtra("collectionGuid", sCollectionGuid));
        }
    }
}
