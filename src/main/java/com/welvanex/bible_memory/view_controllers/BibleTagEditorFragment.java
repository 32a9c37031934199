/*
 * Creates or edits a Bible tag with a name and a color, and a new tag made from a verse is also
 * linked to that verse. A tag guid in the arguments means editing: init loads the tag's name and
 * color from BibleTags. Without a guid, the tag starts red. The palette callback sets the chosen
 * color, and the seek bar shifts the colors of the palette items. The Save action checks the name,
 * inserts or updates rows, and then pops this fragment.
 */
package com.welvanex.bible_memory.view_controllers;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welvanex.bible_memory.bible_utilities.Versification;
import com.welvanex.fragment_stack.BottomNavigationController;
import com.welvanex.palette.Palette;
import com.welvanex.palette.PaletteItem;
import com.welvanex.fenvomex.ActivityMain;
import com.welvanex.fenvomex.Query;
import com.welvanex.fenvomex.R;
import com.welvanex.fenvomex.Recordset;
import com.welvanex.fenvomex.STFragment;
import com.welvanex.fenvomex.Utilities;

public class BibleTagEditorFragment extends STFragment implements Palette.OnColorSelectedListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Set in init and passed to every query and to the Utilities calls.
     */
    private Context mContext;

    //Members
    private PaletteItem mSelectedPaletteItem;
    private EditText etTagName;
    private SeekBar mSeekBar;
    private Palette mPalette;
    private String mSelectedColor;
    /**
     * Null when creating a new tag. Otherwise it is the guid of the tag being edited, and saving
     * becomes an update.
     */
    private String mTagGuid;
    /**
     * The verse a new tag is linked to. It stays null when the guid-only factory was used.
     */
    private Versification.VerseReference mSelectedVerse;

    /**
     * Seek bar progress is rounded down to a multiple of mStepValue. mSliderValue is the last step
     * applied, and it starts at -1 so the first user move always applies.
     */
    private float mStepValue = 10.0f;
    private float mSliderValue = -1.0f;

    /**
     * Used to tag a verse. Passing a null tagGuid creates a new tag linked to the verse.
     */
    public static Fragment newInstance(Versification.VerseReference verse, String tagGuid){
        Fragment mFragment = new BibleTagEditorFragment();
        Bundle args = new Bundle();
        args.putSerializable("stored_verse",verse);
        args.putString("tag_guid",tagGuid);
        mFragment.setArguments(args);
        return mFragment;
    }

    public static Fragment newInstance( String tagGuid){
        Fragment mFragment = new BibleTagEditorFragment();
        Bundle args = new Bundle();
        args.putString("tag_guid",tagGuid);
        mFragment.setArguments(args);
        return mFragment;
    }

    public BibleTagEditorFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getSerializable returns null for a missing key, so the guid-only factory leaves
            // mSelectedVerse null.
            mSelectedVerse = (Versification.VerseReference) getArguments().getSerializable("stored_verse");
            mTagGuid = getArguments().getString("tag_guid");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_bible_tag_editor, container, false);
        init(rootView);
        return rootView;
    }

    /**
     * Called from onCreateView, after onCreate has read the arguments that the guid check below
     * depends on.
     */
    private View init(View rootView){
        mContext = getContext();
        etTagName =  rootView.findViewById(R.id.et_name);
        mSelectedPaletteItem = rootView.findViewById(R.id.pi_selected);
        mPalette = rootView.findViewById(R.id.palette);
        mSeekBar = rootView.findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        // Finds the same view id as mPalette and registers this fragment for color selections.
        Palette palette = rootView.findViewById(R.id.palette);
        palette.setColorSelectionListener(this);
        if(mTagGuid != null){
            // Assumes the guid exists and reads row 0 for the name and stored color string.
            Recordset existingTag = Query.SELECT("TagName, TagColor").FROM("BibleTags").WHERE("BibleTagGuid",mTagGuid).ExecuteRecordset(mContext);
            etTagName.setText(existingTag.getData(0,"TagName"));
            mSelectedColor = existingTag.getData(0,"TagColor");
        }else{
            // Default color for a new tag. parseColor turns it into the int shown in the selected
            // item.
            mSelectedColor = "#FF0000";
        }
        mSelectedPaletteItem.setColor(Color.parseColor(mSelectedColor));
        ((ActivityMain) getActivity()).showToolbar();
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // save
        MenuItem item_save = menu.add(Menu.NONE, 10,
                Menu.NONE, R.string.save);
        // The item shows a TextView action view, so taps reach saveTag through the view's own
        // click listener rather than onOptionsItemSelected.
        item_save.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item_save.setActionView(R.layout.menu_item);
        TextView tv = (TextView) item_save.getActionView();
        tv.setText(item_save.getTitle());
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               saveTag();
            }
        });
    }

    private void saveTag(){
        String tagName = etTagName.getText().toString();
        // With an empty name, the error is shown on the field and nothing is written.
        if(TextUtils.isEmpty(tagName)){
            etTagName.setError(getString(R.string.name_tag_err));
        }else {
            Utilities.HideKeyboard(getActivity());
            if(mTagGuid == null) {
                //insert
                String tagGuid = Utilities.getGUID();
                Query.INSERT("BibleTagGuid, TagName, TagColor, UserName, CreatedOn, ModifiedOn, Deleted")
                        .INTO("BibleTags")
                        .VALUES(tagGuid, tagName,
                                mSelectedColor,
                                Utilities.getUserName(mContext),
                                Utilities.getDateTime(),
                                Utilities.getDateTime(),
                                "0")
                        .ExecuteNonQuery(mContext);
                // opened from My tags (the Bible menu) there is no verse to tag
                if (mSelectedVerse != null)
                Query.INSERT("BibleTagXVerseGuid, BibleTagGuid, RefBookIndex, RefChapter, RefVerse, UserName, CreatedOn, ModifiedOn, Deleted")
                        .INTO("BibleTagsXVerses")
                        .VALUES(Utilities.getGUID(), tagGuid,
                                String.valueOf(mSelectedVerse.mBook),
                                String.valueOf(mSelectedVerse.mChapter),
                                String.valueOf(mSelectedVerse.mVerse),
                                Utilities.getUserName(mContext),
                                Utilities.getDateTime(),
                                Utilities.getDateTime(),
                                "0")
                        .ExecuteNonQuery(mContext);
            }else{
                //update
                Query.UPDATE("BibleTags").SET("TagName", tagName)
                        .AND("TagColor", mSelectedColor)
                        .AND("ModifiedOn", Utilities.getDateTime())
                        .WHERE("BibleTagGuid", mTagGuid)
                        .ExecuteNonQuery(mContext);
            }

            // Leaves the editor only after the insert or update has run.
            BottomNavigationController.getInstance().popFragment();
        }
    }

    @Override
    public void onColorSelected(int _color) {
        // Stored as "#" plus the hex form of the int. Opaque red, 0xFFFF0000, becomes "#ffff0000",
        // an ARGB string that parseColor reads back.
        mSelectedColor = "#" + Integer.toHexString(_color);
        mSelectedPaletteItem.setColor(_color);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(fromUser) {
            // Progress 37 gives (int) 3.7 = 3, which becomes 30. Further moves within the same
            // step of ten return early without repainting.
            float newSliderVal = (int) (progress / mStepValue) * mStepValue;
            if(newSliderVal == mSliderValue)
            {
                return;
            }
            mSliderValue = newSliderVal;
            for(int i = 0; i < mPalette.getSize(); i++) {
                // The shift uses the raw progress, not the rounded step. Progress 80 passes -0.6
                // as the second value, and progress 20 passes -0.6 as the third value. Progress 50
                // passes 0 as the third value.
                if(progress > 50) {
                    float shift = ((progress - 50) * -1)/50.0f;
                    mPalette.setPaletteItemColor(i, 0.0f, shift, 0.0f);
                }
                else{
                    float shift = (progress - 50)/50.0f;
                    mPalette.setPaletteItemColor(i, 0.0f, 0.0f, shift);
                }
            }

        }else{
            return;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

}
