package app.chat;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Reads one key of a map, mapping an absent value to "" and stringifying a present one.
 */
public final class MapStringGetter extends Lambda<String> implements Function1<String, String> {
    public final Map map;

    public MapStringGetter(Map map) {
        super(1);
        this.map = map;
    }

    public final String getMapString(String it) {
        String str;
        Intrinsics.checkNotNullParameter(it, "it");
        Object value = this.map.get(it);
        // A missing key, a null value and a null toString all yield "", so the result is never
        // null; an Integer 5 gives "5".
        if (value != null) {
            str = value.toString();
        } else {
            str = null;
        }
        return str == null ? "" : str;
    }

    @Override // kotlin.jvm.functions.Function1
    public String invoke(String str) {
        return getMapString(str);
    }
}
