/*
 * Tests ItemIndex lookups over a small ApiItem tree and tests CallerWhitelist's package and uid
 * check. In the tree, items with a mediaUri are playable and items with children are browsable.
 * The index lists the playable items in tree order and looks up children, single items and
 * playable siblings by id.
 */
package app.mediabrowser

import android.os.Process
import app.mediabrowser.ItemIndex.Companion.ROOT_ID
import be.zaltator.mobile.android.deredactie.R
import be.zaltator.player.lib.mediabrowser.data.ApiItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ItemIndexTest {

    private val episodes = listOf(ApiItem("ep1", mediaUri = "a"), ApiItem("ep2", mediaUri = "b"))
    private val index = ItemIndex.fromItems(
        listOf(
            ApiItem("live", mediaUri = "l"),
            ApiItem("podcasts", children = listOf(ApiItem("show", children = episodes), ApiItem("empty", children = emptyList()))),
        )
    )

    @Test
    fun lookupsFollowTheTree() {
        // Tree order: live first, then ep1 and ep2 from podcasts/show; folders without a mediaUri
        // are left out.
        assertEquals(listOf("live", "ep1", "ep2"), index.playableItems.map { it.id })
        assertEquals(listOf("live", "podcasts"), index.getBrowsableChildren(ROOT_ID)?.map { it.id })
        assertEquals(episodes, index.getBrowsableChildren("show"))
        // An empty folder gives an empty list while a playable id gives null, so a caller can tell
        // the two cases apart.
        assertEquals(emptyList<ApiItem>(), index.getBrowsableChildren("empty"))
        assertNull(index.getBrowsableChildren("ep1"))
        assertEquals(episodes[1], index.getPlayableItem("ep2"))
        assertNull(index.getPlayableItem("show"))
        // The parents of an item are the playable items in its own list; at the top level that is
        // only "live", because podcasts has no mediaUri.
        assertEquals(episodes, index.getPlayableParentItems("ep1"))
        assertEquals(listOf("live"), index.getPlayableParentItems("live")?.map { it.id })
        assertNull(index.getPlayableParentItems("show"))
    }

    @Test
    fun whitelistAllowsListedPackagesOfTheirOwnUid() {
        val app = RuntimeEnvironment.getApplication()
        val whitelist = CallerWhitelist(app, SecurityConfigIds.allowed_media_browser_callers)
        val otherUid = Process.myUid() + 1
        shadowOf(app.packageManager).setPackagesForUid(otherUid, "com.example.other")

        assertEquals(R.xml.allowed_media_browser_callers, SecurityConfigIds.allowed_media_browser_callers)
        assertTrue(whitelist.isAllowed(app.packageName, Process.myUid()))
        // The package name alone is not enough, because it must belong to the calling uid.
        assertFalse(whitelist.isAllowed(app.packageName, otherUid))
        assertFalse(whitelist.isAllowed("com.example.other", otherUid))
    }
}
