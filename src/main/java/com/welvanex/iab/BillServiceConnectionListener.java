/*
 * Callback interface with one method for a completed connection and one for a failed connection.
 */
package com.welvanex.iab;

public interface BillServiceConnectionListener {
    void onConnected();

    void onConnectionFailed();
}
