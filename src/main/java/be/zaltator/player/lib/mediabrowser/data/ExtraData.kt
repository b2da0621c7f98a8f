/*
 * Copies the optional content-style hints into a Bundle under the media browse keys; each null
 * field is left out, so an instance with all fields null gives an empty bundle.
 */
package be.zaltator.player.lib.mediabrowser.data

import android.os.Bundle

data class ExtraData(
    val playableStyle: Style?,
    val browsableStyle: Style?,
    val groupTitle: String?,
) {
  fun toBundle(): Bundle {
    val bundle = Bundle()
    playableStyle?.let {
      bundle.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", it.bundleValue)
    }
    browsableStyle?.let {
      bundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", it.bundleValue)
    }
    groupTitle?.let {
      bundle.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", it)
    }
    return bundle
  }
}
