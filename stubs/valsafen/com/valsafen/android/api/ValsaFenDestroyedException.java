// Stand-in for the valsafen video player SDK (not served by any registry; see README).
package com.valsafen.android.api;

/** Thrown by a player whose view was destroyed. */
public class ValsaFenDestroyedException extends RuntimeException {
    public ValsaFenDestroyedException() { super("The player was destroyed"); }
}
