/*
 * Static wrappers that create a WindowInsets.Builder and set its system-window or stable insets
 * from an Insets value, each setter changing the builder passed in.
 */
package app.insets;

import android.graphics.Insets;
import android.view.WindowInsets;

/**
 * Utility functions for {@link WindowInsets}
 */

public abstract class InsetsBuilders {
    public static WindowInsets.Builder createInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void applySystemInsets(WindowInsets.Builder builder, Insets values) {
        builder.setSystemWindowInsets(values);
    }

    public static void applyStableInsets(WindowInsets.Builder builder, Insets values) {
        builder.setStableInsets(values);
    }
}
