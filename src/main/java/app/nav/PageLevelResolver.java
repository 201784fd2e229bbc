package app.nav;

import java.util.Locale;

import m6.l_2;

/**
 * Classifies a page as PRIMARY only when it matches the entry page's URL after normalization.
 * Everything else is SECONDARY.
 */
public final class PageLevelResolver {
    public static final PageLevelResolver INSTANCE = new PageLevelResolver();

    private PageLevelResolver() {
    }

    // Applies the default for forceSecondary (false) when bit 3 of mask is set.
    public static PageLevel resolveLevel$default(PageLevelResolver resolver, ContainerPage entryPage, String currentPage, boolean embedded, boolean forceSecondary, int mask, Object unused) {
        return resolver.resolveLevel(entryPage, currentPage, embedded, (mask & 8) != 0 ? false : forceSecondary);
    }

    public final String normalizePath(String path) {
        String trimmed;
        String stripped;
        String pathPart;
        trimmed = v6.y_2.I0(path).toString();
        // Locale.ROOT keeps lowercasing independent of the device locale, so paths compare the
        // same on every device.
        stripped = v6.y_2.m0(trimmed.toLowerCase(Locale.ROOT), "#");
        pathPart = v6.y_2.F0(stripped, '?', null, 2, null);
        String normalized = v6.y_2.J0(pathPart, '/');
        // An empty path becomes "home", the same key RouteKeyResolver gives an empty route.
        if (normalized.length() == 0) {
            return "home";
        }
        return normalized;
    }

    public final PageLevel resolveLevel(ContainerPage entryPage, String currentPage, boolean embedded, boolean forceSecondary) {
        boolean matches;
        l_2.f(entryPage, "entryPage");
        l_2.f(currentPage, "currentPage");
        if (embedded || forceSecondary) {
            return PageLevel.SECONDARY;
        }
        String normalizePath = normalizePath(entryPage.getUrl());
        matches = l_2.a(normalizePath(currentPage), normalizePath);
        return matches ? PageLevel.PRIMARY : PageLevel.SECONDARY;
    }
}
