/*
 * Lets the user save the verse numbers chosen in the current chapter as memory verses, either one
 * record per verse or one record that covers a range. onCreate reads the selected numbers.
 * onCreateView binds the rows and calls setSelectedCategories, which applies any translation or
 * collection result handed back through ActivityMain and then starts loadVerse. loadVerse loads
 * the verse text, the category list and the Bible id on a DbHandlerTask, then installs the
 * VerseAdapter. The flags mMemorizeEntireChapter and bAddAsIndividualVerses, together with mCount,
 * are shared by the adapter, the title builder and the save path, so onSwitchChecked keeps them in
 * step.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.DbHandlerTask;
import com.welvanex.GeneralRowCbItem;
import com.welvanex.GeneralRowItem;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.ChapterParser;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.bible_memory.bible_utilities.VersificationListener;
import com.welvanex.dal.MemoryVerse;
import com.welvanex.dal.MemoryVersesXCategory;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.AlertStacked;
import com.welvanex.fenvomex.FragCollectionViewer;
import com.welvanex.fenvomex.FragSubscriptionUpgrade;
import com.welvanex.fenvomex.Query;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Record;
import com.welvanex.fenvomex.Recordset;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.ScriptureBrain;
import com.welvanex.fenvomex.Utilities;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Add verses to Memorize List
 *
 */
public class AddBibleVersesFragment extends STFragment implements GeneralRowCbItem.SwitchListener, View.OnClickListener {

    private TextView txtVerseNum, txtAddVerses, txtAddMemorize;

    private RecyclerView mRecyclerView;
    private GeneralRowItem mItemBibleVersion;
    private GeneralRowItem mItemSelectCategory;
    private GeneralRowCbItem cbMemEntireChapter;
    private GeneralRowCbItem cbSplitVerses;
    /**
     * Category rows built by loadCollections: a "NEW" row first, the user's categories sorted by
     * display name, and an uncategorized row with the empty GUID last; CategoryListFragment
     * receives it as is.
     */
    private Recordset rsCategories;
    private Context context;
    public SpannableStringBuilder mSpannableChapter;
    private DbHandlerTask<String> mVerseTask;
    /**
     * Built by setVerseTitle and reused as the single row title when verses are combined into one
     * record.
     */
    private StringBuilder verseRangeTitle;
    /**
     * Verse texts of the current chapter in VerseNumber order, so verse number n is at index n -
     * 1; every lookup of a selected number relies on this.
     */
    private ArrayList<String> verseText;
    private VerseAdapter mVerseAdapter;

    /**
     * Number of rows shown in the verse list
     */
    private int mCount;

    /**
     * User selected verse numbers
     */
    private ArrayList<Integer> selectedVerses;

    /**
     * Current Bible Version
     */
    private String mBibleVersion;
    /**
     * Looked up from the Bibles table in the background load and written onto each saved verse.
     */
    private int mBibleId;

    /**
     * Memorize the entire chapter
     */
    private boolean mMemorizeEntireChapter;

    /**
     * Add as individual verses
     */
    private boolean bAddAsIndividualVerses = true;

    /**
     * Cleared when the selected verses are not consecutive
     */
    private boolean bSetIsSequential = true;

    /**
     * Selected Collection.
     */
    private String mSelectedCollection;

    public Recordset mUserVerses;

    /**
     * List of selected collection for verse
     */
    private List<String> mSelectedCat;
    public HashMap<Integer, Integer> mVerseStatuses;
    /**
     * Set to the version passed to loadVerse when the background work runs.
     */
    String targetTranslationId;

