package k1;

/**
 * The key under which an exception handler is found.
 */
public final class q_2 {
    public static final q_2 b = new q_2();

    private q_2() {
    }
}
