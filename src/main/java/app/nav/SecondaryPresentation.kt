package app.nav

/** How secondary pages are shown: AUTOMATIC goes full screen only inside a host's tabs. */
enum class SecondaryPresentation {
    AUTOMATIC,
    FULL_SCREEN;

    fun resolve(embedded: Boolean): SecondaryPresentation =
        if (this == AUTOMATIC && embedded) FULL_SCREEN else this
}
