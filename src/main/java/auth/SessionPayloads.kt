package auth

import org.json.JSONObject

// SKELETON (web issue): signatures only.
object SessionPayloads {
    fun sessionJson(session: JSONObject): String = TODO()
}
