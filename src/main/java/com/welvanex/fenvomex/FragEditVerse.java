/*
 * Builds the screen for creating or editing one memory verse: its reference, translation, text,
 * review bucket and the collections it belongs to. onCreate reads the fragment arguments, and
 * onCreateView then loads either an existing verse with its collection links or a blank one,
 * builds the collection list through SetupCollections and wires the buttons. ImportVerse() checks
 * the reference and asks the user to confirm, then ImportVerse(...) downloads text on a background
 * task; in multiple mode it saves one verse per request and calls itself for the next verse.
 * SaveVerse checks the fields, handles duplicate references, saves the verse, runs
 * categoryDeletions and then categoryAdditions, and hands navigation to SaveVerseClicked. The
 * checked and unchecked collection lists, rsCategories, verse and the duplicate "to all" flags are
 * shared by all of these paths.
 */
package com.welvanex.fenvomex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvanex.CommunicationCallBack;
import com.welvanex.DbHandlerTask;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.dal.Bible;
import com.welvanex.dal.Category;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVersesXCategory;
import com.welvanex.dal.UsersXCategory;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;
import java.util.Stack;

/**
 * Fields hold the form state shared by the click handlers, the dialog callbacks, the async import
 * results and the save path. verse is the record being edited and is written back by SaveVerse.
 */
public class FragEditVerse extends STFragment {
	public Button btnSelectBook;
	private Button btnCollections;
	private Button btnSave;
	private Button btnImport;
	private Button btnCancel;
	private Button btnBibleVersion;
	public EditText txtVerseText;
	public EditText txtChapter;
	public EditText txtVerseStart;
	public EditText txtVerseEnd;
	/**
	 * GUIDs of the collections the verse should be linked to. categoryAdditions links each one,
	 * and it checks the database first, so an id that appears twice does not produce a second live
	 * link.
	 */
	private ArrayList<String> alCategoriesChecked;
	/**
	 * GUIDs whose live links categoryDeletions marks as deleted. The multi-choice dialogs move an
	 * id between this list and the checked list on each toggle.
	 */
	private ArrayList<String> alCategoriesUnchecked;
	/**
	 * Dialog labels kept parallel to rsCategories, so dialog position i is the same as recordset
	 * row i.
	 */
	private CharSequence[] asCategories;
	private Recordset rsCategories = null;
	private Spinner spReviewBucket;
	private String mUncategorized;
	private String mUncategorizedGuid;
	/**
	 * Set by categoryAdditions when it creates the group's verse collection. SaveVerseClicked
	 * reads it, clears it, syncs, and then adds that collection to the group before leaving the
	 * screen.
	 */
	private boolean popVcAfterAsyncGroupTask;

	/**
	 * Holds the GUID of the first verse saved during a multiple import, because
	 * verse.MemoryVerseGUID is cleared after each one. SaveVerseClicked uses it as the verse to
	 * focus when the GUID is empty.
	 */
	private String firstMemoryVerseGuid;

	private View vFragEditVerse;
	private MemoryVerse verse;
	/**
	 * The most recent import task; cancelImport cancels it when the fragment pauses.
	 */
	DbHandlerTask<String> mImportTask;
	private ProgressBar mProgressBar;
	private Recordset rsBibles;
	private Bible bible;

	private int iActionBarDisplayOptions;
	private Dialog dlgDownloadVerse;
	/**
	 * Taken from the "from" argument and from saved state. The delete handler pops one fragment
	 * when this is 0 and two fragments otherwise.
	 */
	private int mStartedFrom;

	private Cursor cBiblesForAdapter;
	/**CategoryGuid passed in through the fragment arguments*/
	String sCategoryGuid;
	private DARecordset daBibleVersions;
	private String mGroupId;
	private String mAccessCode;
	/**
	 * Once either flag is set it stays set for the life of the fragment. SaveVerse and the
	 * multiple-import result handler then skip the duplicate prompt: yes links the existing verse,
	 * and no saves a new one.
	 */
	private boolean identicalYesToAll;
	private boolean identicalNoToAll;
	private CommunicationCallBack mCommunicationCallBack;

	/**
	 * The autoLoad fields come from the arguments in onCreate and drive the whole-chapter import
	 * at the end of onCreateView.
	 */
	String autoLoadBibleId;
	int autoLoadBookIndex;
	String autoLoadChapterBook;
	String autoLoadChapterNumber;
	/**
	 * The id of the selected translation. It is updated by the version picker, saved in
	 * onSaveInstanceState and restored in onCreateView.
	 */
	int iBibleId = 0;
	int iOriginalVerseCount = 0;
	boolean autoLoadChapter = false;

	/**
	 * Assigned again in onCreate and onCreateView, once the fragment is attached, from
	 * getActivity(). The methods below use it as the activity for dialogs, queries and broadcasts.
	 */
	private AppCompatActivity context = (AppCompatActivity) getActivity();

