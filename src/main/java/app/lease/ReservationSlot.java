/*
 * Holds one generation's shared state behind a single monitor: a published value, a sealed flag,
 * an owner, three job handles, a pending query and a token-open flag. Every accessor takes the
 * caller's generation, and once advanceGeneration has moved past it the accessor does nothing and
 * returns false, null or a refused result. Writes to the job, query and publication slots take two
 * steps. A reserve call bumps that slot's counter and returns a stamped ticket, and the matching
 * set call succeeds only while the counter still equals the ticket's, so any later reserve, take
 * or reset voids the ticket. advanceGeneration hands back the detached value and handles for the
 * caller to dispose of.
 */
package app.lease;

import java.util.Objects;

import kotlin.jvm.functions.Function0;

public final class ReservationSlot {
    /**
     * Compared by reference in the reserve methods; assigned only by tryPublish while it is null,
     * and cleared by advanceGeneration.
     */
    public Object value;
    /**
     * Raised by setSealed, or by claimValue when it finds no value; reported as homePending on
     * publish, and required before a home job can be reserved.
     */
    public boolean sealed;
    /**
     * Set by register or replaceOwner and cleared by leave, release or reset; every change also
     * moves ownerToken.
     */
    public Object owner;
    /**
     * Job handles are only stored and returned here; the take methods and advanceGeneration hand
     * them back to the caller.
     */
    public Object homeJob;
    public Object roomJob;
    public Object tokenJob;
    public Object homeQuery;
    /**
     * Gates reserveTokenJob; written only through setTokenOpen, and reset to false by
     * advanceGeneration.
     */
    public boolean tokenOpen;
    /**
     * Per-slot counters: a ticket records the count it was issued under, and its set or commit is
     * refused once that count has moved on.
     */
    public long homeJobToken;
    public long roomJobToken;
    public long ownerToken;
    public long tokenJobToken;
    public long queryToken;
    public long publicationToken;
    public long generation;
    /**
     * Highest delivery attempt accepted by register or leaveRegistration in this generation; any
     * later attempt must be strictly greater.
     */
    public long lastAttempt;

    /**
     * Starting lastAttempt at Long.MIN_VALUE lets any first attempt through except Long.MIN_VALUE
     * itself, because the check uses <=.
     */
    public ReservationSlot(long generation) {
        this.generation = generation;
        lastAttempt = Long.MIN_VALUE;
    }

    /**
     * Issues a ticket only while nothing is published. Each call bumps publicationToken, so when
     * two reservations are made back to back (token 1, then token 2), only the second can publish.
     */
    public synchronized PublicationToken reservePublication(long generation) {
        return generation == this.generation && value == null
            ? new PublicationToken(this.generation, ++publicationToken)
            : null;
    }

    /**
     * Returns false without writing when the generation is stale, so a late caller cannot flip the
     * flag of a newer generation.
     */
    public synchronized boolean setSealed(long generation, boolean value) {
        if (generation != this.generation) {
            return false;
        }
        sealed = value;
        return true;
    }

    /**
     * Applies the same stale-generation refusal as setSealed.
     */
    public synchronized boolean setTokenOpen(long generation, boolean value) {
        if (generation != this.generation) {
            return false;
        }
        tokenOpen = value;
        return true;
    }

    /**
     * Publishes only if the ticket is the latest one issued for this generation and the slot is
     * still empty. On success it reports, under the same lock as the write, whether a consumer has
     * sealed the slot while waiting for a value, and which owner is registered.
     */
    public synchronized PublishResult tryPublish(PublicationToken reservation, Object candidate) {
        if (reservation.getGeneration() == generation
            && reservation.getToken() == publicationToken
            && value == null) {
            value = candidate;
            return new PublishResult(true, sealed, owner);
        }
        // A refused publish never reports pending work or an owner.
        return new PublishResult(false, false, null);
    }

    /**
     * Returns the current value, possibly null; when it is null the slot is sealed, so the next
     * successful tryPublish reports homePending true.
     */
    public synchronized RegistrationResult claimValue(long generation) {
        if (generation != this.generation) return new RegistrationResult(false, null);
        if (value == null) sealed = true;
        return new RegistrationResult(true, value);
    }

