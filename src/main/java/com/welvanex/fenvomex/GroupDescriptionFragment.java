/*
 * Shows a group's name, description and background image, all passed in through the arguments
 * built by newInstance, and gives group admins an Edit action that opens the group editor.
 * onCreate copies the arguments into fields, and onCreateView fills the views from them and calls
 * setBackground. That method uses "<image id>.jpg" from the files directory when present, or
 * downloads it in the background first and then loads it. The same argument keys are reused for
 * the editor's arguments.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvanex.fenvomex.util.Logger;

/**
 * Fragment to show group description
 */
public class GroupDescriptionFragment extends STFragment {

    /**
     * These keys are shared by newInstance, onCreate and the bundle handed to the group editor.
     */
    private static final String ARG_ACCESS_CODE = "AccessCode";
    private static final String ARG_GROUP_NAME = "GroupName";
    private static final String ARG_GROUP_DESC = "GroupDesc";
    private static final String ARG_GROUP_IMG_ID = "GroupImgId";
    private static final String ARG_IS_ADMIN = "Admin";
    private static final String ARG_IS_MEMBER = "Member";

    private String mAccessCode;
    private String mGroupName;
    private String mGroupDesc;
    private String mGroupImgId;
    private boolean mIsAdmin;
    private boolean mIsMember;

    /**
     * The groupId parameter is stored under the image-id key and later used as the background
     * image file name.
     */
    public static GroupDescriptionFragment newInstance(String accessCode,
            String groupName, String groupDesc, String groupId, boolean isAdmin, boolean isMember) {
        GroupDescriptionFragment fragment = new GroupDescriptionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCESS_CODE, accessCode);
        args.putString(ARG_GROUP_NAME, groupName);
        args.putString(ARG_GROUP_DESC, groupDesc);
        args.putString(ARG_GROUP_IMG_ID, groupId);
        args.putBoolean(ARG_IS_ADMIN, isAdmin);
        args.putBoolean(ARG_IS_MEMBER, isMember);
        fragment.setArguments(args);
        return fragment;
    }

    public GroupDescriptionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null or false, so the views get null text and no
        // Edit action is added.
        if (getArguments() != null) {
            mAccessCode = getArguments().getString(ARG_ACCESS_CODE);
            mGroupName = getArguments().getString(ARG_GROUP_NAME);
            mGroupDesc = getArguments().getString(ARG_GROUP_DESC);
            mGroupImgId = getArguments().getString(ARG_GROUP_IMG_ID);
            mIsAdmin = getArguments().getBoolean(ARG_IS_ADMIN);
            mIsMember = getArguments().getBoolean(ARG_IS_MEMBER);
        }
        // Only admins get an options menu; setHasOptionsMenu is what makes the fragment's
        // onCreateOptionsMenu get called.
        if (mIsAdmin) {
            setHasOptionsMenu(true);
            Logger.log("GroupDescFrag", "this one is admin of group");

        }
        setTitle(getString(R.string.group_description));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_group_description,
                container, false);
        TextView tvGroupName = (TextView) viewGroup.findViewById(R.id.txt_group_name);
        TextView tvGroupDesc = (TextView) viewGroup.findViewById(R.id.txt_group_desc);
        ImageView imgBackground = (ImageView) viewGroup.findViewById(R.id.ivBackground);
        tvGroupName.setText(mGroupName);
        tvGroupDesc.setText(mGroupDesc);
        setBackground(imgBackground);
        return viewGroup;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 10 is the same id matched in onOptionsItemSelected.
        MenuItem item = menu.add(0, 10, 0, R.string.menu_edit);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        // With a custom action view the tap lands on the TextView, so the listener set below
        // handles Edit rather than onOptionsItemSelected.
        item.setActionView(R.layout.menu_item);
        TextView textView = (TextView) item.getActionView();
        textView.setText(item.getTitle());

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor receives the access code, name and both flags, but not the
                // description or the image id.
                FragGroupEditor fragGroupEditor = new FragGroupEditor();
                Bundle args = new Bundle();
                args.putString(ARG_ACCESS_CODE, mAccessCode);
                args.putString(ARG_GROUP_NAME, mGroupName);
                args.putBoolean(ARG_IS_ADMIN, mIsAdmin);
                args.putBoolean(ARG_IS_MEMBER, mIsMember);
                fragGroupEditor.setArguments(args);
                Utilities.transact(fragGroupEditor);
            }
        });
    }


    private void setBackground(final ImageView ivBackground) {
        final Context context = getContext();
        // For example an image id "abc" gives "abc.jpg"; the post-download load reads the same
        // name.
        final String sFileName = mGroupImgId + ".jpg";
        Bitmap bitmap;
        // A cached file is decoded on the main thread right away.
        if (Utilities.FileExistsInFilesDirectory(context, sFileName)) {
            bitmap = Utilities.loadBitmapFromFilesDirectory(context, sFileName);
            ivBackground.setImageBitmap(bitmap);
        } else {
            //first have to download the image file
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ScriptureBrain.getInstance(context).downloadFileFromMediaUrl(mGroupImgId);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    // Runs on the main thread once the download call returns, then reads the file
                    // under the same name.
                    final Bitmap bitmap = Utilities.loadBitmapFromFilesDirectory(context, sFileName);
                    ivBackground.setImageBitmap(bitmap);
                }
            }.execute();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Both branches return true, so every item counts as handled here.
       switch (item.getItemId()) {
           case 10:
               return true;
           default:
               return true;
       }
    }

}
