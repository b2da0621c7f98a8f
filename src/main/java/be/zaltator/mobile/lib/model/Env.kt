/*
 * Defines the Media Services environments the app can target: three fixed singletons with preset
 * URLs and a Local variant built from caller-supplied URLs. Each environment is parceled as its id
 * followed by both URLs. On unparceling, the id selects the matching singleton; any other id
 * produces a Local built from the URLs read back.
 */
package be.zaltator.mobile.lib.model

import android.os.Parcel
import android.os.Parcelable
import be.zaltator.mobile.lib.ext.KParcelable

/**
 * Media Services environment
 *
 * @property[environmentId] Used for parceling this object
 * @property[mediaServicesUrl] URL to the Media Services server
 * @property[ddtUrl] URL to the DDT server
 */
sealed class Env(
        val environmentId: Int,
        val mediaServicesUrl: String,
        val ddtUrl: String
) : KParcelable {

    /**
     * Default production environment
     */
    object Production : Env(
            0,
            "https://media-services.broadcaster.example/vualto-video-aggregator-web/rest/external/v2/",
            "https://ddt.profiel.broadcaster.example/"
    )

    /**
     * Default staging environment
     */
    object Staging : Env(
            1,
            "https://media-services-stag.broadcaster.example/vualto-video-aggregator-web/rest/external/v2/",
            "https://ddt.profiel-stag.broadcaster.example/"
    )

    /**
     * Default development environment
     */
    object Development : Env(
            2,
            "https://media-services-stag.broadcaster.example/vualto-video-aggregator-web/rest/external/v2/",
            "https://ddt.profiel-dev.broadcaster.example/"
    )

    /**
     * Configurable local environment
     */
    data class Local(
            val localMediaServices: String,
            val localDdtServices: String
    ) : Env(3, localMediaServices, localDdtServices)

    /**
     * The write order (id, media URL, DDT URL) must match the read order in fromParcel, or the
     * values would be read into the wrong fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(environmentId)
        dest.writeString(mediaServicesUrl)
        dest.writeString(ddtUrl)
    }

    companion object {
        @Suppress("unused") // Used by Parcelable
        @JvmField
        val CREATOR: Parcelable.Creator<Env> = EnvCreator(Companion)

        /**
         * Both strings are always read, even when the result is a singleton, so the parcel
         * position moves past this object. For example, id 1 gives Staging and drops the strings,
         * while id 3 gives Local built from them. A null string throws here because of the !!.
         */
        fun fromParcel(parcel: Parcel): Env {
            val environmentId = parcel.readInt()
            val mediaServices = parcel.readString()!!
            val ddt = parcel.readString()!!
            return when (environmentId) {
                Production.environmentId -> Production
                Staging.environmentId -> Staging
                Development.environmentId -> Development
                else -> Local(mediaServices, ddt)
            }
        }

    }
}
