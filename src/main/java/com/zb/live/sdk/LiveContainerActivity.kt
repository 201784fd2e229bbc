/*
 * Shows the live container full screen. onCreate builds a bare FrameLayout, adds one
 * LiveContainerFragment built from the intent's theme, page and navigation-mode extras, and sends
 * system back to that fragment first. createIntent writes those extras as enum names. onCreate
 * falls back to HOME and HEADER_ENTRIES when the page or mode extra is absent.
 */
package com.zb.live.sdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import app.lease.NavigationMode
import app.nav.ContainerPage

/** The standalone live container: one LiveContainerFragment that finishes this Activity on close. */
class LiveContainerActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(container)
        // After recreation the fragment manager restores the existing fragment, so adding one here
        // again would put a second fragment in the container.
        if (savedInstanceState == null) {
            // A missing theme extra gives a null theme; an extra holding an unknown name makes
            // valueOf throw IllegalArgumentException.
            val fragment = LiveContainerFragment.newInstance(
                theme = intent.getStringExtra(EXTRA_THEME)?.let { LiveTheme.valueOf(it) },
                finishHostOnClose = true,
                page = ContainerPage.valueOf(intent.getStringExtra(EXTRA_PAGE) ?: ContainerPage.HOME.name),
                navigationMode = NavigationMode.valueOf(
                    intent.getStringExtra(EXTRA_NAVIGATION_MODE) ?: NavigationMode.HEADER_ENTRIES.name,
                ),
            )
            // commitNow attaches the fragment synchronously under TAG_FRAGMENT, which is the tag
            // the back callback later looks it up by.
            supportFragmentManager.beginTransaction().add(container.id, fragment, TAG_FRAGMENT).commitNow()
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT) as? LiveContainerFragment
                // true means the fragment consumed back. False, or no fragment under the tag,
                // finishes the Activity.
                if (fragment?.dispatchBack() != true) finish()
            }
        })
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording of this window; clearing it allows them
     * again.
     */
    fun setScreenCaptureProtected(protect: Boolean) {
        if (protect) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    companion object {
        private const val EXTRA_THEME = "extra_theme"
        private const val EXTRA_PAGE = "extra_page"
        private const val EXTRA_NAVIGATION_MODE = "extra_navigation_mode"
        private const val TAG_FRAGMENT = "live_container"

        /**
         * The extras are enum names, which onCreate turns back into values with valueOf.
         */
        fun createIntent(
            context: Context,
            theme: LiveTheme,
            initialPage: ContainerPage,
            navigationMode: NavigationMode,
        ): Intent = Intent(context, LiveContainerActivity::class.java)
            .putExtra(EXTRA_THEME, theme.name)
            .putExtra(EXTRA_PAGE, initialPage.name)
            .putExtra(EXTRA_NAVIGATION_MODE, navigationMode.name)
    }
}
