/*
 * Holds a reveal schedule as a value: the cumulative delay in milliseconds for each message and
 * the delay after which the reveal is complete.
 */
package app.chat;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RoomHistoryRevealSchedule {
    public final List messageDelaysMs;
    public final long completionDelayMs;

    public RoomHistoryRevealSchedule(List messageDelaysMs, long completionDelayMs) {
        Intrinsics.checkNotNullParameter(messageDelaysMs, "messageDelaysMs");

        // The list reference is kept as passed, so later changes the caller makes to it show
        // through the getter and through equality.
        this.messageDelaysMs = messageDelaysMs;
        this.completionDelayMs = completionDelayMs;
    }

    public final List getMessageDelaysMs() {
        return this.messageDelaysMs;
    }

    public final long getCompletionDelayMs() {
        return this.completionDelayMs;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RoomHistoryRevealSchedule)) return false;
        RoomHistoryRevealSchedule that = (RoomHistoryRevealSchedule) other;
        if (!Intrinsics.areEqual(this.messageDelaysMs, that.messageDelaysMs)) return false;
        if (this.completionDelayMs != that.completionDelayMs) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Equality and hashing use both fields, so two schedules built from the same message count
        // compare equal.
        int result = this.messageDelaysMs.hashCode();
        return result * 31 + Long.hashCode(this.completionDelayMs);
    }

    @Override
    public String toString() {
        return "RoomHistoryRevealSchedule(messageDelaysMs=" + this.messageDelaysMs + ", completionDelayMs=" + this.completionDelayMs + ")";
    }
}
