package app.player.model

import be.zaltator.mobile.lib.model.Env
import be.zaltator.mobile.lib.model.MediaType
import be.zaltator.player.core.MediaDistributionType
import be.zaltator.player.core.MediaUri
import be.zaltator.player.core.MetaData

/**
 * Describes one media item. Trackers and every PlayerUpdate receive it.
 */
abstract class PlayerConfiguration {

    abstract val mediaId: String
    abstract val headers: Map<String, String>
    abstract val distributionType: MediaDistributionType
    abstract val mediaType: MediaType
    abstract val uri: MediaUri
    abstract val metaData: MetaData?
    abstract val isLive: Boolean
    abstract val isDrm: Boolean

    /**
     * These two are not configurable.
     */
    companion object {
        /**
         * These are shared by every configuration. Subclasses cannot override companion values.
         */
        val environment: Env.Production = Env.Production;
        val distribution: MediaDistributionType.VideoOnDemand = MediaDistributionType.VideoOnDemand;
    }
}
