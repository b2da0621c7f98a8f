/*
 * Pairs an error code with an optional message and optional validation errors.
 */
package be.zaltator.login.core.model

data class GigyaErrorDetails(
    val errorCode: Int,
    val errorMessage: String?,
    val validationErrors: List<GigyaValidationError>?
)
