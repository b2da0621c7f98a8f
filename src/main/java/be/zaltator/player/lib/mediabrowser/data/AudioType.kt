/*
 * ApiItem compares only against liveRadio when choosing player actions.
 */
package be.zaltator.player.lib.mediabrowser.data

enum class AudioType {
  liveRadio,
  podcast,
  voiceClip,
}
