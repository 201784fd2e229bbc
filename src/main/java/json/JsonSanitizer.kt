package json

import org.json.JSONObject

/**
 * JSON that can sit inside a script: `<`, `>` and `&` (so no `</script>` or `<!--` can end or open
 * anything) and the line separators U+2028/U+2029 (line ends to older JavaScript) are written as
 * \u escapes. They can only occur inside strings, so the result is still the same JSON.
 */
object JsonSanitizer {
    fun sanitize(json: JSONObject): String {
        val text = json.toString()
        val out = StringBuilder(text.length + 16)
        for (c in text) {
            when (c) {
                '<', '>', '&', '\u2028', '\u2029' -> out.append(String.format("\\u%04x", c.code))
                else -> out.append(c)
            }
        }
        return out.toString()
    }
}
