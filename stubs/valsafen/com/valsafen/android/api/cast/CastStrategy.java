// Stand-in for the valsafen video player SDK (not served by any registry; see README): configuration values only.
package com.valsafen.android.api.cast;

public enum CastStrategy { AUTO, MANUAL, DISABLED }
