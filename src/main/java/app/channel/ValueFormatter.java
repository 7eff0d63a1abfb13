/*
 * Implements Mapper.apply by casting the input to the type its mode expects and turning it into
 * text. The result is a URL-encoded key=value pair, a band:score:color triple, a two-digit hex
 * byte, or trimmed text for modes 2, 4 and any other. An input of the wrong type fails its cast
 * and the ClassCastException passes through unchanged.
 */
package app.channel;

import functional.Mapper;

import java.net.URLEncoder;

import strings.StringUtil;
import strings.TextEncoding;
import tuple.KeyValue;

/**
 * Maps a value to a string; the mode selects the conversion.
 */
public final class ValueFormatter implements Mapper
{
    public final int mode;

    public ValueFormatter(int mode)
    {
        this.mode = mode;
    }

    @Override
    public final Object apply(Object x) {
        try {
            switch (this.mode) {
                case 0: {
                    KeyValue pair = (KeyValue) x;
                    String key = (String) pair.key;
                    String value = (String) pair.value;
                    // Both parts are UTF-8 form-encoded, so the pair ("a b", "x&y") yields
                    // "a+b=x%26y".
                    String encodedKey = URLEncoder.encode(key, TextEncoding.UTF_8.name());
                    String encodedValue = URLEncoder.encode(value, TextEncoding.UTF_8.name());
                    return encodedKey + "=" + encodedValue;
                }
                case 1: {
                    BandState state = (BandState) x;
                    // The mask drops the top byte before six hex digits are printed, so
                    // BandState("20m", 7, 0xFF00FF80) gives "20m:7:#00FF80".
                    return state.band + ":" + state.score + ":" + String.format("#%06X", state.color & 0xFFFFFF);
                }
                case 2: {
                    String text = (String) x;
                    return StringUtil.trim(text).toString();
                }
                case 3: {
                    byte value = (Byte) x;
                    // %x prints a Byte as unsigned two-digit lowercase hex, so 10 gives "0a" and
                    // -1 gives "ff".
                    return String.format("%02x", value);
                }
                case 4: {
                    String text = (String) x;
                    return StringUtil.trim(text).toString();
                }
                default: {
                    String text = (String) x;
                    return StringUtil.trim(text).toString();
                }
            }
        } catch (Throwable t) {
            // Checked exceptions leave apply unwrapped and undeclared.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The cast to T is erased at runtime, so t is thrown exactly as it is; the RuntimeException
     * return type only lets callers write throw, and no value is ever returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T { throw (T) t; }
}
