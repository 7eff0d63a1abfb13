/*
 * Stores the matcher as given; readers take the match from its group, start and end.
 */
package strings;

import java.util.regex.Matcher;

/**
 * One regex match found in a text: its matcher, positioned on the match.
 */
public final class RegexMatch {
    public final Matcher matcher;

    public RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
    }
}
