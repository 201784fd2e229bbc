/* STAND-IN for the chat SDK's paged result (the real SDK cannot run here; see StandInService). */
package io.agora.chat;

import java.util.List;

public class CursorResult<T> {
    private final List<T> data;
    private final String cursor;

    CursorResult(List<T> data, String cursor) {
        this.data = data;
        this.cursor = cursor;
    }

    public List<T> getData() {
        return data;
    }

    /** Where the next page starts; empty when there is none. */
    public String getCursor() {
        return cursor;
    }
}
