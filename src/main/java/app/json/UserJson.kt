/*
 * Turns login results into nested maps from key names to values. LoginState.toJsonMap tags each
 * state with a "runtimeType" string and, for a completed login, calls tokensToMap and
 * userInfoToMap; userInfoToMap in turn calls addressToMap and consentToMap for its nested objects.
 * A null nested object stays null rather than becoming an empty map. The keys and tags are the
 * only output shape, so any reader matching on them must change with them.
 */
package app.json

import app.plugin.LoginState
import be.zaltator.login.userservices.model.UserAddress
import be.zaltator.login.userservices.model.UserConsent
import be.zaltator.login.userservices.model.UserInfo
import be.zaltator.login.userservices.model.VrtTokens

fun LoginState.toJsonMap(): Map<String, Any?> {
    // This when is used as an expression, so it must cover every LoginState case; a new subtype
    // will not compile until it gets a branch here.
    return when (this) {
        is LoginState.Completed -> {
            mapOf(
                "runtimeType" to "completed",
                "tokens" to tokensToMap(this.tokens),
                "userInfo" to this.userInfo?.let { userInfoToMap(it) }
            )
        }

        // Cancelled is matched by equality as a single object, not with an is check, and its tag
        // is spelled "canceled", unlike the type name.
        LoginState.Cancelled -> {
            mapOf(
                "runtimeType" to "canceled"
            )
        }

        is LoginState.Errored -> {
            mapOf(
                "runtimeType" to "errored",
                "errorMessage" to this.message,
                "causedLogout" to this.causedLogout
            )
        }
    }
}

fun addressToMap(address: UserAddress): Map<String, Any?> {
    return mapOf(
        "locality" to address.locality,
        "postalCode" to address.postalCode,
        "country" to address.country,
        "countryVerified" to address.countryVerified
    )
}

fun consentToMap(consent: UserConsent): Map<String, Any?> {
    return mapOf(
        "code" to consent.code,
        "status" to consent.status,
        "claims" to consent.claims
    )
}

/**
 * A null consents list stays null, while an empty list becomes an empty list of maps.
 */
fun userInfoToMap(info: UserInfo): Map<String, Any?> {
    return mapOf(
        "sub" to info.sub,
        "givenName" to info.givenName,
        "familyName" to info.familyName,
        "gender" to info.gender,
        "birthdate" to info.birthdate,
        "picture" to info.picture,
        "email" to info.email,
        "address" to info.address?.let { addressToMap(it) },
        "marketingId" to info.marketingId,
        "consents" to info.consents?.map { consentToMap(it) },
        "nationality" to info.nationality,
        "nationalityVerified" to info.nationalityVerified
    )
}

fun tokensToMap(tokens: VrtTokens): Map<String, Any?> {
    return mapOf(
        "accessToken" to tokens.accessToken,
        "tokenType" to tokens.tokenType,
        "refreshToken" to tokens.refreshToken,
        "expiresIn" to tokens.expiresIn,
        "idToken" to tokens.idToken,
        "videoToken" to tokens.videoToken,
        "scope" to tokens.scope
    )
}
