/*
 * Shows one group's page. It reads the group by access code from the local database, or fetches it
 * from the server when the local row is empty, deleted or has an unusable id, then fills the
 * description, the header images, the option list and the action-bar menu. The bMember and bAdmin
 * flags drive both the option list (loadMenu) and onCreateOptionsMenu, so each path that changes
 * them reloads the list or invalidates the menu. Join, leave and delete call the server, sync the
 * database and broadcast "msg_GroupEdited"; leave and delete also pop this screen.
 */
package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.dal.Group;
import com.welvanex.fragment_stack.BottomNavigationController;

public class FragGroupViewer extends STListFragment {

    /**
     * Menu item ids; they only need to be distinct, and onOptionsItemSelected matches on them.
     */
    private static final int MENU_ID_JOIN = 10;
    private static final int MENU_ID_INVITE = 11;
    private static final int MENU_ID_EDIT = 12;
    private static final int MENU_ID_LEAVE = 13;
    private static final int MENU_ID_DELETE = 14;

    /**
     * Host activity, set in onCreateView; the list adapter, the network callbacks and the dialogs
     * all use it afterwards.
     */
    public FragmentActivity context;
    /**
     * Key used to look the group up locally and on the server; taken from the "AccessCode"
     * argument.
     */
    public String sAccessCode = "";
    /**
     * Stay null until group info is loaded; the description click handler does nothing while
     * either one is null.
     */
    public CharSequence groupName;
    public CharSequence groupDescription;
    public String groupImageId = "";
    /**
     * Only set on the local-database path; after a server fetch it stays "" and is passed to child
     * screens as "groupId" in that state.
     */
    public String GroupId = "";
    /**
     * Membership flags: bMember picks the option list and menu items, and bAdmin adds edit and
     * delete for members.
     */
    private boolean bAdmin = false;
    private boolean bMember = false;
    private ArrayAdapter optionsAdapter;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Generic title first; it is replaced by the "GroupName" argument and later, on the local
        // path, by the stored name.
        setTitle(getString(R.string.group_viewer_title));

