/*
 * Decides whether navigation chrome must be shown; any one of four conditions is enough to require
 * it.
 */
package app.nav;

import kotlin.jvm.internal.Intrinsics;

import app.lease.NavigationMode;

public final class NavigationPolicy {
    public static final NavigationPolicy INSTANCE = new NavigationPolicy();

    public final boolean needsNavigationChrome(
            boolean forceChrome,
            NavigationMode navigationMode,
            EmbedMode embedMode,
            PageLevel pageLevel
    ) {
        Intrinsics.checkNotNullParameter(navigationMode, "navigationMode");
        Intrinsics.checkNotNullParameter(embedMode, "embedMode");
        Intrinsics.checkNotNullParameter(pageLevel, "pageLevel");
        // Example: with forceChrome false, a mode other than BOTTOM_TABS, an embed other than
        // TOP_TABS and a level other than SECONDARY, the result is false.
        return forceChrome
                || navigationMode == NavigationMode.BOTTOM_TABS
                || embedMode == EmbedMode.TOP_TABS
                || pageLevel == PageLevel.SECONDARY;
    }
}
