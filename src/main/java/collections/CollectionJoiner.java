/*
 * joinToString appends the prefix, then each item's text with the separator only between items,
 * then the postfix.
 */
package collections;

import functional.Mapper;

/**
 * Joins the elements of a collection into one string.
 */
public final class CollectionJoiner {
    private CollectionJoiner() {
    }

    /**
     * Each element goes through transform (or String.valueOf when it is null), joined with
     * separator between prefix and postfix; a null prefix or postfix means none. defaultMask is the
     * compiler's mark of the arguments left at their defaults and changes nothing here.
     */
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Mapper transform, int defaultMask) {
        StringBuilder builder = new StringBuilder();
        if (prefix != null) {
            builder.append(prefix);
        }
        int count = 0;
        for (Object item : items) {
            // The separator goes before every item but the first: a, b and c with ", " and prefix
            // "[" and postfix "]" give "[a, b, c]". An empty collection gives just the prefix and
            // postfix.
            if (++count > 1) {
                builder.append(separator);
            }
            builder.append(transform != null ? transform.apply(item) : String.valueOf(item));
        }
        if (postfix != null) {
            builder.append(postfix);
        }
        return builder.toString();
    }
}
