package json

import org.json.JSONObject

// SKELETON (web issue): signatures only.
object JsonSanitizer {
    fun sanitize(json: JSONObject): String = TODO()
}
