// Stand-in for the Gemius SDK (not served by the package registry): the data the stream player sends with
// programs, ads and events.
package com.gemius.sdk.stream

class PlayerData

class ProgramData {

    enum class ProgramType { AUDIO, VIDEO }

    var name: String? = null
    var duration: Int? = null
    var programType: ProgramType? = null

    /** Custom parameters by name: adding a name again replaces its value. */
    internal val customParameters = linkedMapOf<String, String?>()

    fun addCustomParameter(name: String, value: String?) {
        customParameters[name] = value
    }
}

class EventProgramData {
    var autoPlay: Boolean? = null
}

class AdData {

    enum class AdType { SPOT }

    var duration: Int? = null
    var adType: AdType? = null
}

class EventAdData {
    var autoPlay: Boolean? = null
    var adPosition: Int? = null
    var breakSize: Int? = null
}
