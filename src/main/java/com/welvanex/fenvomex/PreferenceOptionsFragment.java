/*
 * Shows a list of string options for one setting and acts on the tapped row according to a type
 * key passed in the arguments. One of two factories packs the title, options, type and either a
 * single selected index or a boolean array into the arguments, and onCreate unpacks them.
 * onCreateView builds the list with the inner adapter, which reads the fragment's fields directly.
 * A tap goes from the view holder to onItemClick, which saves the choice to Preferences, updates
 * the stored review bucket, or hands the choice to a parent FragEditVerseNew. Multi-selection
 * mode, used only for the verse editor type, toggles a check on each row and adds a Done action
 * that removes the fragment in the parent's container.
 */
package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvanex.RecyclerItemClickListener;
import com.welvanex.SyncWorker;
import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.UserReward;
import com.welvanex.fragment_stack.BottomNavigationController;

public class PreferenceOptionsFragment extends STFragment implements RecyclerItemClickListener {
    private RecyclerView mRecyclerView;
    /**
     * Index of the checked row in single-selection mode; the multi-selection factory stores -1
     * here, which matches no row.
     */
    private int mSelectedOption;
    private String[] mOptions;
    private OptionAdapter mBibleAdapter;
    /**
     * Selects the branch taken in onItemClick, and in the default, NotificationFrequency and
     * TargetAccuracy branches it is also the Preferences key.
     */
    private String mType;
    private boolean mIsMultiSelection;
    /**
     * One flag per option in multi-selection mode, toggled in place by the view holder; it must be
     * at least as long as mOptions.
     */
    private boolean[] mSelectedOptions;
    private String mTitle;

