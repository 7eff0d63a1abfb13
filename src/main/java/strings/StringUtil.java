/*
 * Every helper shares one whitespace test, which also accepts characters such as the no-break
 * space that Character.isWhitespace rejects. trim applies it from both ends, and isBlank builds on
 * trim. split scans for the earliest of several delimiters at each step.
 */
package strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Whitespace, prefix and split helpers on character sequences. Whitespace is what
 * Character.isWhitespace or Character.isSpaceChar accepts.
 */
public final class StringUtil {
    private StringUtil() {
    }

    private static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        // start moves right past leading whitespace, then end moves left but never past start, so
        // text made only of whitespace gives an empty subsequence.
        while (start < end && isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    /** True when the text is empty or only whitespace. */
    public static boolean isBlank(CharSequence text) {
        return trim(text).length() == 0;
    }

    /** The first count characters, or the whole text when it is shorter. */
    public static String take(String text, int count) {
        // A negative count makes substring throw StringIndexOutOfBoundsException.
        return text.substring(0, Math.min(count, text.length()));
    }

    public static boolean contains(CharSequence text, CharSequence part) {
        return text.toString().contains(part);
    }

    /**
     * Splits at each occurrence of any delimiter; a limit above zero gives at most that many
     * parts, the last holding the rest of the text.
     */
    public static List<String> split(CharSequence text, String[] delimiters, int limit) {
        String value = text.toString();
        List<String> parts = new ArrayList<>();
        int start = 0;
        // Stops one part short of limit so that the final add holds the remainder: split("a,b;c",
        // [",", ";"], 2) gives "a" and "b;c".
        while (limit <= 0 || parts.size() < limit - 1) {
            int at = -1;
            String found = null;
            for (String delimiter : delimiters) {
                int index = value.indexOf(delimiter, start);
                // The earliest index wins; on a tie, the delimiter listed first is kept, because a
                // later one needs a strictly smaller index.
                if (index >= 0 && (at < 0 || index < at)) {
                    at = index;
                    found = delimiter;
                }
            }
            if (found == null) {
                break;
            }
            parts.add(value.substring(start, at));
            start = at + found.length();
        }
        // Text with no delimiter gives one part, the whole text; a delimiter at the very end gives
        // a trailing empty part.
        parts.add(value.substring(start));
        return parts;
    }
}
