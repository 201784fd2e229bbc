/*
 * Immutable value holding a history index with the url and page recorded there. Its lookup turns
 * it into a relative history step from the current position, and equality and hashing use all
 * three fields.
 */
package app.nav;

import kotlin.jvm.internal.Intrinsics;

public final class SecondaryReturnPoint {
    public final int historyIndex;
    public final String url;
    public final String page;

    public SecondaryReturnPoint(int historyIndex, String url, String page) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(page, "page");
        this.historyIndex = historyIndex;
        this.url = url;
        this.page = page;
    }

    public final int getHistoryIndex() {
        return this.historyIndex;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getPage() {
        return this.page;
    }

    /**
     * Returns the history step from currentIndex back to historyIndex, which is zero or negative.
     * Example: index 2 with currentIndex 5 gives -3. Returns null for a negative index, when
     * currentIndex is before the index, or when the url differs.
     */
    public final Integer findHistoryOffset(int currentIndex, String url) {
        int index = this.historyIndex;
        // A negative stored index always yields null; the url must match exactly, so a null url
        // never matches the non-null stored one.
        if (index < 0 || currentIndex < index || !Intrinsics.areEqual(url, this.url)) {
            return null;
        }
        // Example: index 4 with currentIndex 4 gives 0, a step of no entries.
        return Integer.valueOf(this.historyIndex - currentIndex);
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SecondaryReturnPoint)) {
            return false;
        }
        SecondaryReturnPoint other = (SecondaryReturnPoint) obj;
        if (this.historyIndex != other.historyIndex) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, other.url)) {
            return false;
        }
        return Intrinsics.areEqual(this.page, other.page);
    }

    public int hashCode() {
        // Standard 31-multiplier combination of index, url and page, consistent with equals.
        return (((Integer.hashCode(this.historyIndex) * 31) + this.url.hashCode()) * 31) + this.page.hashCode();
    }

    public String toString() {
        return "HostSecondaryReturnPoint(historyIndex=" + this.historyIndex + ", url=" + this.url + ", page=" + this.page + ")";
    }
}
