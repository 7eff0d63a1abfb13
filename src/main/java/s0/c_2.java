package s0;

/**
 * A failed result, holding what was thrown.
 */
public final class c_2 {
    public final Throwable exception;

    public c_2(Throwable exception) {
        this.exception = exception;
    }
}
