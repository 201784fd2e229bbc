/*
 * Decides whether the back button is shown. Any one of three conditions is enough: a forcing flag,
 * bottom-tab embedding, or a secondary page.
 */
package app.nav;

import kotlin.jvm.internal.Intrinsics;

public final class NavVisibilityPolicy {
    public static final NavVisibilityPolicy INSTANCE = new NavVisibilityPolicy();

    private NavVisibilityPolicy() {
    }

    public final boolean shouldShowBackButton(boolean forceVisible, EmbedMode embedMode, PageLevel pageLevel) {
        Intrinsics.checkNotNullParameter(embedMode, "embedMode");
        Intrinsics.checkNotNullParameter(pageLevel, "pageLevel");
        // The button is hidden only for a primary page that is not in bottom tabs and has no
        // forcing flag.
        if (forceVisible || embedMode == EmbedMode.BOTTOM_TABS || pageLevel == PageLevel.SECONDARY) {
            return true;
        }
        return false;
    }
}
