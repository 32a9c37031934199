package com.welvanex;

import android.view.View;

/**
 * viewtype is 1 for folder and footer rows, 2 for verse rows.
 */
public interface RecyclerItemClickListener {
    /**
     * Called when item in the list is clicked.
     *
     * @param v      The view of the clicked item.
     * @param pos    The position if the clicked item.
     * @param viewtype The type of the view
     */
    public void onItemClick(View v, int pos, int viewtype);

}
