/*
 * Two-argument function type: takes two objects, returns one result.
 */
package functional;

import lambdas.Base;

public interface BiMapper extends Base {
    Object apply(Object obj1, Object obj2);
}
