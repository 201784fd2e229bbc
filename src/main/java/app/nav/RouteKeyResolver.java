package app.nav;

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
            trimmed = v6.y_2.I0(url).toString();
        } else {
            trimmed = null;
        }
        // A null url, or an empty value here, yields null rather than "home".
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() == 0) {
            return null;
        }
        afterHash = v6.y_2.z0(trimmed, '#', "");
        pathPart = v6.y_2.F0(afterHash, '?', null, 2, null);
        routePath = v6.y_2.J0(pathPart, '/');
        // An empty route path maps to "home", matching normalizePath.
        if (routePath.length() == 0) {
            return "home";
        }
        if (v6.w_2.I(routePath, "shows/", false, 2, (Object) null)) {
            return "show-detail";
        }
        if (v6.w_2.I(routePath, "room-shows/", false, 2, (Object) null)) {
            return "room-show-detail";
        }
        // Any other route path is returned as its own key.
        return routePath;
    }
}
