package com.excelliance.lbsdk;

/** Stand-in for Lebian (an update service, not served): the answer to an update query, as a result code. */
public interface IQueryUpdateCallback {
    void onUpdateResult(int result);
}
