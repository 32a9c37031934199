/*
 * Receives recordset batches from a parse, then completion or cancellation.
 */
package com.welvanex.fenvomex;

interface XMLHandler {
    void receiveRecordset(Recordset rs);
    void parseComplete();
    void parseCancelled();
}
