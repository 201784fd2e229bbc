/*
 * Reads the web package's version from a version.json file in the same directory as the entry URL,
 * on the IO dispatcher. If the connection, the read or the JSON fails, it logs the cause and falls
 * back to the host app's version name. The suspend create does the fetch, and app is the
 * synchronous fallback it ends in.
 */
package version

import android.content.Context
import app.logging.LoggerHolder
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The web package's version: version.json beside the entry, else the app's own version. */
class VersionInfo(val packageVersion: String) {
    companion object {
        suspend fun create(context: Context, baseUrl: String): VersionInfo = withContext(Dispatchers.IO) {
            // The fragment and the query are cut off before the last path segment is dropped, so
            // a/b/index.html?v=1#top becomes a/b/version.json.
            val url = baseUrl.substringBefore('#').substringBefore('?').substringBeforeLast('/') + "/version.json"
            runCatching {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 5_000
                    connection.readTimeout = 5_000
                    val text = connection.inputStream.bufferedReader().use { it.readText() }
                    // A missing packageVersion key throws here and takes the same fallback as a
                    // network failure.
                    VersionInfo(JSONObject(text).getString("packageVersion"))
                } finally {
                    connection.disconnect()
                }
            }.getOrElse {
                LoggerHolder.warn("VersionInfo", "version.json unreadable at $url", it)
                app(context)
            }
        }

        /** The host app's version name. */
        fun app(context: Context): VersionInfo = VersionInfo(
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0",
        )
    }
}
