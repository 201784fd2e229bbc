/*
 * Singleton entry point that starts the live runtime once and then opens it as an activity, embeds
 * it as a fragment, or serves wallet and back-press requests. A call to initialize must come
 * first: it sets the volatile flag that open, createFragment and getWalletBalance check, and that
 * handleBack reads. Each of those calls first resumes the runtime, then asks whether a container
 * is already active before creating another. The createFragment overloads all funnel into one
 * four-argument version that fills in defaults.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.Context

import androidx.fragment.app.Fragment

import app.lease.LiveSdk
import app.lease.NavigationMode
import app.logging.LoggerHolder
import app.nav.ContainerPage
import app.nav.EmbedMode
import app.nav.SecondaryPresentation
import app.nav.WalletBalanceUtils

import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LiveSDK {
    private const val TAG = "LiveSDK"

    /**
     * Set only by initialize and never cleared, so it stays true even after close.
     */
    @Volatile
    private var initialized = false

    /**
     * Used only to decide whether a repeat initialize can reuse the running runtime.
     */
    @Volatile
    private var installedConfig: LiveConfig? = null

    @JvmStatic
    val isInitialized: Boolean
        get() = initialized

    @JvmStatic
    fun isAuthReady(): Boolean = true

    /**
     * Both storage flags reduce to isFileUploadAvailable, which is simply the initialized flag.
     */
    @JvmStatic
    val isS3Configured: Boolean
        get() = isFileUploadAvailable

    @JvmStatic
    val isR2Configured: Boolean
        get() = isFileUploadAvailable

    @JvmStatic
    val isFileUploadAvailable: Boolean
        get() = initialized

    @JvmStatic
    @JvmOverloads
    @Throws(
        KeyManagementException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class
    )
    fun initialize(
        context: Context,
        config: LiveConfig,
        theme: LiveTheme = LiveTheme.LIGHT,
        onAuthReady: ((Boolean, Any?) -> Unit)? = null
    ) {
        // Blank ids throw IllegalArgumentException before any runtime state changes.
        require(!config.appId.isBlank()) {
            "LiveConfig.appId is required"
        }
        require(!config.hostUid.isBlank()) {
            "LiveConfig.hostUid is required"
        }
        // Reuse happens only when the new config equals the installed one. It reapplies the theme,
        // resumes the runtime and still reports readiness. A different config falls through and
        // starts the runtime again.
        if (initialized && installedConfig == config) {
            LiveSdk.applyTheme(theme)
            LiveSdk.resume()
            notifyRuntimeReady(onAuthReady = onAuthReady)
            LoggerHolder.Logger.info(TAG, "initialize reused existing runtime")
            return
        }

        // The runtime receives the application context rather than the passed-in context.
        LiveSdk.start(
            context = context.applicationContext,
            config = config,
            theme = theme
        )
        installedConfig = config
        initialized = true
        notifyRuntimeReady(onAuthReady = onAuthReady)
    }

    private fun notifyRuntimeReady(
        onAuthReady: ((Boolean, Any?) -> Unit)?
    ) {
        // Runs on the caller's thread before initialize returns, always with true and a null
        // second argument.
        onAuthReady?.invoke(true, null)
    }

    @JvmStatic
    @JvmOverloads
    fun open(
        activity: Activity,
        theme: LiveTheme? = null
    ) {
        // open and openBottomTabs differ only in navigation mode; both start on the home page.
        launchContainer(
            activity = activity,
            page = ContainerPage.HOME,
            theme = theme,
            navigationMode = NavigationMode.HEADER_ENTRIES
        )
    }

    @JvmStatic
    @JvmOverloads
    fun openBottomTabs(
        activity: Activity,
        theme: LiveTheme? = null
    ) {
        launchContainer(
            activity = activity,
            page = ContainerPage.HOME,
            theme = theme,
            navigationMode = NavigationMode.BOTTOM_TABS
        )
    }

    @JvmStatic
    fun openRecharge(
        activity: Activity,
        theme: LiveTheme
    ) {
        val embeddedPageHandler = LiveSdk.embeddedPageHandler()
        // A null handler or a false result falls through to launching a new container on the
        // recharge page.
        if (embeddedPageHandler?.invoke("recharge") == true) {
            LoggerHolder.Logger.info(
                TAG,
                "openRecharge reused active embedded runtime"
            )
            return
        }
        launchContainer(
            activity = activity,
            page = ContainerPage.RECHARGE,
            theme = theme,
            navigationMode = NavigationMode.HEADER_ENTRIES
        )
    }

    /**
     * Overloads fill defaults in steps. For example, createFragment(embedMode) becomes (null,
     * HOME, embedMode) and then adds AUTOMATIC secondary presentation. A null theme is resolved to
     * the runtime default later.
     */
    @JvmStatic
    @JvmOverloads
    fun createFragment(theme: LiveTheme? = null): Fragment {
        return createFragment(theme, ContainerPage.HOME)
    }

    @JvmStatic
    fun createFragment(embedMode: EmbedMode): Fragment {
        return createFragment(null, ContainerPage.HOME, embedMode)
    }

    @JvmStatic
    fun createFragment(theme: LiveTheme?, embedMode: EmbedMode): Fragment {
        return createFragment(theme, ContainerPage.HOME, embedMode)
    }

    @JvmStatic
    fun createFragment(page: ContainerPage): Fragment {
        return createFragment(null, page)
    }

    @JvmStatic
    fun createFragment(page: ContainerPage, embedMode: EmbedMode): Fragment {
        return createFragment(null, page, embedMode)
    }

    @JvmStatic
    fun createFragment(theme: LiveTheme?, page: ContainerPage): Fragment {
        return createFragment(theme, page, EmbedMode.BOTTOM_TABS)
    }

    @JvmStatic
    fun createFragment(theme: LiveTheme?, page: ContainerPage, embedMode: EmbedMode): Fragment {
        return createFragment(theme, page, embedMode, SecondaryPresentation.AUTOMATIC)
    }

    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        page: ContainerPage,
        embedMode: EmbedMode,
        secondaryPresentation: SecondaryPresentation
    ): Fragment {
        // Fails with IllegalStateException, unlike handleBack, which just returns false before
        // initialize.
        check(initialized) {
            "Call LiveSDK.initialize() before createFragment()"
        }
        // The runtime is resumed before the active-container check so the check reads the resumed
        // runtime's state.
        LiveSdk.resume()
        check(!LiveSdk.isContainerActive()) {
            "Live container already active; call LiveSDK.close() or destroy the embed first"
        }
        val resolvedTheme = theme ?: LiveSdk.defaultTheme()
        val fragment = LiveContainerFragment.newInstance(
            theme = resolvedTheme,
            finishHostOnClose = false,
            page = page,
            embedMode = embedMode,
            secondaryPresentation = secondaryPresentation
        )
        // A second guard: registration can still refuse the fragment after the earlier check
        // passed, and the fragment is then discarded with an exception.
        check(LiveSdk.registerFragment(fragment)) {
            "Live container already active; call LiveSDK.close() or destroy the embed first"
        }
        // The fragment is created with finishHostOnClose false, so closing it does not finish the
        // hosting activity.
        return fragment
    }

    @JvmStatic
    fun close() {
        // Only shuts the runtime down; the initialized flag and installed config stay set.
        LiveSdk.shutdown()
    }

    @JvmStatic
    fun setContainerCallback(callback: LiveContainerCallback?) {
        LiveSdk.setContainerCallback(callback)
    }

    @JvmStatic
    fun getWalletBalance(callback: WalletBalanceCallback) {
        check(initialized) {
            "Call LiveSDK.initialize() before getWalletBalance()"
        }
        LiveSdk.resume()
        // The fetch runs on Default. The callback always runs on Main: code 0 and "ok" on success,
        // or code -1 and the failure's message after the failure is logged. The throwable is
        // handed, in place of the balance, to toWalletBalance.
        LiveSdk.runtimeScope().launch(Dispatchers.Default) {
            val result = runCatching {
                LiveSdk.walletService().fetchBalance()
            }
            result.exceptionOrNull()?.let {
                LoggerHolder.Logger.error(TAG, "getWalletBalance failed", it)
            }
            withContext(Dispatchers.Main) {
                callback.onResult(
                    code = if (result.isSuccess) 0 else -1,
                    message = result.exceptionOrNull()?.let { it.message ?: it.toString() } ?: "ok",
                    balance = WalletBalanceUtils.toWalletBalance(result.getOrElse { it })
                )
            }
        }
    }

    @JvmStatic
    fun handleBack(): Boolean {
        if (!initialized) {
            return false
        }
        // The runtime decides whether the press was consumed; the result is passed back as is.
        return LiveSdk.handleBackPress()
    }

    private fun launchContainer(
        activity: Activity,
        page: ContainerPage,
        theme: LiveTheme?,
        navigationMode: NavigationMode
    ) {
        check(initialized) {
            "Call LiveSDK.initialize() before open()"
        }
        LiveSdk.resume()
        // Unlike createFragment, an active container here only logs a warning and returns without
        // throwing.
        if (LiveSdk.isContainerActive()) {
            LoggerHolder.Logger.warn(TAG, "open ignored: container already active")
            return
        }
        val resolvedTheme = theme ?: LiveSdk.defaultTheme()
        // The container activity is started from the caller's activity with the resolved theme,
        // page and navigation mode.
        activity.startActivity(
            LiveContainerActivity.createIntent(
                context = activity,
                theme = resolvedTheme,
                initialPage = page,
                navigationMode = navigationMode
            )
        )
    }
}
