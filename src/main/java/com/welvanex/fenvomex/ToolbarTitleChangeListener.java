/*
 * Callback that receives a new toolbar title string from whoever notifies it.
 */
package com.welvanex.fenvomex;

public interface ToolbarTitleChangeListener {
    public void onToolbarTitleChange(String title);
}
