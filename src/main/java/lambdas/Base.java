package lambdas;

/**
 * Common supertype of the functional interfaces.
 */
public interface Base {
}
