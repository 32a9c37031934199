/*
 * Edits one memory verse: its reference (book, chapter, start and end verse), Bible translation,
 * review bucket, the collections it belongs to and its text, for either a new verse or one loaded
 * by GUID. onCreate reads the launch arguments, and onCreateView fills the form from defaults or
 * the stored verse, builds the collection rows and wires every button. Choices made in child
 * option fragments come back through onReviewSelected, onBibleVersionSelected and
 * onOptionSelected, which move collection GUIDs between a checked list and an unchecked list.
 * SaveVerse validates the form, writes the verse, then applies categoryDeletions and
 * categoryAdditions before SaveVerseClicked decides where to navigate. ImportVerse fetches text
 * from the remote host and, for a split range, chains one request and one save per verse.
 */
package com.welvanex.fenvomex;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.DbHandlerTask;
import com.welvanex.GeneralRowItem;
import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.dal.Bible;
import com.welvanex.dal.Category;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVersesXCategory;
import com.welvanex.dal.UsersXCategory;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.util.FrequencyChangeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Stack;

/**
 * Most state lives in instance fields because the dialog callbacks, the child picker callbacks,
 * the broadcast receiver and the import task all read and change the same verse and collection
 * lists after onCreateView has returned.
 */
public class FragEditVerseNew extends STFragment {
    private AppCompatActivity context;
    /**
     * Holds one row per collection offered in the picker. Its row order matches asCategories and
     * the selections array built in startCollectionSelection, so a picker index can be used
     * directly as a row index here.
     */
    private Recordset rsCategories = null;
    private Recordset rsBibles;
    private ProgressBar mProgressBar;
    /**
     * Display names taken from rsCategories in the same row order. They are handed to the
     * multi-select picker.
     */
    private String[] asCategories;

    public GeneralRowItem btnSelectBook;
    public EditText txtChapter;
    public EditText txtVerseStart;
    public EditText txtVerseEnd;
    public EditText txtVerseText;

    /**
     * Holds the GUIDs that categoryAdditions links the verse to on save. The empty GUID stands for
     * no collection, and onOptionSelected moves GUIDs between this list and the unchecked one.
     */
    private ArrayList<String> alCategoriesChecked;
    /**
     * Holds the GUIDs whose active link categoryDeletions marks deleted on save. It also clears
     * picker checkmarks that the checked list would otherwise set.
     */
    private ArrayList<String> alCategoriesUnchecked;

    /**
     * Labels for the review buckets. The title shown is at bucketToIndex(bucket) + 1, and
     * startReviewBucket uses the same offset.
     */
    private String[] mBucketStrings;

    /**
     * Set by categoryAdditions when it has just created the group's own category. SaveVerseClicked
     * then syncs and adds that collection to the group before leaving the screen, and clears the
     * flag.
     */
    private boolean popVcAfterAsyncGroupTask;
    /**
     * Both flags last as long as this fragment instance. A later save, including each step of a
     * chained import, therefore follows the earlier answer instead of asking about an identical
     * verse again.
     */
    private boolean identicalNoToAll;
    private boolean identicalYesToAll;

    private String mAccessCode;

    /**
     * Kept in a field so onPause can dismiss the import prompt while it is still showing.
     */
    private Dialog dlgDownloadVerse;

    /**
     * Read from the "from" argument and kept across recreation. After a delete, 0 pops one
     * fragment and any other value pops two.
     */
    private int mStartedFrom;
    /**
     * Label and GUID used for "no collection". Outside a group they are the uncategorized string
     * and the empty GUID. In group mode onCreateView replaces them with the group's name plus a
     * suffix and that category's GUID.
     */
    private String mUncategorized;
    private String mUncategorizedGuid;
    /**
     * GUID of the first verse saved during a chained import. SaveVerseClicked falls back to it
     * because verse.MemoryVerseGUID is reset after each saved step.
     */
    private String firstMemoryVerseGuid;
    private String mGroupId;

    private View vFragEditVerse;

    private Bible bible;
    private GeneralRowItem btnBibleVersion;
    private GeneralRowItem btnCollections;
    private GeneralRowItem spReviewBucket;
    private DARecordset daBibleVersions;
    private Button btnImport;
    private Button btnSave;
    private Button btnCancel;

    private int iActionBarDisplayOptions;
    private String mSelectedBook;
    /**
     * Kept so cancelImport can stop a download that is still running when the fragment pauses.
     */
    DbHandlerTask<String> mImportTask;

    /**
     * Id of the selected translation. The value 5 is the default used when no preference, argument
     * or parseable id is available.
     */
    int iBibleId = 0;
    private MemoryVerse verse;

