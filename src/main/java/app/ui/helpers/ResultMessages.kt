/*
 * Picks a localized message for a Gigya failure by looking up string resources by name. It tries
 * the first validation code, then the error code, then a general message. getIdentifier returns 0
 * when no such resource exists, which is why each lookup is tested for a positive id.
 */
package app.ui.helpers

import android.content.Context
import app.resources.StringResourceIds
import be.zaltator.login.core.model.Result

fun Context.gigyaErrorMessage(error: Result.GigyaFailure): String {
    val validationCode = error.gigyaValidationCodes.firstOrNull()
    // Only the first validation code is tried, and a missing one is treated as id 0.
    val validationResourceId =
        if (validationCode == null) 0 else getStringResourceId("vrtlogin_error_gigya_$validationCode")
    if (validationResourceId > 0) {
        return this.getString(validationResourceId)
    }

    val errorCodeResourceName = "vrtlogin_error_gigya_${error.gigyaErrorCode}"
    val errorCodeResourceId = getStringResourceId(errorCodeResourceName)
    if (errorCodeResourceId > 0) {
        return this.getString(errorCodeResourceId)
    }

    return getString(StringResourceIds.vrtlogin_error_general)
}

fun Context.getResourceId(type: String, name: String): Int = resources.getIdentifier(name, type, packageName)

fun Context.getStringResourceId(name: String): Int = getResourceId("string", name)
