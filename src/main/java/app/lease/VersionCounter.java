/*
 * Issues increasing version numbers from one atomic counter shared across threads. nextVersion
 * takes one number, while reserveJoin takes two consecutive numbers in a single step, so no other
 * caller can land between them.
 */
package app.lease;

import java.util.concurrent.atomic.AtomicLong;

public final class VersionCounter {
    public final AtomicLong counter;

    public VersionCounter(long initial) {
        counter = new AtomicLong(initial);
    }

    public long nextVersion() {
        return counter.incrementAndGet();
    }

    public JoinVersions reserveJoin() {
        // getAndAdd returns the old value, so from 10 the counter moves to 12 and the pair is
        // fence 11, join 12, the same numbers two nextVersion calls would have returned.
        var fence = counter.getAndAdd(2L) + 1L;
        return new JoinVersions(fence, fence + 1L);
    }

    public static final class JoinVersions {
        public final long fence;
        public final long join;

        public JoinVersions(long fence, long join) {
            this.fence = fence;
            this.join = join;
        }

        public long getFence() {
            return fence;
        }

        public long getJoin() {
            return join;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof JoinVersions)) return false;
            JoinVersions that = (JoinVersions) other;
            return fence == that.fence && join == that.join;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(fence) * 31 + Long.hashCode(join);
        }

        @Override
        public String toString() {
            return "JoinVersions(fence=" + fence + ", join=" + join + ")";
        }
    }
}
