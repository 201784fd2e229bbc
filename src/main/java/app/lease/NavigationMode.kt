package app.lease

/** How the live pages reach their sections: header entries, or the SDK's own bottom tabs. */
enum class NavigationMode(val wireValue: String) {
    HEADER_ENTRIES("header_entries"),
    BOTTOM_TABS("bottom_tabs"),
}
