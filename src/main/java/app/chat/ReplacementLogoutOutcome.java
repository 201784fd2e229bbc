/*
 * An immutable value of three fields with value-based equality, hashing and text form, so two
 * outcomes with the same flags and code are interchangeable.
 */
package app.chat;

/** Internal result for one logout attempt before it is mapped to the public callback shape. */
public final class ReplacementLogoutOutcome {
    public final boolean success;
    public final int logoutCode;
    public final boolean stillLoggedIn;

    public ReplacementLogoutOutcome(boolean success, int logoutCode, boolean stillLoggedIn) {
        this.success = success;
        this.logoutCode = logoutCode;
        this.stillLoggedIn = stillLoggedIn;
    }

    public final int getLogoutCode() {
        return this.logoutCode;
    }

    public final boolean getStillLoggedIn() {
        return this.stillLoggedIn;
    }

    public final boolean getSuccess() {
        return this.success;
    }

    /**
     * Equal only to another ReplacementLogoutOutcome whose three fields all match. Because the
     * class is final, no subclass can break this symmetry.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ReplacementLogoutOutcome)) {
            return false;
        }
        ReplacementLogoutOutcome replacementLogoutOutcome = (ReplacementLogoutOutcome) obj;
        if (this.success != replacementLogoutOutcome.success) {
            return false;
        }
        if (this.logoutCode != replacementLogoutOutcome.logoutCode) {
            return false;
        }
        return this.stillLoggedIn == replacementLogoutOutcome.stillLoggedIn;
    }

    public int hashCode() {
        // Combines the fields with multiplier 31. For success true, code 0 and stillLoggedIn
        // false, Boolean.hashCode gives 1231 and 1237, so the hash is (1231*31 + 0)*31 + 1237 =
        // 1184228.
        return (((Boolean.hashCode(this.success) * 31) + Integer.hashCode(this.logoutCode)) * 31) + Boolean.hashCode(this.stillLoggedIn);
    }

    public String toString() {
        // Example output: ReplacementLogoutOutcome(success=true, logoutCode=0,
        // stillLoggedIn=false).
        return "ReplacementLogoutOutcome(success=" + this.success + ", logoutCode=" + this.logoutCode + ", stillLoggedIn=" + this.stillLoggedIn + ")";
    }
}
