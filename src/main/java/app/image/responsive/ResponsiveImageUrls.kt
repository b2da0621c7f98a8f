package app.image.responsive

import android.content.Context

/** Widths the image URLs can be rewritten to, smallest first. */
private val widthBuckets = listOf(100, 200, 400, 600, 800, 1000, 1200, 1400, 1600)

/**
 * Replaces the `/orig/` path segment with `/native_mobile_width<N>/`, where N is the smallest
 * bucket >= [targetWidthPx], or the largest bucket when none is big enough. A URL without
 * `/orig/` is returned unchanged.
 */
fun String.rewriteForWidth(targetWidthPx: Float): String {
    // A target of 350 gives 400 and exactly 400 gives 400. A target of 2000, or NaN, matches no
    // bucket and falls back to 1600.
    val bucket = widthBuckets.firstOrNull { it >= targetWidthPx } ?: widthBuckets.last()
    // Every occurrence of /orig/ is replaced, not only the first.
    return this.replace("/orig/", "/native_mobile_width$bucket/")
}

/** Rewrites for the screen width in density-independent pixels. */
fun String.rewriteForScreen(context: Context): String =
    rewriteForWidth(context.resources.displayMetrics.run { widthPixels / density })