    /**
     * Runs when a collection has just been created from this screen. With exactly one checked
     * entry, that entry is taken to be the empty GUID: it is removed from the checked list and
     * listed as unchecked. The new collection is then checked and the rows and button text are
     * rebuilt. If the single entry is a real collection, the remove changes nothing, but the empty
     * GUID is still added to the unchecked list.
     */
    BroadcastReceiver newCategoryBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //if the check selections is 0 and they create a new collection we need to remove empty guid since they are moving from not categorized to have a collection.
            if(alCategoriesChecked.size() == 1){
                alCategoriesChecked.remove(Utilities.getEmptyGuid());
                alCategoriesUnchecked.add(Utilities.getEmptyGuid());
            }
            alCategoriesChecked.add(intent.getStringExtra("collectionGuid"));
            SetupCollections();
            UpdateCategoryButtonText();
        }
    };

    /**
     * Layouts without a scroll_view skip this setup, so the verse text field then has no focus or
     * click listeners.
     */
    private void setupKeyboardHandling(View view){
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        if(scrollView == null){
            return;
        }

        txtVerseText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The 400 ms delay gives the keyboard time to open and the layout time to
                    // shrink before the scroll position is worked out.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // sum the offsets of the text field up to the scroll view and scroll there
                            View tmp = txtVerseText;
                            // getTop is relative to the direct parent, so the loop adds the offset
                            // of each ancestor until it reaches the scroll view's child. For
                            // example, a field at top 300 inside a child at top 0 gives 300 - 150
                            // = 150, which leaves 150 px of context above the field.
                            int top = 0;
                            View parent = (View) tmp.getParent();
                            while(parent != null && parent != scrollView){
                                top += tmp.getTop();
                                tmp = parent;
                                parent = (View) parent.getParent();
                            }
                            top += tmp.getTop() - 150;
                            // A field closer to the top than the 150 px margin gives a negative
                            // value, which is clamped so the view scrolls no higher than its
                            // start.
                            if(top < 0){
                                top = 0;
                            }
                            scrollView.smoothScrollTo(0, top);
                        }
                    }, 400);
                }
            }
        });

        txtVerseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on an unfocused field requests focus, which triggers the scroll logic in
                // the focus listener.
                if(!v.hasFocus()) {
                    v.requestFocus();
                }
            }
        });

    }


    @Override public void onResume(){
        super.onResume();
        // Registered only while resumed. onPause unregisters it, so a collection created while the
        // screen is hidden is not added.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newCategoryBroadcastReceiver, new IntentFilter("msg_CollectionCreated"));
    }

    @Override
    public void onPause(){
        super.onPause();
        // Releases the orientation lock that ImportVerse takes. The dialog is dismissed and the
        // download cancelled so neither calls back into a paused screen.
        Utilities.UnlockOrientation(context);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newCategoryBroadcastReceiver);
        if(dlgDownloadVerse != null && dlgDownloadVerse.isShowing()) {
            dlgDownloadVerse.dismiss();
        }
        cancelImport();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = (AppCompatActivity) getActivity();
        if(getArguments() != null){
            Bundle args = getArguments();
            // Each lookup falls back to its default when the key is absent: "from" gives 0,
            // autoLoadBookIndex gives 0 from getInt, and autoLoadBibleId gives "5". parseInt then
            // turns that id into iBibleId.
            mStartedFrom = args.getInt("from", 0);
            mGroupId = args.getString("GroupId");
            mAccessCode = args.getString("access_code");
            autoLoadChapterBook = args.getString("autoLoadChapterBook");
            autoLoadChapter = args.getBoolean("autoLoadChapter");
            autoLoadBookIndex = args.getInt("autoLoadBookIndex");
            autoLoadChapterNumber = args.getString("autoLoadChapterNumber");
            autoLoadBibleId = args.getString("autoLoadBibleId", "5");
            iBibleId = Integer.parseInt(autoLoadBibleId);
        } else {
            mStartedFrom = 0;
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 10 uses a custom TextView action view. A click on that view calls
        // SaveVerse(true) directly rather than going through onOptionsItemSelected.
        MenuItem item = menu.add(Menu.NONE, 10, Menu.NONE,  R.string.save);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setActionView(R.layout.menu_item);
        TextView tv = (TextView)item.getActionView();
        tv.setText(item.getTitle());
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveVerse(true);
            }
        });
    }

    /**
     * Hides the keyboard, leaves the screen and tells listeners that the edit was cancelled.
     * Nothing is saved.
     */
    private void CancelClick() {
        Utilities.HideKeyboard(context);
        BottomNavigationController.getInstance().popFragment();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_VerseCancelled"));
    }

    /**
     * Runs after a successful save. It broadcasts the edit, awards the badge, then chooses one of
     * four exits in this order: a group category was just created, only uncategorized is checked,
     * a group is set, or none of these.
     */
    private void SaveVerseClicked(){
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_VerseEdited"));
        Utilities.HideKeyboard(context);
        RewardsSystemMethods.giveBadge("Memorizer", context);
        if(popVcAfterAsyncGroupTask){
            popVcAfterAsyncGroupTask = false;
            // addCollectionToGroupAsync runs only from the sync callback, so the group category is
            // linked only after the database has synced. The fragment is popped whatever value
            // complete has.
            ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                @Override
                public void run() {
                    Utilities.addCollectionToGroupAsync(context, mAccessCode, Utilities.getUserName(context), mUncategorizedGuid, new Utilities.ISendCompleteStatus() {
                        @Override
                        public void onComplete(boolean complete) {
                            BottomNavigationController.getInstance().popFragment();
                        }
                    });
                }
            });
        } else if(alCategoriesChecked.size() == 0 || (alCategoriesChecked.size() == 1 && alCategoriesChecked.get(0).equalsIgnoreCase(mUncategorizedGuid))) {
            // If verse was added back into uncategorized restart from my collections if that is the collection just came from.
            Stack<Fragment> currentStack = BottomNavigationController.getInstance().getCurrentStack();
            // After the pop, if the fragment below is the verse list, a collection viewer for that
            // GUID is opened on top. It focuses the saved verse, or the first verse of a chained
            // import whose GUID was already reset.
            if(currentStack != null && currentStack.get(currentStack.size() - 1) instanceof FragMyVerses) {
                BottomNavigationController.getInstance().popFragment();

                Fragment fragment = new FragCollectionViewer();
                Bundle args = new Bundle();
                args.putString("collectionGuid", mUncategorizedGuid);
                args.putString("verseGuid", TextUtils.isEmpty(verse.MemoryVerseGUID) ? firstMemoryVerseGuid : verse.MemoryVerseGUID.toString());
                fragment.setArguments(args);
                BottomNavigationController.getInstance().pushFragment(fragment);
            } else{
                BottomNavigationController.getInstance().popFragment();
            }
            SyncWorker.start(context);
        } else if(!TextUtils.isEmpty(mGroupId)) {
            ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                @Override
                public void run() {
                    BottomNavigationController.getInstance().popFragment();
                }
            });
        } else {
            // Starts a background sync and leaves at once.
            SyncWorker.start(context);
            BottomNavigationController.getInstance().popFragment();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = (AppCompatActivity) getActivity();
        vFragEditVerse = inflater.inflate(R.layout.frag_edit_verse_new, container, false);

        setTitle(getString(R.string.edit_verse_title));
        mUncategorized = getString(R.string.edit_verse_uncategorized);
        // The empty GUID is the default "no collection" id. Group mode may replace it further
        // down.
        mUncategorizedGuid = Utilities.getEmptyGuid();

        //Hide the keyboard when tapping outside of a text field
        vFragEditVerse.findViewById(R.id.frag_edit_verse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.HideKeyboard(context);
            }
        });

        final Bundle args = getArguments();

        btnSelectBook = (GeneralRowItem) vFragEditVerse.findViewById(R.id.btnSelectBook);
        txtChapter = (EditText) vFragEditVerse.findViewById(R.id.txtChapter);
        txtVerseStart = (EditText) vFragEditVerse.findViewById(R.id.txtVerseStart);
        txtVerseEnd = (EditText) vFragEditVerse.findViewById(R.id.txtVerseEnd);
        txtVerseText = (EditText) vFragEditVerse.findViewById(R.id.txtVerseText);

        alCategoriesChecked = new ArrayList<>();
        alCategoriesUnchecked = new ArrayList<>();

        setupKeyboardHandling(vFragEditVerse);

        btnBibleVersion = (GeneralRowItem) vFragEditVerse.findViewById(R.id.btnBibleVersion);
        btnCollections = (GeneralRowItem) vFragEditVerse.findViewById(R.id.btnCollections);
        spReviewBucket = (GeneralRowItem) vFragEditVerse.findViewById(R.id.spReviewBucket);
        mProgressBar = (ProgressBar) vFragEditVerse.findViewById(R.id.progress_bar);
        mBucketStrings = getResources().getStringArray(R.array.review_bucket);

        // keep the end verse in step with the start verse
        txtVerseStart.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                txtVerseEnd.setText(s);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        sCategoryGuid = null;
        String verseGuid = null;
        Category category = null;
        boolean editMode = false;
        if(args != null) {
            verseGuid = args.getString("verseGuid");
            sCategoryGuid = args.getString("categoryGuid");
            btnSelectBook.setSelectedTitle(args.getString("selected"));
            // A verseGuid argument means an existing verse is being edited. Without one a new
            // verse is created, and categoryGuid, when present, pre-selects that collection.
            editMode = verseGuid != null;
            if(sCategoryGuid != null) {
                category = new Category(getActivity(), sCategoryGuid);
            }
        }

        CharSequence strCategories;
        String strCategory = null;

        if(!editMode) {
            // When an unlicensed user is already at the free limit, the screen is popped and an
            // upgrade alert is shown. The rest of onCreateView still runs on the popped fragment.
            if (!Utilities.isLicensed(context) && ScriptureBrain.getInstance(context).getTotalVerseCount() >= Utilities.getMaxFreeVerses()) {
                BottomNavigationController.getInstance().popFragment(); // we now take you back where you came from

                AlertStacked alert = new AlertStacked(context);
                alert.setTitle(R.string.edit_verse_upgrade);
                String strMessage = getString(R.string.edit_verse_upgrade_msg).replace("~placeholder1~", Integer.toString(Utilities.getMaxFreeVerses()));
                alert.setMessage(strMessage);
                alert.setPositiveButton(R.string.edit_verse_upgrade_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utilities.transact(new FragSubscriptionUpgrade());
                    }
                });
                alert.setNeutralButton(R.string.edit_verse_upgrade_no, null);
                alert.setCancelable(true);
                alert.show();
            }

            // A new verse starts with every counter and flag at "0". Its GUID stays empty, which
            // later makes SaveVerse treat it as new.
            verse = new MemoryVerse(getActivity());
            verse.Memorized = "0";
            verse.VerseAudioRecorded = "0";
            verse.ReferenceAudioRecorded = "0";
            verse.Illustrated = "0";
            verse.Deleted = "0";
            verse.DisplayIndex = "0";
            verse.IsPublic = "0";
            verse.SuccessCount = "0";

            // The last book and translation saved by SaveVerse become the defaults for the next
            // new verse, with 5 as the translation fallback.
            String strLastBook = Preferences.getString("LastBookName", getString(R.string.edit_verse_select_book));
            iBibleId = Preferences.getInt("BibleId", 5);

            verse.BibleId = Integer.toString(iBibleId);
            bible = new Bible(getActivity(), verse.BibleId);
            btnBibleVersion.setSelectedTitle(bible.Translation.toString());

            verse.RefBook = strLastBook;
            btnSelectBook.setSelectedTitle(strLastBook);

            if(mGroupId != null) {
                // In group mode the "no collection" entry becomes the group name plus " " plus the
                // verses label. Its GUID is the user's category with that exact name, or a new
                // GUID when none exists yet. categoryAdditions creates that category on save.
                strCategory = Query.SELECT("GroupName")
                        .FROM("Groups")
                        .WHERE("GroupId", mGroupId)
                        .ExecuteString(context)
                        .concat(" ")
                        .concat(getString(R.string.label_verses));
                mUncategorized = strCategory;
                mUncategorizedGuid = Query.SELECT("CategoryGuid")
                        .FROM("Categories")
                        .WHERE("UserName", Utilities.getUserName(context))
                        .AND("CategoryName", mUncategorized)
                        .ExecuteString(context);
                if(TextUtils.isEmpty(mUncategorizedGuid)){
                    mUncategorizedGuid = Utilities.getGUID();
                }
            }
            // A new verse starts with exactly one checked GUID: the passed category, or else the
            // "no collection" GUID.
            if(category == null){
                alCategoriesChecked.add(mUncategorizedGuid);
                strCategories = mUncategorized;
            } else {
                alCategoriesChecked.add(category.CategoryGUID.toString());
                strCategories = category.CategoryName;
            }

        }else{
            verse = new MemoryVerse(getActivity(), verseGuid);

            txtVerseText.setText(verse.VerseText);
            btnSelectBook.setSelectedTitle(verse.RefBook.toString());
            txtChapter.setText(verse.RefChapter);
            txtVerseStart.setText(verse.RefVerseStart);
            txtVerseEnd.setText(verse.RefVerseEnd);
            // Shows a bucket only for memorized verses. The block that follows the restore code
            // replaces this title with the one-offset index.
            if(verse.Memorized.equals("1")) {
                spReviewBucket.setSelectedTitle(mBucketStrings[Utilities.bucketToIndex(verse.CurrentBucket)]);
            }

            bible = new Bible(getActivity(), verse.BibleId);
            // A BibleId that is not numeric falls back to 5, while the Bible record is still read
            // with the raw id.
            try {
                iBibleId = Integer.parseInt(verse.BibleId.toString());
            } catch(NumberFormatException e){
                iBibleId = 5;
            }
            btnBibleVersion.setSelectedTitle(bible.Translation.toString());

            // Joins the verse to its active collection links to get the GUID and name of each
            // collection it is in.
            String strSQL = "a JOIN MemoryVersesXCategories b ON a.MemoryVerseGUID = b.MemoryVerseGUID JOIN Categories c ON b.CategoryGUID = c.CategoryGUID";
            Cursor curCategories = Query.SELECT("c.CategoryGUID, c.CategoryName")
                    .FROM("MemoryVerses " + strSQL)
                    .WHERE("a.MemoryVerseGUID", verseGuid)
                    .AND("b.Deleted", "0")
                    .ExecuteCursor(getActivity());
            // Sets the button text by count. With 0 links it uses the passed category, or the
            // empty GUID and the uncategorized label. With 1 link it uses that collection's name,
            // filled in by the loop. With 3 links, for example, it shows "3 " plus the
            // selected-count label.
            if(curCategories.getCount() == 0){
                if(sCategoryGuid != null) {
                    strCategories = category.CategoryName;
                    alCategoriesChecked.add(category.CategoryGUID.toString());
                } else {
                    alCategoriesChecked.add(Utilities.getEmptyGuid());
                    strCategories = "";
                }
            } else if(curCategories.getCount() == 1){
                strCategories = "";
            } else {
                strCategories = Integer.toString(curCategories.getCount()).concat(" ").concat(getString(R.string.edit_verse_cats_selected));
            }

            // Every linked GUID is added to the checked list, so an existing link that stays
            // checked is not removed on save.
            while(curCategories.moveToNext()){
                if(strCategories.equals("")){
                    strCategories = curCategories.getString(curCategories.getColumnIndex("CategoryName"));
                }
                alCategoriesChecked.add(curCategories.getString(curCategories.getColumnIndex("CategoryGUID")));
            }

            if(strCategories.equals("")){
                strCategories = getString(R.string.edit_verse_uncategorized);
            }
            curCategories.close();
        }
        btnCollections.setSelectedTitle(strCategories.toString());
        // Run after the checked list is built, because the picker and UpdateCategoryButtonText map
        // those GUIDs to rows of rsCategories.
        SetupCollections();

        // Translations are sorted by name with "Other" forced last by the CASE key. Column 0 is
        // the id, which startBibleVersionSelection compares with iBibleId.
        rsBibles = Query.SELECT("BibleId AS _id, Translation")
                .FROM("Bibles")
                .ORDERBY("CASE WHEN Translation = 'Other' THEN 2 ELSE 1 END, Translation")
                .ExecuteRecordset(getActivity());

        // After recreation, the saved form values override everything loaded above, including both
        // collection lists. The translation title is looked up again from the restored id.
        if(savedInstanceState != null){
            btnSelectBook.setSelectedTitle(savedInstanceState.getString("sBookName"));
            txtChapter.setText(savedInstanceState.getString("txtChapter"));
            txtVerseStart.setText(savedInstanceState.getString("txtVerseStart"));
            txtVerseEnd.setText(savedInstanceState.getString("txtVerseEnd"));
            iBibleId = savedInstanceState.getInt("iBibleId");
            mStartedFrom = savedInstanceState.getInt("started_from");
            alCategoriesChecked = savedInstanceState.getStringArrayList("alCategoriesChecked");
            alCategoriesUnchecked = savedInstanceState.getStringArrayList("alCategoriesUnchecked");
            txtVerseText.setText(savedInstanceState.getString("txtVerseText"));
            verse.BibleId = Integer.toString(iBibleId);
            btnBibleVersion.setSelectedTitle(Query.SELECT("Translation").FROM("Bibles").WHERE("BibleId", Integer.toString(iBibleId)).ExecuteString(context));
            // Names a single checked collection by finding its GUID in rsCategories. If the GUID
            // is not there, the title is blank.
            UpdateCategoryButtonText();
        }

        spReviewBucket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startReviewBucket();
            }
        });

        btnSelectBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragBooksOfTheBible ff = new FragBooksOfTheBible();
                Bundle b = new Bundle();
                // Opens the book picker with from = 2 and the current book, chapter and verse so
                // it can preselect them.
                b.putInt("from", 2);
                b.putString("selected", btnSelectBook.getSelectedTitle());
                b.putString("selected_chapter", txtChapter.getText().toString());
                b.putString("selected_verse", txtVerseStart.getText().toString());
                ff.setArguments(b);
                Utilities.transact(ff, false);
            }
        });

        btnBibleVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBibleVersionSelection();
            }
        });

        btnImport = (Button) vFragEditVerse.findViewById(R.id.btnImportVerseText);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImportVerse();
            }
        });

        // The "Other" translation has no import source, so Import is disabled.
        // onBibleVersionSelected keeps this in step when the translation changes.
        if(bible.Translation.equals("Other")){
            btnImport.setEnabled(false);
        } else {
            btnImport.setEnabled(true);
        }

        Button btnDelete = (Button) vFragEditVerse.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertStacked alert = new AlertStacked(context);
                alert.setTitle(R.string.edit_verse_delete);
                alert.setMessage(R.string.edit_verse_delete_msg);
                alert.setPositiveButton(R.string.edit_verse_delete_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only a verse that has been stored is soft-deleted: the verse row and
                        // every one of its collection links get Deleted = 1. An unsaved verse just
                        // closes the screen.
                        if(!verse.MemoryVerseGUID.equals("")) {
                            verse.Deleted = "1";
                            verse.save();
                            Query.UPDATE("MemoryVersesXCategories")
                                .SET("Deleted", "1")
                                .AND("ModifiedOn", Utilities.getDateTime())
                                .WHERE("MemoryVerseGUID", verse.MemoryVerseGUID)
                                .ExecuteNonQuery(context);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_VerseDeleted"));
                        }
                        if(mStartedFrom == 0) {
                            BottomNavigationController.getInstance().popFragment();
                        } else {
                            BottomNavigationController.getInstance().popFragments(2);
                        }
                    }
                });
                alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { }
                });
                alert.show();
            }
        });

        btnSave = (Button) vFragEditVerse.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveVerse(true);
            }
        });

        btnCancel = (Button) vFragEditVerse.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelClick();
            }
        });

        // For memorized verses the title and the selected id use bucketToIndex + 1. SaveVerse
        // parses that id back into the bucket applied through FrequencyChangeUtils.
        if(verse.Memorized.equals("1")){
            int iIndex = Utilities.bucketToIndex(Integer.parseInt(verse.CurrentBucket.toString()));
            iIndex++;
            spReviewBucket.setSelectedTitle(mBucketStrings[iIndex]);
            spReviewBucket.setSelectedId(String.valueOf(iIndex));
        } else {
            // A hidden bucket row tells SaveVerse to leave the verse's frequency unchanged.
            spReviewBucket.setVisibility(View.GONE);
        }

        // A book, chapter and verse handed over through the activity's shared map are used once.
        // The map is replaced with an empty one so they are not applied again, and the chapter and
        // verse are filled 50 ms later.
        if(context != null && ((ActivityMain)context).getDataReceived().get("bookView") != null){
            ActivityMain mainCtx = (ActivityMain) context;
            mSelectedBook = (String) mainCtx.getDataReceived().get("BookName");
            final String chapter = (String) mainCtx.getDataReceived().get("bible_chapter");
            final String chapterVerse = (String) mainCtx.getDataReceived().get("bible_chapter_verse");

            mainCtx.onDataReceived(new HashMap<>());

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtChapter.setText(chapter);
                    txtVerseStart.setText(chapterVerse);
                    // The end is set after the start because the start-verse watcher overwrites
                    // the end.
                    txtVerseEnd.setText(chapterVerse);
                }
            }, 50);

        }
        if(!TextUtils.isEmpty(mSelectedBook)){
            setBook(mSelectedBook);
        }

        // Auto-load fills a whole chapter and imports it verse by verse. The end verse is the
        // chapter's verse count, looked up at the book's first-chapter index plus chapter - 1. For
        // example, book index 1 and chapter 3 read getBookFirstChapterIndices()[0] + 2. An index
        // of -1 uses 199 instead.
        if(autoLoadChapter){
            btnSelectBook.setSelectedTitle(autoLoadChapterBook);
            txtChapter.setText(autoLoadChapterNumber);
            txtVerseStart.setText("1");
            if(autoLoadBookIndex != -1) {
                txtVerseEnd.setText(String.valueOf(Versification.getInstance().getChapterVerseCounts()[
                        Versification.getInstance().getBookFirstChapterIndices()[autoLoadBookIndex - 1] +
                        (Integer.parseInt(autoLoadChapterNumber) - 1)]));
            } else {
                txtVerseEnd.setText("199");
            }
            verse.BibleId = autoLoadBibleId;
            bible = new Bible(getActivity(), verse.BibleId);
            btnBibleVersion.setSelectedTitle(bible.Translation.toString());
            // Because autoLoadChapter is true, confirming this prompt imports as a split range
            // without asking about splitting.
            ImportVerse();
        }

        return vFragEditVerse;
    }

    /**
     * Category GUID passed in the arguments. When a stored verse has no collection links, it
     * supplies the checked collection and its name.
     */
    String sCategoryGuid;
    int iOriginalVerseCount = 0;
    /**
     * The auto-load fields come from the launch arguments and drive the whole-chapter import at
     * the end of onCreateView.
     */
    boolean autoLoadChapter = false;
    int autoLoadBookIndex;
    String autoLoadChapterBook;
    String autoLoadChapterNumber;
    String autoLoadBibleId;

    private void ImportVerse(){
        // Requires a book and all three reference numbers. Otherwise only an alert asking for the
        // reference is shown.
        if (!btnSelectBook.getSelectedTitle().isEmpty() && !txtChapter.getText().toString().equals("") && !txtVerseStart.getText().toString().equals("") && !txtVerseEnd.getText().toString().equals("")){
            // The orientation stays locked until the download result arrives or the fragment
            // pauses.
            Utilities.LockOrientation(context);
            final ObjectHolder<Integer> ohiChapter = new ObjectHolder<Integer>(Integer.parseInt(txtChapter.getText().toString()));
            final ObjectHolder<Integer> ohiVerseStart = new ObjectHolder<>(Integer.parseInt(txtVerseStart.getText().toString()));
            String strNewVerseEnd = txtVerseEnd.getText().toString();
            if(strNewVerseEnd.equals("")){
                strNewVerseEnd = Integer.toString(ohiVerseStart.getObject());
            }
            final ObjectHolder<Integer> ohiVerseEnd = new ObjectHolder<Integer>(Integer.parseInt(strNewVerseEnd));
            // For an unlicensed user, existing verses plus the verses in the range must not pass
            // 50. For example, 48 existing and verses 5 to 7 give 48 + 3 = 51, which shows the
            // upgrade alert.
            if(!Utilities.isLicensed(context) && ScriptureBrain.getInstance(context).getTotalVerseCount() + (ohiVerseEnd.getObject() - ohiVerseStart.getObject() + 1) > 50){
                AlertStacked alert = new AlertStacked(context);
                alert.setTitle(R.string.edit_verse_upgrade);
                String strMessage = getString(R.string.edit_verse_upgrade_msg_2).replace("~placeholder1~", Integer.toString(Utilities.getMaxFreeVerses()));
                alert.setMessage(strMessage);
                alert.setPositiveButton(R.string.edit_verse_upgrade_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Utilities.transact(new FragSubscriptionUpgrade());
                    }
                });
                alert.setNeutralButton(R.string.edit_verse_upgrade_no, null);
                alert.setCancelable(true);
                alert.show();
            } else {
                // The prompt replaces the placeholder with the book and then appends the range,
                // for example " 3:16-18".
                String strPrompt = getString(R.string.edit_verse_download).replace("~placeholder1~", btnSelectBook.getSelectedTitle())
                        .concat(" ").concat(txtChapter.getText().toString())
                        .concat(":").concat(txtVerseStart.getText().toString())
                        .concat("-").concat(txtVerseEnd.getText().toString());
                dlgDownloadVerse = new AlertStacked(getActivity()).setMessage(strPrompt).setTitle(R.string.edit_verse_import)
                        .setPositiveButton(R.string.edit_verse_import_btn, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Auto-load always splits. A range of three or more verses asks
                                // first: for example, 16 to 18 is 3 verses and asks, while 16 to
                                // 17 imports as one. Yes passes bMultiple = true and No passes
                                // false.
                                if(autoLoadChapter){
                                    ImportVerse(btnSelectBook.getSelectedTitle(), ohiChapter.getObject(), ohiVerseStart.getObject(), ohiVerseEnd.getObject(), true);
                                } else if (ohiVerseEnd.getObject() - ohiVerseStart.getObject() + 1 >= 3) {
                                    AlertStacked alertStacked = new AlertStacked(context);
                                    alertStacked.setTitle(R.string.edit_verse_import_split);
                                    String strPrompt = getString(R.string.edit_verse_import_split_msg).replace("~placeholder1~", Integer.toString(ohiVerseEnd.getObject() - ohiVerseStart.getObject() + 1));
                                    alertStacked.setMessage(strPrompt);
                                    alertStacked.setPositiveButton(R.string.yes_caps, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ImportVerse(btnSelectBook.getSelectedTitle(), ohiChapter.getObject(), ohiVerseStart.getObject(), ohiVerseEnd.getObject(), true);
                                        }
                                    });
                                    alertStacked.setNegativeButton(R.string.no_caps, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ImportVerse(btnSelectBook.getSelectedTitle(), ohiChapter.getObject(), ohiVerseStart.getObject(), ohiVerseEnd.getObject(), false);
                                        }
                                    });
                                    alertStacked.show();
                                } else {
                                    ImportVerse(btnSelectBook.getSelectedTitle(), ohiChapter.getObject(), ohiVerseStart.getObject(), ohiVerseEnd.getObject(), false);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        })
                        .show();
            }
        } else {
            new AlertStacked(context).setTitle(R.string.edit_verse_ref_req).setMessage(R.string.edit_verse_ref_req_msg)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    // doubles single quotes so a value can sit inside a quoted SQL literal
    private static String sqlEscape(String value){
        return value == null ? null : value.replace("'", "''");
    }

    private void SetupCollections(){
        // In group mode the rows come back from an async call, so rsCategories and the click
        // listener exist only after the callback has run.
        if(!TextUtils.isEmpty(mGroupId)){
            Utilities.getGroupCollectionsAndFoldersAsync(context, mAccessCode, Utilities.getUserName(context), new Utilities.ISendRecordset() {
                @Override
                public void onSendRecordset(boolean successful, Recordset rs) {
                    // The rows get an _id column. When there are no rows at all, the other columns
                    // are also added so the appended "no collection" row has somewhere to put its
                    // data.
                    rs.addColumn("_id");
                    if(rs.recordCount == 0) {
                        rs.addColumn("categoryname");
                        rs.addColumn("selected");
                        rs.addColumn("owner");
                    }
                    // The "no collection" entry is appended as the last row.
                    rs.addRecord();
                    rs.addData("_id", mUncategorizedGuid);
                    rs.addData("categoryname", mUncategorized);
                    rsCategories = rs;
                    asCategories = new String[rsCategories.recordCount];
                    for (int iCurCategory = 0; iCurCategory < rsCategories.recordCount; iCurCategory++) {
                        asCategories[iCurCategory] = rsCategories.getData(iCurCategory, "CategoryName");
                    }

                    btnCollections.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startCollectionSelection(asCategories);
                        }
                    });
                }
            });
        } else {
            // ShowQuery's SQL text is spliced into the UNION below. A sub-collection is shown as
            // "Parent -> Child" using its parent's name.
            String sqlOrderCollections = Query.SELECT("CategoryGuid, CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN CategoryName ELSE (SELECT CategoryName FROM Categories WHERE CategoryGuid = a.parentCategoryGuid) || ' -> ' || CategoryName END AS CategoryName, 1 AS Sequencer")
                    .FROM("categories a")
                    .WHERE("Deleted <> 1")
                    .AND("UserName = '" + sqlEscape(Utilities.getUserName(context)) + "'")
                    .ShowQuery();

            // Sequencer 0 places the "Create a New Collection" row first, at index 0, which
            // onOptionSelected treats as create. The user's collections come next with 1, and the
            // "no collection" row is last with 2. The ORDER BY sorts by sequencer first, then by
            // name.
            String strSQL = "SELECT 'NEW' AS _id, '".concat("Create a New Collection").concat("' AS CategoryName, 0 AS Sequencer UNION ")
                    .concat(sqlOrderCollections)
                    .concat(" UNION SELECT '").concat(mUncategorizedGuid).concat("' AS _id, '").concat(sqlEscape(mUncategorized)).concat("' AS CategoryName, 2 AS Sequencer ORDER BY Sequencer, CategoryName");
            rsCategories = DBAccess.getInstance(context).GetRecordset(strSQL);
            asCategories = new String[rsCategories.recordCount];
            for (int iCurCategory = 0; iCurCategory < rsCategories.recordCount; iCurCategory++) {
                asCategories[iCurCategory] = rsCategories.getData(iCurCategory, "CategoryName");
            }

            btnCollections.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCollectionSelection(asCategories);
                }
            });
        }
    }

    private void startReviewBucket(){
        // Adds one to the bucket index so the preselected option matches the one-offset title
        // shown on the row.
        int checkedIndex = Utilities.bucketToIndex(Integer.parseInt(verse.CurrentBucket.toString())) + 1;
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.container, PreferenceOptionsFragment.newInstance("", checkedIndex, mBucketStrings, "reviewBucket"))
                .commit();
    }

    private void startBibleVersionSelection(){
        // Marks the row whose id column matches iBibleId. When no row matches, -1 is passed, so no
        // translation is preselected.
        String[] versions = new String[rsBibles.recordCount];
        int checked = -1;
        for(int i = 0; i < rsBibles.recordCount; i++){
            if(rsBibles.getRow(i).getData(0).equals(Integer.toString(iBibleId))){
                checked = i;
            }
            versions[i] = rsBibles.getData(i, "Translation");
        }

        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.container, PreferenceOptionsFragment.newInstance("", checked, versions, "bibleVersion"))
                .commit();
    }

    private void startCollectionSelection(String[] categories){
        // A row is checked when its GUID is in the checked list. winner counts rows in step with
        // i, so it equals the matched index. An unchecked GUID then clears its row, and a GUID
        // that is in neither list leaves its row unchecked.
        boolean[] selections = new boolean[rsCategories.recordCount];
        for(String categoryGuid : alCategoriesChecked){
            int winner = 0;
            for(int i = 0; i < rsCategories.recordCount; i++){
                if(rsCategories.getData(i, "_id").equals(categoryGuid.toString())){
                    selections[winner] = true;
                    break;
                }
                winner++;
            }
        }
        for(String categoryGuid : alCategoriesUnchecked){
            for(int i = 0; i < rsCategories.recordCount; i++){
                if(rsCategories.getData(i, "_id").equals(categoryGuid.toString())){
                    selections[i] = false;
                    break;
                }
            }
        }
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.container, PreferenceOptionsFragment.newInstance("", selections, categories, "verseEditor"))
                .commit();
    }

    /**
     * Removes whichever option fragment occupies the container. The selection callbacks call this
     * first to close the picker.
     */
    private void popChild(){
        getChildFragmentManager()
                .beginTransaction()
                .remove(getChildFragmentManager().findFragmentById(R.id.container))
                .commit();
    }

    public void onReviewSelected(int selected){
        popChild();
        // The picker index is stored as the id. SaveVerse parses it as the bucket to apply.
        spReviewBucket.setSelectedTitle(mBucketStrings[selected]);
        spReviewBucket.setSelectedId(String.valueOf(selected));
    }

    /**
     * selected indexes rsBibles in the same order as the list shown. The verse id, iBibleId and
     * the Bible record are all updated, so the next import uses the new abbreviation.
     */
    public void onBibleVersionSelected(int selected, String[] versions){
        popChild();
        String oldTranslation = btnBibleVersion.getSelectedTitle();
        String newTranslation = rsBibles.getRow(selected).getData("Translation");
        btnBibleVersion.setSelectedTitle(newTranslation);
        if(newTranslation.equals("Other")){
            btnImport.setEnabled(false);
        } else {
            btnImport.setEnabled(true);
        }
        verse.BibleId = rsBibles.getRow(selected).getData("_id");
        iBibleId = Integer.parseInt(verse.BibleId.toString());
        bible.read(Integer.toString(iBibleId));
        // Offers a re-import only when the translation really changed, is not "Other", and the
        // reference and the verse text are all filled in.
        if(!newTranslation.equals(oldTranslation) && !newTranslation.equals("Other") && !txtChapter.getText().toString().equals("") && !txtVerseStart.getText().toString().equals("") && !txtVerseEnd.getText().toString().equals("") && !txtVerseText.getText().toString().equals("")) {
            new AlertStacked(context).setTitle(R.string.edit_verse_reimport).setMessage(R.string.edit_verse_reimport_msg).setPositiveButton(R.string.edit_verse_reimport_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ImportVerse();
                }
            }).setNegativeButton(R.string.no, null).show();
        }
    }

    public void onOptionSelected(int selected, String[] options, boolean selection){
        // Index 0 is the create row. The picker is closed and FragEditCollection is opened, and
        // the new collection comes back through the broadcast receiver.
        if (selected == 0) {
            popChild();
            // new
            BottomNavigationController.getInstance().pushFragment(new FragEditCollection());
        } else {
            // Moves the row's GUID between the two lists. ArrayList.add does not check for an
            // existing entry, so a GUID can be listed twice. categoryAdditions checks for an
            // active link first, so a duplicate still makes only one link.
            String strSelection = rsCategories.getData(selected, "_id");
            if(selection) {
                alCategoriesUnchecked.remove(strSelection);
                alCategoriesChecked.add(strSelection);
            } else {
                alCategoriesChecked.remove(strSelection);
                alCategoriesUnchecked.add(strSelection);
            }
        }
    }

    public void UpdateCategoryButtonText() {
        String strCategories;
        int iCategoryCount = 0;

        if(alCategoriesChecked != null) {
            iCategoryCount = alCategoriesChecked.size();
        }

        // With nothing checked, the verse falls back to "no collection": the empty GUID is checked
        // and taken out of the unchecked list so a save keeps one link.
        if(iCategoryCount == 0){
            strCategories = getString(R.string.edit_verse_uncategorized);
            if(alCategoriesChecked == null) {
                alCategoriesChecked = new ArrayList<>();
            }
            if(alCategoriesUnchecked == null) {
                alCategoriesUnchecked = new ArrayList<>();
            }
            alCategoriesChecked.add(Utilities.getEmptyGuid());
            alCategoriesUnchecked.remove(Utilities.getEmptyGuid());
        } else if (iCategoryCount == 1) {
            strCategories = "";
            for (int iCurCategory = 0; iCurCategory < rsCategories.recordCount; iCurCategory++) {
                if(rsCategories.getData(iCurCategory, "_id").equals(alCategoriesChecked.get(0))){
                    strCategories = rsCategories.getData(iCurCategory, "CategoryName");
                    break;
                }
            }
        } else {
            strCategories = Integer.toString(iCategoryCount).concat(" ").concat(getString(R.string.edit_verse_cats_selected));
        }

        btnCollections.setSelectedTitle(strCategories.toString());
    }

    /**
     * Returns true when the verse was saved or an identical verse was reused. It returns false
     * after a validation alert, and also when the identical-verse dialog is shown, because that
     * dialog's buttons finish the save.
     */
    public boolean SaveVerse(final boolean exitOnSuccess) {
        verse.RefBook = btnSelectBook.getSelectedTitle();
        verse.RefChapter = txtChapter.getText();
        verse.RefVerseStart = txtVerseStart.getText();
        String strVerseEnd = txtVerseEnd.getText().toString();
        // An empty end verse stores the start verse, so a single verse like 3:16 is saved as
        // 16-16.
        if(strVerseEnd.equals("")) {
            verse.RefVerseEnd = verse.RefVerseStart;
        } else {
            verse.RefVerseEnd = strVerseEnd;
        }

        verse.UserName = ScriptureBrain.getInstance(getActivity()).sUserName;

        // Line breaks are removed without leaving a space. Then "Go.Now" and "Go. Now" both become
        // "Go.  Now", and "a   b" becomes "a b" while two spaces after a period are kept.
        String strVerseText = txtVerseText.getText().toString().replace("\n", "").replace("\r", "");
        strVerseText = strVerseText.replaceAll("([\\.\\?!][\"']?) {0,1}(\\w)", "$1  $2");    // add 2 spaces after . ? or ! followed by optional quote
        verse.VerseText = strVerseText.replaceAll("(?<![\\.\\?\"\\]\\}!])\\s{2,}", " ");    // collapse runs of whitespace to one space unless they follow . ? " ] } or !

        if(verse.RefBook.toString().equals("") || verse.RefChapter.toString().equals("") || verse.RefVerseStart.toString().equals("") || verse.RefVerseEnd.toString().equals("")) {
            AlertStacked alert = new AlertStacked(context);
            alert.setTitle(R.string.edit_verse_ref_req);
            alert.setMessage(R.string.edit_verse_ref_req_msg_2);
            alert.setPositiveButton(android.R.string.ok, null);
            alert.show();

            return false;
        } else if(!Utilities.isLicensed(context) && ScriptureBrain.getInstance(context).getTotalVerseCount() + (Integer.parseInt(verse.RefVerseEnd.toString()) - Integer.parseInt(verse.RefVerseStart.toString()) + 1) > 50){
            AlertStacked alert = new AlertStacked(context);
            alert.setTitle(R.string.edit_verse_upgrade);
            String strMessage = getString(R.string.edit_verse_upgrade_msg_2).replace("~placeholder1~", Integer.toString(Utilities.getMaxFreeVerses()));
            alert.setMessage(strMessage);
            alert.setPositiveButton(R.string.edit_verse_upgrade_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Utilities.transact(new FragSubscriptionUpgrade());
                }
            });
            alert.setNeutralButton(R.string.edit_verse_upgrade_no, null);
            alert.setCancelable(true);
            alert.show();

            return false;
        } else if(verse.VerseText.toString().trim().length() == 0) {
            AlertStacked alert = new AlertStacked(context);
            alert.setTitle(R.string.edit_verse_text_req);
            alert.setMessage(R.string.edit_verse_text_req_msg);
            alert.setPositiveButton(android.R.string.ok, null);
            alert.show();

            return false;
        } else {
            // The bucket is applied only for memorized verses, which are the only ones that show
            // the row.
            if(spReviewBucket.getVisibility() == View.VISIBLE){
                int selectedBucket = Integer.parseInt(spReviewBucket.getSelectedId());
                FrequencyChangeUtils.setVerseToFrequency(verse, selectedBucket, false);
            }

            // An empty GUID means the verse has not been stored yet. Only new verses are checked
            // against existing ones.
            final boolean bNew = TextUtils.isEmpty(verse.MemoryVerseGUID);
            if(bNew){
                // An identical verse is an active one with the same book, chapter, start and end,
                // translation and user.
                final String identicalGuid = Query.SELECT("MemoryVerseGuid")
                        .FROM("MemoryVerses")
                        .WHERE("RefBook", btnSelectBook.getSelectedTitle())
                        .AND("RefChapter", txtChapter.getText())
                        .AND("RefVerseStart", txtVerseStart.getText())
                        .AND("RefVerseEnd", txtVerseEnd.getText())
                        .AND("BibleId", verse.BibleId)
                        .AND("UserName", Utilities.getUserName(context))
                        .AND("Deleted", "0").ExecuteString(context);
                if(!TextUtils.isEmpty(identicalGuid)){
                    // Yes-to-all links the existing verse to the checked collections instead of
                    // saving a copy. This path skips categoryDeletions and the last-book
                    // preferences.
                    if(identicalYesToAll){
                        categoryAdditions(bNew, identicalGuid); //self contained save
                        if (exitOnSuccess) SaveVerseClicked();
                        return true;
                    } else if(identicalNoToAll){
                        //don't do anything
                    } else {
                        // The Yes answers reuse the existing verse. The No answers save a new
                        // copy, update its collection links, and, for the "for all" versions, set
                        // the matching flag so later saves follow it. Cancel leaves the form as it
                        // is.
                        AlertStacked alertStacked = new AlertStacked(context);
                        alertStacked.setTitle(R.string.identical_verse_exist);
                        alertStacked.setMessage(R.string.use_existing_verse);
                        alertStacked.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                categoryAdditions(bNew, identicalGuid);
                                if (exitOnSuccess) {
                                    SaveVerseClicked();
                                }
                            }
                        });
                        alertStacked.setPositiveButton(R.string.yes_for_all, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                categoryAdditions(bNew, identicalGuid);
                                identicalYesToAll = true;
                                if (exitOnSuccess) {
                                    SaveVerseClicked();
                                }
                            }
                        });
                        alertStacked.setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                verse.MemoryVerseGUID = verse.save();
                                categoryDeletions();
                                categoryAdditions(bNew, verse.MemoryVerseGUID.toString());
                                if (exitOnSuccess) SaveVerseClicked();
                            }
                        });
                        alertStacked.setPositiveButton(R.string.no_for_all, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                verse.MemoryVerseGUID = verse.save();
                                categoryDeletions();
                                categoryAdditions(bNew, verse.MemoryVerseGUID.toString());
                                identicalNoToAll = true;
                                if (exitOnSuccess) SaveVerseClicked();
                            }
                        });
                        alertStacked.setPositiveButton(android.R.string.cancel, null);
                        alertStacked.show();
                        return false;
                    }
                }
            }

            // save returns the stored GUID, which is kept so the collection changes and any
            // chained import step refer to this row. Deletions run before additions.
            verse.MemoryVerseGUID = verse.save();
            categoryDeletions();
            categoryAdditions(bNew, verse.MemoryVerseGUID.toString());

            // These preferences become the defaults for the next new verse in onCreateView.
            Preferences.putString("LastBookName", verse.RefBook);
            Preferences.putInt("BibleId", Integer.parseInt(bible.BibleId.toString()));

            if (exitOnSuccess) SaveVerseClicked();
            return true;
        }
    }

    private void categoryAdditions(boolean bNew, String memoryVerseGuid){
        //need to add to at least one category
        if(alCategoriesChecked.isEmpty()){
            // A verse with no checked collection is linked to the "no collection" GUID so it keeps
            // at least one link.
            alCategoriesChecked.add(mUncategorizedGuid);
        }
        for(String guid : alCategoriesChecked){
            boolean exists = false;
            // For an existing verse, the GUID is looked for in rsCategories under the CategoryGuid
            // column to decide whether its category needs creating.
            if(!bNew){
                for(Record record : rsCategories.Rows){
                    if(record.getData("CategoryGuid") == guid){
                        exists = true;
                        break;
                    }
                }
            }

            //need to create the category first
            if(!exists && guid.toString().equalsIgnoreCase(mUncategorizedGuid) && !mUncategorizedGuid.equalsIgnoreCase(Utilities.getEmptyGuid())){
                int categoryExistsCount = Query.SELECT("COUNT(*)").FROM("Categories").WHERE("UserName", Utilities.getUserName(context)).AND("CategoryName", mUncategorized).GetCount(context);
                if(categoryExistsCount == 0) {
                    Category category = new Category(context);
                    category.CategoryGUID = mUncategorizedGuid;
                    category.CategoryName = mUncategorized;
                    category.IsPublic = "0";
                    category.UserName = Utilities.getUserName(context);
                    category.create();

                    UsersXCategory category1 = new UsersXCategory(context);
                    category1.UserName = Utilities.getUserName(context);
                    category1.CategoryGUID = guid;
                    category1.DisplayIndex = "0";
                    category1.create();
                    popVcAfterAsyncGroupTask = true;
                }
            }

            Log.d("Chapter_cat", guid.toString());
            MemoryVersesXCategory category = new MemoryVersesXCategory(getActivity());
            category.CategoryGUID = guid;
            category.MemoryVerseGUID = memoryVerseGuid;
            category.DisplayIndex = "0";

            // A link is written only when no active link for this verse and GUID exists. Saving an
            // edit with unchanged collections therefore adds nothing, and a GUID checked twice
            // makes one link.
            int test = Query.SELECT("Count(*)")
                    .FROM("MemoryVersesXCategories")
                    .WHERE("MemoryVerseGuid", memoryVerseGuid)
                    .AND("CategoryGuid", guid)
                    .AND("Deleted", "0")
                    .GetCount(context);
            if(test == 0) {
                category.save();
            }
        }
    }

    private void categoryDeletions(){
        // Each unchecked GUID has its active link to this verse marked deleted, with the link
        // found by verse GUID and category GUID.
        for(String guid : alCategoriesUnchecked){
            String strMemoryVersesXCategoriesGUID = Query.SELECT("MemoryVerseXCategoryGuid")
                    .FROM("MemoryVersesXCategories")
                    .WHERE("MemoryVerseGUID", verse.MemoryVerseGUID)
                    .AND("CategoryGUID", guid)
                    .AND("Deleted", "0")
                    .ExecuteString(getActivity());
            MemoryVersesXCategory category = new MemoryVersesXCategory(context, strMemoryVersesXCategoriesGUID);
            category.Deleted = "1";
            category.save();
        }
    }

    /**
     * With bMultiple, each call fetches only iCurrentVerse (start to start) and then calls itself
     * for the next verse. Without it, one request covers the whole range. Only spaces in the book
     * name are encoded as %20, so book "1 John", chapter 2 and verses 3 to 5 give
     * reference=1%20John%202:3-5.
     */
    public void ImportVerse(final String sBook, final int iChapter, final int iCurrentVerse, final int iVerseEnd, final boolean bMultiple) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
        mImportTask = new DbHandlerTask<String>(new DbHandlerTask.CallBacks<String>() {
            @Override
            public String doInBackGround() {
                URL axdImport;
                try {
                    axdImport = new URL(Utilities.getRemoteHost().concat("/ScriptureImport.axd?reference=").concat(sBook.replace(" ", "%20")).concat("%20").concat(Integer.toString(iChapter)).concat(":").concat(Integer.toString(iCurrentVerse)).concat("-").concat(bMultiple ? Integer.toString(iCurrentVerse) : Integer.toString(iVerseEnd)).concat("&translation=").concat(String.valueOf(bible.Abbreviation)));
                    try {
                        // Any read failure, like a malformed URL, returns the "NO_INTERNET"
                        // sentinel, which the result handler compares against.
                        return convertStreamToString(axdImport.openStream());
                    } catch (IOException e) {
                        e.printStackTrace();
                        return "NO_INTERNET";
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return "NO_INTERNET";
            }

            @Override
            public void onResultReceived(String result) {
                Utilities.HideKeyboard(context);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                // Kept so the previous text can be put back when the download fails.
                String strPreviousText = txtVerseText.getText().toString();
                txtVerseText.setText(result);
                if (bMultiple && !result.equals("NO_INTERNET")) {
                    // When the reply contains "Not Found-", that text is left in the field and the
                    // chain stops at SaveVerseClicked without saving this verse.
                    if (!result.contains("Not Found-")) {
                            // Start is set before end because the watcher copies start into end.
                            // Both equal the current verse so that verse is saved on its own.
                            txtVerseStart.setText(Integer.toString(iCurrentVerse));
                            txtVerseEnd.setText(Integer.toString(iCurrentVerse));
                        String identicalGuid = Query.SELECT("MemoryVerseGuid")
                                .FROM("MemoryVerses")
                                .WHERE("RefBook", btnSelectBook.getSelectedTitle())
                                .AND("RefChapter", txtChapter.getText())
                                .AND("RefVerseStart", txtVerseStart.getText())
                                .AND("RefVerseEnd", txtVerseEnd.getText())
                                .AND("BibleId", verse.BibleId)
                                .AND("UserName", Utilities.getUserName(context))
                                .AND("Deleted", "0").ExecuteString(context);
                        // The identical-verse question is asked once per chain. Either answer sets
                        // its flag and re-runs this same verse, and SaveVerse then reuses the
                        // existing verse or saves a copy to match.
                        if (!identicalYesToAll && !identicalNoToAll && !TextUtils.isEmpty(identicalGuid)) {
                            AlertStacked alertStacked = new AlertStacked(context);
                            alertStacked.setTitle(R.string.identical_verse_exist);
                            alertStacked.setMessage(R.string.use_existing_verse);
                            alertStacked.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    identicalYesToAll = true;
                                    ImportVerse(sBook, iChapter, iCurrentVerse, iVerseEnd, true);
                                }
                            });
                            alertStacked.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    identicalNoToAll = true;
                                    ImportVerse(sBook, iChapter, iCurrentVerse, iVerseEnd, true);
                                }
                            });
                            alertStacked.show();
                            return;
                        } else {
                            // SaveVerse(false) saves without leaving the screen. The GUID is
                            // cleared afterwards so the next step's save is treated as new. For
                            // example, 16 to 18 saves verses 16, 17 and 18, and only then runs
                            // SaveVerseClicked.
                            SaveVerse(false);
                            firstMemoryVerseGuid = TextUtils.isEmpty(firstMemoryVerseGuid) ? verse.MemoryVerseGUID.toString() : firstMemoryVerseGuid;
                            verse.MemoryVerseGUID = ""; //reset this
                            if (iCurrentVerse + 1 <= iVerseEnd) {
                                //Come back and do the next verse in the range.
                                ImportVerse(sBook, iChapter, iCurrentVerse + 1, iVerseEnd, true);
                                return;
                            }
                        }
                    }
                    SaveVerseClicked();
                } else if (result.equals("NO_INTERNET")) {
                    // On failure the previous text is put back and the reference fields are left
                    // as they were.
                    txtVerseText.setText(strPreviousText);
                    AlertStacked alert = new AlertStacked(context);
                    alert.setTitle(R.string.edit_verse_no_internet);
                    alert.setMessage(R.string.edit_verse_no_internet_msg);
                    alert.setPositiveButton(android.R.string.ok, null);
                    alert.show();
                }
                // The early returns above skip this line, so the orientation stays locked while a
                // chain or the duplicate question is still pending.
                Utilities.UnlockOrientation(context);

            }
        });
        mImportTask.execute();
    }

    public static String convertStreamToString(InputStream is) {
        // The \A delimiter matches only at the start of input, so the whole stream is read as one
        // token. An empty stream returns "", and closing the Scanner also closes the stream.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        try {
            return s.hasNext() ? s.next() : "";
        } finally {
            s.close();
        }
    }

    public void setBook(String book){
        btnSelectBook.setSelectedTitle(book);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Skipped when the view was never created. The keys match those read back in onCreateView.
        if(btnSelectBook != null){
            savedInstanceState.putString("sBookName", btnSelectBook.getSelectedTitle());
            savedInstanceState.putString("txtChapter", txtChapter.getText().toString());
            savedInstanceState.putString("txtVerseStart", txtVerseStart.getText().toString());
            savedInstanceState.putString("txtVerseEnd", txtVerseEnd.getText().toString());
            savedInstanceState.putInt("iBibleId", iBibleId);
            savedInstanceState.putInt("started_from", mStartedFrom);
            savedInstanceState.putStringArrayList("alCategoriesChecked", alCategoriesChecked);
            savedInstanceState.putStringArrayList("alCategoriesUnchecked", alCategoriesUnchecked);
            savedInstanceState.putString("txtVerseText", txtVerseText.getText().toString());
        }
    }

    private void cancelImport(){
        if(mImportTask != null){
            // Also hides the loading popup that ImportVerse showed, since onResultReceived
            // normally does that.
            mImportTask.cancel(true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
        }
    }
}
