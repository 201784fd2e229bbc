/*
 * Classifies a page as primary or secondary by comparing normalized paths. The entry page URL and
 * the current page are each lowercased and lose a leading '#', any query and edge slashes. Equal
 * results mean primary. Embedded or forced pages are secondary without any comparison.
 */
package app.nav;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PageLevelResolver {
    public static final PageLevelResolver INSTANCE = new PageLevelResolver();

    private PageLevelResolver() {
    }

    public final String normalizePath(String path) {
        String trimmed;
        String stripped;
        String pathPart;
        trimmed = StringsKt.trim(path).toString();
        stripped = StringsKt.removePrefix(trimmed.toLowerCase(Locale.ROOT), "#");
        // For example, "#/Shows/12?x=1" becomes "/shows/12?x=1", then "/shows/12", and after
        // trimming "shows/12".
        pathPart = StringsKt.substringBefore(stripped, '?', stripped);
        String normalized = StringsKt.trim(pathPart, '/');
        // An empty path, such as "#/", is treated as "home" so it can match an entry page
        // normalized the same way.
        if (normalized.length() == 0) {
            return "home";
        }
        return normalized;
    }

    public final PageLevel resolveLevel(ContainerPage entryPage, String currentPage, boolean embedded, boolean forceSecondary) {
        boolean matches;
        Intrinsics.checkNotNullParameter(entryPage, "entryPage");
        Intrinsics.checkNotNullParameter(currentPage, "currentPage");
        if (embedded || forceSecondary) {
            return PageLevel.SECONDARY;
        }
        String normalizePath = normalizePath(entryPage.getUrl());
        matches = Intrinsics.areEqual(normalizePath(currentPage), normalizePath);
        return matches ? PageLevel.PRIMARY : PageLevel.SECONDARY;
    }
}
