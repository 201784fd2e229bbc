/*
 * Filters route page names against a fixed exclusion set, with an opt-in exception for the
 * following page.
 */
package app.nav;

import java.util.Locale;
import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class RoutePageFilter {
    public static final RoutePageFilter INSTANCE = new RoutePageFilter();
    public static final Set<String> excludedPages = SetsKt.setOf(new String[]{"profile", "edit-profile", "edit-nickname", "following", "level", "consumption", "recharge", "exchange", "recharge-records", "exchange-records"});

    private RoutePageFilter() {
    }

    /**
     * Trims and lowercases before the lookup: " Following " passes only when followingAllowed is
     * true, " Recharge " never passes, and names outside the set always do.
     */
    public final boolean allowsPage(String page, boolean followingAllowed) {
        String normalized = StringsKt.trim(page).toString().toLowerCase(Locale.ROOT);
        if (Intrinsics.areEqual(normalized, "following") && followingAllowed) {
            return true;
        }
        return !excludedPages.contains(normalized);
    }
}
