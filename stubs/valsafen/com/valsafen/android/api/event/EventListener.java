// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.event;

public interface EventListener<E> {
    void handleEvent(E event);
}
