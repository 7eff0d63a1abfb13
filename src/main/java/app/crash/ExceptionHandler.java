package app.crash;

/**
 * Marks a handler of uncaught exceptions.
 */
public interface ExceptionHandler {
}
