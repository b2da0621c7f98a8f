/*
 * Models a parsed push; every kind carries a channel id, while the push id and collapse key may be
 * absent.
 */
package be.zaltator.mobile.android.deredactie.fcm.model

sealed class Push {
    abstract val pushId: String?
    abstract val channelId: String
    abstract val collapseKey: String?

    data class Article(
        val message: String,
        val label: String?,
        val articleUrl: String?,
        val imageUrl: String?,
        override val pushId: String?,
        override val channelId: String,
        override val collapseKey: String?
    ) : Push()
}
