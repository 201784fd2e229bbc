/*
 * Maps a URL to a route key taken from its hash fragment. The key is the text after the first '#'
 * and before '?', with edge slashes trimmed. Null or blank input gives null, and an empty route
 * gives "home".
 */
package app.nav;

import kotlin.text.StringsKt;

public final class RouteKeyResolver {
    public static final RouteKeyResolver INSTANCE = new RouteKeyResolver();

    private RouteKeyResolver() {
    }

    public final String toRouteKey(String url) {
        String trimmed;
        String afterHash;
        String pathPart;
        String routePath;
        if (url != null) {
            trimmed = StringsKt.trim(url).toString();
        } else {
            trimmed = null;
        }
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return null;
        }
        // A URL without '#' yields an empty fragment and therefore "home".
        afterHash = StringsKt.substringAfter(trimmed, '#', "");
        pathPart = StringsKt.substringBefore(afterHash, '?', afterHash);
        routePath = StringsKt.trim(pathPart, '/');
        if (routePath.length() == 0) {
            return "home";
        }
        // The match is case-sensitive. For example, "#/shows/42?t=1" reduces to "shows/42" and
        // returns "show-detail".
        if (StringsKt.startsWith(routePath, "shows/", false)) {
            return "show-detail";
        }
        if (StringsKt.startsWith(routePath, "room-shows/", false)) {
            return "room-show-detail";
        }
        return routePath;
    }
}
