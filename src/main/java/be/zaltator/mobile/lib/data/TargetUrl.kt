/*
 * Pairs a stream URL with its type and offers two comparators for ranking candidate sources before
 * one is picked.
 */
package be.zaltator.mobile.lib.data

data class TargetUrl(
    val type: TargetUrlType,
    val url: String
) {
    companion object {
        // Puts "streamtheworld" sources first
        val sourceComparator = Comparator<TargetUrl> { first, second ->
            if (first.url.contains("streamtheworld") && second.url.contains("streamtheworld")) {
                // Both match, so they tie, and a stable sort such as sortedWith keeps their input
                // order.
                0
            } else if (first.url.contains("streamtheworld")) {
                -1
            } else if (second.url.contains("streamtheworld")) {
                1
            } else {
                // Neither matches, which is also a tie, so only the substring test orders
                // elements.
                0
            }
        }

        // Puts "mpeg_dash" types first
        val typeComparator = Comparator<TargetUrl> { first, second ->
            if (first.type.value == "mpeg_dash" && second.type.value == "mpeg_dash") {
                // Type matching is exact and case-sensitive, unlike the substring test on URLs
                // above.
                0
            } else if (first.type.value == "mpeg_dash") {
                -1
            } else if (second.type.value == "mpeg_dash") {
                1
            } else {
                0
            }
        }
    }
}
