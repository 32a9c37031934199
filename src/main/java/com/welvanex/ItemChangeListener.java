/*
 * Callback told of a deleted item, giving its id and list position.
 */
package com.welvanex;

public interface ItemChangeListener {
    void onItemDeleted(int id, int position);
}