    /**
     * Builds a single-selection list in which selection is the index shown with a check mark.
     */
    public static Fragment newInstance(String title, int selection, String[] options, String type) {
        Bundle args = new Bundle();
        args.putStringArray("options", options);
        args.putInt("selected_option", selection);
        args.putString("type", type);
        args.putString("title", title);

        Fragment fragment = new PreferenceOptionsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a multi-selection list in which selection holds one flag per option; the stored index
     * of -1 keeps the single-selection check off.
     */
    public static Fragment newInstance(String title, boolean[] selection, String[] options, String type) {
        Bundle args = new Bundle();
        args.putStringArray("options", options);
        args.putInt("selected_option", -1);
        args.putBooleanArray("selected_options", selection);
        args.putString("type", type);
        args.putString("title", title);

        Fragment fragment = new PreferenceOptionsFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle args = getArguments();

            // Defaults to 0, the first row, if the key is missing.
            mSelectedOption = args.getInt("selected_option", 0);
            mType = args.getString("type");
            mOptions = args.getStringArray("options");
            mTitle = args.getString("title");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);

        // Multi-selection is decided here, and only for the verseEditor type with case ignored.
        // mType must already be set, so the fragment has to come from a factory.
        if(mType.equalsIgnoreCase("verseEditor")) {
            mIsMultiSelection = true;
            mSelectedOptions = getArguments().getBooleanArray("selected_options");
        }

        View v = inflater.inflate(R.layout.fragment_preference_options, container, false);
        mRecyclerView = v.findViewById(R.id.rv_options);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter reads mOptions and the selection fields directly, so they must be set before
        // the list binds.
        mBibleAdapter = new OptionAdapter();
        mBibleAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(mBibleAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items added by other screens, so only this fragment's Done action can remain.
        menu.clear();

        // Only multi-selection needs an explicit Done, because single selection acts on each tap.
        if(mIsMultiSelection){
            MenuItem done = menu.add(Menu.NONE, 1, 0,R.string.done);
            done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The custom action view receives the tap, so the click listener is set on its
            // TextView instead of going through menu item selection.
            done.setActionView(R.layout.menu_item);
            TextView doneTextView = (TextView) done.getActionView();

            doneTextView.setText(done.getTitle());

            doneTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes whatever fragment sits in the parent's container, then asks the
                    // parent to refresh its category button text.
                    Fragment parentFragment = getParentFragment();

                    if(parentFragment != null && parentFragment instanceof FragEditVerseNew) {
                        parentFragment.getChildFragmentManager().beginTransaction().remove(
                                parentFragment.getChildFragmentManager().findFragmentById(R.id.container)
                        ).commit();

                        ((FragEditVerseNew) parentFragment).UpdateCategoryButtonText();
                    }
                }
            });

        }
    }

    /**
     * Called by the view holder after every tap. In multi-selection mode the flag at position has
     * already been toggled, so the verseEditor branch passes on the new state.
     */
    @Override
    public void onItemClick(View view, int position, int id) {
        switch (mType){
            case "MaxBucket":
                setReviewBucket(position);
                break;

            // Saves the chosen index, then sets up notifications again before closing the list.
            case "NotificationFrequency":
                Preferences.putInt(mType, position);

                NotificationSetupHelper.handleNotificationSetup(getActivity(), "USER_SETTINGS");

                BottomNavigationController.getInstance().popFragments(1);
                break;

            case "bibleVersion":
                // These parent branches do nothing unless the fragment is a child of
                // FragEditVerseNew.
                if(getParentFragment() != null && getParentFragment() instanceof FragEditVerseNew) {
                    FragEditVerseNew fragParent = (FragEditVerseNew) getParentFragment();
                    fragParent.onBibleVersionSelected(position, mOptions);
                }
                break;

            case "verseEditor":
                if(getParentFragment() != null && getParentFragment() instanceof FragEditVerseNew) {
                    FragEditVerseNew fragParent = (FragEditVerseNew) getParentFragment();
                    fragParent.onOptionSelected(position, mOptions, mSelectedOptions[position]);
                }
                break;

            case "reviewBucket":
                if(getParentFragment() != null && getParentFragment() instanceof FragEditVerseNew) {
                    FragEditVerseNew fragParent = (FragEditVerseNew) getParentFragment();
                    fragParent.onReviewSelected(position);
                }
                break;

            case "TargetAccuracy":
                // Stores the row offset by 90, so row 0 saves 90 and row 5 saves 95. Any row above
                // the first also awards the Challenger badge.
                Preferences.putInt(mType, position + 90);

                if(position > 0) {
                    RewardsSystemMethods.giveBadge("Challenger", getActivity());
                }

                BottomNavigationController.getInstance().popFragments(1);
                break;

            default:
                // Any other type saves the raw row index under the type name.
                Preferences.putInt(mType, position);

                BottomNavigationController.getInstance().popFragments(1);
                break;
        }
    }

    /**
     * Saves a new maximum review bucket for the user, then closes the list. If the new maximum is
     * lower than the old one, it first asks whether verses above it should move down.
     */
    private void setReviewBucket(final int position) {
        // Store the value in the database.
        UserReward userReward = new UserReward(getContext(), Utilities.getUserName(getContext()));

        // Both buckets are compared as integers parsed from the stored strings. The row index is
        // shifted by one before conversion, so row 0 asks for bucket index 1.
        final int oldPosition = Integer.parseInt(userReward.MaxBucket.toString());
        userReward.MaxBucket = Utilities.indexToBucketAsString(position + 1);
        final int newPosition = Integer.parseInt(userReward.MaxBucket.toString());
        // The new maximum is saved before any dialog, so it stays saved whichever button is
        // pressed.
        userReward.save();

        // Raising or keeping the maximum needs no dialog. For example, old 3 and new 5 closes at
        // once, while old 5 and new 3 asks.
        if (oldPosition <= newPosition) {
            BottomNavigationController.getInstance().popFragment();
        } else {
            new AlertStacked(getActivity())
                    .setTitle(R.string.preferences_update)
                    .setMessage(R.string.preferences_update_msg)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Moves every verse of this user whose current bucket is above the new
                            // maximum into that maximum, and stamps its modified time.
                            Query.UPDATE("MemoryVerses")
                                    .SET("CurrentBucket", Integer.toString(newPosition))
                                    .AND("ModifiedOn", Utilities.getDateTime())
                                    .WHERE("CurrentBucket", ">", Integer.toString(newPosition))
                                    .AND("UserName", Utilities.getUserName(getContext()))
                                    .ExecuteNonQuery(getContext());

                            // Tells registered listeners that verses changed before the sync
                            // starts.
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("msg_VerseEdited"));
                            SyncWorker.start(getContext());
                            BottomNavigationController.getInstance().popFragments(1);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Verses keep their buckets in this case, but the saved maximum is
                            // still synced.
                            SyncWorker.start(getContext());
                            BottomNavigationController.getInstance().popFragments(1);
                        }
                    })
                    .show();
        }
    }

    /**
     * As an inner class, it reads mOptions, mIsMultiSelection and the selection fields of the
     * enclosing fragment. The item count is the length of the options array.
     */
    class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.BibleViewHolder> {
        private RecyclerItemClickListener mClickListener;

        @NonNull
        @Override
        public BibleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new BibleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_bible_category, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull OptionAdapter.BibleViewHolder holder, int position) {
            holder.setData(mOptions[position]);
        }

        @Override
        public int getItemCount() {
            return mOptions.length;
        }

        public void setItemClickListener(RecyclerItemClickListener clickListener) {
            mClickListener = clickListener;
        }

        class BibleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView txtTitle;
            private ImageView imgSelected;

            public BibleViewHolder(View v) {
                super(v);

                txtTitle = v.findViewById(R.id.txt_title);
                imgSelected = v.findViewById(R.id.icon);

                v.setOnClickListener(this);
            }

            /**
             * Looks up the selection state by getAdapterPosition instead of by a position passed
             * in.
             */
            public void setData(String title) {
                txtTitle.setText(title);

                if(!mIsMultiSelection) {
                    if(mSelectedOption == getAdapterPosition()) {
                        imgSelected.setImageResource(R.drawable.ic_check_green);
                        imgSelected.setVisibility(View.VISIBLE);
                    } else {
                        imgSelected.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // The check image is set only for selected rows, and the visibility line below
                    // hides it on unselected rows.
                    if(mSelectedOptions[getAdapterPosition()]) {
                        imgSelected.setImageResource(R.drawable.ic_check_green);
                    }

                    imgSelected.setVisibility(mSelectedOptions[getAdapterPosition()] ? View.VISIBLE : View.INVISIBLE);
                }
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();

                if(mIsMultiSelection) {
                    //The first option is never toggled.
                    if(position != 0) {
                        //First reverse the selected status on the current position.
                        mSelectedOptions[position] = !mSelectedOptions[position];

                        //Then send out a notification to the adapter that this item has changed.
                        notifyItemChanged(position);
                    }
                }

                // Forwarded after any toggle, including taps on the first row, and the id passed
                // is always 0.
                mClickListener.onItemClick(v, position, 0);
            }
        }
    }
}
