package auth

import json.JsonSanitizer
import org.json.JSONObject

object SessionPayloads {
    /** The session as a script-safe JSON literal (assigned to window.__LIVE_SESSION__). */
    fun sessionJson(session: JSONObject): String = JsonSanitizer.sanitize(session)
}
