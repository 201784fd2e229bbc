package testing

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** WebView shadow that keeps every evaluated script with its callback (the stock one keeps the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = ArrayList<Pair<String, ValueCallback<String>?>>()

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script to callback
        super.evaluateJavascript(script, callback)
    }
}
