/*
 * One shared instance serves as the key; the private constructor stops others being made.
 */
package app.crash;

/**
 * The key under which an exception handler is found.
 */
public final class ExceptionHandlerKey {
    public static final ExceptionHandlerKey INSTANCE = new ExceptionHandlerKey();

    private ExceptionHandlerKey() {
    }
}
