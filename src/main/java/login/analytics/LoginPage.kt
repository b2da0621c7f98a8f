/*
 * Lists the login flow's screens, each with the URI tracked as the page state and a title that
 * page tracking prefixes before sending.
 */
package login.analytics

enum class LoginPage(val uri: String, val title: String) {
    LOGIN("/login", "Aanmelden"),
    REGISTRATION("/registration", "Registratie"),
    FORGOT_PASSWORD("/wachtwoord-vergeten", "Wachtwoord vergeten"),
    PASSWORD_WAS_RESET("/wachtwoord-aangevraagd", "Wachtwoord wijzigen"),
    LINK_ACCOUNTS("/link_account", "Oude bekende")
}
