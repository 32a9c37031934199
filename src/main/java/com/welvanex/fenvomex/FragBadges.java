/*
 * Shows every badge in a grid, dimming the ones the current user has not earned, and opens a
 * detail dialog when a cell is tapped. onCreateView sets up a DARecordset adapter with a null data
 * source and an item click listener, then starts an AsyncTask that queries all badges joined to
 * the badges the user holds. onPostExecute stores that result in rsBadges and hands it to the
 * adapter. The cell binder and the click listener turn ImageUrl into a drawable name the same way.
 * When the app is unlicensed, both of them treat badges worth 75 points, other than Jubilee, as
 * locked.
 */
package com.welvanex.fenvomex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welvanex.android.extensions.Preferences;
import com.welvanex.dal.Badge;

import java.util.Set;

public class FragBadges extends STFragment
{
    /**
     * Badge rows from the background query, assigned in onPostExecute and null until then; the
     * click listener and the cell binder's lock test read rows from it by grid position.
     */
    private Recordset rsBadges;
    /**
     * Host activity, captured in onCreateView and used for resource lookups, dialogs, the query
     * and the share broadcast.
     */
    public FragmentActivity context;
    /**
     * Grid adapter, created with no recordset and given rsBadges once the query finishes.
     */
    private DARecordset daBadges;


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup parentView,
              Bundle savedInstanceState )
        {
            context = getActivity();
            setTitle(getString(R.string.badges_title));
            final View view = inflater.inflate( R.layout.frag_badges, parentView, false );

            GridView gridView = (GridView) view.findViewById(R.id.gridView);
            // The adapter starts without data; rows only arrive later through setDataSource in
            // onPostExecute, so this binder and rsBadges refer to the same recordset whenever
            // cells are bound.
            gridView.setAdapter(daBadges = new DARecordset(context, null, new ViewMap() {
                @Override
                public View inflateView(Recordset rs, int position, ViewGroup parent) {
                    return ViewGroup.inflate(context, R.layout.cell_badge_grid, null);
                }

                @Override
                public Object createViewHolder(int position, View view) {
                    return new ViewHolder(view);
                }

                @Override
                public void setViewValues(Object holder, Recordset rs, int position) {
                    ViewHolder vh = (ViewHolder) holder;
                    vh.tvBadgeName.setText(rs.getRow(position).getData("Title"));
                    // ImageUrl is lower-cased and cut at its last dot to form a drawable resource
                    // name, e.g. "Faith.PNG" becomes "faith"; a URL without a dot makes
                    // lastIndexOf return -1 and substring throw.
                    String imageUrl = rs.getRow(position).getData("ImageUrl").toLowerCase();
                    imageUrl = imageUrl.substring(0, imageUrl.lastIndexOf("."));
                    // Unlicensed users see the locked image for any badge whose PointValue text is
                    // "75", except the one titled Jubilee; onItemClick applies the same test to
                    // choose the upgrade prompt.
                    if (!Utilities.isLicensed(context) && rsBadges.getRow(position).getData("PointValue").equals("75") && ! rsBadges.getRow(position).getData("Title").equals("Jubilee")) {
                        vh.ivBadge.setImageResource(getResources().getIdentifier("badge_locked", "drawable", context.getPackageName()));
                    } else {
                        // getIdentifier returns 0 when no drawable has that name.
                        vh.ivBadge.setImageResource(getResources().getIdentifier(imageUrl, "drawable", context.getPackageName()));
                    }
                    // UserHasBadge is null whenever the LEFT JOIN found no row for this user, so
                    // earned badges draw at full opacity and unearned ones at 10%, together with
                    // their titles.
                    float nAlpha = (rs.getRow(position).getData("UserHasBadge") != null) ? 1.0f : .1f;
                    vh.ivBadge.setAlpha(nAlpha);
                    vh.tvBadgeName.setAlpha(nAlpha);
                }

                // Keeps the cell's title and image views found once per inflated cell, so binding
                // does not search the view tree again.
                class ViewHolder {
                    TextView tvBadgeName;
                    ImageView ivBadge;

                    ViewHolder(View view) {
                        tvBadgeName = (TextView) view.findViewById(R.id.tvBadgeName);
                        ivBadge = (ImageView) view.findViewById(R.id.ivBadge);
                    }
                }
            }));

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
                {
                    LayoutInflater inflater = (LayoutInflater)context.getLayoutInflater();
                    ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.frag_badge_awarded_dialog, null);
                    // Same drawable naming as the grid cell: lower-cased, extension removed at the
                    // last dot.
                    String imageUrl = rsBadges.getRow(position).getData("ImageUrl").toLowerCase();
                    imageUrl = imageUrl.substring(0, imageUrl.lastIndexOf("."));
                    ImageView ivBadgeImage = (ImageView)viewGroup.findViewById(R.id.ivBadgeImage);
                    ivBadgeImage.setImageResource(getResources().getIdentifier(imageUrl, "drawable", context.getPackageName()));
                    TextView tvTitle = (TextView)viewGroup.findViewById(R.id.tvDlgBadgeAwardedDialog);
                    final Button btnShare = (Button)viewGroup.findViewById(R.id.btnShareOnFacebook);
                    // Any badge title already stored in the PointsGivenForBadges preference set
                    // has its share button hidden before the earned check runs.
                    Set<String> mPointsGivenBadges = Preferences.getStringSet("PointsGivenForBadges");
                    if ( mPointsGivenBadges.contains(rsBadges.getRow(position).getData("Title")) ){
                        btnShare.setVisibility(View.GONE);
                    }

                    if (rsBadges.getRow(position).getData("UserHasBadge") != null)
                    {
                        // Earned badges get a heading of the title followed by the badges_name
                        // string, and a working share button.
                        tvTitle.setText(rsBadges.getRow(position).getData("Title").concat(" ").concat(getString(R.string.badges_name)));
                        btnShare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A Badge is built from the row's _id, which is the badge GUID,
                                // and its title, description and image URL ride on the broadcast;
                                // the button then hides so the same dialog cannot send it twice.
                                Badge badge = new Badge(context, rsBadges.getRow(position).getData("_id"));
                                Intent intentShareBadge = new Intent("msg_ShareBadgeOnFaceBook");
                                intentShareBadge.putExtra("BadgeName", badge.Title);
                                intentShareBadge.putExtra("BadgeDescription", badge.Description);
                                intentShareBadge.putExtra("BadgeImage", badge.ImageUrl);
                                // LocalBroadcastManager delivers only to receivers registered in
                                // this process for the msg_ShareBadgeOnFaceBook action.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intentShareBadge);
                                btnShare.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Unearned badges cannot be shared and get a not-earned heading with the
                        // image dimmed to 10%.
                        btnShare.setVisibility(View.GONE);
                        tvTitle.setText(getString(R.string.badges_not_earned));
                        ivBadgeImage.setAlpha(.1f);
                    }

                    TextView tvMsg = (TextView)viewGroup.findViewById(R.id.tvDlgBadgeDescription);
                    // The template's ~placeholder1~ marker is replaced with the badge description.
                    String msg = getString(R.string.badges_description).replace("~placeholder1~", rsBadges.getRow(position).getData("Description"));
                    tvMsg.setText(msg);

                    // A locked badge shows only the upgrade alert and the viewGroup built above is
                    // never displayed; the positive button pushes FragSubscriptionUpgrade, the
                    // neutral one simply closes.
                    if (!Utilities.isLicensed(context) && rsBadges.getRow(position).getData("PointValue").equals("75") && !rsBadges.getRow(position).getData("Title").equals("Jubilee")) {
                        AlertStacked alert = new AlertStacked(context);
                        alert.setTitle(R.string.badges_upgrade);
                        alert.setMessage(
                                getString(R.string.badges_upgrade_msg)
                                        .replace("~placeholder1~", getString(R.string.badges_upgrade_msg_feature))
                        );
                        alert.setPositiveButton(R.string.badges_upgrade_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utilities.transact(new FragSubscriptionUpgrade());
                            }
                        });
                        alert.setNeutralButton(R.string.badges_upgrade_no, null);
                        alert.setCancelable(true);
                        alert.show();
                    } else {
                        new AlertDialog.Builder(context, R.style.AppAlertDialogTheme)
                                .setTitle(rsBadges.getRow(position).getData("Title"))
                                .setView(viewGroup)
                                .setPositiveButton(R.string.badges_dialog_btn, null)
                                .show();
                    }
                }
            });

            // The badge query runs off the main thread, and its result is applied on the main
            // thread in onPostExecute.
            new AsyncTask<Void, Integer, Recordset>() {

                @Override
                protected Recordset doInBackground(Void... voids) {
                    // Quotes are doubled so the user name stays a single SQL string literal
                    String userName = ScriptureBrain.getInstance(context).sUserName;
                    if (userName != null) {
                        userName = userName.replace("'", "''");
                    }
                    // The LEFT JOIN keeps every badge, and b.BadgeGuid becomes UserHasBadge only
                    // where this user holds it; DISTINCT collapses repeats if the user has the
                    // same badge recorded twice. A null user name is concatenated as the text
                    // null. Rows are ordered by DisplayIndex, so grid positions match rsBadges row
                    // indexes.
                    return Query.SELECT( "DISTINCT a.BadgeGuid AS _id, a.Title, a.ImageUrl, b.BadgeGuid AS UserHasBadge, a.Description, a.PointValue" )
                            .FROM( "Badges a LEFT JOIN UsersXBadges b ON b.BadgeGuid = a.BadgeGuid AND b.UserName = '" + userName + "'" )
                            .ORDERBY( "a.DisplayIndex" )
                            .ExecuteRecordset(context);
                }

                @Override
                protected void onPostExecute(Recordset recordset) {
                    super.onPostExecute(recordset);
                    // rsBadges is assigned before setDataSource because binding cells reads it for
                    // the lock test.
                    rsBadges = recordset;
                    daBadges.setDataSource(rsBadges);
                }
            }.execute();

        return view;

        }
}
