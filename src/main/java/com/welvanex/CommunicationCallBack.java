/*
 * Callback that receives incoming data as a map of named values.
 */
package com.welvanex;

import java.util.Map;

public interface CommunicationCallBack {
    void onDataReceived(Map<String, Object> data);
}