        //check if we have any arguments
        if (getArguments() != null) {
            sAccessCode = getArguments().getString("AccessCode");
            setTitle(getArguments().getString("GroupName"));//set a decent default title, while we get the rest of the info
        }

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Chooses the member or non-member string array. onListItemClick shifts member positions by
     * one, so the member array must lack the leading join row that the non-member array has. Needs
     * list and context, so it only works after onCreateView has assigned them.
     */
    private void loadMenu() {
        String[] options = getResources().getStringArray(bMember ? R.array.group_options_member : R.array.group_options_nonmember );
        optionsAdapter = new ArrayAdapter(context, R.layout.cell_group_options, R.id.tvOption, options);
        list.setAdapter(optionsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured here so later callbacks use this activity even if they run after the view is
        // rebuilt.
        context = getActivity();

        //Get the root view from the inflater, so it works nicely with the fragment container
        final View v = inflater.inflate(R.layout.frag_group_viewer, container, false);
        final TextView tvGroupDescription = (TextView) v.findViewById(R.id.tvGroupDescription);

        final ImageView ivBackground = (ImageView) v.findViewById(R.id.ivBackground);
        final ImageView ivGroupImage = (ImageView) v.findViewById(R.id.ivGroupImage);

        tvGroupDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping before either source has loaded the info is ignored instead of opening
                // an empty detail screen.
                if (groupName == null || groupDescription == null) {
                    return;
                }

                GroupDescriptionFragment groupDescriptionFragment = GroupDescriptionFragment.newInstance(sAccessCode, groupName.toString(), groupDescription.toString(), groupImageId, bAdmin, bMember);

                Utilities.transact(groupDescriptionFragment);
            }
        });

        //setup list
        list = (ListView) v.findViewById(android.R.id.list);

        //load group info from the DB and update the UI
        Group group = new Group(context, "AccessCode", sAccessCode);
        // Falls back to the server when the local row has an empty AccessCode, a null or "1"
        // Deleted, or a null or "1" GroupId. For example, a row with Deleted "1" is never shown
        // from the cache.
        if(group.AccessCode.equals("") || group.Deleted == null || group.Deleted.equals("1") || group.GroupId == null || group.GroupId.equals("1") ) {

            // On failure nothing is updated, so the screen keeps its default title and no option
            // list.
            Utilities.getGroupAsync(context, sAccessCode, Utilities.getUserName(context), new Utilities.IGroupInfo() {
                @Override
                public void onLoadComplete(boolean success, String groupName, String description, String sGroupImageId, boolean memberRequired, boolean p_bAdmin, boolean p_bMember) {
                    if (success) {
                        // Fields are set before loadMenu and invalidateOptionsMenu so both read
                        // the new flags.
                        FragGroupViewer.this.groupName = groupName;
                        // The server description is HTML, so it is converted to styled text for
                        // the TextView.
                        FragGroupViewer.this.groupDescription = Html.fromHtml(description);
                        FragGroupViewer.this.groupImageId = sGroupImageId;
                        FragGroupViewer.this.bAdmin = p_bAdmin;
                        FragGroupViewer.this.bMember = p_bMember;

                        loadMenu();

                        //update the group description
                        tvGroupDescription.setText(groupDescription);

                        //update menu options
                        getActivity().invalidateOptionsMenu();

                        //update the background image
                        Utilities.downloadFileAsync(context, sGroupImageId + ".jpg", System.getProperty("fenvomex.host", "https://media.example") + "/media/" + sGroupImageId + "/media.jpg", new Runnable() {
                            @Override
                            public void run() {
                                // Runs after the download finishes. The image was requested from
                                // the host in the "fenvomex.host" system property and saved as
                                // "<imageId>.jpg", the same name read here, and it is shown in
                                // both the icon and the background.
                                Bitmap bitmap = Utilities.loadBitmapFromFilesDirectory(context, sGroupImageId + ".jpg");
                                ivGroupImage.setImageBitmap(bitmap);
                                ivBackground.setImageBitmap(bitmap);
                            }
                        });
                    }
                }
            });
        } else {

            // Local path: name, description, flags and image all come from the database.
            groupName = group.GroupName;
            // A null description becomes an empty string, so setText and the click handler always
            // get a value.
            groupDescription = group.Description != null ? Html.fromHtml(group.Description.toString()) : "";

            setTitle(groupName.toString());
            tvGroupDescription.setText(groupDescription);

            String sUserName = Utilities.getUserName(context);
            String sGroupId = group.GroupId.toString();
            // Admin only if a non-deleted UsersXGroups row links this user and group with admin
            // "1".
            bAdmin = Query.SELECT("Count(*)").FROM("UsersXGroups").WHERE("UserName", sUserName).AND("Deleted", "<>", "1").AND("GroupId", sGroupId).AND("admin", "1").GetCount(context) > 0;
            // Same query without the admin filter, so an admin row also makes the user a member.
            bMember = Query.SELECT("Count(*)").FROM("UsersXGroups").WHERE("UserName", sUserName).AND("Deleted", "<>", "1").AND("GroupId", sGroupId).GetCount(context) > 0;

            loadMenu();

            // Set after loadMenu, which does not read them; the list click and description screens
            // do.
            groupImageId = group.GroupImageId.toString();
            GroupId = group.GroupId.toString();

            // Same file name the server path uses, so either path can reuse an image the other
            // cached.
            final String sFileName = groupImageId + ".jpg";

            //make sure the menu is shown
            getActivity().invalidateOptionsMenu();

            //update the group image
            if(Utilities.FileExistsInFilesDirectory(context, sFileName)){//load from cache

                // Cached copy found, so it is decoded synchronously and no network call is made.
                Bitmap bitmap = Utilities.loadBitmapFromFilesDirectory(context, sFileName);
                ivGroupImage.setImageBitmap(bitmap);
                ivBackground.setImageBitmap(bitmap);
            } else {//start async task

                // The download runs off the main thread; onPostExecute runs on the main thread,
                // where the ImageViews may be touched.
                new AsyncTask<Void, Integer, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {

                        ScriptureBrain.getInstance(context).downloadFileFromMediaUrl(groupImageId);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);

                        // Reads the image back under sFileName once downloadFileFromMediaUrl
                        // returns.
                        Bitmap bitmap = Utilities.loadBitmapFromFilesDirectory(context, sFileName);
                        ivGroupImage.setImageBitmap(bitmap);
                        ivBackground.setImageBitmap(bitmap);
                    }

                }.execute();
            }
        }

        return v;
    }

    /**
     * Rebuilt on every invalidateOptionsMenu. Members get invite and leave, members who are also
     * admins get edit and delete, and non-members get only join.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(bMember) {
            menu.add(Menu.NONE, MENU_ID_INVITE, 0, R.string.group_viewer_invite);
            menu.add(Menu.NONE, MENU_ID_LEAVE, 0, R.string.group_viewer_leave);

            if(bAdmin) {
                menu.add(Menu.NONE, MENU_ID_EDIT, 0, R.string.group_viewer_options);
                menu.add(Menu.NONE, MENU_ID_DELETE, 0, R.string.group_viewer_delete);
            }
        } else {
            MenuItem miJoin = menu.add(Menu.NONE, MENU_ID_JOIN, 0, R.string.group_viewer_join);
            miJoin.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // A custom action view replaces the default rendering, and taps on it do not reach
            // onOptionsItemSelected; the listener below handles them.
            miJoin.setActionView(R.layout.menu_item);

            TextView tv_menu_name = (TextView) miJoin.getActionView();
            // The action view does not show the item title by itself, so it is copied in.
            tv_menu_name.setText(miJoin.getTitle());

            tv_menu_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    joinGroup();
                }
            });
        }
    }

    /**
     * Only web users may join; others get an explanatory message box and no request is sent.
     */
    private void joinGroup() {
        if(Utilities.isWebUser(context)) {

            showProgress();

            Utilities.joinGroup(context, sAccessCode, Utilities.getUserName(context), new Utilities.ISendCompleteStatus() {
                @Override
                public void onComplete(boolean success) {

                    if(success) {
                        // Set before the sync so the option list switches to member rows right
                        // away.
                        bMember = true;
                        loadMenu();

                        //sync the DB to populate all the relationships correctly after joining
                        ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                            // After the sync the local relationships exist, so the menu is
                            // rebuilt, other screens are told via broadcast, the badge is granted
                            // and a welcome dialog appears.
                            @Override
                            public void run() {
                                //update menu options
                                context.invalidateOptionsMenu();
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_GroupEdited"));

                                //give the user the team player badge
                                RewardsSystemMethods.giveBadge("Team Player", context);

                                //show welcome msg
                                new AlertStacked(context)
                                        .setTitle(R.string.group_viewer_welcome)
                                        .setMessage(getString(R.string.group_viewer_welcome_msg).concat("\n").concat(getString(R.string.group_viewer_welcome_msga)))
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        });
                    }
                }
            });
        } else {
            // Non-web users are told to log in.
            Utilities.messageBox(context, getString(R.string.group_viewer_login), getString(R.string.group_viewer_login_msg));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every case falls through to the superclass call at the end, whose result is returned.
        switch (item.getItemId())
        {
            case MENU_ID_JOIN:
                joinGroup();
                break;

            case MENU_ID_INVITE:
                Utilities.sendGroupInvite(context, sAccessCode, groupName.toString());
                break;

            case MENU_ID_EDIT:
                //show group editor in edit mode
                FragGroupEditor fragGroupEditor = new FragGroupEditor();
                // The editor gets the access code, name and both flags so it opens in edit mode
                // for this group.
                Bundle args = new Bundle();
                args.putString("AccessCode", sAccessCode);
                args.putString("GroupName", groupName.toString());
                args.putBoolean("Admin", bAdmin);
                args.putBoolean("Member", bMember);
                fragGroupEditor.setArguments(args);
                Utilities.transact(fragGroupEditor);
                break;

            // Leaving needs confirmation; cancel closes the dialog with no action.
            case MENU_ID_LEAVE:
                //load popup
                new AlertStacked(context)
                        .setTitle(R.string.group_viewer_leave_title)
                        .setMessage(R.string.group_viewer_leave_msg)
                        .setPositiveButton(R.string.group_viewer_leave, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showProgress();
                                Utilities.leaveGroup(context, sAccessCode, Utilities.getUserName(context), new Utilities.ISendCompleteStatus() {
                                    @Override
                                    public void onComplete(boolean success) {

                                        if(success) {
                                            // Cleared as soon as the server confirms, before the
                                            // local data is synced.
                                            bMember = false;

                                            //sync the DB to make sure all the removed data is removed completely
                                            ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                                                @Override
                                                public void run() {
                                                    // After the sync, other screens refresh and this
                                                    // group page is popped, since the user no longer
                                                    // belongs to it.
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_GroupEdited"));
                                                    BottomNavigationController.getInstance().popFragment();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;

            // Deletion is confirmed first, then shows a loading popup through a broadcast.
            case MENU_ID_DELETE:
                //load popup
                new AlertStacked(context)
                        .setTitle(R.string.group_editor_delete)
                        .setMessage(R.string.group_editor_delete_msg)
                        .setPositiveButton(R.string.group_editor_delete_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //show loading popup
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));

                                Utilities.deleteGroupAsync(context, sAccessCode, Utilities.getUserName(context), new Utilities.ISendCompleteStatus() {
                                    @Override
                                    public void onComplete(boolean success) {

                                        //remove loading popup
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));

                                        //sync the DB to make sure all the removed data is removed completely
                                        ScriptureBrain.getInstance(context).syncDB(context, new Runnable() {
                                            @Override
                                            public void run() {
                                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_GroupEdited"));
                                                BottomNavigationController.getInstance().popFragment();
                                            }
                                        });
                                    }
                                });
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every destination gets the same argument bundle.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);

        Bundle args = new Bundle();
        args.putString("AccessCode", sAccessCode);
        args.putString("GroupName", groupName.toString());
        args.putString("GroupImageId", groupImageId);
        args.putString("groupId", GroupId);
        args.putBoolean("Admin", bAdmin);
        args.putBoolean("Member", bMember);

        // Member positions are shifted by one because their list has no join row. For example, a
        // member tapping row 0 gets 0 + 1 = 1, collections, while a non-member's row 0 is join and
        // row 1 is collections. Values above 4 do nothing.
        switch (position + (bMember ? 1 : 0)) {
            case 0://join this group (non-members only)
                joinGroup();
                break;
            case 1://collections
                FragGroupCollectionsNew fgcn = new FragGroupCollectionsNew();
                fgcn.setArguments(args);

                Utilities.transact(fgcn);
                break;
            case 2://members
                FragGroupMembers fgm = new FragGroupMembers();
                fgm.setArguments(args);

                Utilities.transact(fgm);
                break;
            case 3://Messages
                FragGroupMessageWall fgmw = new FragGroupMessageWall();
                fgmw.setArguments(args);
                Utilities.transact(fgmw);
                break;
            case 4://invite friends
                Utilities.sendGroupInvite(context, sAccessCode, groupName.toString());
                break;
        }
    }

    /**
     * Sends the broadcast that asks the host to show its loading popup.
     */
    private void showProgress() {
        //show loading popup
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
    }
}
