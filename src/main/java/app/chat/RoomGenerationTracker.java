/*
 * Remembers the last room id and generation seen and reports whether a new pair differs from them,
 * recording the new pair when it does.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class RoomGenerationTracker {
    public String lastRoomId;
    public Long lastGeneration;

    public final synchronized boolean updateRoomIfChanged(String roomId, long generation) {
        Intrinsics.checkNotNullParameter(roomId, "roomId");

        String currentRoomId = this.lastRoomId;
        Long previousGeneration = this.lastGeneration;
        // The first call always returns true because lastGeneration starts null.
        if (Intrinsics.areEqual(roomId, currentRoomId) && previousGeneration != null && generation == previousGeneration.longValue()) {
            return false;
        }

        this.lastRoomId = roomId;
        this.lastGeneration = generation;
        return true;
    }
}