    /**
     * Creates the fragment for the given selected verse numbers.
     */
    public static AddBibleVersesFragment newInstance(ArrayList<Integer> verseNums) {
        // The list is stored under "verse_numbers", the key onCreate reads back.
        Bundle args = new Bundle();
        args.putIntegerArrayList("verse_numbers", verseNums);
        AddBibleVersesFragment fragment = new AddBibleVersesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        if (getArguments() != null) {
            selectedVerses = getArguments().getIntegerArrayList("verse_numbers");
        }
        // Split mode is on by default, so the list starts with one row per selected verse; with no
        // arguments it shows no rows.
        mCount = (selectedVerses != null) ? selectedVerses.size() : 0;
        mSelectedCat = new ArrayList<>();
        // The empty GUID is the same key loadCollections gives its uncategorized row, so a verse
        // saved without a chosen collection is linked to it.
        mSelectedCat.add(Utilities.getEmptyGuid());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_bible_verses, container, false);
        txtVerseNum = (TextView) rootView.findViewById(R.id.txt_verse_num);
        mItemBibleVersion = (GeneralRowItem) rootView.findViewById(R.id.item_bible_version);
        mItemBibleVersion.setSelectedTitle(Versification.getInstance().getCurrentBibleTranslationId());
        mItemBibleVersion.setOnClickListener(this);
        mItemSelectCategory = (GeneralRowItem) rootView.findViewById(R.id.item_select_collection);
        mItemSelectCategory.setSelectedTitle(getString(R.string.edit_verse_uncategorized));
        mItemSelectCategory.setOnClickListener(this);
        cbMemEntireChapter = (GeneralRowCbItem) rootView.findViewById(R.id.cb_mem_entire_chap);
        cbMemEntireChapter.setSwitchListener(this);
        cbSplitVerses = (GeneralRowCbItem) rootView.findViewById(R.id.cb_split_verses);
        cbSplitVerses.setSwitchListener(this);
        txtAddVerses = (TextView) rootView.findViewById(R.id.txt_add_verses);
        txtAddVerses.setOnClickListener(this);
        txtAddMemorize = (TextView) rootView.findViewById(R.id.txt_add_memorize);
        txtAddMemorize.setOnClickListener(this);
        // One selected verse uses the singular label; any other count, including zero, uses the
        // plural.
        txtAddVerses.setText("+ " + getString(mCount == 1 ? R.string.bible_add_verse_one : R.string.bible_add_verse_plural));
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_verses);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        setTitle(getString(R.string.add_verses));
        // Runs on every view creation, so a result returned from the Bible or collection screen is
        // applied when this screen is shown again; the host must be an ActivityMain.
        setSelectedCategories(((ActivityMain) getActivity()));
        return rootView;
    }

    /**
     * Applies the result passed back from the bible or category list screen
     */
    private void setSelectedCategories(ActivityMain m) {
        // The map holds either a "bible" key with a translation name, or category GUIDs under the
        // keys "0", "1" and so on.
        HashMap h = (HashMap) m.getDataReceived();
        // With no returned data, only the verses for the current translation are loaded and the
        // title is built.
        if (h == null || h.isEmpty()) {
            loadVerse(Versification.getInstance().getCurrentBibleTranslationId());
            setVerseTitle();
            return;
        }
        Object versionName = h.get("bible");
        if (versionName != null) {
            selectBible((String) versionName);
        } else {
            // Several categories replace the list in key order, and the row title shows the count,
            // for example 3 gives "3 " followed by the collections string.
            if (h.size() > 1) {
                mItemSelectCategory.setSelectedTitle(String.valueOf(h.size()) + " " + getString(R.string.bible_collections));
                mSelectedCat.clear();
                for (int i = 0; i < h.size(); i++) {
                    mSelectedCat.add(i, (String) h.get(String.valueOf(i)));
                }
            } else if (h.size() == 1) {
                // A single category is resolved to its name; the name "Uncategorized" resets the
                // list to the empty GUID and restores the default title.
                String categoryTitle = Query.SELECT("CategoryName")
                        .FROM("Categories")
                        .WHERE("CategoryGuid", (String) h.get("0")).ExecuteString(context);
                if (!categoryTitle.equalsIgnoreCase("Uncategorized")) {
                    //update category list
                    for (int i = 0; i < mSelectedCat.size(); i++) {
                        if (mSelectedCat.get(i).equalsIgnoreCase(Utilities.getEmptyGuid())) {
                            mSelectedCat.remove(i);
                            break;
                        }
                    }
                    mSelectedCat.clear();
                    for (int i = 0; i < h.size(); i++) {
                        mSelectedCat.add(i, (String) h.get(String.valueOf(i)));
                    }
                    mItemSelectCategory.setSelectedTitle(categoryTitle);
                } else {
                    mSelectedCat.clear();
                    mSelectedCat.add(Utilities.getEmptyGuid());
                    mItemSelectCategory.setSelectedTitle(getString(R.string.edit_verse_uncategorized));
                }
            }
        }
        // In the "bible" case this load uses the current translation, and a second loadVerse with
        // the chosen version follows when its chapter finishes loading.
        loadVerse(Versification.getInstance().getCurrentBibleTranslationId());
        setVerseTitle();
        // Hands the activity an empty map once the returned data has been applied.
        m.onDataReceived(new HashMap<String, Object>());
    }

    /**
     * Select Particular Bible
     */
    private void selectBible(String version) {
        mItemBibleVersion.setSelectedTitle(version);
        String cachedFolder = version.toLowerCase();
        cachedFolder.equalsIgnoreCase("kjv");
        // The chapter is loaded only when a local folder named after the lowercased version
        // exists; otherwise only the row title changes.
        if ((new File(Utilities.getDocDirectoryPath(context, cachedFolder))).exists()) {
            loadBibleChapter(version);
        }
    }

    /**
     * Load Particular Bible Chapter
     */
    private void loadBibleChapter(String version) {
        // Loads the current book and chapter for the given version asynchronously; the callback
        // keeps the chapter text and reloads the verses for that version.
        Versification.getInstance().loadBibleChapter(version, Versification.getInstance().getCurrentBibleBookIndex(), Versification.getInstance().getCurrentBibleChapter(), null, new VersificationListener() {
            @Override
            public void onComplete(final SpannableStringBuilder chapterText, final HashMap<String, HashMap<String, Object>> mapVerses, final HashMap<String, List<ChapterParser.Note>>
                    notes) {
                mSpannableChapter = chapterText;
                loadVerse(version);
            }
        });
    }

    /**
     * Load verse from db
     */
    private void loadVerse(final String version) {
        // The queries run in doInBackGround and the view work in onResultReceived, so the adapter
        // is only created after verseText and rsCategories are filled.
        mVerseTask = new DbHandlerTask<>(new DbHandlerTask.CallBacks<String>() {
            @Override
            public String doInBackGround() {
                targetTranslationId = version;
                // The version must be a key of bibleTranslations, since its abbreviation is read
                // without a check.
                Versification.BibleTranslation bibleTranslation = Versification.getInstance().bibleTranslations().get(version);
                mBibleVersion = bibleTranslation.mAbbreviation;
                loadVerseText();
                loadCollections();
                // The BibleId value stored for this abbreviation must parse as an integer.
                mBibleId = Integer.valueOf(Query.SELECT("BibleId").FROM("Bibles").WHERE("Abbreviation", bibleTranslation.mAbbreviation).ExecuteString(context));
                return null;
            }

            @Override
            public void onResultReceived(String result) {
                mRecyclerView.setAdapter(mVerseAdapter = new VerseAdapter());
                // The split switch is checked and shown only when setVerseTitle found the selected
                // verses consecutive.
                cbSplitVerses.checkSwitch(bSetIsSequential);
                cbSplitVerses.setVisibility(bSetIsSequential ? View.VISIBLE : View.GONE);
            }
        });
        mVerseTask.execute();
    }

    /**
     * Load verse text of the current chapter from the db
     */
    private void loadVerseText() {
        // A new list is built on every load, so verses of an earlier translation do not remain.
        verseText = new ArrayList<>();
        for (Record r : Query.SELECT("VerseText").FROM("BibleSearch").WHERE("BookIndex", String.valueOf(Versification.getInstance().getCurrentBibleBookIndex()))
                .AND("chapterNumber", String.valueOf(Versification.getInstance().getCurrentBibleChapter()))
                .AND("translationId", Versification.getInstance().getCurrentBibleTranslationId())
                .ORDERBY("VerseNumber")
                .ExecuteRecordset(context).Rows) {
            // Trims, collapses runs of two or more whitespace characters to one space, strips one
            // leading and one trailing straight or curly double quote, and turns the remaining
            // curly quotes into straight ones; "“Jesus  wept.”" becomes "Jesus wept.".
            verseText.add(r.getData(0).trim().replaceAll("\\s{2,}", " ").replaceAll("^[\"\u201c\u201d]|[\"\u201c\u201d]$", "").replaceAll("[\u201c\u201d]", "\""));
        }
    }

    private void loadCollections() {
        // A child category is shown as "Parent -> Child". Sequencer is 1 on every row, so the
        // order comes from the sort below.
        rsCategories = Query.SELECT("CategoryGuid, " +
                "CASE WHEN ParentCategoryGuid = '' OR ParentCategoryGuid IS NULL THEN CategoryName" +
                " ELSE (SELECT CategoryName FROM Categories WHERE CategoryGuid = a.parentCategoryGuid) || ' -> ' || CategoryName END AS CategoryName" +
                ", 1 AS Sequencer")
                .FROM("categories a")
                .WHERE("Deleted", "0")
                .AND("UserName", Utilities.getUserName(context))
                .ORDERBY("Sequencer")
                .ExecuteRecordset(context);

        // Secondary strength compares base letters and accents but ignores case, so "psalms" and
        // "Psalms" sort as equal.
        Comparator<Record> comparator = new Comparator<Record>() {
            @Override
            public int compare(Record lhs, Record rhs) {
                Collator col = Collator.getInstance(Locale.US);
                col.setStrength(Collator.SECONDARY);
                return col.compare(lhs.getData(1), rhs.getData(1));
            }
        };
        Collections.sort(rsCategories.Rows, comparator);
        // The special rows are added after sorting so "NEW" stays first and the uncategorized row
        // stays last.
        rsCategories.addRecord(0);
        rsCategories.addData(0, "categoryguid", "NEW");
        rsCategories.addData(0, "categoryname", context.getString(R.string.bible_create_new_collection));
        rsCategories.addRecord();
        rsCategories.addData("categoryguid", Utilities.getEmptyGuid());
        rsCategories.addData("categoryname", context.getString(R.string.bible_item_uncat));
    }

    /**
     * Save particular verse in memory
     *
     * @return the saved verse guid, or null if nothing was saved
     */
    public String saveVerse(int start, int limit, String verseText) {
        // Builds one record for verses start to limit of the current book and chapter; start equal
        // to limit gives a single verse.
        MemoryVerse p = new MemoryVerse(context);
        p.RefBook = Versification.getInstance().getCurrentBibleBookName();
        p.RefChapter = String.valueOf(Versification.getInstance().getCurrentBibleChapter());
        p.RefVerseStart = String.valueOf(start);
        String ve = String.valueOf(limit);
        p.RefVerseEnd = ve.equals("") ? p.RefVerseStart : ve;
        p.IsPublic = "0";
        p.Deleted = "0";
        p.Memorized = "0";
        p.UserName = ScriptureBrain.getInstance(getActivity()).sUserName;
        p.VerseText = verseText.trim();
        p.BibleId = String.valueOf(mBibleId);

        // If any part of the reference is empty, an alert is shown and nothing is saved.
        if (p.RefBook.toString().equals("") || p.RefChapter.toString().equals("") || p.RefVerseStart.toString().equals("") || p.RefVerseEnd.toString().equals("")) {
            new AlertStacked(context)
                    .setTitle(R.string.edit_verse_ref_req)
                    .setMessage(R.string.edit_verse_ref_req_msg_2)
                    .setPositiveButton(android.R.string.ok, null).show();
            return null;
        } else {

            // Without a license the range size end - start + 1 is added to the stored total; 48
            // stored plus verses 3 to 5 gives 51, which is over 50, so the upgrade dialog is shown
            // and null returned.
            if (!Utilities.isLicensed(context)) {

                ScriptureBrain brain = ScriptureBrain.getInstance(context);
                int vCount = brain.getTotalVerseCount();

                int verseCount = (Integer.parseInt(p.RefVerseEnd.toString()) - Integer.parseInt(p.RefVerseStart.toString()) + 1);
                if (vCount + verseCount > 50) {
                    new AlertStacked(context)
                            .setTitle(R.string.edit_verse_upgrade)
                            .setMessage(getString(R.string.edit_verse_upgrade_msg_2).replace("~placeholder1~", Integer.toString(Utilities.getMaxFreeVerses())))
                            .setPositiveButton(R.string.edit_verse_upgrade_btn, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Utilities.transact(new FragSubscriptionUpgrade());
                                }
                            }).setNeutralButton(R.string.edit_verse_upgrade_no, null).setCancelable(true).show();
                    return null;
                }
            }
        }

        // The GUID returned by save is needed before the category links can be written.
        p.MemoryVerseGUID = p.save();
        // Guarantees at least one link, to the uncategorized GUID.
        if (mSelectedCat.isEmpty()) mSelectedCat.add(Utilities.getEmptyGuid());
        // Writes one link row per selected category, each with display index 0.
        for (String aMSelectedCat : mSelectedCat) {
            MemoryVersesXCategory mvxc = new MemoryVersesXCategory(context);
            mvxc.CategoryGUID = aMSelectedCat;
            mvxc.MemoryVerseGUID = p.MemoryVerseGUID;
            mvxc.DisplayIndex = "0";
            mvxc.save();
        }
        Preferences.putString("LastBookName", p.RefBook);
        Preferences.putInt("BibleId", Integer.parseInt(String.valueOf(mBibleId)));
        return p.MemoryVerseGUID.toString();
    }

    /**
     * Returns the GUID of the first verse that saved; a loop keeps calling saveVerse after a null,
     * so each refused verse can show its own alert.
     */
    private String addVerses() {
        String verseGuid = null;
        if (bAddAsIndividualVerses) {
            if (mMemorizeEntireChapter) {
                // i runs from 1 to the chapter size, matching verse i to text index i - 1.
                for (int i = 1; i < verseText.size() + 1; i++) {
                    String vGuid = saveVerse(i, i, verseText.get(i - 1));
                    verseGuid = (verseGuid == null) ? vGuid : verseGuid;
                }
            } else {
                for (int j : selectedVerses) {
                    String vGuid = saveVerse(j, j, verseText.get(j - 1));
                    verseGuid = (verseGuid == null) ? vGuid : verseGuid;
                }
            }
        } else {
            // Saves one combined verse whose range covers the whole chapter, or runs from the first
            // to the last selected number. This relies on the list being in ascending order.
            verseGuid = mMemorizeEntireChapter ? saveVerse(1, verseText.size(), this.getCombineVerseText())
                    : saveVerse(selectedVerses.get(0), selectedVerses.get(selectedVerses.size() - 1), this.getCombineVerseText());
        }
        // This screen is popped whether or not any verse was saved.
        BottomNavigationController.getInstance().popFragment();
        return verseGuid;
    }

    /**
     * Add verse to memory and navigate to memorize
     */
    public void addMemorizeVerses() {
        // After saving, the main menu item 1 is selected and the first collection is opened on the
        // first saved verse.
        String verseGuid = addVerses();
        if (context instanceof ActivityMain) {
            ((ActivityMain) context).onMainMenuItemClicked(1);
        }
        Fragment fragment = new FragCollectionViewer();
        Bundle args = new Bundle();
        args.putString("collectionGuid", mSelectedCat.get(0));
        args.putString("verseGuid", verseGuid);
        // With one collection the row title already holds its name; otherwise the name of the
        // first GUID is queried.
        if (mSelectedCat.size() == 1)
            args.putString("CategoryName", mItemSelectCategory.getSelectedTitle());
        else {

            String categoryTitle = Query.SELECT("CategoryName")
                    .FROM("Categories")
                    .WHERE("CategoryGuid", mSelectedCat.get(0)).ExecuteString(context);
            args.putString("CategoryName", categoryTitle);
        }

        args.putBoolean("is_context_review", true);
        fragment.setArguments(args);
        BottomNavigationController.getInstance().pushFragment(fragment);
    }

    /**
     * Set verse title
     */
    private void setVerseTitle() {
        // Starts as "Book chapter:" and appends ranges; [3, 4, 5, 8] gives "3-5, 8" and clears
        // bSetIsSequential, while [1, 2] gives "1-2".
        verseRangeTitle = new StringBuilder(Versification.getInstance().getCurrentBibleBookName().concat(" ").concat(String.valueOf(Versification.getInstance().getCurrentBibleChapter())).concat(":"));
        if (mMemorizeEntireChapter) {
            verseRangeTitle.append("1-");
            verseRangeTitle.append(verseText.size());
        } else {
            Integer prevVal = -1;
            for (int i = 0; i < selectedVerses.size(); i++) {
                Integer val = selectedVerses.get(i);
                // A number one above the previous extends a range: a single "-" is added, and the
                // number is written only if it ends the list.
                if (val == prevVal + 1) {
                    if (verseRangeTitle.toString().charAt(verseRangeTitle.length() - 1) != '-') {
                        verseRangeTitle.append("-");
                    }
                    if (i == selectedVerses.size() - 1) {
                        verseRangeTitle.append(val);
                    }
                } else if (verseRangeTitle.toString().charAt(verseRangeTitle.length() - 1) == '-') {
                    bSetIsSequential = false;
                    verseRangeTitle.append(prevVal);
                    verseRangeTitle.append(", ");
                    verseRangeTitle.append(val);
                } else {
                    // Any gap after the first number marks the selection as not consecutive.
                    if (i != 0)
                        bSetIsSequential = false;
                    verseRangeTitle.append((i == 0 ? "" : ", "));
                    verseRangeTitle.append(val);
                }
                prevVal = val;
            }
        }
        txtVerseNum.setText(verseRangeTitle);
    }

    @Override
    public void onSwitchChecked(int id, boolean on) {
        switch (id) {
            case R.id.cb_mem_entire_chap:
                if (on) {
                    cbSplitVerses.setVisibility(View.VISIBLE);
                    cbSplitVerses.checkSwitch(on);
                } else {
                    cbSplitVerses.checkSwitch(on);
                    cbSplitVerses.setVisibility(bSetIsSequential ? View.VISIBLE : View.GONE);
                }
                mMemorizeEntireChapter = on;
                setVerseTitle();
                // One row per chapter verse when the whole chapter is on, otherwise one row.
                mCount = on ? verseText.size() : 1;
                break;
            case R.id.cb_split_verses:
                // Split on gives one row per verse of the chapter or of the selection; split off
                // gives the single combined row.
                if (on && cbMemEntireChapter.isChecked())
                    mCount = verseText.size();
                else if (on) {
                    mCount = selectedVerses.size();
                } else {
                    mCount = 1;
                }
                bAddAsIndividualVerses = on;
                break;
            default:
                break;
        }
        // The adapter is null until the background load finishes.
        if (null != mVerseAdapter) mVerseAdapter.notifyDataSetChanged();
    }

    /**
     * Joins texts with single spaces, either the whole chapter or the selected verses in list
     * order.
     */
    public String getCombineVerseText() {
        StringBuilder verseText = new StringBuilder();
        if (mMemorizeEntireChapter) {
            verseText.append(TextUtils.join(" ", this.verseText));
        } else {
            for (int j : selectedVerses) {
                if (verseText.length() > 0) {
                    verseText.append(" ");
                }
                verseText.append(this.verseText.get(j - 1));
            }
        }
        return verseText.toString();
    }

    @Override
    public void onClick(View view) {
        // The two add buttons return at once; the other rows push a list screen whose choice comes
        // back through setSelectedCategories.
        int id = view.getId();
        STFragment fragment = null;
        switch (id) {
            case R.id.txt_add_verses:
                addVerses();
                return;
            case R.id.txt_add_memorize:
                addMemorizeVerses();
                return;
            case R.id.item_bible_version:
                fragment = new BibleListFragment();
                Bundle args = new Bundle();
                args.putInt("from", 1);
                fragment.setArguments(args);
                break;
            case R.id.item_select_collection:
                fragment = new CategoryListFragment();
                args = new Bundle();
                // The current category rows are passed so the list screen can show them without
                // another query.
                args.putSerializable("cat", rsCategories);
                fragment.setArguments(args);
                break;
        }
        BottomNavigationController.getInstance().pushFragment(fragment);
    }

    /**
     * Adapter for the verse list
     */
    class VerseAdapter extends RecyclerView.Adapter<VerseAdapter.VerseViewHolder> {


        @Override
        public VerseAdapter.VerseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VerseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_verse, parent, false));
        }

        @Override
        public void onBindViewHolder(VerseAdapter.VerseViewHolder holder, int position) {
            // In split mode a row's position is the verse index for the whole chapter, or an index
            // into selectedVerses otherwise; in combined mode the single row shows the range title
            // and the joined text.
            if (bAddAsIndividualVerses) {
                if (mMemorizeEntireChapter) {
                    holder.txtTitle.setText(Versification.getInstance().getCurrentBibleBookName().concat(" ").concat(String.valueOf(Versification.getInstance().getCurrentBibleChapter())).concat(":").concat(String.valueOf(position + 1)));
                    holder.txtDetail.setText(verseText.get(position));
                } else {
                    int vNum = selectedVerses.get(position);
                    holder.txtTitle.setText(Versification.getInstance().getCurrentBibleBookName().concat(" ").concat(String.valueOf(Versification.getInstance().getCurrentBibleChapter())).concat(":").concat(String.valueOf(vNum)));
                    holder.txtDetail.setText(verseText.get(vNum - 1));
                }
            } else {
                holder.txtTitle.setText(verseRangeTitle);
                holder.txtDetail.setText(getCombineVerseText());
            }
        }

        @Override
        public int getItemCount() {
            // mCount must match the current mode's data size, since binding indexes verseText and
            // selectedVerses by position.
            return mCount;
        }

        class VerseViewHolder extends RecyclerView.ViewHolder {
            private TextView txtTitle, txtDetail;

            public VerseViewHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txt_title);
                txtDetail = itemView.findViewById(R.id.txt_verse_text);
            }
        }
    }
}
