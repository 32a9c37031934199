package com.welvanex.fenvomex;

import android.view.View;
import android.view.ViewGroup;

/**
 * Row-view hooks chosen by view type. The holder is typed Object, so implementations cast it back
 * in setViewValues.
 */
public interface ViewMap {
    Object createViewHolder(int iViewType, View view);
    View inflateView(Recordset rs, int iViewType, ViewGroup parent);
    void setViewValues(Object viewHolder, Recordset rs, int iPosition);
}
