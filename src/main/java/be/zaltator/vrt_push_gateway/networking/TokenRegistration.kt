/*
 * Value passed to Fetcher.register: the device's tokens plus the channel names to subscribe to.
 */
package be.zaltator.vrt_push_gateway.networking

import androidx.annotation.Keep

@Keep
data class TokenRegistration(
    val token: TokenWrapper,
    val channels: List<String>
)
