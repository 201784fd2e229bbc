package version

import android.content.Context

// SKELETON (web issue): signatures only.
class VersionInfo(val packageVersion: String) {
    companion object {
        suspend fun create(context: Context, baseUrl: String): VersionInfo = TODO()
    }
}
