package app.nav

/**
 * A page the container can open at. [url] is the page's hash route, appended to the web entry by
 * [pageUrl]; [rootRoute] is the route path at which back closes a standalone container.
 */
enum class ContainerPage(val url: String, val rootRoute: String) {
    HOME("#/", "/"),
    RECHARGE("#/recharge", "/recharge");

    fun pageUrl(baseUrl: String): String = baseUrl.substringBefore('#') + url
}
