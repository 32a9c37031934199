/*
 * Fetches a group's collections for an access code from a retained child fragment with no view,
 * and hands them to the parent fragment through ResultListener. The request starts the first time
 * the fragment attaches to a listening parent, and later attachments replay the stored Recordset
 * instead. A successful remote result is tagged with the local GroupId and written row by row into
 * GroupsXCollections. A failed result falls back to rows already stored locally.
 */
package com.welvanex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welvanex.fenvomex.DBAccess;
import com.welvanex.fenvomex.Query;
import com.welvanex.fenvomex.Record;
import com.welvanex.fenvomex.Recordset;
import com.welvanex.fenvomex.Utilities;

public class HeadlessWebCall extends Fragment {


    private String mAccessCode;
    private ResultListener mResultListener;
    private Recordset rs;
    private boolean mIsRequesting;

    public HeadlessWebCall() {
    }

    public static Fragment newInstance(String accessCode) {

        Bundle args = new Bundle();
        args.putString("access_code", accessCode);
        Fragment fragment = new HeadlessWebCall();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps rs and mIsRequesting, so recreating the parent does not
        // start a second request.
        setRetainInstance(true);
        if (getArguments() != null) {
            mAccessCode = getArguments().getString("access_code");
        } else mAccessCode = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onAttachToParent();
        return null;
    }

    /**
     * While the request is still in flight (rs null), nothing is delivered here; the callback
     * reports to whichever listener is attached when it completes.
     */
    void onAttachToParent() {
        if (getParentFragment() instanceof ResultListener) {
            mResultListener = (ResultListener) getParentFragment();
            if (!mIsRequesting) {
                getGroupCollections();
            } else if (rs != null) {
                mResultListener.onSuccess(rs);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mResultListener = null;
    }

    public interface ResultListener {

        void onSuccess(Object result);

        void onFailure();
    }

    public void getGroupCollections(){
        final Context context = getContext();
        mIsRequesting = true;
        Utilities.getGroupCollectionsAsync(context, mAccessCode, Utilities.getUserName(context), new Utilities.ISendRecordset() {
            @Override
            public void onSendRecordset(boolean result, Recordset rosterSet) {
                if (result && rosterSet != null) {
                    rs = rosterSet;
                    // The GroupId is looked up locally by access code, skipping rows marked
                    // deleted, and is then appended as an extra column to every fetched row before
                    // that row is inserted.
                    String groupId = Query.SELECT("GroupId")
                            .FROM("Groups")
                            .WHERE("AccessCode", mAccessCode)
                            .AND("deleted", "<>", "1")
                            .ExecuteString(context);
                    rosterSet.iColumnCount = 4;
                    rosterSet.addColumn("GroupId");
                    for (Record row : rosterSet.Rows) {
                        row.addData(groupId);
                        DBAccess
                                .getInstance(context)
                                .insertIntoTable("GroupsXCollections",
                                        row,
                                        "GroupXCollectionId",
                                        true);
                    }
                    // A null listener means the parent is detached; rs keeps the data so it can be
                    // replayed on the next attachment.
                    if (mResultListener != null) {
                        mResultListener.onSuccess(rosterSet);
                    }
                } else {
                    // Fall back to the collections stored locally for this access code
                    rs = Query.SELECT("*")
                            .FROM("Groups a JOIN GroupsXCollections b ON a.GroupId = b.GroupId")
                            .WHERE("AccessCode", mAccessCode)
                            .AND("a.deleted", "<>", "1")
                            .ExecuteRecordset(context);
                    // If local rows exist but no listener is attached, rs is kept for later
                    // replay; if there are no rows, rs is reset to null and onFailure is reported.
                    if (rs.recordCount > 0 && mResultListener != null) {
                        mResultListener.onSuccess(rs);
                    } else if (rs.recordCount == 0) {
                        rs = null;
                        if (mResultListener != null) {
                            mResultListener.onFailure();
                        }
                    }
                }

            }
        });
    }
}
