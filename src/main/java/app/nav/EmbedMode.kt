package app.nav

/** Where an embedded container's host shows its tabs. */
enum class EmbedMode(val wireValue: String) {
    BOTTOM_TABS("bottom_tabs"),
    TOP_TABS("top_tabs"),
}
