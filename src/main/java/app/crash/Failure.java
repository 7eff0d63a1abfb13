/*
 * Keeps the thrown exception in a final field, set once at construction.
 */
package app.crash;

/**
 * A failed result, holding what was thrown.
 */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