    /**
     * The owner is matched by reference, so an equal but distinct object is refused; a null
     * expected matches only a null owner.
     */
    public synchronized boolean replaceOwner(long generation, Object expected, Object updated) {
        if (generation != this.generation || owner != expected) return false;
        owner = updated;
        ++ownerToken;
        return true;
    }

    /**
     * Unlike replaceOwner, a null expected matches any owner and releases it unconditionally.
     */
    public synchronized boolean releaseOwner(long generation, Object expected) {
        if (generation != this.generation || (expected != null && owner != expected)) return false;
        owner = null;
        ++ownerToken;
        return true;
    }

    /**
     * Refuses replayed or out-of-order deliveries: after attempt 7, attempts 7 or 3 are rejected
     * and 8 is accepted. An accepted leave clears the owner, voids room-job tickets and commit
     * leases, and hands back the detached room job together with the current value.
     */
    public synchronized LeaveResult leaveRegistration(long generation, long deliveryAttempt) {
        if (generation != this.generation || deliveryAttempt <= lastAttempt) {
            return new LeaveResult(false, null, null);
        }
        lastAttempt = deliveryAttempt;
        owner = null;
        ++roomJobToken;
        ++ownerToken;
        var job = roomJob;
        roomJob = null;
        return new LeaveResult(true, value, job);
    }

    /**
     * Shares lastAttempt with leaveRegistration, so a register at attempt 5 followed by a leave at
     * attempt 4 leaves the register in force. Moving roomJobToken and ownerToken voids the
     * room-job tickets and commit leases taken under the previous owner, while the room job itself
     * is kept.
     */
    public synchronized RegistrationResult register(long generation, long deliveryAttempt, Object request) {
        if (generation != this.generation || deliveryAttempt <= lastAttempt) {
            return new RegistrationResult(false, null);
        }
        lastAttempt = deliveryAttempt;
        owner = request;
        ++roomJobToken;
        ++ownerToken;
        return new RegistrationResult(true, value);
    }

    /**
     * Reads with a stale generation answer as if the slot were empty, returning null or false.
     */
    public synchronized Object getValue(long generation) {
        return generation == this.generation ? value : null;
    }

    public synchronized boolean isSealed(long generation) {
        return generation == this.generation && sealed;
    }

    public synchronized boolean isTokenOpen(long generation) {
        return generation == this.generation && tokenOpen;
    }

    public synchronized Object getOwner(long generation) {
        return generation == this.generation ? owner : null;
    }

    /**
     * Requires the value to be the given object by reference and the slot to be sealed; the ticket
     * carries the current home job, so the caller sees what it would replace.
     */
    public synchronized Reservation reserveHomeJob(long generation, Object expected) {
        return generation == this.generation && value == expected && sealed
            ? new Reservation(this.generation, ++homeJobToken, homeJob)
            : null;
    }

    /**
     * Fails if any reserveHomeJob, takeHomeJob or advanceGeneration came after this ticket. A
     * successful set does not move the counter, so the same ticket can set again.
     */
    public synchronized boolean setHomeJob(Reservation reservation, Object job) {
        if (reservation.getGeneration() != generation || reservation.getToken() != homeJobToken) {
            return false;
        }
        homeJob = job;
        return true;
    }

    /**
     * Detaches and returns the home job, bumping the counter so that no ticket issued before the
     * take can install a job afterwards.
     */
    public synchronized Object takeHomeJob(long generation) {
        if (generation != this.generation) return null;
        ++homeJobToken;
        var job = homeJob;
        homeJob = null;
        return job;
    }

    /**
     * Only the current owner, matched by reference, can reserve; the bump also voids any commit
     * lease taken earlier.
     */
    public synchronized Reservation reserveRoomJob(long generation, Object expected) {
        return generation == this.generation && owner == expected
            ? new Reservation(this.generation, ++roomJobToken, roomJob)
            : null;
    }

    public synchronized boolean setRoomJob(Reservation reservation, Object job) {
        if (reservation.getGeneration() != generation || reservation.getToken() != roomJobToken) {
            return false;
        }
        roomJob = job;
        return true;
    }

    /**
     * Bumping roomJobToken here voids outstanding commit leases as well as room-job tickets.
     */
    public synchronized Object takeRoomJob(long generation) {
        if (generation != this.generation) return null;
        ++roomJobToken;
        var job = roomJob;
        roomJob = null;
        return job;
    }

