/*
 * startsWith compares against the first characters, ignoring case when asked. A prefix longer than
 * the text yields false rather than an exception.
 */
package strings;

/**
 * Prefix matching and replacement on strings.
 */
public final class StringMatchers {
    private StringMatchers() {
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    /** Replaces every occurrence of oldValue, compared case-sensitively. */
    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }
}
