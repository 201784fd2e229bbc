/*
 * Hosts a payment web page in a full-screen WebView under a native header and a thin load progress
 * bar. createIntent puts the URL in an extra, and onCreate reads it, finishes at once if it is
 * blank, builds the views, pads them for the system bars and loads the page. Every navigation goes
 * through handleUrl, which keeps web schemes in the WebView and hands any other scheme to an
 * external app. Back presses step back through the WebView history first, and onDestroy tears the
 * WebView down before calling LiveSdk.onPayPageClosed.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.lease.LiveSdk
import app.logging.LoggerHolder
import app.nav.BackDispatchCallback

class PayH5Activity : ComponentActivity() {
 /**
  * Set when onCreate creates the WebView and cleared in onDestroy; it stays null when the URL is
  * blank, so the back callback and onResume then do nothing.
  */
 private var webView: WebView? = null
 companion object Launcher {
 private const val EXTRA_URL = "extra_pay_url"
 fun createIntent(context: Context, url: String): Intent =
 Intent(context, PayH5Activity::class.java).apply {
 putExtra(EXTRA_URL, url)
 // Starting an activity from a non-Activity context, such as the application context, requires a
 // new task.
 if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
 }
 }
 override fun onCreate(savedInstanceState: Bundle?) {
 super.onCreate(savedInstanceState)
 // The lambda returns true only when it handled the press by going back one page in the WebView
 // history; otherwise it returns false.
 onBackPressedDispatcher.addCallback(this, BackDispatchCallback(onBackPressedDispatcher) {
 val wv = webView
 if (wv != null && wv.canGoBack()) {
 wv.goBack()
 true
 } else false
 })
 // The status bar is fully transparent; the navigation bar's dark-mode scrim is black at alpha 102
 // of 255, about 40 percent.
 enableEdgeToEdge(SystemBarStyle.light(0, 0), SystemBarStyle.light(0, Color.argb(102, 0, 0, 0)))
 val rawUrl = intent.getStringExtra(EXTRA_URL).orEmpty().trim()
 if (rawUrl.isBlank()) {
 LoggerHolder.warn("PayH5", "empty pay url, finish")
 finish(); return
 }
 LoggerHolder.info("PayH5", "load pay url=$rawUrl")

 val contentRoot = LinearLayout(this).apply {
 orientation = LinearLayout.VERTICAL
 setBackgroundColor(Color.WHITE)
 }
 setContentView(contentRoot)
 val density = resources.displayMetrics.density

 val header = LinearLayout(this).apply {
 orientation = LinearLayout.HORIZONTAL
 gravity = Gravity.CENTER_VERTICAL
 setBackgroundColor(Color.WHITE)
 val px = (12f * density).toInt(); val py = (10f * density).toInt()
 setPadding(px, py, px, py)
 }
 val closeText = TextView(this).apply {
 text = "关闭"
 setTextColor(Color.parseColor("#333333"))
 setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
 val px = (8f * density).toInt(); val py = (4f * density).toInt()
 setPadding(px, py, px, py)
 setOnClickListener { finish() }
 }
 val titleText = TextView(this).apply {
 text = "支付"
 setTextColor(Color.parseColor("#111111"))
 setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
 gravity = Gravity.CENTER
 layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
 }
 val rightSpacer = View(this).apply {
 // A fixed 48dp spacer on the right offsets the close label on the left, so the weighted title is
 // centered closer to the middle of the screen.
 layoutParams = LinearLayout.LayoutParams((48f * density).toInt(), 1)
 }
 header.addView(closeText); header.addView(titleText); header.addView(rightSpacer)
 contentRoot.addView(header, LinearLayout.LayoutParams(
 ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

 val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
 max = 100; progress = 0; isIndeterminate = false
 }
 contentRoot.addView(progressBar, LinearLayout.LayoutParams(
 ViewGroup.LayoutParams.MATCH_PARENT, (2f * density).toInt()))

 val content = FrameLayout(this)
 // Height 0 with weight 1 gives the WebView area all the height left after the header and the 2dp
 // progress bar.
 contentRoot.addView(content, LinearLayout.LayoutParams(
 ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

 applyWindowInsets(header, content)

 val web = WebView(this)
 webView = web
 content.addView(web, FrameLayout.LayoutParams(
 ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
 web.apply {
 setBackgroundColor(Color.WHITE)
 settings.javaScriptEnabled = true
 settings.domStorageEnabled = true
 settings.cacheMode = WebSettings.LOAD_DEFAULT
 settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
 settings.setSupportMultipleWindows(false)
 webChromeClient = ProgressChromeClient(progressBar)
 webViewClient = object : WebViewClient() {
 override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
 val nextUrl = request?.url?.toString().orEmpty()
 return handleUrl(nextUrl)
 }
 @Suppress("DEPRECATION")
 override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = handleUrl(url.orEmpty())
 }
 loadUrl(rawUrl)
 }
 }

 private fun applyWindowInsets(header: View, content: View) {
 // The base paddings are captured once, so each inset dispatch adds the insets to the original
 // values instead of stacking them on the previous result.
 val headerStartPadding = header.paddingLeft
 val headerTopPadding = header.paddingTop
 val headerEndPadding = header.paddingRight
 val headerBottomPadding = header.paddingBottom
 ViewCompat.setOnApplyWindowInsetsListener(header) { view, windowInsets ->
 val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.displayCutout())
 view.setPadding(headerStartPadding + systemBars.left, headerTopPadding + systemBars.top,
 headerEndPadding + systemBars.right, headerBottomPadding)
 // The insets are returned unconsumed so the content view still receives them; the header takes
 // the top and side insets, and the content takes the bottom and side insets.
 windowInsets
 }
 ViewCompat.setOnApplyWindowInsetsListener(content) { view, windowInsets ->
 val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout())
 view.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom)
 windowInsets
 }
 ViewCompat.requestApplyInsets(header)
 ViewCompat.requestApplyInsets(content)
 }

 /**
  * Returns true when the WebView must not load the URL itself; non-web schemes
  * are handed to an external app.
  */
 private fun handleUrl(rawUrl: String): Boolean {
 val nextUrl = rawUrl.trim()
 // Empty or unparsable input returns true, so the WebView loads nothing.
 if (nextUrl.isEmpty()) return true
 val uri = runCatching { Uri.parse(nextUrl) }.getOrNull() ?: return true
 // The scheme is compared in lower case; a URL without a scheme yields an empty string and falls
 // through to the external branch.
 return when (val scheme = uri.scheme.orEmpty().lowercase()) {
 "http", "https", "about", "data" -> false
 else -> {
 runCatching {
 val intent = Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
 startActivity(intent)
 }.onFailure { err ->
 if (err is ActivityNotFoundException)
 LoggerHolder.warn("PayH5", "no app for scheme=$scheme url=$nextUrl")
 else LoggerHolder.error("PayH5", "open external failed url=$nextUrl", err)
 }
 // True is returned whether or not an app handled the intent, so non-web URLs never load inside
 // the WebView.
 true
 }
 }
 }

 override fun onResume() {
 super.onResume()
 // The live container pauses WebView timers, which are process-wide, when it goes to the background.
 webView?.resumeTimers()
 }

 override fun onDestroy() {
 // Loading is stopped before the WebView is destroyed, and the field is cleared afterwards so the
 // back callback no longer reaches the destroyed view.
 webView?.apply { stopLoading(); destroy() }
 webView = null
 LiveSdk.onPayPageClosed()
 super.onDestroy()
 }

 /**
  * Mirrors the page load progress into the header's progress bar.
  */
 private class ProgressChromeClient(private val progressBar: ProgressBar) : WebChromeClient() {
 override fun onProgressChanged(view: WebView?, newProgress: Int) {
 super.onProgressChanged(view, newProgress)
 // Page progress runs from 0 to 100 and maps directly onto the bar, whose max is 100.
 progressBar.progress = newProgress
 }
 }
}
