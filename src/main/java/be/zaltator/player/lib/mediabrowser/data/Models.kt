package be.zaltator.player.lib.mediabrowser.data

import android.net.Uri

fun String.toDrawableUri(packageName: String): Uri {
  return Uri.parse("android.resource://$packageName/drawable/$this")
}
