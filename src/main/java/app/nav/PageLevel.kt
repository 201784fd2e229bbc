package app.nav

/** PRIMARY is the entry page; every other page is SECONDARY. */
enum class PageLevel { PRIMARY, SECONDARY }
