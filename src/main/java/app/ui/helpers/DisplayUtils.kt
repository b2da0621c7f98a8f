/*
 * Converts dp to whole pixels with the system density, rounding positive values half up.
 */
package app.ui.helpers

import android.content.res.Resources

fun Int.dpToPx(): Int {
    val scale = Resources.getSystem().displayMetrics.density
    return (this * scale + 0.5f).toInt()
}
