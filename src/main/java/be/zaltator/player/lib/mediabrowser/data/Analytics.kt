package be.zaltator.player.lib.mediabrowser.data

/**
 * context entries override same-key caller entries in ApiItem.toAudioConfiguration. title becomes
 * the metadata's analyticsTitle.
 */
data class Analytics(val context: Map<String, String>, val title: String)
