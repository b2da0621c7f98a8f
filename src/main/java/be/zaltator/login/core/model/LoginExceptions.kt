package be.zaltator.login.core.model

/**
 * The stored login is gone: nothing to refresh.
 */
class MissingTokensException : Exception()

/**
 * The login service refused the tokens ("invalid_token").
 */
class InvalidTokensException : Exception()

/**
 * The login service asks for a new login ("login_required").
 */
class LoginRequiredException : Exception()

/**
 * The login service asks the user to act ("interaction_required").
 */
class InteractionRequiredException : Exception()

/**
 * Any other login failure, with the service's description.
 */
class AuthenticationException(message: String?) : Exception(message)
