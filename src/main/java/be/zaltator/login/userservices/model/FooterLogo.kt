/*
 * Holds a footer logo's id, link target and alt text.
 */
package be.zaltator.login.userservices.model

data class FooterLogo
constructor(
        val id: String,
        val href: String,
        val alt: String
)
