/*
 * Identifiers of one device; adobe and apns may be null.
 */
package be.zaltator.vrt_push_gateway.networking

import androidx.annotation.Keep

@Keep
data class TokenWrapper(
    val fcm: String,
    val deviceId: String,
    val adobe: String?,
    val apns: String?
)
