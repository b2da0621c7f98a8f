/*
 * Single-method contract that picks one channel id from optional candidates.
 */
package app.notification.channel

fun interface ChannelIdResolver {
    fun resolve(channelIds: List<String>?): String
}
