// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api;

/** Receives the result of a player request. */
public interface RequestCallback<T> {
    void handleResult(T result);
}
