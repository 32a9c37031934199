/*
 * Lists a group's members. After each fetch an empty record is inserted at index 0, and that row
 * shows the header layout instead of member details. The arguments bundle supplies the access
 * code, group name, admin and member flags and the background image id. The fetched Recordset is
 * kept in rs. The adapter binds from rs and the click handler reads it by list position, so list
 * positions and rs rows stay aligned. Tapping the header row or the invite action sends a group
 * invite, and an admin tapping another non-owner member gets a dialog to assign or remove admin
 * rights. Loading popups are shown and hidden through local broadcasts around each server call.
 */
package com.welvanex.fenvomex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public class FragGroupMembers extends STListFragment {
    private Context context;
    private String sAccessCode;
    private String sGroupName;
    private String sGroupImageId;
    private boolean bAdmin = false;
    private boolean bMember = false;
    private Recordset rs;
    private DARecordset daRecordset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.group_members_title));
        // All five values come from the arguments bundle under these keys, so getArguments() must
        // return a bundle, since each get is called on it directly.
        sAccessCode = getArguments().getString("AccessCode");
        sGroupName = getArguments().getString("GroupName");
        bAdmin = getArguments().getBoolean("Admin");
        bMember = getArguments().getBoolean("Member");
        sGroupImageId = getArguments().getString("GroupImageId");

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps rs across a configuration change, which lets the check
        // below skip the fetch and rebind the existing list.
        setRetainInstance(true);

        context = getActivity();

        View view = inflater.inflate(R.layout.frag_group_members, container, false);

        ImageView ivBackground = (ImageView)view.findViewById(R.id.ivBackground);
        // The background is decoded from the app files directory, named by the group image id plus
        // .jpg.
        ivBackground.setImageBitmap(Utilities.loadBitmapFromFilesDirectory(context, sGroupImageId + ".jpg"));

        // The adapter starts with a null source, so rows appear only once setDataSource is called,
        // either from the fetch callback or with the retained rs.
        daRecordset = new DARecordset(context, null, new ViewMap() {
            class ViewHolder {
                ImageView ivMember;
                TextView tvMemberName;
                TextView tvPoints;
                TextView tvVersesCurrent;
                LinearLayout llCell;
                LinearLayout llHeader;

                ViewHolder(View row) {
                    ivMember = (ImageView)row.findViewById(R.id.ivMember);
                    tvMemberName = (TextView)row.findViewById(R.id.tvMemberName);
                    tvPoints = (TextView)row.findViewById(R.id.tvPoints);
                    tvVersesCurrent = (TextView)row.findViewById(R.id.tvVersesCurrent);
                    llCell = (LinearLayout)row.findViewById(R.id.llCell);
                    llHeader = (LinearLayout)row.findViewById(R.id.llHeader);
                }
            }

            @Override
            public View inflateView(Recordset rs, int findex, ViewGroup parent) {
                // Each row inflates a fresh cell layout without attaching it to the parent.
                return ViewGroup.inflate(context, R.layout.cell_group_member, null);
            }

            @Override
            public Object createViewHolder(int position, View inflated) {
                return new ViewHolder(inflated);
            }

            @Override
            public void setViewValues(Object vh, Recordset rs, int findex) {
                // findex is copied into a final local so the download callback below can compare
                // it with the view's tag after the view may have been rebound.
                final int f = findex;
                final ViewHolder holder = (ViewHolder)vh;

                // Index 0 is the empty header record inserted after the fetch, so only the header
                // layout is shown for it, and every other index shows the member cell.
                if (findex == 0) {
                    holder.llCell.setVisibility(View.GONE);
                    holder.llHeader.setVisibility(View.VISIBLE);
                }
                else {
                    holder.llCell.setVisibility(View.VISIBLE);
                    holder.llHeader.setVisibility(View.GONE);

                    holder.tvMemberName.setText(rs.getData(findex, "DisplayName"));
                    holder.tvVersesCurrent.setText(rs.getData(findex, "GroupVersesCurrent").concat(" ").concat(getString(R.string.group_members_verses)));

                    // Points are shown only when present and non-empty. Otherwise the text is
                    // cleared so a recycled view doesn't keep a previous member's points. Example:
                    // an STPoints value of 40 replaces ~placeholder1~ in the string resource with
                    // 40.
                    if (rs.getData(findex, "STPoints") != null && !rs.getData(findex, "STPoints").isEmpty())
                        holder.tvPoints.setText(getString(R.string.group_members_points).replace("~placeholder1~", rs.getData(findex, "STPoints")));
                    else
                        holder.tvPoints.setText("");

                    // Admin viewers see every admin row tinted green, while other viewers see only
                    // their own row tinted, matched by user name. A color of 0 is fully
                    // transparent, which removes any tint left from a recycled row.
                    if (bAdmin)
                        holder.llCell.setBackgroundColor(rs.getData(findex, "Admin").equals("1") ? getResources().getColor(R.color.transparent_green) : 0);
                    else
                        holder.llCell.setBackgroundColor(rs.getData(findex, "UserName").equals(Utilities.getUserName(context)) ? getResources().getColor(R.color.transparent_green) : 0);

                    // ivMember one image per position
                    if (rs.getRow(findex).getData("ThumbnailGuid") == null) {
                        // Reset the tag so a download still running for a recycled row is ignored.
                        holder.ivMember.setTag(-1);
                        holder.ivMember.setImageResource(R.drawable.group_logo);
                    }
                    else {
                        // The lowercased id names both the file requested for download and the
                        // local path checked here.
                        final String sImageId = rs.getRow(findex).getData("ThumbnailGuid").toLowerCase();
                        final String sFilePath = context.getFilesDir().getAbsolutePath() + "/" + sImageId + ".jpg";
                        // The tag records which position this view is bound to, so a finished
                        // download can tell whether the view still belongs to that row.
                        holder.ivMember.setTag(findex);

                        File file = new File(sFilePath);

                        if (!file.exists()) {
                            // Clearing the image stops a recycled view from showing the previous
                            // row's picture while the download runs.
                            holder.ivMember.setImageDrawable(null);

                            new AsyncTask<Void, Integer, Void>() {

                                protected Void doInBackground(Void... params) {
                                    ScriptureBrain.getInstance(context).downloadFileFromMediaUrl(sImageId);
                                    return null;
                                }

                                protected void onPostExecute(Void result) {
                                    super.onPostExecute(result);

                                    // The bitmap is applied only if the tag still equals the
                                    // position that started the download. Example: a download for
                                    // row 5 finishes after the view was rebound to row 9, so the
                                    // tag is 9 and nothing is set. Row 5 reads the file from disk
                                    // on its next bind.
                                    if ((int) holder.ivMember.getTag() == f) {
                                        holder.ivMember.setImageBitmap(Utilities.loadBitmap(sFilePath));
                                    }
                                }

                            }.execute();
                        }
                        else {
                            Bitmap bmp = Utilities.loadBitmap(sFilePath);
                            // A file that cannot be decoded is deleted so the next bind downloads
                            // it again. The placeholder is shown meanwhile.
                            if (bmp == null) {
                                if (file.exists()) file.delete();
                                holder.ivMember.setImageResource(R.drawable.group_logo);
                                return;
                            }
                            Drawable dr = Utilities.bitmapToDrawable(context, bmp);
                            holder.ivMember.setImageDrawable(dr);
                        }
                    }
                }
            }

        }
        );

        setListAdapter(daRecordset);

        // A null bundle or a missing rs (as after the process was killed) means the list is
        // fetched. Otherwise the retained instance still holds rs from the earlier load.
        if (savedInstanceState == null || rs == null) {
            // This show broadcast pairs with the hide in the callback, which is sent whether or
            // not the fetch succeeded.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
            Utilities.getGroupMembersAsync(context, sAccessCode, new Utilities.ISendRecordset() {
                @Override
                public void onSendRecordset(boolean success, Recordset _rs) {
                    if (success) {
                        // The count is raised along with the insert so recordCount matches Rows.
                        // Example: 4 fetched members give recordCount 5, with the header at 0 and
                        // members at 1 to 4, matching list positions.
                        _rs.recordCount++;
                        _rs.Rows.add(0, new Record(_rs));

                        rs = _rs;

                        // On failure, rs and the adapter keep their previous source.
                        daRecordset.setDataSource(rs);
                    }
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                }
            });
        }
        else
            daRecordset.setDataSource(rs);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Because the item uses a custom action view, its click is handled by the listener set on
        // that TextView rather than by the menu item itself.
        MenuItem mi = menu.add(Menu.NONE, Menu.FIRST + 9, Menu.NONE, R.string.menu_invite);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        mi.setActionView(R.layout.menu_item);

        TextView tv = (TextView)mi.getActionView();
        tv.setTextColor(getResources().getColor(R.color.black_lables));
        tv.setText(mi.getTitle());
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteOthers();
            }
        });
    }

    private void inviteOthers() {
        Utilities.sendGroupInvite(context, sAccessCode, sGroupName);
    }

    @Override
    public void onListItemClick(final ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Position 0 is the header row, which acts as a second invite button.
        if (position == 0)
            inviteOthers();
        else {
            // The list position indexes rs directly because the header record occupies row 0 of rs
            // as well.
            final String sTargetUser = rs.getData(position, "UserName");

            // Taps on member rows by non-admins do nothing.
            if (bAdmin) {
                // The group owner and the admin's own row can't be changed from here, so an
                // explanatory message is shown instead of options.
                if (rs.getData(position, "Owner").equals("1") || sTargetUser.equals(Utilities.getUserName(context)))
                    Utilities.messageBox(context, getString(R.string.group_members_admin_title), getString(R.string.group_members_admin_msg));
                else {
                    AlertStacked alert = new AlertStacked(context).setTitle(R.string.group_members_options);

                    // The dialog offers only the action that changes the member's current state:
                    // assign when Admin is not "1", and remove otherwise.
                    if (!rs.getData(position, "Admin").equals("1"))
                        alert.setPositiveButton(R.string.group_members_assign, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                                Utilities.assignGroupAdminAsync(context, sAccessCode, Utilities.getUserName(context), sTargetUser, new Utilities.ISendCompleteStatus() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // The callback only hides the popup, whatever the outcome.
                                        // The list isn't refetched, so highlighting stays as last
                                        // loaded.
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                    }
                                });
                            }
                        });
                    else
                        alert.setPositiveButton(R.string.group_members_unassign, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                                Utilities.unassignGroupAdminAsync(context, sAccessCode, Utilities.getUserName(context), sTargetUser, new Utilities.ISendCompleteStatus() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                    }
                                });
                            }
                        });

                    alert.setNegativeButton(android.R.string.cancel, null);
                    alert.show();
                }
            }
        }
    }
}
