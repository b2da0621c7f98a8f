/*
 * Describes what the player loads and how: subclasses supply the media identity, source,
 * credentials, environment and flags, plus a suspend call that fetches the media's info. The
 * environment and distribution type have fixed defaults in the companion.
 */
package app.player.model

import be.zaltator.mobile.lib.data.MediaInfo
import be.zaltator.mobile.lib.model.Env
import be.zaltator.mobile.lib.model.MediaType
import be.zaltator.player.core.MediaDistributionType
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.MetaData

abstract class PlayerConfiguration {

    abstract val mediaId: String
    abstract val mediaUri: MediaUri
    abstract val identityToken: String?
    abstract val clientCode: String?
    abstract val context: Map<String, String>?
    abstract val env: Env
    abstract val shouldLog: Boolean
    abstract val mediaDistributionType: MediaDistributionType
    abstract val mediaType: MediaType
    abstract val metaData: MetaData?
    abstract val webExclusive: Boolean
    abstract val paid: Boolean

    /**
     * As a suspend function, this can only be called from a coroutine or another suspend function.
     */
    abstract suspend fun fetchMediaInfo(): MediaInfo

    /**
     * These two are not configurable.
     */
    companion object {
        /**
         * The narrow subtype is the declared type, so readers get Env.Production without a cast.
         */
        val defaultEnv: Env.Production = Env.Production;
        val defaultDistributionType: MediaDistributionType.VideoOnDemand = MediaDistributionType.VideoOnDemand;
    }
}
