/*
 * Names the login and logout outcomes, each with the action string sent to analytics.
 */
package login.analytics

enum class LoginAction(val action: String) {
    LOGIN_SUCCESS("login_success"),
    LOGIN_FAILURE("login_error"),
    LOGOUT_SUCCESS("logout_success"),
    LOGOUT_FAILURE("logout_error")
}
