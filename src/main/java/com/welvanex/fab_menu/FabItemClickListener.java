/*
 * Callback that receives the id of the menu item's clicked button.
 */
package com.welvanex.fab_menu;

public interface FabItemClickListener {
    void onFabItemClicked(int value);
}
