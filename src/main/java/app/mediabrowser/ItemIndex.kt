/*
 * Indexes a catalog tree of ApiItems: both lists are flattened once at construction, depth first
 * with each parent before its children, and every lookup then scans them linearly and takes the
 * first match by id.
 */
package app.mediabrowser

import be.zaltator.player.lib.mediabrowser.data.ApiItem

/**
 * Lookups over the catalog tree. An item with a children list, even an empty one, is browsable;
 * any other item is playable. The top-level items are the children of [ROOT_ID].
 */
class ItemIndex private constructor(private val topLevel: List<ApiItem>) {

    private val browsableItems: List<ApiItem> = descendants(topLevel).filter { it.children != null }

    /** Every playable item, in catalog order. */
    val playableItems: List<ApiItem> = descendants(topLevel).filter { it.children == null }

    /** The children of the root or of a browsable item; null for an unknown parent. */
    fun getBrowsableChildren(parentId: String): List<ApiItem>? =
        if (parentId == ROOT_ID) topLevel else browsableItems.find { it.id == parentId }?.children

    fun getPlayableItem(mediaId: String): ApiItem? = playableItems.find { it.id == mediaId }

    /** The playable items beside [mediaId] under its parent, itself included; null if it is not playable. */
    fun getPlayableParentItems(mediaId: String): List<ApiItem>? =
        (listOf(topLevel) + browsableItems.map { it.children!! })
            .find { siblings -> siblings.any { it.id == mediaId && it.children == null } }
            ?.filter { it.children == null }

    companion object {
        /** The root id that the media browser hands out. */
        const val ROOT_ID = "root_id"

        fun fromItems(items: List<ApiItem>) = ItemIndex(items)

        private fun descendants(items: List<ApiItem>): List<ApiItem> =
            items.flatMap { listOf(it) + descendants(it.children ?: emptyList()) }
    }
}
