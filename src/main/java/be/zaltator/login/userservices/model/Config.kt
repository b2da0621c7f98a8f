/*
 * Login configuration: Gigya API key, optional social providers and footer logos, error texts, and
 * password and email rules.
 */
package be.zaltator.login.userservices.model

data class Config(
    val gigyaApiKey: String,
    val socialProviders: List<SocialProvider>?,
    val gigyaErrors: Map<String, String>,
    val passwordRules: AccountRules,
    val passwordStrengthRules: Map<String, StrengthRule>,
    val emailRules: AccountRules,
    val footerLogos: List<FooterLogo>?
)
