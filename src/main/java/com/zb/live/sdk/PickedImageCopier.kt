/*
 * Copies a picked image URI into the cache and reports the result on the main thread as either a
 * path or an error text, never both.
 */
package com.zb.live.sdk

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PickedImageCopier(
    private val fragment: LiveContainerFragment,
    private val uri: Uri,
    private val callback: (String?, String?) -> Unit
) {
    suspend fun copyAndDispatch() {
        // Any Throwable from the copy becomes null, so a failure reaches the callback as an error
        // text rather than being thrown.
        val copiedPath: String? = try {
            fragment.copyUriToCache(uri)
        } catch (e: Throwable) {
            null
        }
        withContext(Dispatchers.Main) {
            // A blank path counts as a failure, the same as null.
            if (!copiedPath.isNullOrBlank()) {
                callback.invoke(copiedPath, null)
            } else {
                callback.invoke(null, "copy failed")
            }
        }
    }
}
