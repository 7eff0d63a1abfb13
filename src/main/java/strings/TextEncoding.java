/*
 * Holds the UTF-8 charset as one shared constant; the private constructor prevents instances.
 */
package strings;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character sets used for text and URL encoding.
 */
public final class TextEncoding {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private TextEncoding() {
    }
}
