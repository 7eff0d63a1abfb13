/*
 * A null first argument is never dereferenced, so areEqual(null, x) is false for any non-null x.
 */
package checks;

/**
 * Null-safe equality checks.
 */
public final class ObjectEquality {
    private ObjectEquality() {
    }

    /** True when both are null or first.equals(second). */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
