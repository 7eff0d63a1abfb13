/*
 * The whole text must match: optional control characters and spaces around a signed NaN, Infinity
 * or decimal. " -1.5e3f " passes, "1,5" does not.
 */
package strings;

import java.util.regex.Pattern;

/**
 * Checks whether text is a number that Float.parseFloat accepts.
 */
public final class NumberChecks {
    private static final Pattern FLOAT = Pattern.compile(
            "[\\x00-\\x20]*[+-]?(NaN|Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?[fFdD]?)[\\x00-\\x20]*");

    private NumberChecks() {
    }

    public static boolean isValidFloat(String text) {
        return FLOAT.matcher(text).matches();
    }
}