    /**
     * Captures the current owner and room-job counters without moving them, so acquiring a lease
     * never voids another lease or ticket.
     */
    public synchronized CommitLease acquireLease(long generation, Object expectedOwner) {
        return generation == this.generation && owner == expectedOwner
            ? new CommitLease(this.generation, ownerToken, roomJobToken, expectedOwner)
            : null;
    }

    /**
     * Runs commit while holding this slot's monitor, so no other thread can change the owner or
     * the counters mid-commit, and reentrant calls into this slot from commit on the same thread
     * do not block. Returns null when the lease is stale, which callers cannot tell apart from a
     * commit that itself returns null.
     */
    public synchronized Object commitLease(CommitLease reservation, Function0<?> commit) {
        if (reservation.getGeneration() != generation
            || reservation.getOwnerToken() != ownerToken
            || reservation.getWorkToken() != roomJobToken
            || owner != reservation.getOwner()) return null;
        return commit.invoke();
    }

    /**
     * Works like reserveHomeJob, but is gated on tokenOpen instead of sealed.
     */
    public synchronized Reservation reserveTokenJob(long generation, Object expectedValue) {
        return generation == this.generation && value == expectedValue && tokenOpen
            ? new Reservation(this.generation, ++tokenJobToken, tokenJob)
            : null;
    }

    public synchronized boolean setTokenJob(Reservation reservation, Object job) {
        if (reservation.getGeneration() != generation || reservation.getToken() != tokenJobToken) {
            return false;
        }
        tokenJob = job;
        return true;
    }

    /**
     * Detaching also bumps the counter, which voids tickets issued before the take.
     */
    public synchronized Object takeTokenJob(long generation) {
        if (generation != this.generation) return null;
        ++tokenJobToken;
        var job = tokenJob;
        tokenJob = null;
        return job;
    }

    /**
     * When a query is already stored, the ticket reuses the current token and carries that query;
     * only when none is stored is a fresh token issued. Example: A and B both find none, A gets
     * token n+1 and B gets n+2, so A's setHomeQuery then fails.
     */
    public synchronized QueryReservation reserveHomeQuery(long generation) {
        if (generation != this.generation) return null;
        var existing = homeQuery;
        return existing != null
            ? new QueryReservation(this.generation, queryToken, existing)
            : new QueryReservation(this.generation, ++queryToken, existing);
    }

    /**
     * Does not move the token, so after a successful set a later reserveHomeQuery sees the stored
     * query and returns the same token.
     */
    public synchronized boolean setHomeQuery(QueryReservation reservation, Object query) {
        if (reservation.getGeneration() != generation || reservation.getToken() != queryToken) {
            return false;
        }
        homeQuery = query;
        return true;
    }

    /**
     * Clears only if the stored query is the given object by reference; the bump voids tickets
     * that still hold the released query.
     */
    public synchronized boolean releaseHomeQuery(long generation, Object expected) {
        if (generation != this.generation || homeQuery != expected) return false;
        ++queryToken;
        homeQuery = null;
        return true;
    }

    /**
     * Generations must strictly increase, so advancing to the current or an older one throws and
     * changes nothing. The snapshot takes the value and the four handles before they are cleared,
     * while owner, sealed and tokenOpen are reset without being returned. Every counter is bumped,
     * and lastAttempt restarts from the bottom for the new generation.
     */
    public synchronized DetachSnapshot advanceGeneration(long replacement) {
        if (replacement <= generation) throw new IllegalArgumentException("generation must increase");
        var snapshot = new DetachSnapshot(value, homeJob, roomJob, tokenJob, homeQuery);
        generation = replacement;
        value = null;
        sealed = false;
        owner = null;
        lastAttempt = Long.MIN_VALUE;
        homeJob = null;
        roomJob = null;
        tokenJob = null;
        homeQuery = null;
        tokenOpen = false;
        ++homeJobToken;
        ++roomJobToken;
        ++ownerToken;
        ++tokenJobToken;
        ++queryToken;
        ++publicationToken;
        return snapshot;
    }

    /**
     * Ticket from reserveHomeQuery; existing is the query that was stored when the ticket was
     * issued, or null.
     */
    public static final class QueryReservation {
        public final long generation;
        public final long token;
        public final Object existing;

        public QueryReservation(long generation, long token, Object existing) {
            this.generation = generation;
            this.token = token;
            this.existing = existing;
        }

