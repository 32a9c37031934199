/*
 * Shows a group's message wall as a list of posts above a text box and post button. Each post
 * shows the author's first name, a formatted timestamp, the message text and a thumbnail fetched
 * on demand. Posting needs non-empty text, the member or admin flag, and a web user, and each
 * missing condition produces its own prompt; the last one offers to push the login screen.
 * loadList fetches the posts into rs and rebinds the adapter. It runs on first creation, after
 * each save attempt, and after an admin deletes a post by long press. Each path that shows the
 * loading popup relies on a later broadcast, mostly from loadList's callback, to hide it.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.fragment_stack.BottomNavigationController;

import java.io.File;

public class FragGroupMessageWall extends STListFragment {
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

        setTitle(getString(R.string.group_wall_title));
        // Retaining the instance keeps rs, so a recreated view can rebind it without a new fetch.
        setRetainInstance(true);
        sAccessCode = getArguments().getString("AccessCode");
        sGroupName = getArguments().getString("GroupName");
        bAdmin = getArguments().getBoolean("Admin");
        bMember = getArguments().getBoolean("Member");
        sGroupImageId = getArguments().getString("GroupImageId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        View view = inflater.inflate(R.layout.frag_group_message_wall, container, false);

        final Button btnPost = (Button)view.findViewById(R.id.btnPost);
        final EditText txtMessage = (EditText)view.findViewById(R.id.txtMessage);

        ImageView ivBackground = (ImageView)view.findViewById(R.id.ivBackground);

        String sImageName = sGroupImageId + ".jpg";

        // The background is set only when the image file exists. Otherwise the layout's default
        // stays.
        if (Utilities.FileExistsInFilesDirectory(context, sImageName))
            ivBackground.setImageBitmap(Utilities.loadBitmapFromFilesDirectory(context, sImageName));

        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exactly empty string is rejected, so whitespace-only text passes on to
                // the later checks.
                if (txtMessage.getText().toString().equals(""))
                    txtMessage.setError(getString(R.string.msg_wall));
                else if (!bMember && !bAdmin) {
                    AlertStacked alert = new AlertStacked(context).setTitle(R.string.group_wall_post);
                    alert.setMessage(R.string.group_wall_post_msg);
                    alert.setPositiveButton(android.R.string.ok, null);
                    alert.show();
                }
                else {
                    // Only web users can post. Other users are offered the login screen instead.
                    if (Utilities.isWebUser(context)) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                        Utilities.saveGroupWallPostAsync(context, sAccessCode, Utilities.getUserName(context), txtMessage.getText().toString(), new Utilities.ISendCompleteStatus() {
                            @Override
                            public void onComplete(boolean success) {
                                // The list is reloaded whether or not the save succeeded. The
                                // field is cleared only after a successful save.
                                loadList();
                                // This hide repeats the one loadList's callback sends when its
                                // fetch completes.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
                                if (success)
                                    txtMessage.setText("");
                            }
                        });
                    } else {
                        AlertStacked alert = new AlertStacked(context).setTitle(R.string.main_acct);
                        alert.setMessage(R.string.group_msg_wall);
                        alert.setPositiveButton(R.string.group_wall_login, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The login screen is pushed onto the bottom navigation stack.
                                BottomNavigationController.getInstance().pushFragment(new FragLogin());
                            }
                        });
                        alert.setNegativeButton(android.R.string.cancel, null);
                        alert.show();
                    }
                }
            }
        });

        // The adapter starts with no source, and rows appear when loadList's callback or the
        // retained rs supplies one.
        daRecordset = new DARecordset(context, null, new ViewMap() {
            @Override
            public View inflateView(Recordset rs, int findex, ViewGroup parent) {
                View v = ViewGroup.inflate(context, R.layout.cell_group_wall_post, null);
                return v;
            }

            class ViewHolder {
                ImageView ivMember;
                TextView tvMemberName;
                TextView tvDateTime;
                TextView tvMessage;

                ViewHolder(View row) {
                    ivMember = (ImageView)row.findViewById(R.id.ivMember);
                    tvMemberName = (TextView)row.findViewById(R.id.tvMemberName);
                    tvDateTime = (TextView)row.findViewById(R.id.tvDateTime);
                    tvMessage = (TextView)row.findViewById(R.id.tvMessage);
                }
            }

            @Override
            public Object createViewHolder(int position, View inflated) {
                return new ViewHolder(inflated);
            }

            @Override
            public void setViewValues(Object vh, Recordset rs, int findex) {
                // The final copy lets the download callback compare this position with the view's
                // tag later.
                final int f = findex;
                final ViewHolder holder = (ViewHolder)vh;

                holder.tvMemberName.setText(rs.getData(findex, "FirstName"));
                // CreatedOn is parsed from its stored string form and then reformatted for
                // display.
                holder.tvDateTime.setText(Utilities.getFormattedDateTime(Utilities.getDateTimeFromString(rs.getData(findex, "CreatedOn"))));
                holder.tvMessage.setText(rs.getData(findex, "Message"));

                // ivMember one image per position
                if (rs.getRow(findex).getData("profilethumbnailid") == null) {
                    // Tag -1 matches no position, so a pending download for the view's earlier row
                    // won't replace the default logo.
                    holder.ivMember.setTag(-1);
                    holder.ivMember.setImageResource(R.drawable.group_logo);
                } else {
                    // The same lowercased id names the downloaded file and the local path checked
                    // here.
                    final String sImageId = rs.getRow(findex).getData("profilethumbnailid").toLowerCase();
                    final String sFilePath = context.getFilesDir().getAbsolutePath() + "/" + sImageId + ".jpg";
                    holder.ivMember.setTag(findex);

                    File file = new File(sFilePath);

                    if (!file.exists()) {
                        // Clearing the image keeps a recycled view from showing another post's
                        // thumbnail while downloading.
                        holder.ivMember.setImageDrawable(null);

                        new AsyncTask<Void, Integer, Void>() {

                            protected Void doInBackground(Void... params) {
                                ScriptureBrain.getInstance(context).downloadFileFromMediaUrl(sImageId);
                                return null;
                            }

                            protected void onPostExecute(Void result) {
                                super.onPostExecute(result);

                                // The result is applied only if the view is still bound to the
                                // position that started the download. A rebound view keeps its
                                // current image, and the saved file serves that row's next bind.
                                if ((int) holder.ivMember.getTag() == f) {
                                    holder.ivMember.setImageBitmap(Utilities.loadBitmap(sFilePath));
                                }
                            }

                        }.execute();
                    } else {
                        Bitmap bmp = Utilities.loadBitmap(sFilePath);
                        // An undecodable file is deleted so a later bind downloads it again. The
                        // view shows the default logo meanwhile.
                        if (bmp == null) {
                            holder.ivMember.setImageResource(R.drawable.group_logo);
                            if (file.exists()) file.delete();
                            return;
                        }
                        Drawable dr = Utilities.bitmapToDrawable(context, bmp);
                        holder.ivMember.setImageDrawable(dr);
                    }
                }
            }
        }
        );

        setListAdapter(daRecordset);

        // A null bundle or a missing rs triggers the fetch. Otherwise the retained rs
        // is reused.
        if (savedInstanceState == null || rs == null) {
            // The popup shown here is hidden by loadList's callback.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
            loadList();
        }
        else
            daRecordset.setDataSource(rs);

        return view;
    }

    private void loadList() {
        Utilities.getGroupWallPostsAsync(context, sAccessCode, new Utilities.ISendRecordset() {
            @Override
            public void onSendRecordset(boolean success, Recordset _rs) {
                // rs and the adapter take the result whatever the success flag is, and the popup
                // is hidden in both cases.
                rs = _rs;

                daRecordset.setDataSource(rs);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_HideLoadingPopup"));
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only admins get the delete option, and for other users the long press does
                // nothing here.
                if (bAdmin) {
                    AlertStacked alert = new AlertStacked(context).setTitle(R.string.group_wall_options);
                    alert.setPositiveButton(R.string.group_wall_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The post id is read from rs when the delete button is pressed, using
                            // the position captured at the long press. List positions map straight
                            // to rs rows because this list has no header row.
                            final int iId = Integer.parseInt(rs.getData(position, "WallPostID"));
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("msg_ShowLoadingPopup"));
                            Utilities.deleteGroupWallPostAsync(context, sAccessCode, Utilities.getUserName(context), iId, new Utilities.ISendCompleteStatus() {
                                @Override
                                public void onComplete(boolean success) {
                                    // After the delete call finishes, the list is refetched, and
                                    // that fetch's callback hides the popup shown above.
                                    loadList();
                                }
                            });
                        }
                    });
                    alert.setNegativeButton(android.R.string.cancel, null);
                    alert.show();
                }

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }
}
