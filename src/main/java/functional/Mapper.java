/*
 * One-argument function type; sha256Hex applies a ValueFormatter through it.
 */
package functional;

import lambdas.Base;

public interface Mapper extends Base {
    Object apply(Object variable);
}
