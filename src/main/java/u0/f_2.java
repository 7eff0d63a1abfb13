package u0;

/**
 * Marks a handler of uncaught exceptions.
 */
public interface f_2 {
}
