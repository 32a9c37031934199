/*
 * Shows one group's verse collections in a single list: first, under their own header, the user's
 * collections that match the group's, then the group's collections under a second header, and an
 * add row for admins. onCreateView loads the Bible version choices, shows the loading popup and
 * adds a headless child fragment keyed by the access code. onSuccess stores the returned Recordset
 * in rs and builds the list with setupMergeAdapter; onFailure closes the screen. Tapping a group
 * collection's check icon selects or deselects it on the server, syncs the local database, then
 * reloads through loadGroupCollections, which rebuilds the same list. onListItemClick depends on
 * the header and row order that setupMergeAdapter lays out.
 */
package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.commonsware.cwac.merge.MergeAdapter;
import com.welvanex.HeadlessWebCall;
import com.welvanex.fragment_stack.BottomNavigationController;

import java.util.Locale;

/**
 * Implements HeadlessWebCall.ResultListener, so the outcome of the headless call started in
 * onCreateView is handled by onSuccess and onFailure at the end of the class.
 */
public class FragGroupCollections extends STListFragment implements HeadlessWebCall.ResultListener
{
    /**
     * rs holds the group's collections, with the columns categoryname, categoryguid and selected
     * read by name. It is replaced by onSuccess or loadGroupCollections and read by both the
     * second list section and onListItemClick, so both must index the same Recordset.
     * rsUserCollections feeds the first section, and rsBibleVersions the version picker.
     */
    private Recordset rs, rsUserCollections, rsBibleVersions;
    private DARecordset daRecordset;
    private String sGroupName, sAccessCode, sGroupImageId;
    /**
     * Set in onCreateView, not in onCreate, yet used by every helper and callback, so none of them
     * may run before the view has been created.
     */
    private FragmentActivity context;
    /**
     * Both come from the arguments. bAdmin adds the add-verses row and menu item and turns removal
     * by tap into a message. bMember allows selecting a collection and picks the second header's
     * text.
     */
    private boolean bAdmin = false, bMember = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.group_coll_title));
        // getArguments() must return a Bundle carrying AccessCode, GroupName, Admin, Member and
        // GroupImageId; Bundle.getBoolean returns false for a missing key, so a missing flag means
        // neither admin nor member.
        sAccessCode = getArguments().getString("AccessCode");
        sGroupName = getArguments().getString("GroupName");
        bAdmin = getArguments().getBoolean("Admin");
        bMember = getArguments().getBoolean("Member");
        sGroupImageId = getArguments().getString("GroupImageId");
        // Without this, onCreateOptionsMenu is not called and admins would lose the add-verses
        // menu item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        context = getActivity();
        View view = inflater.inflate(R.layout.frag_group_collections, container,false);

        ImageView ivBackground = view.findViewById(R.id.ivBackground);
        // The group image is looked up as the image id plus ".jpg" in the app's files directory;
        // if that file is absent, ivBackground is left as the layout set it.
        String sGroupImageFileName = sGroupImageId + ".jpg";
        if (Utilities.FileExistsInFilesDirectory(context, sGroupImageFileName))
        {
            ivBackground.setImageBitmap(Utilities.loadBitmapFromFilesDirectory(context, sGroupImageFileName));
        }

        // Loaded from the local database before the web call, so the version picker already has
        // rows by the time any cell can be tapped.
        loadBibleVersions();

        // The popup shown here is hidden again in onSuccess and at the end of setupMergeAdapter.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
        getChildFragmentManager().beginTransaction().add(HeadlessWebCall.newInstance(sAccessCode), "head").commit();

        return view;
    }

    /**
     * Builds a section header as a plain TextView: left-aligned, padded and sized from dimension
     * resources, with the size given in pixels, hence COMPLEX_UNIT_PX, on a faint black background
     * with an alpha of 20 out of 255.
     */
    private TextView getHeaderView(String sHeader)
    {
        MergeAdapter adapter = new MergeAdapter();

        TextView view = new TextView(context);
        view.setText(sHeader);
        view.setPadding(getResources().getDimensionPixelSize(R.dimen.DimenExp_35), getResources().getDimensionPixelSize(R.dimen.DimenExp_4), 0, getResources().getDimensionPixelSize(R.dimen.DimenExp_5));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.DimenExp_18));
        view.setTextColor(getResources().getColor(R.color.black_lables));
        view.setGravity(Gravity.LEFT);
        view.setBackgroundColor(Color.argb(20,0,0,0));

        return view;

    }


    /**
     * Reads every translation from the local Bibles table for the version picker. The ORDER BY
     * gives a Translation of 'Other' the sort key 0 and all others the key 1, so an 'Other' row
     * comes first and the rest follow alphabetically.
     */
    private void loadBibleVersions()
    {
        rsBibleVersions = Query
                .SELECT("BibleId, Translation, Abbreviation")
                .FROM("Bibles")
                .ORDERBY("CASE WHEN Translation = 'Other' THEN 0 ELSE 1 END, Translation")
                .ExecuteRecordset(context);

        // Row 0 is then given BibleId 0 and localized labels. With rows Other, A and B, the picker
        // shows the localized label first, and choosing it sends version 0, the same value the
        // plain select button sends.
        rsBibleVersions.replaceObjectInColumnAtRow(0, "BibleId", "0"); //only used for Other (unique)
        rsBibleVersions.replaceObjectInColumnAtRow(0, "Translation", getString(R.string.group_coll_translation));
        rsBibleVersions.replaceObjectInColumnAtRow(0, "Abbreviation", getString(R.string.group_coll_abbr));
    }


    /**
     * Fetches the group's collections from the server and caches each row in GroupsXCollections.
     * While still added, it then rebuilds the list, or falls back to the local copy on failure.
     */
    private void loadGroupCollections()
    {
        Utilities.getGroupCollectionsAsync(context, sAccessCode, Utilities.getUserName(context), new Utilities.ISendRecordset() {
            @Override
            public void onSendRecordset(boolean success, Recordset recordset)
            {
                // A null recordset is treated as a failure even when success is true.
                if (success && recordset != null)
                {
                    rs = recordset;

                    // The local GroupId is found by access code, skipping deleted groups. It is
                    // appended as a GroupId column to every cached row, so the offline join in the
                    // else branch can find these rows again.
                    String id = Query.SELECT("GroupId").FROM("Groups").WHERE("AccessCode", sAccessCode).AND("deleted", "<>", "1").ExecuteString(context);

                    recordset.iColumnCount = 4;
                    recordset.addColumn("GroupId");

                    // Rows are written to GroupsXCollections before the isAdded check, so the
                    // cache is updated even if the user has already left this screen.
                    for (Record record : recordset.Rows) {
                        record.addData(id);
                        DBAccess.getInstance(context).insertIntoTable("GroupsXCollections", record, "GroupXCollectionId", true);
                    }

                    // getString and setListAdapter need an attached fragment, since getString
                    // throws when it is detached, so the list is rebuilt only while the fragment
                    // is still added.
                    if (!isAdded()) return;
                    setupMergeAdapter();

                }
                else
                {
                    if (!isAdded()) return;
                    // Offline fallback: rows cached by earlier successful calls, joined back to
                    // the group by GroupId. rs then carries columns from both tables, which
                    // setupMergeAdapter and the cells read by name.
                    rs = Query.SELECT("*").FROM("Groups a JOIN GroupsXCollections b ON a.GroupId = b.GroupId").WHERE("AccessCode", sAccessCode).ExecuteRecordset(context);
                    if (rs.recordCount > 0)
                        setupMergeAdapter();
                    else
                    {
                        // With nothing cached, the screen is closed and the no-internet message is
                        // shown.
                        BottomNavigationController.getInstance().popFragment();
                        Utilities.messageBox(context, getString(R.string.group_coll_no_internet), getString(R.string.group_coll_no_internet_msg));
                    }
                }
            }
        });
    }

    /**
     * Lays out the list in a fixed order: an optional header and the user's matching collections,
     * then a header and the group's collections, then the admin add row. It sets the adapter and
     * hides the loading popup last.
     */
    private void setupMergeAdapter()
    {
        MergeAdapter adapter = new MergeAdapter();

        // Build the quoted guid list for the IN clauses below
        String sConditionString = "(";
        int count = 0;
        for (Record row : rs.Rows)
        {
            // Each CategoryGuid is lowercased with Locale.ROOT, so the result does not depend on
            // the device language, and single quotes are doubled for SQL. Two rows with guids AB
            // and cd give ('ab','cd'); the comparison with recordCount - 1 leaves out the comma
            // after the last row.
            sConditionString += "'" + String.valueOf(row.getData("CategoryGuid")).toLowerCase(Locale.ROOT).replace("'", "''") + "'";
            if (count != rs.recordCount -1)
                sConditionString += ",";
            count++;
        }
        sConditionString += ")";

        // Selects the user's undeleted collections that are either copies of a group collection
        // (sourcecategoryguid in the list) or the group collection itself. Both are compared in
        // lower case to match the lowered list. VerseCount counts undeleted verses. MinPriority is
        // the number of days from now (UTC) to the earliest NextReviewOn among memorized verses,
        // or 99999 when there is none. AllVersesMastered is '1' only when the collection has
        // verses and none of them is left unmemorized.
        rsUserCollections = Query
                .SELECT("a.categoryGuid, categoryName, sourcecategoryguid, " +
                        "(select count(*) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = '0' where z.categoryguid = a.categoryguid and z.deleted = '0') AS VerseCount, " +
                        "(select COALESCE(JulianDay(MIN(w.NextReviewOn)) - JulianDay('now', 'utc'), 99999) from memoryversesxcategories x join memoryverses w on x.memoryverseguid = w.memoryverseguid and w.deleted = '0' and w.memorized = '1' where x.categoryguid = a.categoryguid and x.deleted = '0') AS MinPriority, " +
                        "CASE WHEN (select count(*) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted <> '1' and y.memorized <> '1' where z.categoryguid = a.categoryguid and z.deleted <> '1') > 0 OR (select count(*) from memoryversesxcategories z join memoryverses y on y.memoryverseguid = z.memoryverseguid and y.deleted = '0' where z.categoryguid = a.categoryguid and z.deleted = '0') = 0 THEN '0' ELSE '1' END AS AllVersesMastered ")
                .FROM("UsersXCategories a JOIN Categories b ON a.CategoryGuid = b.CategoryGuid AND b.Deleted = 0")
                .WHERE("a.deleted", "0")
                .AND("a.userName", Utilities.getUserName(context))
                .AND_LPAREN("lower(b.sourcecategoryguid) IN " + sConditionString)
                .OR("lower(a.categoryguid) IN " + sConditionString)
                .RPAREN()
                .ORDERBY("categoryName")
                .ExecuteRecordset(context);

        // The first header is added only when there is at least one user row; this is why
        // onListItemClick skips an extra position only in that case.
        if (rsUserCollections.recordCount > 0)
            adapter.addView(getHeaderView(getString(R.string.group_coll_selected_verses)));


        adapter.addAdapter(new DARecordset(context, rsUserCollections, new ViewMap()
        {
            @Override
            public View inflateView(Recordset rsVerses, int position, ViewGroup parent)
            {
                return ViewGroup.inflate(context, R.layout.cell_user_category, null);
            }

            @Override
            public Object createViewHolder(int position, View view)
            {
                return new ViewHolder(view);
            }

            @Override
            public void setViewValues(Object holder, Recordset recordList, int position)
            {
                ViewHolder viewHolder = (ViewHolder)holder;
                viewHolder.tvCollectionName.setText(recordList.getData(position, "CategoryName"));
                // A filled check marks a collection whose verses are all memorized; an empty
                // collection gets the inactive image.
                viewHolder.imgCheck.setImageResource(recordList.getData(position, "AllVersesMastered").equals("1") ? R.drawable.checkmark : R.drawable.checkmark_inactive);

                // A VerseCount of 3 gives "3" followed by a space and the passages string; the
                // review cases below append " - " before the review text.
                String sVerseCount = Integer.parseInt(recordList.getData(position, "VerseCount")) + " ".concat(getString(R.string.group_coll_passages_one));

                // MinPriority is in days. The float holds 99999 exactly, so the equality test
                // below matches the COALESCE default.
                float fMinPriority = Float.parseFloat(recordList.getData(position, "minPriority"));

                // There are three cases. 99999 means no memorized verse, so the review line is
                // hidden. A value above 0, such as 2.5, means the earliest review is still ahead;
                // it is shown in green through getTimeUntilNextReview, or as the no-review text
                // when that returns null. A value of 0 or below means a review is due; it is shown
                // in red.
                if (fMinPriority == 99999)
                    viewHolder.tvReviewIn.setVisibility(View.GONE);
                else if (fMinPriority > 0)
                {
                    sVerseCount += " - ";
                    // The ~placeholder1~ token in the review string is replaced with the
                    // lowercased time text.
                    String sTimeUntilNextReview = Utilities.getTimeUntilNextReview(fMinPriority) != null ? getString(R.string.group_coll_review).replace("~placeholder1~", Utilities.getTimeUntilNextReview(fMinPriority).toLowerCase()) : getString(R.string.group_coll_no_review);
                    viewHolder.tvReviewIn.setText(sTimeUntilNextReview);
                    viewHolder.tvReviewIn.setTextColor(Color.rgb(150,200,150));
                    viewHolder.tvReviewIn.setVisibility(View.VISIBLE);
                }
                else
                {
                    sVerseCount += " - ";
                    viewHolder.tvReviewIn.setText(getString(R.string.group_coll_review_now));
                    viewHolder.tvReviewIn.setTextColor(Color.rgb(200,100,100));
                    viewHolder.tvReviewIn.setVisibility(View.VISIBLE);
                }
                viewHolder.tvVerseCount.setText(sVerseCount);
            }

            // Holds the four views of cell_user_category, found once when createViewHolder runs,
            // so setViewValues only sets their values.
            class ViewHolder {
                ImageView imgCheck;
                TextView tvCollectionName, tvVerseCount, tvReviewIn;
                public ViewHolder(View view) {
                    imgCheck = view.findViewById(R.id.imgCheck);
                    tvCollectionName = view.findViewById(R.id.tvCollectionName);
                    tvVerseCount = view.findViewById(R.id.tvVerseCount);
                    tvReviewIn = view.findViewById(R.id.tvReviewIn);
                }
            }
        }));

        // Members and non-members see different wording over the group's own collections.
        if (bMember)
            adapter.addView(getHeaderView(getString(R.string.group_coll_verse)));
        else
            adapter.addView(getHeaderView(getString(R.string.group_verses_header)));

        // The second section shows rs. A tap on a cell's check icon is handled by its own listener
        // below, while a tap elsewhere on the row reaches onListItemClick.
        adapter.addAdapter(new DARecordset(context, rs, new ViewMap()
        {
            @Override
            public View inflateView(Recordset rs, int position, ViewGroup viewGroup) {
                return ViewGroup.inflate(context, R.layout.cell_verse_library_collection, null);
            }

            @Override
            public Object createViewHolder(int position, View view) {
                return new ViewHolder(view);
            }

            @Override
            public void setViewValues(Object holder, Recordset recordset, int position) {
                ViewHolder viewHolder = (ViewHolder)holder;
                viewHolder.tvCollectionName.setText(recordset.getRow(position).getData("categoryname"));

                // Any selected value other than "0" counts as chosen. An unchosen row gets a
                // transparent image, so the icon view remains in place to be tapped.
                if (!recordset.getRow(position).getData("selected").equals("0"))
                    viewHolder.imgCheck.setImageResource(R.drawable.checkmark);
                else
                    viewHolder.imgCheck.setImageResource(android.R.color.transparent);

                // The listener captures position and this recordset; after a reload, new cells get
                // new listeners bound to the new rs.
                viewHolder.imgCheck.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View imgView)
                    {
                        // For an unchosen row, web users who are members get the version dialog,
                        // non-members get a join message, and other users are asked to log in. For
                        // a chosen row, admins only get a message, while others are asked to
                        // confirm removal.
                        if (recordset.getRow(position).getData("selected").equals("0"))
                        {
                            if (Utilities.isWebUser(context))
                            {
                                if (bMember)
                                {
                                    // The positive button selects with version 0; the neutral
                                    // button opens the version picker instead.
                                    new AlertStacked(context)
                                            .setTitle(R.string.group_coll_version)
                                            .setMessage(R.string.group_coll_version_msg)
                                            .setPositiveButton(R.string.group_coll_version_btn, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));

                                                    // After the server call, syncDB brings the change
                                                    // into the local database before the popup is hidden
                                                    // and the list reloaded. The reload runs whether or
                                                    // not success is true.
                                                    Utilities.selectGroupCollectionAsync(context, sAccessCode, Utilities.getUserName(context), recordset.getData(position, "categoryguid"), 0, new Utilities.ISendCompleteStatus()
                                                    {
                                                        @Override
                                                        public void onComplete(boolean success)
                                                        {
                                                            ScriptureBrain.getInstance(context).syncDB(context, new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                                                    loadGroupCollections();
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            })
                                            .setNeutralButton(R.string.group_coll_version_btn_neutral, new DialogInterface.OnClickListener()
                                            {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which)
                                                {
                                                    // Lists each Translation as a label with BibleId as
                                                    // its value, with nothing checked at first (-1). The
                                                    // index in which points straight into
                                                    // rsBibleVersions, so item 0 is the relabelled row
                                                    // and sends BibleId 0.
                                                    DARecordset da = new DARecordset(context, rsBibleVersions, "Translation", "BibleId", Integer.toString(0));
                                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogTheme)
                                                            .setSingleChoiceItems(da, -1, new DialogInterface.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, final int which)
                                                                {
                                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));

                                                                    Utilities.selectGroupCollectionAsync(context, sAccessCode, Utilities.getUserName(context), recordset.getData(position, "categoryguid"), Integer.parseInt(rsBibleVersions.getData(which, "BibleId")), new Utilities.ISendCompleteStatus()
                                                                    {
                                                                        @Override
                                                                        public void onComplete(boolean success)
                                                                        {
                                                                            ScriptureBrain.getInstance(context).syncDB(context, new Runnable()
                                                                            {
                                                                                @Override
                                                                                public void run()
                                                                                {
                                                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                                                                    loadGroupCollections();
                                                                                }
                                                                            });
                                                                        }
                                                                    });

                                                                    // The picker closes at once; the loading popup shown
                                                                    // above covers the wait.
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .setNegativeButton(android.R.string.cancel, null)
                                                            .setCancelable(true)
                                                            .create();

                                                    alertDialog.show();
                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel, null)
                                            .show();
                                }
                                else
                                    Utilities.messageBox(context, "", getString(R.string.group_coll_join_msg));
                            }
                            else
                            {
                                new AlertStacked(context)
                                        .setTitle(R.string.group_coll_account)
                                        .setMessage(R.string.group_coll_account_msg)
                                        .setPositiveButton(R.string.group_coll_account_btn, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Opens FragLogin; nothing is selected on this path.
                                                Utilities.transact(new FragLogin());
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .show();
                            }
                        }
                        else
                        {
                            if (bAdmin)
                            {
                                // Admins cannot deselect from here and get this message instead of
                                // a removal prompt.
                                Utilities.messageBox(context, getString(R.string.group_coll_add), getString(R.string.group_coll_add_msg));
                            }
                            else
                            {
                                new AlertStacked(context)
                                        .setTitle(R.string.group_coll_remove)
                                        .setMessage(R.string.group_coll_remove_msg)
                                        .setPositiveButton(R.string.group_coll_remove_btn, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));

                                                // Same flow as selecting: server call, local sync,
                                                // then the popup is hidden and the list reloaded.
                                                Utilities.deselectGroupCollectionAsync(context, sAccessCode, Utilities.getUserName(context), recordset.getData(position, "categoryguid"), new Utilities.ISendCompleteStatus()
                                                {
                                                    @Override
                                                    public void onComplete(boolean success)
                                                    {
                                                        ScriptureBrain.getInstance(context).syncDB(context, new Runnable()
                                                        {
                                                            @Override
                                                            public void run()
                                                            {
                                                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                                                loadGroupCollections();
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .show();
                            }
                        }
                    }
                });
            }

            class ViewHolder {
                TextView tvCollectionName;
                ImageView imgCheck;
                public ViewHolder(View view) {
                    tvCollectionName = view.findViewById(R.id.tvCollectionName);
                    imgCheck = view.findViewById(R.id.imgCheck);
                }
            }
        }));


        // Admins get a last row that opens FragGroupAddVerses, the same as the menu item.
        if (bAdmin)
        {
            View view = context.getLayoutInflater().inflate(R.layout.cell_add_new, null);

            TextView tvAddVerses = view.findViewById(R.id.tvCollectionName);
            tvAddVerses.setText(getString(R.string.group_coll_add_verses_collection));

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    addVerses();
                }
            });

            adapter.addView(view);
        }

        // Each call replaces the previous adapter, so every reload rebuilds all sections from
        // scratch.
        setListAdapter(adapter);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        if (bAdmin)
        {
            // Item id 10 gets a custom TextView action view. An action view takes its own clicks,
            // so the tap is handled by the TextView's listener rather than by
            // onOptionsItemSelected.
            MenuItem mi = menu.add(0, 10, 0, R.string.group_coll_add_verses);
            CharSequence s = new SpannableString(mi.getTitle());
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            mi.setActionView(R.layout.menu_item);
            TextView tv = (TextView) mi.getActionView();
            tv.setText(mi.getTitle());
            tv.setTextColor(getResources().getColor(R.color.black_lables));
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    addVerses();
                }
            });
        }

    }

    /**
     * Opens the group's add-verses screen, passing only the access code.
     */
    private void addVerses()
    {

        Bundle bundle = new Bundle();
        bundle.putString("AccessCode", sAccessCode);
        FragGroupAddVerses fragment = new FragGroupAddVerses();
        fragment.setArguments(bundle);
        Utilities.transact(fragment);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id)
    {
        super.onListItemClick(listView, view, position, id);

        // The first list position is always a header, the user header if there are user rows and
        // otherwise the group header, so it is removed first. With 2 user rows, positions 1 and 2
        // map to user rows 0 and 1. Position 4 becomes 3, then 2 after skipping the second header,
        // then 0 after subtracting 2, which is the first group row. With no user rows, position 1
        // becomes 0, which is group row 0.
        position--;

        if (position < rsUserCollections.recordCount)
        {
            FragCollectionViewer collectionViewer = new FragCollectionViewer();
            Bundle collectionViewerBundle = new Bundle();
            collectionViewerBundle.putString("collectionGuid", rsUserCollections.getData(position, "categoryguid"));

            collectionViewer.setArguments(collectionViewerBundle);
            Utilities.transact(collectionViewer);
        }
        else
        {
            if (rsUserCollections.recordCount > 0)
                position--;

            position -= rsUserCollections.recordCount;
            FragGroupCollectionVerses groupVersesCollection = new FragGroupCollectionVerses();
            Bundle versesBundle = new Bundle();
            versesBundle.putString("CategoryGuid", rs.getData(position, "categoryguid"));
            versesBundle.putString("GroupImageId", sGroupImageId);
            // isSelected is true only when Selected equals "1", ignoring case.
            versesBundle.putBoolean("isSelected", rs.getData(position,"Selected").equalsIgnoreCase("1"));

            groupVersesCollection.setArguments(versesBundle);
            Utilities.transact(groupVersesCollection);
        }
    }


    /**
     * rs is replaced by the result, cast to Recordset. Unlike loadGroupCollections, this path
     * writes nothing to the local cache.
     */
    @Override
    public void onSuccess(Object result)
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));

        rs = (Recordset) result;
        setupMergeAdapter();
    }

    @Override
    public void onFailure()
    {
        // The screen is closed and the no-internet message shown; unlike loadGroupCollections,
        // there is no fallback to cached rows here.
        BottomNavigationController.getInstance().popFragment();
        Utilities.messageBox(context, getString(R.string.group_coll_no_internet), getString(R.string.group_coll_no_internet_msg));
    }
}
