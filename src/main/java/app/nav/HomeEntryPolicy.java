/*
 * Decides whether the entry is the home page inside top-tab embedding: true only when chrome is
 * hidden, the embed mode is TOP_TABS and the entry page is HOME.
 */
package app.nav;

import kotlin.jvm.internal.Intrinsics;

public final class HomeEntryPolicy {
    public static final HomeEntryPolicy INSTANCE = new HomeEntryPolicy();

    public final boolean isHomeWithTopTabs(boolean chromeShown, EmbedMode embedMode, ContainerPage entryPage) {
        Intrinsics.checkNotNullParameter(embedMode, "embedMode");
        Intrinsics.checkNotNullParameter(entryPage, "entryPage");
        return !chromeShown
                && embedMode == EmbedMode.TOP_TABS
                && entryPage == ContainerPage.HOME;
    }
}
