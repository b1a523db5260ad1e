/*
 * Builds a tab's URL from the fixed base, then checks it with OfficialNavigationPolicy.
 */
package ir.bradedex.app.ui

object OfficialBrowserRoutes {
    fun url(tab: BrowserTab): String = "https://shop.example" + tab.path
    fun valid(tab: BrowserTab): Boolean = OfficialNavigationPolicy.isOfficialNavigation(url(tab))
}
