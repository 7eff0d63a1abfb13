package androidx.lifecycle;

import java.util.regex.Matcher;

/**
 * One regex match found in a text; the matcher, positioned on the match, is in b.
 */
public final class v_2 {
    public final Object b;

    public v_2(Matcher matcher, CharSequence input) {
        this.b = matcher;
    }
}
