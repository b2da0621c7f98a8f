/*
 * Pushes the footer logos from the rules config into the layout, and does nothing when the config
 * or its logos are null.
 */
package app.resources

import app.config.VrtLogin
import be.zaltator.login.ui.FooterLogosLayout

class FooterLogosLoader(
    private val layout: FooterLogosLayout
) {

    suspend fun load() {
        VrtLogin.getRulesConfig()?.footerLogos?.let {
            layout.updateLogos(it)
        }
    }
}
