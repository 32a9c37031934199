/*
 * Callback for a fab click when the menu has no items to open.
 */
package com.welvanex.fab_menu;

public interface FabClickListener {
    void onFabMenuClicked();
}
