package com.welvanex;

import android.view.View;

/**
 * Also called by a verse row's edit button with viewtype 2; folder rows send 1.
 */
public interface RecyclerItemLongClickListener {

    /**
     * Called when item in the list is long clicked.
     *
     * @param v      The view of the clicked item.
     * @param pos    The position if the clicked item.
     * @param viewtype The type of the view
     */
    public void onItemLongClick(View v, int pos, int viewtype);
}
