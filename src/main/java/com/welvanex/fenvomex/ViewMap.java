package com.welvanex.fenvomex;

import android.view.View;
import android.view.ViewGroup;

/**
 * Row-view hooks, called with the row position. The holder is typed Object, so implementations cast it back
 * in setViewValues.
 */
public interface ViewMap {
    Object createViewHolder(int iPosition, View view);
    View inflateView(Recordset rs, int iPosition, ViewGroup parent);
    void setViewValues(Object viewHolder, Recordset rs, int iPosition);
}
