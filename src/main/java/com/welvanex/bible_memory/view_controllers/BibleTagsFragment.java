/*
 * Lists the user's Bible tags from the BibleTags table with each tag's verse count, and either
 * opens a tag's verses or toggles the tag on one verse, depending on the fragment arguments.
 * onCreate reads the verse and the mode, init builds the list, and onResume reloads the tags
 * through a background DbHandlerTask. That task's result replaces the shared Recordset rs, which
 * the adapter reads directly. A tap in verse mode inserts a tag-to-verse link or flips its Deleted
 * flag, then reloads. A sort mode, switched from the options menu, enables dragging in the touch
 * callback; Done writes the current row order of rs back as DisplayIndex.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.DbHandlerTask;
import com.welvanex.RecyclerItemClickListener;
import com.welvanex.TagTouchHelperCallBack;
import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.Query;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Record;
import com.welvanex.fenvomex.Recordset;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the add button and, through the adapter, for every row and every
 * row's edit icon.
 */
public class BibleTagsFragment extends STFragment implements View.OnClickListener, RecyclerItemClickListener {
    private Context mContext;
    private RecyclerView mRecyclerView;
    private View mFabMenu;
    private TagsAdapter mTagsAdapter;
    /**
     * Verse whose tag links are counted, inserted and toggled, and which is handed to the tag
     * editor when a new tag is created.
     */
    private Versification.VerseReference mSelectedVerse;
    /**
     * Shared with the ItemTouchHelper built in init; drag stays disabled except while
     * prepForSort(true) is in effect.
     */
    TagTouchHelperCallBack callBack;

    private Recordset rsNotes = new Recordset();
    private Recordset rsBookChapterCounts = new Recordset();

    private List<String> tags;

    /**
     * True means browse mode, where rows open a tag's verses; false means verse mode, where rows
     * toggle the tag on mSelectedVerse and show a check icon.
     */
    private boolean showTagVerses = false;

    /**
     * The keys "stored_verse" and "show_verses" must match the ones onCreate reads back.
     */
    public static Fragment newInstance(Versification.VerseReference verse, boolean showTagVerses){
        Fragment frag = new BibleTagsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("stored_verse", verse);
        bundle.putBoolean("show_verses", showTagVerses);
        frag.setArguments(bundle);
        return frag;
    }

    private ArrayList<Integer> arrRecordIndex =  new ArrayList<Integer>();
    /**
     * Rows currently shown; replaced as a whole on every load, and read by position both in the
     * adapter and in the click handlers.
     */
    private Recordset rs = new Recordset();
    /**
     * Decides which menu onCreateOptionsMenu builds: the sort menu, or a single Done action.
     */
    private boolean mIsSorting;
    /**
     * Keeps the automatic jump to the tag editor, made when no tags exist, to once per fragment
     * instance, even though every resume reloads.
     */
    private boolean loaded = false;

