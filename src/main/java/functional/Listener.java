/*
 * Marker interface extending Base; it declares no method of its own.
 */
package functional;

import lambdas.Base;

public interface Listener extends Base {
}
