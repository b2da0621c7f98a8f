// Stand-in for the Gemius SDK (not served by the package registry): the stream player, which sends its
// programs, ads and events as hits to its host.
package com.gemius.sdk.stream

import android.content.Context
import com.gemius.sdk.Config
import com.gemius.sdk.HitSender

class Player(
    private val playerId: String,
    private val host: String,
    private val scriptIdentifier: String,
    playerData: PlayerData
) {

    enum class EventType { PLAY, PAUSE, CLOSE, COMPLETE, NEXT, PREV, SEEK }

    private var context: Context? = null

    /** The context gives the hits the SDK user agent. */
    fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    /** Declares a program: name, duration (-1 for live), type and its custom parameters. */
    fun newProgram(programId: String, data: ProgramData) {
        send("program", linkedMapOf(
            "program" to programId,
            "name" to data.name,
            "duration" to data.duration?.toString(),
            "type" to data.programType?.name?.lowercase()
        ) + data.customParameters)
    }

    fun newAd(adId: String, data: AdData) {
        send("ad", linkedMapOf(
            "ad" to adId,
            "duration" to data.duration?.toString(),
            "adType" to data.adType?.name?.lowercase()
        ))
    }

    /** An event of a program at offset seconds. */
    fun programEvent(programId: String, offset: Int, type: EventType, data: EventProgramData) {
        send("event", linkedMapOf(
            "program" to programId,
            "offset" to offset.toString(),
            "event" to type.name,
            "autoPlay" to data.autoPlay?.toString()
        ))
    }

    /** An event of an ad shown within a program, at offset seconds. */
    fun adEvent(programId: String, adId: String, offset: Int, type: EventType, data: EventAdData) {
        send("event", linkedMapOf(
            "program" to programId,
            "ad" to adId,
            "offset" to offset.toString(),
            "event" to type.name,
            "autoPlay" to data.autoPlay?.toString(),
            "adPosition" to data.adPosition?.toString(),
            "breakSize" to data.breakSize?.toString()
        ))
    }

    private fun send(kind: String, params: Map<String, String?>) {
        val all = linkedMapOf<String, String?>("id" to scriptIdentifier, "player" to playerId)
        all.putAll(params)
        HitSender.send(host, "stream/$kind", all, context?.let { Config.getSdkUserAgent(it) })
    }
}
