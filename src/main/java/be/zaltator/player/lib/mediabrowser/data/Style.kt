/*
 * Maps each content style to the integer hint that ExtraData writes into the bundle.
 */
package be.zaltator.player.lib.mediabrowser.data

enum class Style(val bundleValue: Int) {
  GRID(2),
  LIST(1),
}