    public BibleTagsFragment(){
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the verse stays null and verse mode stays on, but the verse-mode query
        // reads the verse's fields, so callers need newInstance with a verse whenever show_verses
        // is false.
        if(getArguments() != null){
            mSelectedVerse = (Versification.VerseReference)getArguments().getSerializable("stored_verse");
            showTagVerses = getArguments().getBoolean("show_verses", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return init(inflater.inflate(R.layout.fragment_bible_tags, container, false));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // prepForSort calls invalidateOptionsMenu, so this runs again each time sorting starts or
        // ends.
        if(!mIsSorting) {
            inflater.inflate(R.menu.menu_bible_tag_sort, menu);
        }else{
            MenuItem item = menu.add(Menu.NONE, 10,0, R.string.done);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            item.setActionView(R.layout.menu_item);
            // Clicks on a custom action view do not reach onOptionsItemSelected, so the Done text
            // view gets its own listener, which ends the sort.
            TextView btnDone = (TextView) item.getActionView();
            btnDone.setText(item.getTitle());
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortCompleted();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.action_sort_tags){
            Toast.makeText(mContext, "sort tag", Toast.LENGTH_SHORT).show();
            prepForSort(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs the hosting activity to be ActivityMain, because of the cast below; setHasOptionsMenu
     * is what makes the menu callbacks above run.
     */
    private View init(View view){
        mContext = getContext();

        mFabMenu = view.findViewById(R.id.btn_add);
        mFabMenu.setOnClickListener(this);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.rv_tags);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);

        mTagsAdapter = new TagsAdapter();
        mTagsAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(mTagsAdapter);

        ((ActivityMain)getActivity()).showToolbar();
        setHasOptionsMenu(true);
        setTitle(getString(R.string.tag_title));

        // Dragging starts switched off and is toggled only by prepForSort and sortCompleted.
        callBack = new TagTouchHelperCallBack(ItemTouchHelper.UP);
        callBack.enableDrag(false);
        ItemTouchHelper helper = new ItemTouchHelper(callBack);
        helper.attachToRecyclerView(mRecyclerView);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume brings in changes made in the editor or verse screens pushed
        // on top of this one.
        loadBibleTags();
    }

    // escapes single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, it''s is produced from it's, so a user name containing a quote stays inside
        // the '...' literal it is pasted into.
        return value == null ? null : value.replace("'", "''");
    }

    private void loadBibleTags(){

        DbHandlerTask<Recordset> task = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Recordset>() {
            @Override
            public Recordset doInBackGround() {

                String tagSelected = "";

                // In verse mode, adds a Selected column that counts this tag's non-deleted links
                // to the chosen verse; in browse mode the column is left out, and the binder then
                // hides the check icon because the value is empty.
                if(!showTagVerses){
                    tagSelected = "(SELECT COUNT(*) FROM BibleTagsXVerses b WHERE b.UserName = '"+
                            escapeSql(Utilities.getUserName(mContext))+"' AND RefBookIndex = "+
                            mSelectedVerse.mBook+" AND RefChapter = "+
                            mSelectedVerse.mChapter+" AND RefVerse = "+
                            mSelectedVerse.mVerse +" AND b.deleted = 0 AND b.BibleTagGuid = a.BibleTagGuid) AS Selected, ";
                }

                // VerseCount counts the tag's non-deleted links across all verses; rows come back
                // in DisplayIndex order, which is the order sortCompleted stores.
                Recordset result = Query.SELECT("BibleTagGuid, TagName, TagColor, "+tagSelected+
                        " (SELECT COUNT(*) FROM BibleTagsXVerses b WHERE b.UserName = '"+
                         escapeSql(Utilities.getUserName(mContext))+"' AND b.deleted = 0 AND b.BibleTagGuid = a.BibleTagGuid) AS VerseCount")
                        .FROM("BibleTags a")
                        .WHERE("a.UserName", Utilities.getUserName(mContext))
                        .AND("a.Deleted", "0")
                        .ORDERBY("DisplayIndex").ExecuteRecordset(mContext);

                // Client-side column that is not in the table; every row starts as "false", so the
                // binder's string comparison always has a value, and prepForSort rewrites it.
                result.addColumn("is_sorting");
                for(int i = 0; i < result.recordCount; i++){ result.addData(i, "is_sorting", "false");}

                return result;
            }

            @Override
            public void onResultReceived(Recordset recordset) {
                // The adapter reads rs directly, so the whole list is refreshed after each
                // replacement.
                rs = recordset;
                mTagsAdapter.notifyDataSetChanged();

                // On the first load that finds no tags, the editor opens after 500 ms so the user
                // can create one; later empty loads, such as returning from the editor without
                // saving, do not push it again.
                if(rs.recordCount == 0 && !loaded) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BottomNavigationController.getInstance().pushFragment(BibleTagEditorFragment.newInstance(mSelectedVerse, null));
                        }
                    }, 500);

                    loaded = true;
                }
            }
        });

        task.execute();
    }

    /**
     * Marks every row with the sort flag and rebinds all rows, so the trailing icons switch to or
     * from the drag handle. It then toggles dragging, rebuilds the menu (sort or Done) and hides
     * the add button during sorting; INVISIBLE keeps its layout space.
     */
    private void prepForSort(boolean enableSort){
        mIsSorting = enableSort;

        for(int i = 0; i < rs.recordCount; i++){ rs.addData(i, "is_sorting", String.valueOf(enableSort));}
        mTagsAdapter.notifyItemRangeChanged(0, rs.recordCount);

        callBack.enableDrag(enableSort);
        getActivity().invalidateOptionsMenu();

        mFabMenu.setVisibility(enableSort ? View.INVISIBLE : View.VISIBLE);
    }

    private void sortCompleted(){
        callBack.enableDrag(false);

        DbHandlerTask<Void> task = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Void>() {
            @Override
            public Void doInBackGround() {

                // Row i gets DisplayIndex i, so three rows in their dragged order get 0, 1 and 2,
                // and the next ORDER BY DisplayIndex load returns them in that order.
                for(int i = 0; i < rs.recordCount; i++){
                    Query.UPDATE("BibleTags").SET("DisplayIndex", String.valueOf(i)).AND("ModifiedOn", Utilities.getDateTime())
                            .WHERE("BibleTagGuid", rs.getData(i,"BibleTagGuid")).ExecuteNonQuery(mContext);
                }

                return null;
            }

            @Override
            public void onResultReceived(Void xx) {

            }
        });
        task.execute();


        // Runs at once on the calling thread, without waiting for the background updates to
        // finish.
        prepForSort(false);
    }

    /**
     * The add button is the only view this listener is set on, so any call here opens the editor
     * for a new tag, tied to mSelectedVerse.
     */
    @Override
    public void onClick(View v) {
        // create a new tag
        BottomNavigationController.getInstance().pushFragment(BibleTagEditorFragment.newInstance(mSelectedVerse,null));
    }

    @Override
    public void onItemClick(View view, int position, int id) {
        // Only the edit icon is an ImageView with id img_edit; a tap anywhere else on the row
        // arrives with the row's view and takes the other branch.
        if(view instanceof ImageView && view.getId() == R.id.img_edit){
            // start tag edit...
            BottomNavigationController.getInstance().pushFragment(BibleTagEditorFragment.newInstance(rs.getData(position, "BibleTagGuid")));
        }else{
            // launch verses for tag...

            final String tagGuid = rs.getData(position, "BibleTagGuid");

            if(showTagVerses){
                BottomNavigationController.getInstance().pushFragment(BibleTagVersesFragment.newInstance(tagGuid));
            }else{

                DbHandlerTask<Void> task = new DbHandlerTask<>(new DbHandlerTask.CallBacks<Void>() {
                    @Override
                    public Void doInBackGround() {

                        // ORDER BY Deleted puts a non-deleted link ("0") first if more than one
                        // link matches, and only that first row is toggled.
                        Recordset checkRecord = Query.SELECT("BibleTagXVerseGuid, Deleted").FROM("BibleTagsXVerses")
                                .WHERE("BibleTagGuid",tagGuid).AND("userName", Utilities.getUserName(mContext))
                                .AND("RefBookIndex",String.valueOf(mSelectedVerse.mBook))
                                .AND("RefChapter",String.valueOf(mSelectedVerse.mChapter))
                                .AND("RefVerse",String.valueOf(mSelectedVerse.mVerse))
                                .ORDERBY("Deleted").ExecuteRecordset(mContext);

                        if(checkRecord.recordCount > 0){
                            // toggle deleted
                            String bibleTagXVerseGuid = checkRecord.getData(0, "BibleTagXVerseGuid");
                            // "0" becomes "1" (untagging), and any other value becomes "0"
                            // (tagging again), so the existing link row is reused instead of a
                            // second one being added.
                            String deletedVal = checkRecord.getData(0, "Deleted").equals("0") ? "1" : "0";

                            Query.UPDATE("BibleTagsXVerses").SET("Deleted", deletedVal)
                                    .AND("ModifiedOn", Utilities.getDateTime())
                                    .WHERE("BibleTagXVerseGuid", bibleTagXVerseGuid).ExecuteNonQuery(mContext);

                        }else{

                            // No link exists yet for this tag and verse, so a new one is created
                            // with a fresh GUID and Deleted "0", which tags the verse.
                            Query.INSERT("BibleTagXVerseGuid, BibleTagGuid, RefBookIndex, RefChapter, RefVerse, UserName, CreatedOn, ModifiedOn, Deleted")
                                 .INTO("BibleTagsXVerses")
                                 .VALUES(new String[]{Utilities.getGUID(), tagGuid,
                                         String.valueOf(mSelectedVerse.mBook),
                                         String.valueOf(mSelectedVerse.mChapter),
                                         String.valueOf(mSelectedVerse.mVerse),
                                         Utilities.getUserName(mContext), Utilities.getDateTime(), Utilities.getDateTime(), "0"})
                                 .ExecuteNonQuery(mContext);
                        }

                        return null;
                    }

                    @Override
                    public void onResultReceived(Void xx) {
                        // Reloading refreshes both the Selected check and the VerseCount of the
                        // toggled tag.
                        loadBibleTags();
                    }
                });
                task.execute();

            }

        }
    }

    /**
     * Has no list of its own: the item count and bound rows come from the fragment's rs, so it
     * must be notified whenever rs is replaced or changed.
     */
    public class TagsAdapter extends RecyclerView.Adapter<TagsAdapter.TagViewHolder>{
        private RecyclerItemClickListener mClickListener;

        @NonNull
        @Override
        public TagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_tag, parent, false);

            return new TagViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TagViewHolder holder, int position) {
            holder.setData(rs.getRow(position));
        }

        @Override
        public int getItemCount() {
            return rs.recordCount;
        }

        public void setItemClickListener(RecyclerItemClickListener listener){
            mClickListener = listener;
        }

        public Recordset getItemList(){
            return rs;
        }

        /**
         * The edit icon and the whole row both report to the same listener with the clicked view,
         * which lets onItemClick tell edit from open or toggle.
         */
        class TagViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
            private ImageView imgSelected, imgEdit, imgTag, imgForward;
            private TextView txtTitle, txtVerseCount;

            public TagViewHolder(View itemView) {
                super(itemView);

                txtTitle = itemView.findViewById(R.id.txt_title);
                txtVerseCount = itemView.findViewById(R.id.txt_verse_count);
                imgSelected = itemView.findViewById(R.id.img_selected);
                imgEdit = itemView.findViewById(R.id.img_edit);
                imgTag = itemView.findViewById(R.id.img_tag);
                imgForward = itemView.findViewById(R.id.img_arrow);

                imgEdit.setOnClickListener(this);
                itemView.setOnClickListener(this);
            }

            public void setData(Record record){
                txtTitle.setText(record.getData("tagname"));

                // A numeric VerseCount such as 3 is shown as "3 " followed by the
                // myverses_verses_one string; a value that does not parse is shown as it is.
                try {
                    int i = Integer.parseInt(record.getData("VerseCount"));
                    String txt = i+" "+mContext.getString(R.string.myverses_verses_one);
                    txtVerseCount.setText(txt);
                }catch (NumberFormatException ex){
                    txtVerseCount.setText(record.getData("VerseCount"));
                }

                // The arrow appears only in browse mode; its image is reset on every bind, because
                // recycled holders may still show the drag icon from a sort.
                imgForward.setVisibility(showTagVerses ? View.VISIBLE : View.GONE);
                imgForward.setImageResource(R.drawable.arrow_forward);

                // mutate gives this row its own drawable state, so the tint does not spread to
                // other rows that share the drawable. TagColor must be a string Color.parseColor
                // accepts, such as #RRGGBB, or parseColor throws IllegalArgumentException.
                DrawableCompat.setTint(imgTag.getDrawable().mutate(), Color.parseColor(record.getData("TagColor")));

                // selected
                if(!TextUtils.isEmpty(record.getData("Selected"))){
                    imgSelected.setVisibility(View.VISIBLE);
                    imgSelected.setImageResource(record.getData("Selected").equalsIgnoreCase("0") ? R.drawable.ic_check_grey : R.drawable.ic_check);
                }else{
                    imgSelected.setVisibility(View.GONE);
                }

                // While sorting, the drag handle replaces whichever trailing icon is visible: the
                // arrow in browse mode, the check in verse mode.
                if(record.getData("is_sorting").equalsIgnoreCase("true")){
                    if(imgForward.getVisibility() == View.VISIBLE){
                        imgForward.setImageResource(R.drawable.ic_drag);
                    }else if(imgSelected.getVisibility() == View.VISIBLE){
                        imgSelected.setImageResource(R.drawable.ic_drag);
                    }else{
                        imgForward.setImageResource(R.drawable.arrow_forward);
                        imgForward.setImageResource(record.getData("Selected").equalsIgnoreCase("0") ? R.drawable.ic_check_grey : R.drawable.ic_check);
                    }
                }
            }

            @Override
            public void onClick(View v) {
                // NO_POSITION occurs when the holder has been removed or its position is not yet
                // known after a data change, so such clicks are ignored.
                int position = getAdapterPosition();
                if(position == RecyclerView.NO_POSITION){
                    return;
                }
                mClickListener.onItemClick(v, position, 0);
            }
        }

    }
}
