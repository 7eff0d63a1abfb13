/*
 * A one-method interface, so an implementation can be given as a lambda.
 */
package ui;

import android.view.View;

/**
 * Tells whether a view is of one of the wanted classes.
 */
public interface ViewFilter {
    boolean isInstanceOfAny(View view);
}