	/**
	 * Runs when another screen broadcasts "msg_CollectionCreated". When exactly one id is checked,
	 * the empty GUID is removed from the checked list, which does nothing if that one id is
	 * something else, and the empty GUID is added to the unchecked list. The new collection GUID
	 * is then checked. Example: checked [empty] becomes [new]; checked [A] becomes [A, new].
	 * SetupCollections then rebuilds the list so the new collection appears.
	 */
	BroadcastReceiver newCategoryBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (alCategoriesChecked.size() == 1) {
				alCategoriesChecked.remove(Utilities.getEmptyGuid());
				alCategoriesUnchecked.add(Utilities.getEmptyGuid());
			}
			alCategoriesChecked.add(intent.getStringExtra("collectionGuid"));
			SetupCollections();
			UpdateCategoryButtonText();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newCategoryBroadcastReceiver,
				new IntentFilter("msg_CollectionCreated"));
	}

	@Override
	public void onPause() {
		super.onPause();

		Utilities.UnlockOrientation(context);

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newCategoryBroadcastReceiver);
		if (dlgDownloadVerse != null) {
			if (dlgDownloadVerse.isShowing())
				dlgDownloadVerse.dismiss();
		}
		cancelImport();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (AppCompatActivity)getActivity();
		
		// Allow a bundle to be passed in - with information about what
		// the fragment should do. Mainly which verse to display if not
		// a new one
		if (getArguments() != null) {
			// Get the arguments for this fragment
			Bundle bArgs = getArguments();

			mStartedFrom = bArgs.getInt("from", 0);
			
			mGroupId = bArgs.getString("GroupId");
			
			mAccessCode = bArgs.getString("access_code");
			
			autoLoadChapterBook = bArgs.getString("autoLoadChapterBook");
			autoLoadChapter = bArgs.getBoolean("autoLoadChapter");		
			autoLoadBookIndex = bArgs.getInt("autoLoadBookIndex");
			autoLoadChapterNumber = bArgs.getString("autoLoadChapterNumber");
			autoLoadBibleId = bArgs.getString("autoLoadBibleId", "5");		
			// parseInt throws NumberFormatException if the "autoLoadBibleId" argument is not
			// numeric. The default only applies when the key is missing.
			iBibleId = Integer.parseInt(autoLoadBibleId);
		} else {
			mStartedFrom = 0;			
		}
		// Needed so that onCreateOptionsMenu is called and adds the Save action.
		setHasOptionsMenu(true);
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

		MenuItem item = menu.add(Menu.NONE, 10, 0, getResources().getString(R.string.save));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setActionView(R.layout.menu_item);
        
        TextView tv = (TextView) item.getActionView();
        tv.setText(item.getTitle());
        tv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        SaveVerse(true);
			}
		});
    }

	/**
	 * Leaves without saving anything. The "msg_VerseCancelled" broadcast is sent after the pop.
	 */
	private void CancelClick() {
		Utilities.HideKeyboard(context);
		BottomNavigationController.getInstance().popFragment();
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_VerseCancelled"));
	}

	/**
	 * Navigation after a successful save. "msg_VerseEdited" is broadcast and the Memorizer badge
	 * is given on every path, before one of three exits is chosen.
	 */
	private void SaveVerseClicked(){
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_VerseEdited"));
		Utilities.HideKeyboard(this.context);
		RewardsSystemMethods.giveBadge("Memorizer", this.context);
		// Group collection just created: the pop waits for the database sync and then for the
		// group add request. The pop happens whatever value the success flag has.
		if(popVcAfterAsyncGroupTask){
			popVcAfterAsyncGroupTask = false;
			ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
				@Override public void run() {
					Utilities.addCollectionToGroupAsync(context, mAccessCode, Utilities.getUserName(context), mUncategorizedGuid, new Utilities.ISendCompleteStatus() {
						@Override public void onComplete(boolean success) { BottomNavigationController.getInstance().popFragment(); }
					});
				}
			});
		}
		else if (alCategoriesChecked.size() == 0 || (alCategoriesChecked.size() == 1 && alCategoriesChecked.get(0).equalsIgnoreCase(mUncategorizedGuid))) {
			// The verse ended up only in the uncategorized collection, or in no collection. If the
			// top of the current stack is FragMyVerses, it is replaced by FragCollectionViewer
			// opened on the uncategorized GUID and the saved verse. Otherwise the screen just
			// pops.
			Stack<Fragment> stack = BottomNavigationController.getInstance().getCurrentStack();
			if(stack != null && stack.get(stack.size() - 1) instanceof FragMyVerses){
				BottomNavigationController.getInstance().popFragment();
				Fragment frag = new FragCollectionViewer();
				Bundle args = new Bundle();
				args.putString("collectionGuid", mUncategorizedGuid);
				// After a multiple import the verse GUID has been cleared to "", so the first
				// verse saved in that run is shown instead.
				args.putString("verseGuid", TextUtils.isEmpty(verse.MemoryVerseGUID) ? firstMemoryVerseGuid : verse.MemoryVerseGUID.toString());
				frag.setArguments(args);
				BottomNavigationController.getInstance().pushFragment(frag);
			}
			else BottomNavigationController.getInstance().popFragment();
			Utilities.startSyncService(context);
		} else {
			// In a group the pop waits for the database sync. Without a group the sync service
			// starts and the pop happens at once.
			if(!TextUtils.isEmpty(mGroupId)) {
				ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
					@Override public void run() {
						BottomNavigationController.getInstance().popFragment();
					}
				});
			}
			else {
				Utilities.startSyncService(context);
				BottomNavigationController.getInstance().popFragment();
			}
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	this.context = (AppCompatActivity)getActivity();
    	
    	vFragEditVerse = inflater.inflate(R.layout.frag_edit_verse, container, false);

    	//Get the proper title for the edit verse fragment
    	this.setTitle(getResources().getString(R.string.edit_verse_title));

		mUncategorized = getString(R.string.edit_verse_uncategorized);

		// Starts as the empty GUID. For a new verse opened inside a group collection it is
		// replaced below by the GUID of the group's own verse collection.
		mUncategorizedGuid = Utilities.getEmptyGuid();
    	
    	// Tapping the form background dismisses the soft keyboard.
    	vFragEditVerse.findViewById(R.id.frag_edit_verse).setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Utilities.HideKeyboard(context);
    		}
		});
		
    	Bundle bcBundle = getArguments();
    	
    	btnSelectBook = (Button) vFragEditVerse.findViewById(R.id.btnSelectBook);
    	txtChapter = (EditText) vFragEditVerse.findViewById(R.id.txtChapter);
    	txtVerseStart = (EditText) vFragEditVerse.findViewById(R.id.txtVerseStart);
    	txtVerseEnd = (EditText) vFragEditVerse.findViewById(R.id.txtVerseEnd);
    	txtVerseText = (EditText) vFragEditVerse.findViewById(R.id.txtVerseText);
		alCategoriesChecked = new ArrayList<String>();
		alCategoriesUnchecked = new ArrayList<String>();
    	btnBibleVersion = (Button) vFragEditVerse.findViewById(R.id.btnBibleVersion);
		btnCollections = (Button) vFragEditVerse.findViewById(R.id.btnCollections);
		spReviewBucket = (Spinner) vFragEditVerse.findViewById(R.id.spReviewBucket);
		mProgressBar = (ProgressBar) vFragEditVerse.findViewById(R.id.progress_bar);
    	// Every change to the start verse is copied into the end verse. Code that fills both
    	// fields sets start before end, here, when restoring saved state and in the chapter
    	// auto-load, so the end value written second is the one kept.
    	txtVerseStart.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void afterTextChanged(Editable s) { txtVerseEnd.setText(s); }
    	});
		sCategoryGuid = null;
		String verseGuid = null;
		boolean bVerseWasSpecified = false;
		Category category = null;
		if (bcBundle != null) {
			verseGuid = bcBundle.getString("verseGuid");
			sCategoryGuid = bcBundle.getString("categoryGuid");
			// A "verseGuid" argument means editing an existing verse. A "categoryGuid" argument on
			// its own preselects that collection for a new verse.
			bVerseWasSpecified = verseGuid != null;
			if (sCategoryGuid != null) category = new Category(getActivity(),sCategoryGuid);
		}
		CharSequence sCategoryName;
		
		// If the verse guid passed in was null - then this is a brand new verse
		if (!bVerseWasSpecified) {
			
			//Make sure the user is allowed to add the verse-check the total amount of verses
			
			if(!Utilities.isLicensed(context) && 
			ScriptureBrain.getInstance(context).getTotalVerseCount() >= Utilities.getMaxFreeVerses()) {
						//Display to the user that they can't save any more verses until they upgrade
						BottomNavigationController.getInstance().popFragment();

						// Over the free limit (the total count is at least getMaxFreeVerses) and
						// unlicensed: the screen pops and an upgrade prompt replaces the
						// "~placeholder1~" token with the limit. The building of the form below
						// still runs.
						new AlertStacked(context).setTitle(getResources().getString(R.string.edit_verse_upgrade))
								.setMessage(getResources().getString(R.string.edit_verse_upgrade_msg).replace("~placeholder1~", Integer.toString(Utilities.getMaxFreeVerses())))
								.setPositiveButton(getResources().getString(R.string.edit_verse_upgrade_btn), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
									}
								}).setNeutralButton(getResources().getString(R.string.edit_verse_upgrade_no), null).setCancelable(true).show();
			}
						
			// A new verse starts with every status flag at "0" and with no GUID; the empty GUID is
			// what SaveVerse treats as new.
			verse = new MemoryVerse(getActivity());
			verse.Memorized = "0";
			verse.VerseAudioRecorded = "0";
			verse.ReferenceAudioRecorded = "0";
			verse.Illustrated = "0";
			verse.Deleted = "0";
			verse.DisplayIndex = "0";
			verse.IsPublic = "0";
			verse.SuccessCount = "0";
			//Default to the last book and Bible the user saved a verse with
			String sBookName = Utilities.GetPreferenceString("LastBookName", getResources().getString(R.string.edit_verse_select_book), getActivity());
			
			// Defaults come from the book and translation saved by the last successful SaveVerse
			// (the "LastBookName" and "BibleId" preferences).
			iBibleId = Utilities.GetPreferenceInt("BibleId", 5, getActivity());
			verse.BibleId = Integer.toString(iBibleId);
			bible = new Bible(getActivity(),verse.BibleId);
	    	btnBibleVersion.setText(bible.Translation);
			verse.RefBook = sBookName;
			btnSelectBook.setText(sBookName);
			// No category argument: the verse is checked into the uncategorized entry. Otherwise
			// the passed category is checked and its name is shown on the button.
			if (category == null) {
				alCategoriesChecked.add(mUncategorizedGuid);
                sCategoryName = mUncategorized;
			} else {
                alCategoriesChecked.add(category.CategoryGUID.toString());
                sCategoryName = category.CategoryName;
				if(mGroupId != null) {
					// For a group, the uncategorized entry becomes "<group name> <label_verses
					// text>". Its GUID is the user's existing category with that name, or a fresh
					// GUID. categoryAdditions creates the fresh one as a real Category when it is
					// first used.
					mUncategorized = Query.SELECT("GroupName").FROM("Groups")
							.WHERE("GroupId", mGroupId).ExecuteString(context).concat(" ").concat(getString(R.string.label_verses));
					mUncategorizedGuid = Query.SELECT("CategoryGuid").FROM("Categories").WHERE("UserName", Utilities.getUserName(context)).AND("CategoryName", mUncategorized).ExecuteString(context);
					mUncategorizedGuid = (!TextUtils.isEmpty(mUncategorizedGuid) ? mUncategorizedGuid : Utilities.getGUID());
				}
			}
		}
		
		// This is editing an existing verse
		else
		{
			// Existing verse: the fields are filled from the stored record. The start verse is set
			// before the end verse so the watcher's copy is overwritten.
			verse = new MemoryVerse(getActivity(),verseGuid);
			txtVerseText.setText(verse.VerseText);
			btnSelectBook.setText(verse.RefBook);
			txtChapter.setText(verse.RefChapter);
			txtVerseStart.setText(verse.RefVerseStart);
			txtVerseEnd.setText(verse.RefVerseEnd);
			// The review bucket is selected only for memorized verses. Other verses have the
			// spinner hidden further down.
			if(verse.Memorized.equals("1"))
				spReviewBucket.setSelection(Utilities.bucketToIndex(verse.CurrentBucket));
			bible = new Bible(getActivity(),verse.BibleId);	
			iBibleId = Integer.parseInt(verse.BibleId.toString());
	    	btnBibleVersion.setText(bible.Translation);
	    	
	    	//Get the verse to collection relationships for this verse
	    	CharSequence finalCategoryName = "";
	    	int count = 0;
	    	// Fetches the collections the verse is linked to, counting only link rows whose
	    	// Deleted is "0".
	    	Cursor collectionCursor = Query.SELECT("c.CategoryGUID, c.CategoryName")
	    			.FROM("MemoryVerses a JOIN MemoryVersesXCategories b ON a.MemoryVerseGUID = b.MemoryVerseGUID JOIN Categories c ON b.CategoryGUID = c.CategoryGUID")
	    			.WHERE("a.MemoryVerseGUID", verseGuid).AND("b.Deleted", "0").ExecuteCursor(getActivity());
	    	//Add the correct count to the list of categories button
	    	count = collectionCursor.getCount();	
	    	// Decides the button label from the link count. With 0 links it uses the passed
	    	// category, which was loaded above whenever sCategoryGuid is set, or else the empty
	    	// GUID. With 1 link the loop supplies the name. With 3 links it reads "3
	    	// <cats_selected text>". The loop adds every linked GUID to the checked list.
	    	switch(count) {
	    	case 0 :	    		
	    		//No collections yet - use the category passed in, if any
	    		if (sCategoryGuid != null) {
	    			finalCategoryName = category.CategoryName;
	    			alCategoriesChecked.add(category.CategoryGUID.toString());
	    			break;	    			
	    		} else {
	    			alCategoriesChecked.add(Utilities.getEmptyGuid());
	    		}
	    		break;
	    	case 1:
	    		break;
	    	default:
	    		finalCategoryName = Integer.toString(count).concat(" ").concat(getString(R.string.edit_verse_cats_selected));
	    	}	    	
	    	
	    	//Build a list of all the categories this memory verse is in
	    	while(collectionCursor.moveToNext()) {
	    		//Check if one has already been assigned
	    		if(finalCategoryName.equals("")) finalCategoryName = collectionCursor.getString(collectionCursor.getColumnIndex("CategoryName"));
	    		
	    		//Save this guid in an array list for later checks
	    		alCategoriesChecked.add(collectionCursor.getString(collectionCursor.getColumnIndex("CategoryGUID")));
	    	}	    		    	
			
	    	//Check to see if it's not in a list - then set it to uncategorized
	    	sCategoryName = finalCategoryName.equals("") ? getResources().getString(R.string.edit_verse_uncategorized) : finalCategoryName;
	    	
	    	// The cursor is closed only after the loop; getCount is read before the loop and does
	    	// not move the position.
	    	collectionCursor.close();		    	
		} 
		// SetupCollections runs after the checked list is filled; in group mode the recordset
		// arrives later through its callback.
		btnCollections.setText(sCategoryName);
    	SetupCollections();
		// Translations are aliased to _id for the adapter and sorted alphabetically, with "Other"
		// placed last by the CASE key of 2.
		rsBibles = Query.SELECT("BibleId AS _id, Translation")
				.FROM("Bibles").ORDERBY("CASE WHEN Translation = 'Other' THEN 2 ELSE 1 END, Translation").ExecuteRecordset(getActivity());

		// Saved state overrides what the verse record supplied. Start is set before end for the
		// watcher. The translation label comes from a lookup by the restored id.
		// getStringArrayList returns null when a key is absent, which UpdateCategoryButtonText
		// turns into fresh lists.
		if (savedInstanceState != null) {
			btnSelectBook.setText(savedInstanceState.getString("sBookName"));
			txtChapter.setText(savedInstanceState.getString("txtChapter"));
			txtVerseStart.setText(savedInstanceState.getString("txtVerseStart"));
			txtVerseEnd.setText(savedInstanceState.getString("txtVerseEnd"));
			iBibleId = savedInstanceState.getInt("iBibleId");
			mStartedFrom = savedInstanceState.getInt("started_from");			
			alCategoriesChecked = savedInstanceState.getStringArrayList("alCategoriesChecked");
			alCategoriesUnchecked = savedInstanceState.getStringArrayList("alCategoriesUnchecked");
			txtVerseText.setText(savedInstanceState.getString("txtVerseText"));
			verse.BibleId = Integer.toString(iBibleId);
			btnBibleVersion.setText(Query.SELECT("Translation").FROM("Bibles").WHERE("BibleId",Integer.toString(iBibleId)).ExecuteString(context));

			UpdateCategoryButtonText();
		}
		
    	// The chosen book comes back through ActivityMain's received data, which is read further
    	// down in onCreateView.
    	btnSelectBook.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
				Fragment frag = new FragBooksOfTheBible();
				Bundle args = new Bundle();
				frag.setArguments(args);
				Utilities.transact(getActivity(), frag, "FragBooks", false);
    		}
    	});

    	btnBibleVersion.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
		    	
		    	int iCurrentTranslation = 0;
			   
				while(iCurrentTranslation < rsBibles.recordCount && 
				!rsBibles.getRow(iCurrentTranslation).getData(0).equals(Integer.toString(iBibleId))) iCurrentTranslation++; 
				
				daBibleVersions = new DARecordset(context, rsBibles, "Translation", "_id", Integer.toString(iBibleId));
			
			   // The -1 means no row is pre-checked by the dialog itself. item is used as a row
			   // index into rsBibles.
			   new AlertDialog.Builder(getActivity()).setSingleChoiceItems(daBibleVersions, -1 , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int item) {
		               Button btnTranslation = (Button)vFragEditVerse.findViewById(R.id.btnBibleVersion);

					   String oldTranslation = btnTranslation.getText().toString();
					   String newTranslation = rsBibles.getRow(item).getData("Translation");

					   btnTranslation.setText(newTranslation);
					   
					   // "Other" has no downloadable text, so Import is disabled for it. Any other
					   // choice enables Import again.
					   if(newTranslation.equals("Other")) btnImport.setEnabled(false);
					   else btnImport.setEnabled(true);
					   
					   verse.BibleId = rsBibles.getRow(item).getData("_id");
					   
					   iBibleId = Integer.parseInt(verse.BibleId.toString());
				    	
					   // Reloads bible so that the Abbreviation used in the import URL matches the
					   // new choice.
					   bible.read(Integer.toString(iBibleId));
		            
		               dialog.dismiss();

		               //If the user changed the bible version from the original - and they've already input reference info - then offer to pull the new verse
		               if (!newTranslation.equals(oldTranslation) &&
		               !newTranslation.equals("Other") &&
		               !txtChapter.getText().toString().equals("") &&
		               !txtVerseStart.getText().toString().equals("") &&
		               !txtVerseEnd.getText().toString().equals("") &&
		               !txtVerseText.getText().toString().equals(""))
		               {
		                   // Re-import is offered only when the translation actually changed, is
		                   // not "Other", and chapter, start, end and text are all filled in.
		                   new AlertStacked(context).setTitle(getResources().getString(R.string.edit_verse_reimport))
		                           .setMessage(getResources().getString(R.string.edit_verse_reimport_msg))
		                           .setPositiveButton(getResources().getString(R.string.edit_verse_reimport_btn), new DialogInterface.OnClickListener() {
		                               public void onClick(DialogInterface dialog, int id) {
		                                   ImportVerse();
		                               }
		                           }).setNegativeButton(getResources().getString(R.string.no), null).show();
		               }
		            } 
				}).setNegativeButton(getResources().getString(R.string.cancel), null)
				.setCancelable(true)
			    .create()
			    .show();
    		}
    	});
		
		// btnImport is assigned after the version listener that uses it. That listener only runs
		// on a later click, by which time this assignment has happened.
		btnImport = (Button) vFragEditVerse.findViewById(R.id.btnImportVerseText);
		btnImport.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			ImportVerse();
    		}
    	});
		
	   	// Sets the initial Import state from the translation loaded for this verse.
	   	if(bible.Translation.equals("Other")) btnImport.setEnabled(false);
    	else btnImport.setEnabled(true);
		
		Button btnDeleteVerse = (Button) vFragEditVerse.findViewById(R.id.btnDelete);
		btnDeleteVerse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				    new AlertStacked(context).setTitle(getResources().getString(R.string.edit_verse_delete))
				            .setMessage(getResources().getString(R.string.edit_verse_delete_msg))
				            .setPositiveButton(getResources().getString(R.string.edit_verse_delete_btn), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                	
				        			//If this fragment is currently showing a verse from the DB then mark it as deleted
				                	if(!verse.MemoryVerseGUID.equals("")){
				        				verse.Deleted = "1";
				        				verse.save();

        								//Also mark the category connection as deleted
            							Query.UPDATE("MemoryVersesXCategories")
											.SET("Deleted","1")
											.AND("ModifiedOn",Utilities.getDateTime())
											.WHERE("MemoryVerseGUID",verse.MemoryVerseGUID)
											.ExecuteNonQuery(context);

				                		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_VerseDeleted"));
				        			}
									// A screen opened with a non-zero "from" argument closes two
									// fragments here instead of one.
									if(mStartedFrom == 0) BottomNavigationController.getInstance().popFragment();
									else BottomNavigationController.getInstance().popFragments(2);
				                }
				            }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {

				            }
				    }).show();
			}
		});
		
    	btnSave = (Button) vFragEditVerse.findViewById(R.id.btnSave);
    	btnSave.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
		    	SaveVerse(true);
		    }	    	
		});
    	
    	btnCancel = (Button) vFragEditVerse.findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			CancelClick();
    		}
    	});
    	
    	// CurrentBucket is parsed as an int, so a memorized verse needs a numeric bucket. For
    	// other verses the spinner is hidden, and SaveVerse then leaves the bucket fields alone.
    	if(verse.Memorized.equals("1")) {
    		int verseBucket = Utilities.bucketToIndex(Integer.parseInt(verse.CurrentBucket.toString()));
    		spReviewBucket.setSelection(verseBucket);
    	} else spReviewBucket.setVisibility(android.widget.Spinner.GONE);
		
		if (context != null) {
			// The book picker's result arrives as a map entry with a "bookView" key. The map is
			// replaced with an empty one so the result is applied only once, and "select book" is
			// used when no name came back.
			if (((ActivityMain)context).getDataReceived().get("bookView") != null)
			{
				String BookName = (String) ((ActivityMain)context).getDataReceived().get("BookName");
				((ActivityMain)context).onDataReceived(new HashMap<String, Object>());
				if (BookName != null)
					this.setBook(BookName);
				else
					this.setBook("select book");
			}
		}

		// Whole-chapter import. The start is 1, and the end is the chapter's verse count at index
		// first-chapter-index of book (autoLoadBookIndex - 1) plus chapter - 1. For example, book
		// index 1 and chapter "3" read getBookFirstChapterIndices()[0] + 2. A book index of -1
		// sets the end to "199" instead.
		if(autoLoadChapter){
			txtChapter.setText(autoLoadChapterNumber);
			txtVerseStart.setText("1");
			if(autoLoadBookIndex != -1)
				txtVerseEnd.setText(String.valueOf(Versification.getInstance().getChapterVerseCounts()[Versification.getInstance().getBookFirstChapterIndices()[autoLoadBookIndex-1]+(Integer.parseInt(autoLoadChapterNumber)-1)]));
			else
				txtVerseEnd.setText("199");
			verse.BibleId = autoLoadBibleId;
			bible.read(autoLoadBibleId);
			ImportVerse();
		}

        return vFragEditVerse;
    }
	
	/**
	 * Checks the reference and asks for confirmation before any download. Nothing is fetched until
	 * the user presses the import button in the dialog.
	 */
	private void ImportVerse() {
	 	if(btnSelectBook.getText().toString().equals("") || txtChapter.getText().toString().equals("") ||
	 	   txtVerseStart.getText().toString().equals("") || txtVerseEnd.getText().toString().equals(""))
	 	{
	 		new AlertStacked(context).setTitle(getResources().getString(R.string.edit_verse_ref_req))
	        .setMessage(getResources().getString(R.string.edit_verse_ref_req_msg))
	        .setPositiveButton(getResources().getString(R.string.ok), null).show();
	 	}
	 	else
	 	{
			// Unlocked in the import result handler, when the import is not started, or in onPause.
			Utilities.LockOrientation(context);

	 		// parseInt throws NumberFormatException on non-numeric chapter or verse text. The
	 		// empty-field check above only rules out blank fields.
	 		final ObjectHolder<Integer> ohiChapter = new ObjectHolder<Integer>(Integer.parseInt(txtChapter.getText().toString()));
	 		final ObjectHolder<Integer> ohiVerseStart = new ObjectHolder<Integer>(Integer.parseInt(txtVerseStart.getText().toString()));
	 		String sVerseEndString = txtVerseEnd.getText().toString(); 
	 		if(sVerseEndString.equals("")) sVerseEndString = Integer.toString(ohiVerseStart.getObject());
	 		final ObjectHolder<Integer> ohiVerseEnd = new ObjectHolder<Integer>(Integer.parseInt(sVerseEndString));

	 		//Also check the total number of verses they have in memory - we are restricting this on the free version
		    if(!Utilities.isLicensed(context) && ScriptureBrain.getInstance(context).getTotalVerseCount() +
		    	(ohiVerseEnd.getObject() - ohiVerseStart.getObject() + 1) > 50)
		    {
				Utilities.UnlockOrientation(context);
				new AlertStacked(context).setTitle(getResources().getString(R.string.edit_verse_upgrade))
		        .setMessage(getResources().getString(R.string.edit_verse_upgrade_msg_2).replace("~placeholder1~", Integer.toString(Utilities.getMaxFreeVerses())))
		        .setPositiveButton(getResources().getString(R.string.edit_verse_upgrade_btn), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
		            	Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
					}
				}).setNeutralButton(getResources().getString(R.string.edit_verse_upgrade_no), null).setCancelable(true).show();
			    			
		    }
		    else
		    {
				// The book name replaces "~placeholder1~", and " chapter:start-end" is appended to
				// the message. For John 3:16 to 18 the message ends with " 3:16-18".
				dlgDownloadVerse = new AlertStacked(getActivity()).setMessage(getResources().getString(R.string.edit_verse_download).replace("~placeholder1~", btnSelectBook.getText())
					.concat(" ").concat(txtChapter.getText().toString()).concat(":").concat(txtVerseStart.getText().toString()).concat("-").concat(txtVerseEnd.getText().toString()))
					.setTitle(getResources().getString(R.string.edit_verse_import))
					.setPositiveButton(getResources().getString(R.string.edit_verse_import_btn), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// An auto-loaded chapter is always split into separate verses.
							// Otherwise a range of three or more asks the user. For example, 16–18
							// is 3 verses and triggers the question, while 16–17 imports as one
							// passage.
							if (autoLoadChapter)
								ImportVerse(btnSelectBook.getText().toString(), ohiChapter.getObject(), ohiVerseStart.getObject(), ohiVerseEnd.getObject(), true);

							//If they're importing 3 or more - then ask them if they want to save them as individual verses
							else if (ohiVerseEnd.getObject() - ohiVerseStart.getObject() + 1 >= 3)
							{
								new AlertStacked(context).setTitle(getResources().getString(R.string.edit_verse_import_split))
										.setMessage(getResources().getString(R.string.edit_verse_import_split_msg).replace("~placeholder1~", Integer.toString(ohiVerseEnd.getObject() - ohiVerseStart.getObject() + 1)))
										.setPositiveButton(getResources().getString(R.string.yes_caps), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												ImportVerse(btnSelectBook.getText().toString(), ohiChapter.getObject(), ohiVerseStart.getObject(), ohiVerseEnd.getObject(), true);
											}
										}).setNegativeButton(getResources().getString(R.string.no_caps), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										ImportVerse(btnSelectBook.getText().toString(), ohiChapter.getObject(), ohiVerseStart.getObject(), ohiVerseEnd.getObject(), false);
									}
								}).show();
							}
							else
								ImportVerse(btnSelectBook.getText().toString(), ohiChapter.getObject(), ohiVerseStart.getObject(), ohiVerseEnd.getObject(), false);
						}
					}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						// Cancelling means no task will run to release the orientation lock, so it
						// is released here.
						public void onClick(DialogInterface dialog, int id) {
							Utilities.UnlockOrientation(context);
							}
					}).show();
			}
		}
	}

	/**
	 * Fills rsCategories and asCategories and attaches the collections dialog. For a group the
	 * rows arrive asynchronously and the listener is attached only in the callback; for a personal
	 * list they are queried at once.
	 */
	private void SetupCollections(){
		if(!TextUtils.isEmpty(mGroupId)) {
			Utilities.getGroupCollectionsAndFoldersAsync(context, mAccessCode, Utilities.getUserName(context), new Utilities.ISendRecordset() {
				@Override
				public void onSendRecordset(boolean success, Recordset rs) {
					// An empty result gets its columns added so that addData can append the
					// uncategorized row. That row, the group's verse collection, always comes
					// last.
					rs.addColumn("_id");
					if(rs.recordCount == 0){
						rs.addColumn("categoryname");
						rs.addColumn("selected");
						rs.addColumn("owner");
					}
					rs.addRecord();
					rs.addData("_id", mUncategorizedGuid);
					rs.addData("categoryname", mUncategorized);
					rsCategories = rs;
					asCategories = new CharSequence[rsCategories.recordCount];
					for (int i = 0; i < rsCategories.recordCount; i++) {
						asCategories[i] = rsCategories.getData(i, "CategoryName");
					}

					btnCollections.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The dialog starts with nothing checked. Once it is shown, its list
							// view is set from the two lists: checked ids first, then unchecked
							// ones, so an id in both lists ends up unchecked. The search loop
							// stops at the matching row, or at recordCount when there is no match.
							AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
									.setMultiChoiceItems(asCategories, null, new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id, boolean isChecked) {
											String clickedGuid = rsCategories.getData(id, "_id");
											if (isChecked) {
												// Each toggle moves the id between the two lists.
												// remove takes out only the first copy of an id.
												alCategoriesUnchecked.remove(clickedGuid);
												alCategoriesChecked.add(clickedGuid);
											}
											else {
												alCategoriesChecked.remove(clickedGuid);
												alCategoriesUnchecked.add(clickedGuid);
											}
										}
									}).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											UpdateCategoryButtonText();
										}
									}).setNeutralButton(getResources().getString(R.string.edit_verse_new_collection), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// A collection created there comes back through
											// newCategoryBroadcastReceiver, which checks it and
											// rebuilds this list.
											Utilities.transactFromTop(getActivity(), new FragEditCollection(), "FragEditCollection", false);
										}
									}).create();

							alertDialog.show();

							for (CharSequence checkedId : alCategoriesChecked) {
								int index = 0;
								for (int i = 0; (i < rsCategories.recordCount) && (!rsCategories.getData(i, "_id").equals(checkedId.toString())); i++, index++);
								alertDialog.getListView().setItemChecked(index, true);
							}
							for (CharSequence uncheckedId : alCategoriesUnchecked) {
								int index = 0;
								for (int i = 0; (i < rsCategories.recordCount) && (!rsCategories.getData(i, "_id").equals(uncheckedId.toString())); i++, index++);
								alertDialog.getListView().setItemChecked(index, false);
							}
						}
					});
				}
			});
		}
		else {
			//Get a list of the categories to be assigned to this verse
			String categoryQuery = Query.SELECT("CategoryGuid, CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN CategoryName " +
			"ELSE (SELECT CategoryName FROM Categories WHERE CategoryGuid = a.parentCategoryGuid) || ' -> ' || CategoryName END AS CategoryName, 1 AS Sequencer")
					.FROM("categories a").WHERE("Deleted <> 1").AND("UserName = '" + String.valueOf(Utilities.getUserName(context)).replace("'", "''") + "'").ShowQuery();
			//Add the "new collection" and uncategorized entries around the user's collections
			categoryQuery = "SELECT 'NEW' AS _id, '".concat(getString(R.string.edit_verse_new_collection_e).replace("'", "''"))
					.concat("' AS CategoryName, 0 AS Sequencer UNION ").
							concat(categoryQuery).concat(" UNION SELECT '")
					.concat(mUncategorized.replace("'", "''")).concat("' AS _id, '").concat(mUncategorized.replace("'", "''")).concat("' AS CategoryName, 2 AS Sequencer ORDER BY Sequencer, CategoryName");

			//Load the collections recordset
			rsCategories = DBAccess.getInstance(context).GetRecordset(categoryQuery);
			// Built as a fresh array each time, so its indices match the reloaded rsCategories.
			asCategories = new CharSequence[rsCategories.recordCount];
			for (int i = 0; i < rsCategories.recordCount; i++)
				asCategories[i] = rsCategories.getData(i, "CategoryName");

			btnCollections.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same dialog as in group mode. Checked ids are applied after show() and
					// unchecked ids after that, so the unchecked list wins for an id found in
					// both.
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
							.setMultiChoiceItems(asCategories, null, new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id, boolean isChecked) {
									String clickedGuid = rsCategories.getData(id, "_id");
									if (isChecked) {
										alCategoriesUnchecked.remove(clickedGuid);
										alCategoriesChecked.add(clickedGuid);
									}
									else {
										alCategoriesChecked.remove(clickedGuid);
										alCategoriesUnchecked.add(clickedGuid);
									}
								}
							}).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									UpdateCategoryButtonText();
								}
							}).setNeutralButton(getResources().getString(R.string.edit_verse_new_collection), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Utilities.transactFromTop(getActivity(), new FragEditCollection(), "FragEditCollection", false);
								}
							}).create();

					alertDialog.show();

					for (CharSequence checkedId : alCategoriesChecked) {
						int index = 0;
						for (int i = 0; (i < rsCategories.recordCount) && (!rsCategories.getData(i, "_id").equals(checkedId.toString())); i++, index++);
						alertDialog.getListView().setItemChecked(index, true);
					}
					for (CharSequence uncheckedId : alCategoriesUnchecked) {
						int index = 0;
						for (int i = 0; (i < rsCategories.recordCount) && (!rsCategories.getData(i, "_id").equals(uncheckedId.toString())); i++, index++);
						alertDialog.getListView().setItemChecked(index, false);
					}
				}
			});
		}
	}

	/**This method updates the text on the button which opens the category selection dialog*/
	/**Called from the click listener which captures their selections as well as when they return from a new category*/
    public void UpdateCategoryButtonText() {
    	//Set the button text
		int iCollectionButtonCount =  alCategoriesChecked == null ? 0 : alCategoriesChecked.size(),
				i;
		// Label for the collections button. With 0 ids the lists are created if null and the empty
		// GUID is checked, so a save still links somewhere. With 1 id the name comes from the row
		// whose _id matches, and stays "" if no row matches. With 2 or more it reads "N
		// <cats_selected text>".
		String sFinalCategoryName = "";

		switch (iCollectionButtonCount)
		{
			case 0:	//Care for possible edge cases
				sFinalCategoryName = getResources().getString(R.string.edit_verse_uncategorized);
				if (alCategoriesChecked == null) alCategoriesChecked = new ArrayList<String>();
				if (alCategoriesUnchecked == null) alCategoriesUnchecked = new ArrayList<String>();
				alCategoriesChecked.add(Utilities.getEmptyGuid());
				alCategoriesUnchecked.remove(Utilities.getEmptyGuid());
				break;
			case 1:	//There is only one item checked - find what its name is to assign
				String checkedGuid = alCategoriesChecked.get(0);
				for (i = 0; i < rsCategories.recordCount; i++)
				{
					if (rsCategories.getData(i, "_id").equals(checkedGuid))
					{
						sFinalCategoryName = rsCategories.getData(i, "CategoryName");
						break;
					}
				}
				break;
			default:
				sFinalCategoryName = Integer.toString(iCollectionButtonCount).concat(" ")
						.concat(getString(R.string.edit_verse_cats_selected));
		}

		btnCollections.setText(sFinalCategoryName);
	}
	
	/**
	 * Returns true when the verse was saved or linked at once. Returns false on a validation
	 * failure, the free limit, or a pending duplicate dialog; in the dialog case the chosen button
	 * carries out the save later. With exitOnSuccess set, SaveVerseClicked runs after the save.
	 */
	public boolean SaveVerse(final boolean exitOnSuccess){
		String verseText;
        verse.RefBook = btnSelectBook.getText();
        verse.RefChapter = txtChapter.getText(); 
        verse.RefVerseStart = txtVerseStart.getText();
        String endVerse = txtVerseEnd.getText().toString();
        // An empty end verse means a single verse. For example, start "16" with an empty end
        // stores 16–16.
        verse.RefVerseEnd = endVerse.equals("") ? verse.RefVerseStart : endVerse;
        verse.UserName = ScriptureBrain.getInstance(getActivity()).sUserName;
        //Put two spaces after sentence-ending punctuation
        verseText = txtVerseText.getText().toString().replace("\n", "").replace("\r", "");
        // Forces two spaces after . ? or !, also when a quote follows, before the next word
        // character. For example, "Amen.Go" and "Amen. Go" both become "Amen.  Go".
        verseText = verseText.replaceAll("([\\.\\?!][\"']?) {0,1}(\\w)", "$1  $2");
        //Collapse other runs of whitespace to a single space
        verse.VerseText = verseText.replaceAll("(?<![\\.\\?\"'\\]\\}!])\\s{2,}"," ");
        
        if(verse.RefBook.toString().equals("") || verse.RefChapter.toString().equals("") || 
           verse.RefVerseStart.toString().equals("") || verse.RefVerseEnd.toString().equals(""))
        {
      	   new AlertStacked(context).setTitle(getResources().getString(R.string.edit_verse_ref_req))
      	   	   .setMessage(getResources().getString(R.string.edit_verse_ref_req_msg_2))
      	   	   .setPositiveButton(getResources().getString(R.string.ok),null).show();
      	   return false;
        }
        
        //Check if the user can even save this verse based on the amount of verses the have memorized
		if(!Utilities.isLicensed(context) && ScriptureBrain.getInstance(context).getTotalVerseCount() + 
		(Integer.parseInt(verse.RefVerseEnd.toString()) - Integer.parseInt(verse.RefVerseStart.toString()) + 1) > 50)
    	{
			new AlertStacked(context).setTitle(getResources().getString(R.string.edit_verse_upgrade))
            .setMessage(getResources().getString(R.string.edit_verse_upgrade_msg_2).replace("~placeholder1~", Integer.toString(Utilities.getMaxFreeVerses())))
            .setPositiveButton(getResources().getString(R.string.edit_verse_upgrade_btn), new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		            	   Utilities.transact(context, new FragUpgrade(), "FragUpgrade");
		               }
		    }).setNeutralButton(getResources().getString(R.string.edit_verse_upgrade_no), null).setCancelable(true).show();
	        return false;	    			
    	}
        
        // Checked after the whitespace clean-up, so text made only of line breaks counts as empty.
        if(verse.VerseText.toString().trim().length() == 0) {
        	new AlertStacked(context).setTitle(getResources().getString(R.string.edit_verse_text_req))
        	   	   .setMessage(getResources().getString(R.string.edit_verse_text_req_msg))
        	   	   .setPositiveButton(getResources().getString(R.string.ok),null).show();
        	return false;
        }
        
        //If the review bucket spinner is shown, apply the selected bucket
        if(spReviewBucket.getVisibility() == 0){
        	int selected = spReviewBucket.getSelectedItemPosition();
        	if( selected == 0) {
        		verse.Memorized = "0";
        		verse.NextReviewOn = null;
        		verse.CurrentBucket = "0";
        		verse.MaxBucket = "0";
        	}
        	else {
        		verse.CurrentBucket = Utilities.indexToBucketAsString(selected);
        		if(verse.CurrentBucket.equals("-1"))
        			verse.NextReviewOn = null;
        		else
        			verse.NextReviewOn = Utilities.nextReviewDateForBucket(verse.CurrentBucket.toString(), verse.LastMemorizedOn);
        	}
        }

		final String identicalGuid;
		// An empty GUID means the verse was never saved. The duplicate lookup runs only for such
		// verses, matching book, chapter, start, end and translation among undeleted rows.
		final boolean bNew = TextUtils.isEmpty(verse.MemoryVerseGUID);
		// Look for an identical reference in the same translation to help avoid duplicate verses saved under different categories
		if(bNew && !TextUtils.isEmpty((identicalGuid =
		Query.SELECT("MemoryVerseGuid").FROM("MemoryVerses").WHERE("RefBook", btnSelectBook.getText()).AND("RefChapter", txtChapter.getText())
		.AND("RefVerseStart", txtVerseStart.getText()).AND("RefVerseEnd", txtVerseEnd.getText()).AND("BibleId", verse.BibleId).AND("Deleted", "0").ExecuteString(context)))) {
			// If the user has already opted to automate their decision, do so now and return true to let the code that called this act on it
			if(identicalYesToAll){
				// "Yes to all": the existing verse is linked to the checked collections and
				// nothing new is written. The preferences are not updated on this path.
				categoryAdditions(bNew, identicalGuid);
				if(exitOnSuccess) SaveVerseClicked();
				return true;
			}
			// Unless the user chose "no to all", ask what to do with the duplicate
			else if(!identicalNoToAll) {
				// Each choice either links the existing verse, identicalGuid, or saves this one as
				// a new row and then updates its links. The "to all" choices also set their flag
				// so later duplicates skip this prompt. The method returns false now because the
				// outcome is decided in the dialog.
				new AlertStacked(context).setTitle(getString(R.string.identical_verse_exist))
				.setMessage(getString(R.string.use_existing_verse))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						categoryAdditions(bNew, identicalGuid);
						if(exitOnSuccess) SaveVerseClicked();
					}
				})
				.setPositiveButton(getString(R.string.yes_for_all), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						categoryAdditions(bNew, identicalGuid);
						identicalYesToAll = true;
						if(exitOnSuccess) SaveVerseClicked();
					}
				})
				.setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						verse.MemoryVerseGUID = verse.save();
						categoryDeletions();
						categoryAdditions(bNew, verse.MemoryVerseGUID.toString());
						if(exitOnSuccess) SaveVerseClicked();
					}
				})
				.setPositiveButton(getString(R.string.no_for_all), new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						verse.MemoryVerseGUID = verse.save();
						categoryDeletions();
						categoryAdditions(bNew, verse.MemoryVerseGUID.toString());
						identicalNoToAll = true;
						if(exitOnSuccess) SaveVerseClicked();
					}
				})
				.setPositiveButton(getString(R.string.cancel), null).show();
				return false;
			}
		}
		// save() returns the GUID, which is kept so that later saves update this row. Deletions
		// run before additions, so an id in both lists is first marked deleted and then linked
		// again; the additions check only looks at undeleted links.
		verse.MemoryVerseGUID = verse.save();
		categoryDeletions();
		categoryAdditions(bNew, verse.MemoryVerseGUID.toString());

		//Save the most recent book they saved the memory verse for
		Utilities.SavePreferenceString("LastBookName", verse.RefBook, context);
		// Stored as defaults for the next new verse. onCreateView reads them back when a blank
		// verse is created.
		Utilities.SavePreferenceInt("BibleId", Integer.parseInt(bible.BibleId.toString()), context);

		if (exitOnSuccess) {
			SaveVerseClicked();
		}

		return true;
	}
	
	/**
	 * Downloads passage text on a background task. With bMultiple set, each request asks for one
	 * verse, and the result handler saves it and calls this method again with iCurrentVerse + 1
	 * until iVerseEnd.
	 */
	public void ImportVerse(final String sBook, final int iChapter, final int iCurrentVerse, final int iVerseEnd, final boolean bMultiple)
	{
		//Let the user know we are currently importing the text
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
		// start the AsyncTask to import passage
		mImportTask = new DbHandlerTask<String>(new DbHandlerTask.CallBacks<String>() {
			@Override public String doInBackGround() {
				URL regionBrainURL;				
				try {				
					// Spaces in the book name and the separator are encoded as %20. For example,
					// "1 John", chapter 2, verse 5, multiple mode, gives
					// reference=1%20John%202:5-5 followed by the translation's Abbreviation.
					regionBrainURL = new URL(Utilities.getRemoteHost(context).concat("/ScriptureImport.axd?reference=").
						concat(sBook.replace(" ", "%20")).concat("%20").concat(Integer.toString(iChapter)).
						concat(":").concat(Integer.toString(iCurrentVerse)).concat("-").concat(Integer.toString(bMultiple ? iCurrentVerse : iVerseEnd)).
						concat("&translation=").concat(String.valueOf(bible.Abbreviation)));
				
					try {
						return convertStreamToString(regionBrainURL.openStream());
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Any read or URL error becomes the "NO_INTERNET" result, which the handler
					// treats as a failure instead of verse text.
					return "NO_INTERNET";
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				return "NO_INTERNET";
			}
			@Override public void onResultReceived(String result) {
				Utilities.HideKeyboard(context);
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));

				// Keeps the previous text so it can be put back when an import gets
				// "NO_INTERNET".
				String temp = txtVerseText.getText().toString();
				// The field is filled with the result at once. Only a "NO_INTERNET" result puts
				// the previous text back.
				txtVerseText.setText(result);

				boolean bFinishedImporting = true;

				// A multiple import stops at the first result containing "Not Found-". In that
				// case the current text is not saved and SaveVerseClicked runs with the verses
				// saved so far.
				if (bMultiple && !result.equals("NO_INTERNET"))
				{
					if (!result.contains("Not Found-"))
					{
						bFinishedImporting = false;

						// The reference fields are narrowed to the single current verse so that
						// SaveVerse and the duplicate query use it.
						txtVerseStart.setText(Integer.toString(iCurrentVerse));
						txtVerseEnd.setText(Integer.toString(iCurrentVerse));
						String identicalGuid = Query.SELECT("MemoryVerseGuid").FROM("MemoryVerses").WHERE("RefBook", btnSelectBook.getText()).AND("RefChapter", txtChapter.getText()).AND("RefVerseStart", txtVerseStart.getText())
								.AND("RefVerseEnd", txtVerseEnd.getText()).AND("BibleId", verse.BibleId).AND("Deleted", "0").ExecuteString(context);
						// Look for an identical reference in the same translation to help avoid duplicate verses saved under different categories
						if (identicalYesToAll || identicalNoToAll || TextUtils.isEmpty(identicalGuid)) {
							// No duplicate, or a "to all" choice already made: the verse is saved
							// without leaving the screen. The GUID is cleared so the next
							// SaveVerse creates a new row. For verses 5–7 with no duplicates,
							// verses 5, 6 and 7 are saved and the run ends after 7.
							SaveVerse(false);
							firstMemoryVerseGuid = TextUtils.isEmpty(firstMemoryVerseGuid) ? verse.MemoryVerseGUID.toString() : firstMemoryVerseGuid;

							verse.MemoryVerseGUID = "";
							if (iCurrentVerse + 1 <= iVerseEnd)
								ImportVerse(sBook, iChapter, iCurrentVerse + 1, iVerseEnd, true);
							else
								bFinishedImporting = true;
						}
						else
						{
							// A duplicate with no standing choice: the answer sets a "to all" flag
							// and the same verse is fetched again, and the flag then decides it.
							new AlertStacked(context).setTitle(getString(R.string.identical_verse_exist))
									.setMessage(getString(R.string.use_existing_verse))
									.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											identicalYesToAll = true;
											ImportVerse(sBook, iChapter, iCurrentVerse, iVerseEnd, true);
										}
									})
									.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											identicalNoToAll = true;
											ImportVerse(sBook, iChapter, iCurrentVerse, iVerseEnd, true);
										}
									}).show();
						}
					}
					// Intermediate results return here, which keeps the orientation locked and the
					// screen open until the last verse is done.
					if(!bFinishedImporting) return;
					SaveVerseClicked();
				}
				else
				{
					if (result.equals("NO_INTERNET"))
					{
						txtVerseText.setText(temp);
						new AlertStacked(context).setTitle(getResources().getString(R.string.edit_verse_no_internet))
								.setMessage(getResources().getString(R.string.edit_verse_no_internet_msg))
								.setPositiveButton(getResources().getString(R.string.ok),null).show();
					}
				}
				// Reached by single imports and by the final result of a multiple import.
				Utilities.UnlockOrientation(context);
			}
		});		
		mImportTask.execute();
	}
	
	/**
	 * The "\A" delimiter makes the whole stream a single token; an empty stream gives "". Closing
	 * the Scanner also closes the stream.
	 */
	public static String convertStreamToString(InputStream is) {
	    Scanner s = new Scanner(is).useDelimiter("\\A");
	    try {
	        return s.hasNext() ? s.next() : "";
	    } finally {
	        s.close();
	    }
	}
	
	public void setBook(String sBookName){
		((Button) vFragEditVerse.findViewById(R.id.btnSelectBook)).setText(sBookName);
	}	
	
	/**
	 * btnSelectBook is null if the view was never created, so nothing is saved then. The keys
	 * match the restore code in onCreateView.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {	
		//Save the state of the fields in this fragment
		super.onSaveInstanceState(savedInstanceState);
		if(btnSelectBook != null){
			savedInstanceState.putString("sBookName", btnSelectBook.getText().toString());
			savedInstanceState.putString("txtChapter", txtChapter.getText().toString());
			savedInstanceState.putString("txtVerseStart", txtVerseStart.getText().toString());
			savedInstanceState.putString("txtVerseEnd", txtVerseEnd.getText().toString());
			savedInstanceState.putInt("iBibleId", iBibleId);
			savedInstanceState.putInt("started_from", mStartedFrom);	
			savedInstanceState.putStringArrayList("alCategoriesChecked", alCategoriesChecked);
			savedInstanceState.putStringArrayList("alCategoriesUnchecked", alCategoriesUnchecked);
			savedInstanceState.putString("txtVerseText",txtVerseText.getText().toString());
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
	    if (cBiblesForAdapter != null) if (!cBiblesForAdapter.isClosed()) cBiblesForAdapter.close();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement CommunicationCallBack; otherwise this cast throws
		// ClassCastException when the fragment attaches.
		mCommunicationCallBack = (CommunicationCallBack) context;
	}

	private void cancelImport() {
		if (mImportTask != null) {
			// cancel(true) may interrupt the download. The loading popup is hidden here because
			// onResultReceived, which normally hides it, is not called for a cancelled task.
			mImportTask.cancel(true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
		}
	}

	/**
	 * Links sVerseGuid to every checked collection. If nothing is checked, the uncategorized GUID
	 * is used.
	 */
	private void categoryAdditions(final boolean bNew, String sVerseGuid){
		boolean bExists;
		//Link the verse to each checked collection
		if(alCategoriesChecked.isEmpty()) alCategoriesChecked.add(mUncategorizedGuid);
		for(CharSequence addedGuid : alCategoriesChecked){
			bExists = false;
			if (!bNew) { for (Record rec : rsCategories.Rows) { if (rec.getData("CategoryGuid") == addedGuid) { bExists = true; break; } } }
			//Create the group's verse collection if it doesn't exist yet
			if (!bExists && addedGuid.toString().equalsIgnoreCase(mUncategorizedGuid) &&
					!mUncategorizedGuid.equalsIgnoreCase(Utilities.getEmptyGuid()) && Query.SELECT("COUNT(*)").FROM("Categories").WHERE("UserName", Utilities.getUserName(context)).AND("CategoryName", mUncategorized).GetCount(context) == 0)
			{
				Category category = new Category(context);
				category.CategoryGUID = mUncategorizedGuid;
				category.CategoryName = mUncategorized;
				category.IsPublic = "0";
				category.UserName = Utilities.getUserName(context);
				category.create();
				UsersXCategory category1 = new UsersXCategory(context);
				category1.UserName = Utilities.getUserName(context);
				category1.CategoryGUID = addedGuid;
				category1.DisplayIndex = "0";
				category1.create();
				popVcAfterAsyncGroupTask = true;
			}
			Log.d("Chapter_cat", addedGuid.toString());
			MemoryVersesXCategory vXc = new MemoryVersesXCategory(this.getActivity());
			vXc.CategoryGUID = addedGuid;
			vXc.MemoryVerseGUID = sVerseGuid;
			vXc.DisplayIndex = "0";
			//Look in the DB to see if this already exists
			if (Query.SELECT("Count(*)").FROM("MemoryVersesXCategories")
					.WHERE("MemoryVerseGuid", sVerseGuid).AND("CategoryGuid", addedGuid).AND("Deleted","0").GetCount(context) == 0) {
				vXc.save();
			}
		}
	}
	
	/**
	 * Uses verse.MemoryVerseGUID, so it needs the verse to have been saved first. For each
	 * unchecked collection, the live link row is looked up, loaded and saved with Deleted set to
	 * "1".
	 */
	private void categoryDeletions(){
		//Mark the verse's link to each unchecked collection as deleted
		for(CharSequence unCheckedCatGuid : alCategoriesUnchecked){
			Query query = Query.SELECT("MemoryVerseXCategoryGuid").FROM("MemoryVersesXCategories").
					WHERE("MemoryVerseGUID",verse.MemoryVerseGUID).AND("CategoryGUID",unCheckedCatGuid).AND("Deleted","0");
			String verseCategoryGuid = query.ExecuteString(getActivity());
			MemoryVersesXCategory vXc = new MemoryVersesXCategory(context,verseCategoryGuid);
			vXc.Deleted = "1";
			vXc.save();
		}
	}
}
