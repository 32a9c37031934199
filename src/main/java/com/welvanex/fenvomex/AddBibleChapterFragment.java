/*
 * Screen for picking a Bible book, chapter and version, then creating a new collection named after
 * the chosen book and chapter. Picker screens are opened from onClick. Their results come back
 * through the activity's received-data map, which init reads each time the view is built. onPause
 * and onSaveInstanceState store the current selection so init can restore it. Adding saves a
 * Category and a UsersXCategory link, broadcasts the change, then opens the verse editor with the
 * chapter preselected; in the group flow this happens only after a sync and a successful group
 * add.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.CommunicationCallBack;
import com.welvanex.GeneralRowItem;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.dal.Category;
import com.welvanex.dal.UsersXCategory;
import com.welvanex.fab_menu.FabMenu;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.util.Map;

public class AddBibleChapterFragment extends STFragment implements View.OnClickListener {
    private Context mContext;
    private GeneralRowItem itemBook, itemChapter, itemVersion;
    private Button btnAddChapter;
    private Recordset rsGroups, rsBibleVersions;
    private FabMenu mFlFabItems;
    private ListView mGroupList;
    /**
     * mGroupAccessCode stays null unless supplied in the arguments; a non-null value selects the
     * group flow in addChapter and is forwarded to the verse editor.
     */
    private String mGroupID, mGroupAccessCode, mParentCategoryGuid;
    private CommunicationCallBack mCommunicationCallBack;
    /**
     * The initial mBibleId is replaced from preferences in init before any other use.
     */
    private String version, book, chapter, mBibleId = "O";

    /**
     * Creates a new instance for the given parent collection and group.
     */
    public static AddBibleChapterFragment newInstance(String parentCategoryGuid, String groupAccessCode, String GroupId) {
        // Packs the three values under the keys that onCreate reads back; a null groupAccessCode
        // keeps the fragment in the non-group flow.
        AddBibleChapterFragment frag = new AddBibleChapterFragment();
        Bundle args = new Bundle();
        args.putString("categoryGuid", parentCategoryGuid);
        args.putString("groupAccessCode", groupAccessCode);
        args.putString("GroupId", GroupId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Arguments can be missing when the fragment is created without newInstance, in which case
        // all three fields stay null.
        Bundle args = getArguments();
        if (args != null) {
            mParentCategoryGuid = args.getString("categoryGuid");
            mGroupAccessCode = args.getString("groupAccessCode", null);
            mGroupID = args.getString("GroupId");
        }
        setTitle(getString(R.string.add_chapter_title));
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.fragment_add_bible_chapter, container, false);
        v = init(v,savedInstanceState);
        return v;
    }

    private View init(View v, Bundle savedInstanceState) {
        mContext = getContext();

        btnAddChapter = (Button)v.findViewById(R.id.btn_add_chapter);
        btnAddChapter.setOnClickListener(this);

        itemBook = (GeneralRowItem)v.findViewById(R.id.item_book);
        itemBook.setOnClickListener(this);

        itemChapter = (GeneralRowItem)v.findViewById(R.id.item_chapter);
        itemChapter.setOnClickListener(this);

        itemVersion = (GeneralRowItem)v.findViewById(R.id.item_version);
        itemVersion.setOnClickListener(this);

        // get bible versions from the db
        rsBibleVersions = Query.SELECT("BibleId, Translation, Abbreviation")
                .FROM("Bibles")
                .WHERE("Translation", "<>", "Other")
                .ORDERBY("Translation")
                .ExecuteRecordset(mContext);

        // check if a prefered BibleId has been set
        mBibleId = String.valueOf(Preferences.getInt("BibleId", 5));
        // With no stored preference mBibleId starts as "5", the verse editor's default. A stored 8
        // is mapped to "0".
        if (mBibleId.equalsIgnoreCase("8")) mBibleId = "0";

        // set the default bible version using existing preference
        String abbreviation = "";
        if (!TextUtils.isEmpty(mBibleId)) {
            abbreviation = rsBibleVersions.getDataForKey(mBibleId, "Abbreviation");
        }

        // Only a non-empty abbreviation is shown. Otherwise the version item keeps its initial
        // title and mBibleId is not written to it.
        if (!TextUtils.isEmpty(abbreviation)){
            itemVersion.setSelectedTitle(abbreviation);
            itemVersion.setSelectedId(mBibleId);
        }

        // Saved state wins over arguments. The arguments hold the selection written by onPause,
        // which covers a view rebuilt with no saved state. In both cases a missing bibleId keeps
        // the preference-derived value.
        if (savedInstanceState != null){
            book = savedInstanceState.getString("book");
            version = savedInstanceState.getString("version");
            chapter = savedInstanceState.getString("chapter");
            mBibleId = savedInstanceState.getString("bibleId", mBibleId);
        }else if (getArguments() != null){
            Bundle extras = getArguments();
            book = extras.getString("book");
            version = extras.getString("version");
            chapter = extras.getString("chapter");
            mBibleId = extras.getString("bibleId", mBibleId);
        }

        // If any of the three is missing, only the chapter is reset to "1". The book keeps its
        // initial title and the version keeps the preference abbreviation set above; for example,
        // a first open with no stored values shows chapter 1 and the preferred version.
        if (TextUtils.isEmpty(book) || TextUtils.isEmpty(chapter) || TextUtils.isEmpty(version)){
            itemChapter.setSelectedTitle(chapter = "1");
        }else {
            itemBook.setSelectedTitle(book);
            itemVersion.setSelectedTitle(version);
            itemChapter.setSelectedTitle(chapter);
        }

        if (getActivity() != null) {
            // Results from the picker screens arrive in the activity's shared data map. Only one
            // key is applied per build, checked in the order ChapterNumber, BibleVersion, Book.
            // The cast requires the host activity to be ActivityMain.
            Map<String, Object> data = ((ActivityMain) getActivity()).getDataReceived();
            Object objChapter = data.get("ChapterNumber");
            if (objChapter != null) {
                // The local variable shadows the field, so the field is updated through
                // this.chapter.
                String chapter = (String) objChapter;
                itemChapter.setSelectedTitle(this.chapter = chapter);
            }else if (data.get("BibleVersion") != null) {
                itemVersion.setSelectedTitle(version = (String) data.get("BibleVersion"));
                // The picked version also carries its BibleId, which replaces mBibleId and is
                // later passed to the verse editor.
                mBibleId = (String)data.get("BibleId");
            }else {
                Object objBook = data.get("Book");
                if (objBook != null) {
                    // The book arrives as a Record, and only its BookName column is used.
                    Record recBook = (Record) objBook;
                    itemBook.setSelectedTitle(book = recBook.getData("BookName"));
                }
            }
        }

        return v;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    @Override
    public void onPause() {
        super.onPause();
        // keep the current selection in the arguments
        Bundle args = getArguments();
        if (args != null){
            args.putString("book", itemBook.getSelectedTitle());
            args.putString("version", itemVersion.getSelectedTitle());
            args.putString("chapter", itemChapter.getSelectedTitle());
            args.putString("bibleId", mBibleId);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("book", itemBook.getSelectedTitle());
        outState.putString("version", itemVersion.getSelectedTitle());
        outState.putString("chapter", itemChapter.getSelectedTitle());
        // These keys match the ones init reads first, so a restored fragment keeps its book,
        // version, chapter and BibleId.
        outState.putString("bibleId", mBibleId);
    }
    @Override
    public void onClick(View v) {
        Fragment fragment = null;
        // Each row opens a picker screen through Utilities.transact. The add button does its work
        // in addChapter and leaves fragment null when transact is reached.
        switch (v.getId()){
            case R.id.item_book:
                fragment = new BooksOfBibleFragment();
                break;
            case R.id.item_version:
                fragment = new CollectionFoldersFragment();
                Bundle argVersion = new Bundle();
                argVersion.putSerializable("Folders", rsBibleVersions);
                // The version list is passed with isFolders 2 and the chapter list with 1, both to
                // the same CollectionFoldersFragment class.
                argVersion.putInt("isFolders", 2);
                fragment.setArguments(argVersion);
                break;
            case R.id.item_chapter:
                // If the book row still shows the tap hint, no book has been chosen, so a dialog
                // is shown and no picker opens.
                if (itemBook.getSelectedTitle().equalsIgnoreCase(getString(R.string.add_chapter_hint_tap))){
                    new AlertStacked(mContext)
                    .setTitle(R.string.edit_verse_select_book)
                    .setMessage(R.string.add_chapter_dialog_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
                    return;
                }
                fragment = new CollectionFoldersFragment(); Bundle argChapters = new Bundle();
                Recordset rsChapters = new Recordset();
                // The chapter count is looked up by the displayed book name.
                int totalChapters = Utilities.getChapterCount().get(itemBook.getSelectedTitle()); // get total chapters
                rsChapters.addColumn("CategoryName");
                // Builds one CategoryName row per chapter, numbered from 1; for a book with 3
                // chapters the rows are "1", "2", "3".
                for (int count = 0; count < totalChapters; count++){
                    rsChapters.addRecord();
                    rsChapters.addData("CategoryName", String.valueOf(count + 1));
                }
                argChapters.putSerializable("Folders", rsChapters);
                argChapters.putInt("isFolders", 1);
                fragment.setArguments(argChapters);
                break;
            case R.id.btn_add_chapter:
                addChapter();
                break;
        }
        Utilities.transact(fragment);
    }
    private void addChapter(){
        // Same book check as the chapter row, so no collection is saved until a book is chosen.
        if (itemBook.getSelectedTitle().equalsIgnoreCase(getString(R.string.add_chapter_hint_tap))){
            new AlertStacked(mContext)
            .setTitle(R.string.edit_verse_select_book)
            .setMessage(R.string.add_chapter_dialog_msg)
            .setPositiveButton(android.R.string.ok, null)
            .show();
            return;
        }

        final Category category = new Category(mContext);
        // The collection name joins the two displayed titles with a space; for example, book
        // "John" and chapter "3" give "John 3".
        category.CategoryName = itemBook.getSelectedTitle().concat(" ").concat(itemChapter.getSelectedTitle());
        category.ParentCategoryGUID = mParentCategoryGuid;
        category.IsPublic = "0";
        category.UserName = Utilities.getUserName(mContext);
        // save returns the new collection's GUID, which is used for the user link, the group add
        // and the verse editor.
        final String newCatGuid = category.save();
        String newCatName = category.CategoryName.toString();

        UsersXCategory usersXCategory = new UsersXCategory(mContext);
        usersXCategory.UserName = Utilities.getUserName(mContext);
        usersXCategory.CategoryGUID = newCatGuid;
        usersXCategory.save();

        // Notifies local listeners that collections changed; this is sent before either navigation
        // path.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("msgCollectionEdited"));

        // from the Group flow, sync first, then add the collection to the group and import the chapter
        if (mGroupAccessCode != null){
            // The group add runs only inside the sync's callback. If the group add reports
            // failure, this fragment stays open and no chapter is imported.
            ScriptureBrain.getInstance(mContext).syncDB(mContext, new Runnable() {
                @Override
                public void run() {
                    Utilities.addCollectionToGroupAsync(mContext, mGroupAccessCode, Utilities.getUserName(mContext), newCatGuid, new Utilities.ISendCompleteStatus() {
                        @Override
                        public void onComplete(boolean status) {
                            if (status) {
                                BottomNavigationController.getInstance().popFragment();
                                importChapter(newCatGuid);
                            }
                        }
                    });
                }
            });
        } else {
            // go to new collection, and import new chapter
            BottomNavigationController.getInstance().popFragment();

            FragCollectionViewer newFrag = new FragCollectionViewer();
            Bundle args = new Bundle();
            args.putString("collectionGuid", newCatGuid);
            args.putString("CategoryName", newCatName);
            newFrag.setArguments(args);
            // The collection viewer is pushed first, so the verse editor pushed by importChapter
            // sits on top of it.
            BottomNavigationController.getInstance().pushFragment(newFrag);
            importChapter(newCatGuid);
        }
    }
    private void importChapter(String newCatGuid){
        // open the verse editor to import the selected chapter into the new collection
        FragEditVerseNew fragEditVerse = new FragEditVerseNew(); Bundle args = new Bundle();
        args.putInt("from", 4);
        args.putString("autoLoadChapterBook", itemBook.getSelectedTitle());
        args.putBoolean("autoLoadChapter", true);
        // The autoLoad keys describe the chapter to preload: the book name, its index from
        // Versification and the chapter number, all taken from the displayed titles.
        args.putInt("autoLoadBookIndex", Versification.getInstance().getBibleBookIndex(itemBook.getSelectedTitle()));
        args.putString("autoLoadChapterNumber", itemChapter.getSelectedTitle());

        // pass the selected Bible version
        args.putString("autoLoadBibleId", mBibleId);
        Log.d("Chapter_cat", newCatGuid);
        args.putString("categoryGuid", newCatGuid);
        // An empty access code is passed outside the group flow, so the key is always present.
        args.putString("access_code", mGroupAccessCode != null ? mGroupAccessCode : "");
        fragEditVerse.setArguments(args);

        // The chosen book is stored as LastBookName before the editor opens.
        Preferences.putString("LastBookName", itemBook.getSelectedTitle());
        BottomNavigationController.getInstance().pushFragment(fragEditVerse);
    }
}
