/*
 * Persists the SeedEntry list as one JSON array string under the "seeds" key in a private
 * preferences file. load rebuilds every entry field by field, and save writes the whole list back
 * each time.
 */
package app.seeds

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// The seed list kept in the app's SharedPreferences, so it outlives the process.
internal open class SeedStore(context: Context) {
    private val prefs = context.getSharedPreferences("live_sdk_seeds", Context.MODE_PRIVATE)

    fun load(): List<SeedEntry> {
        // Nothing stored yet parses as "[]" and gives an empty list; an entry missing any of the
        // four fields makes the getters throw JSONException.
        val array = JSONArray(prefs.getString("seeds", null) ?: "[]")
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            SeedEntry(o.getString("host"), o.getLong("timestamp"), o.getInt("failureCount"), o.getLong("backoffUntilMs"))
        }
    }

    open fun save(entries: List<SeedEntry>) {
        val array = JSONArray(entries.map {
            JSONObject().put("host", it.host).put("timestamp", it.timestamp)
                .put("failureCount", it.failureCount).put("backoffUntilMs", it.backoffUntilMs)
        })
        // apply updates the in-memory preferences at once and writes to disk in the background;
        // each save replaces the previous list entirely.
        prefs.edit().putString("seeds", array.toString()).apply()
    }
}
