/*
 * One validation failure: a code, optional message and optional field name.
 */
package be.zaltator.login.core.model

data class GigyaValidationError(
    val errorCode: Int,
    val message: String?,
    val fieldName: String?
)
