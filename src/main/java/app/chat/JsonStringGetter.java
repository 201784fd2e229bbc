/*
 * A function that reads a named field of the captured JSONObject as a String.
 */
package app.chat;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

/** Reads one String field from a JSONObject. */
public final class JsonStringGetter extends Lambda<String> implements Function1<String, String> {
    public final JSONObject object;

    public JsonStringGetter(JSONObject object) {
        super(1);
        this.object = object;
    }

    /**
     * Uses optString, so a missing key yields an empty string instead of throwing. A null key name
     * is rejected first by the non-null check.
     */
    public final String getJsonString(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return this.object.optString(it);
    }

    @Override // kotlin.jvm.functions.Function1
    public String invoke(String str) {
        return getJsonString(str);
    }
}
