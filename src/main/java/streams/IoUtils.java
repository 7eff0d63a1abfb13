/*
 * readText copies a reader into a string without closing it. closeFinally closes a stream at the
 * end of a use without letting a close failure replace the exception that ended that use.
 */
package streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

/**
 * Reading and closing of streams.
 */
public final class IoUtils {
    private IoUtils() {
    }

    /** Reads the reader to its end. */
    public static String readText(Reader reader) throws IOException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        return text.toString();
    }

    /**
     * Closes the stream after cause ended its use: a failure to close is added to cause as
     * suppressed, so that cause is the one reported.
     */
    public static void closeFinally(Closeable stream, Throwable cause) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (Throwable closeError) {
            // With no cause, a close failure is dropped and closeFinally returns normally.
            if (cause != null) {
                cause.addSuppressed(closeError);
            }
        }
    }
}
