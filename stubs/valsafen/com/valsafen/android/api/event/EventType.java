// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api.event;

/** A named kind of event whose listeners receive events of type E. */
public final class EventType<E> {
    private final String name;

    public EventType(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