        public Object getExisting() {
            return existing;
        }

        public long getGeneration() {
            return generation;
        }

        public long getToken() {
            return token;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof QueryReservation)) return false;
            QueryReservation that = (QueryReservation) other;
            // Equality compares existing with equals, whereas the slot itself matches queries by
            // reference.
            return generation == that.generation && token == that.token && Objects.equals(existing, that.existing);
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(generation);
            result = result * 31 + Long.hashCode(token);
            result = result * 31 + Objects.hashCode(existing);
            return result;
        }

        @Override
        public String toString() {
            return "QueryReservation(generation=" + generation + ", token=" + token + ", existing=" + existing + ")";
        }
    }

    /**
     * Ticket for the home, room or token job slot; previous is the job that was stored when the
     * ticket was issued.
     */
    public static final class Reservation {
        public final long generation;
        public final long token;
        public final Object previous;

        public Reservation(long generation, long token, Object previous) {
            this.generation = generation;
            this.token = token;
            this.previous = previous;
        }

        public long getGeneration() {
            return generation;
        }

        public Object getPrevious() {
            return previous;
        }

        public long getToken() {
            return token;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Reservation)) return false;
            Reservation that = (Reservation) other;
            return generation == that.generation && token == that.token && Objects.equals(previous, that.previous);
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(generation);
            result = result * 31 + Long.hashCode(token);
            result = result * 31 + Objects.hashCode(previous);
            return result;
        }

        @Override
        public String toString() {
            return "Reservation(generation=" + generation + ", token=" + token + ", previous=" + previous + ")";
        }
    }

    /**
     * Stamp of the owner and room-job counters plus the owner reference, all of which commitLease
     * checks.
     */
    public static final class CommitLease {
        public final long generation;
        public final long ownerToken;
        public final long workToken;
        public final Object owner;

        public CommitLease(long generation, long ownerToken, long workToken, Object owner) {
            this.generation = generation;
            this.ownerToken = ownerToken;
            this.workToken = workToken;
            this.owner = owner;
        }

        public long getGeneration() {
            return generation;
        }

        public Object getOwner() {
            return owner;
        }

        public long getOwnerToken() {
            return ownerToken;
        }

        public long getWorkToken() {
            return workToken;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof CommitLease)) return false;
            CommitLease that = (CommitLease) other;
            return generation == that.generation
                && ownerToken == that.ownerToken
                && workToken == that.workToken
                && Objects.equals(owner, that.owner);
        }

        @Override
        public int hashCode() {
            int result = Long.hashCode(generation);
            result = result * 31 + Long.hashCode(ownerToken);
            result = result * 31 + Long.hashCode(workToken);
            result = result * 31 + Objects.hashCode(owner);
            return result;
        }

        @Override
        public String toString() {
            return "RoomCommitLease(generation=" + generation + ", ownerToken=" + ownerToken + ", workToken="
                + workToken + ", owner=" + owner + ")";
        }
    }

    /**
     * Ticket from reservePublication; only the most recent one issued in a generation can publish.
     */
    public static final class PublicationToken {
        public final long generation;
        public final long token;

        public PublicationToken(long generation, long token) {
            this.generation = generation;
            this.token = token;
        }

        public long getGeneration() {
            return generation;
        }

        public long getToken() {
            return token;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PublicationToken)) return false;
            PublicationToken that = (PublicationToken) other;
            return generation == that.generation && token == that.token;
        }

        @Override
        public int hashCode() {
            return Long.hashCode(generation) * 31 + Long.hashCode(token);
        }

        @Override
        public String toString() {
            return "PublicationReservation(generation=" + generation + ", token=" + token + ")";
        }
    }

    /**
     * Detached state returned by advanceGeneration; manager holds the former value.
     */
    public static final class DetachSnapshot {
        public final Object manager;
        public final Object homeJob;
        public final Object roomJob;
        public final Object tokenJob;
        public final Object homeQuery;

        public DetachSnapshot(Object manager, Object homeJob, Object roomJob, Object tokenJob, Object homeQuery) {
            this.manager = manager;
            this.homeJob = homeJob;
            this.roomJob = roomJob;
            this.tokenJob = tokenJob;
            this.homeQuery = homeQuery;
        }

        public Object getHomeJob() {
            return homeJob;
        }

        public Object getHomeQuery() {
            return homeQuery;
        }

        public Object getManager() {
            return manager;
        }

        public Object getRoomJob() {
            return roomJob;
        }

        public Object getTokenJob() {
            return tokenJob;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof DetachSnapshot)) return false;
            DetachSnapshot that = (DetachSnapshot) other;
            return Objects.equals(manager, that.manager)
                && Objects.equals(homeJob, that.homeJob)
                && Objects.equals(roomJob, that.roomJob)
                && Objects.equals(tokenJob, that.tokenJob)
                && Objects.equals(homeQuery, that.homeQuery);
        }

        @Override
        public int hashCode() {
            int result = Objects.hashCode(manager);
            result = result * 31 + Objects.hashCode(homeJob);
            result = result * 31 + Objects.hashCode(roomJob);
            result = result * 31 + Objects.hashCode(tokenJob);
            result = result * 31 + Objects.hashCode(homeQuery);
            return result;
        }

        @Override
        public String toString() {
            return "Detach(manager=" + manager + ", homeJob=" + homeJob + ", roomJob=" + roomJob + ", tokenJob="
                + tokenJob + ", homeQuery=" + homeQuery + ")";
        }
    }

    /**
     * Outcome of leaveRegistration; when it is refused, manager and roomJob are null.
     */
    public static final class LeaveResult {
        public final boolean accepted;
        public final Object manager;
        public final Object roomJob;

        public LeaveResult(boolean accepted, Object manager, Object roomJob) {
            this.accepted = accepted;
            this.manager = manager;
            this.roomJob = roomJob;
        }

        public Object getManager() {
            return manager;
        }

        public Object getRoomJob() {
            return roomJob;
        }

        public boolean isAccepted() {
            return accepted;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof LeaveResult)) return false;
            LeaveResult that = (LeaveResult) other;
            return accepted == that.accepted
                && Objects.equals(manager, that.manager)
                && Objects.equals(roomJob, that.roomJob);
        }

        @Override
        public int hashCode() {
            int result = Boolean.hashCode(accepted);
            result = result * 31 + Objects.hashCode(manager);
            result = result * 31 + Objects.hashCode(roomJob);
            return result;
        }

        @Override
        public String toString() {
            return "LeaveRegistration(accepted=" + accepted + ", manager=" + manager + ", roomJob=" + roomJob + ")";
        }
    }

    /**
     * Outcome of tryPublish: homePending is the sealed flag and roomRequest is the owner at the
     * moment of publishing, and both are false or null when the publish is refused.
     */
    public static final class PublishResult {
        public final boolean accepted;
        public final boolean homePending;
        public final Object roomRequest;

        public PublishResult(boolean accepted, boolean homePending, Object roomRequest) {
            this.accepted = accepted;
            this.homePending = homePending;
            this.roomRequest = roomRequest;
        }

        public Object getRoomRequest() {
            return roomRequest;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public boolean isHomePending() {
            return homePending;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof PublishResult)) return false;
            PublishResult that = (PublishResult) other;
            return accepted == that.accepted
                && homePending == that.homePending
                && Objects.equals(roomRequest, that.roomRequest);
        }

        @Override
        public int hashCode() {
            int result = Boolean.hashCode(accepted);
            result = result * 31 + Boolean.hashCode(homePending);
            result = result * 31 + Objects.hashCode(roomRequest);
            return result;
        }

        @Override
        public String toString() {
            return "Publication(accepted=" + accepted + ", homePending=" + homePending + ", roomRequest="
                + roomRequest + ")";
        }
    }

    /**
     * Outcome of claimValue or register; manager is the current value, which may be null even when
     * the call is accepted.
     */
    public static final class RegistrationResult {
        public final boolean accepted;
        public final Object manager;

        public RegistrationResult(boolean accepted, Object manager) {
            this.accepted = accepted;
            this.manager = manager;
        }

        public Object getManager() {
            return manager;
        }

        public boolean isAccepted() {
            return accepted;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof RegistrationResult)) return false;
            RegistrationResult that = (RegistrationResult) other;
            return accepted == that.accepted && Objects.equals(manager, that.manager);
        }

        @Override
        public int hashCode() {
            return Boolean.hashCode(accepted) * 31 + Objects.hashCode(manager);
        }

        @Override
        public String toString() {
            return "Registration(accepted=" + accepted + ", manager=" + manager + ")";
        }
    }
}
