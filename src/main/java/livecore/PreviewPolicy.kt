package livecore

/** The app's live-access guard: when required, only the center room previews, once its access check is answered. */
object PreviewPolicy {
    fun allow(guardRequired: Boolean, isCenter: Boolean, accessPending: Boolean): Boolean =
        !guardRequired || (isCenter && !accessPending)
}
