/*
 * Checks the pure navigation rules with fixed inputs: path normalisation and page levels, route
 * keys, the back-button, chrome and home-tab policies, the route page filter, history offsets to a
 * secondary return point, and PrepareGate's first-answer rule. Most policy checks start from the
 * one exceptional case and change one argument at a time.
 */
package app.nav

import app.lease.NavigationMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NavRulesTest {
    private val levels = PageLevelResolver.INSTANCE
    private val routes = RouteKeyResolver.INSTANCE

    @Test
    fun pathNormalisationAndPageLevel() {
        // Surrounding spaces, the #/ prefix, the query and a trailing slash are dropped and case
        // is lowered; an empty route such as #/ becomes home.
        assertEquals("recharge", levels.normalizePath("  #/ReCharge/?from=home "))
        assertEquals("home", levels.normalizePath("#/"))
        // A path naming the container's own page, or no path on HOME, is PRIMARY; another page's
        // path inside HOME is SECONDARY.
        assertEquals(PageLevel.PRIMARY, levels.resolveLevel(ContainerPage.HOME, "", false, false))
        assertEquals(PageLevel.PRIMARY, levels.resolveLevel(ContainerPage.RECHARGE, "#/recharge?x=1", false, false))
        assertEquals(PageLevel.SECONDARY, levels.resolveLevel(ContainerPage.HOME, "#/recharge", false, false))
        // Embedded or forced: secondary even on the entry page itself.
        assertEquals(PageLevel.SECONDARY, levels.resolveLevel(ContainerPage.HOME, "#/", true, false))
        assertEquals(PageLevel.SECONDARY, levels.resolveLevel(ContainerPage.HOME, "#/", false, true))
    }

    @Test
    fun routeKeys() {
        assertNull(routes.toRouteKey(null))
        assertNull(routes.toRouteKey("   "))
        assertEquals("home", routes.toRouteKey("http://h/h5/index.html"))
        // Paths under shows/ and room-shows/ collapse to one detail key each; the id and the query
        // are dropped.
        assertEquals("show-detail", routes.toRouteKey("http://h/h5/#/shows/12?t=1"))
        assertEquals("room-show-detail", routes.toRouteKey("#/room-shows/3"))
        // Only "shows/" with its slash is a detail; other paths are their own key, case kept.
        assertEquals("shows", routes.toRouteKey("#/shows"))
        assertEquals("Profile", routes.toRouteKey(" #/Profile/?a=1 "))
    }

    @Test
    fun policiesHaveOneExceptionalCase() {
        val back = NavVisibilityPolicy.INSTANCE
        // Only false, TOP_TABS and PRIMARY together hide the back button; each of the next three
        // lines changes one of them and shows it.
        assertFalse(back.shouldShowBackButton(false, EmbedMode.TOP_TABS, PageLevel.PRIMARY))
        assertTrue(back.shouldShowBackButton(true, EmbedMode.TOP_TABS, PageLevel.PRIMARY))
        assertTrue(back.shouldShowBackButton(false, EmbedMode.BOTTOM_TABS, PageLevel.PRIMARY))
        assertTrue(back.shouldShowBackButton(false, EmbedMode.TOP_TABS, PageLevel.SECONDARY))

        val chrome = NavigationPolicy.INSTANCE
        val m = NavigationMode.HEADER_ENTRIES
        // Chrome is left out only for false, HEADER_ENTRIES, BOTTOM_TABS and PRIMARY; each later
        // line changes one argument.
        assertFalse(chrome.needsNavigationChrome(false, m, EmbedMode.BOTTOM_TABS, PageLevel.PRIMARY))
        assertTrue(chrome.needsNavigationChrome(true, m, EmbedMode.BOTTOM_TABS, PageLevel.PRIMARY))
        assertTrue(chrome.needsNavigationChrome(false, NavigationMode.BOTTOM_TABS, EmbedMode.BOTTOM_TABS, PageLevel.PRIMARY))
        assertTrue(chrome.needsNavigationChrome(false, m, EmbedMode.TOP_TABS, PageLevel.PRIMARY))
        assertTrue(chrome.needsNavigationChrome(false, m, EmbedMode.BOTTOM_TABS, PageLevel.SECONDARY))

        val home = HomeEntryPolicy.INSTANCE
        // True only for false, TOP_TABS and HOME; each later line changes one argument and gets
        // false.
        assertTrue(home.isHomeWithTopTabs(false, EmbedMode.TOP_TABS, ContainerPage.HOME))
        assertFalse(home.isHomeWithTopTabs(true, EmbedMode.TOP_TABS, ContainerPage.HOME))
        assertFalse(home.isHomeWithTopTabs(false, EmbedMode.BOTTOM_TABS, ContainerPage.HOME))
        assertFalse(home.isHomeWithTopTabs(false, EmbedMode.TOP_TABS, ContainerPage.RECHARGE))
    }

    @Test
    fun routePageFilter() {
        val filter = RoutePageFilter.INSTANCE
        // The padded " Profile " is refused even with the flag on; empty and home pass with the
        // flag off, and following needs it on.
        assertFalse(filter.allowsPage(" Profile ", true))
        assertTrue(filter.allowsPage("", false))
        assertTrue(filter.allowsPage("home", false))
        assertFalse(filter.allowsPage("following", false))
        assertTrue(filter.allowsPage("following", true))
    }

    @Test
    fun historyOffsetBackToReturnPoint() {
        val point = SecondaryReturnPoint(2, "u", "p")
        // The offset is the return point's index minus the current one: 2 - 5 gives -3 and 2 - 2
        // gives 0; a current index below it, another URL or a stored index of -1 gives null.
        assertEquals(-3, point.findHistoryOffset(5, "u"))
        assertEquals(0, point.findHistoryOffset(2, "u"))
        assertNull(point.findHistoryOffset(1, "u"))
        assertNull(point.findHistoryOffset(5, "v"))
        assertNull(SecondaryReturnPoint(-1, "u", "p").findHistoryOffset(5, "u"))
    }

    @Test
    fun prepareGateTakesFirstAnswerOnly() {
        val log = mutableListOf<String>()
        // Each action appends its name, so the log shows which action ran and how often.
        val open = { log += "open"; Unit }
        val reject = { log += "reject"; Unit }
        // The first ready call decides the result and is returned; the second call is ignored, so
        // only open, then only reject, is logged.
        assertTrue(PrepareGate.runPrepared({ ready -> ready(true); ready(false) }, open, reject))
        assertFalse(PrepareGate.runPrepared({ ready -> ready(false); ready(true) }, open, reject))
        assertEquals(listOf("open", "reject"), log)

        // A later answer: true is returned at once, the answer runs when it comes.
        var answer: ((Boolean) -> Unit)? = null
        // Here ready is not called during prepare, so runPrepared returns true; of the two later
        // answers only the first, false, counts and adds one reject.
        assertTrue(PrepareGate.runPrepared({ answer = it }, open, reject))
        answer!!(false)
        answer!!(true)
        assertEquals(listOf("open", "reject", "reject"), log)
    }
}
