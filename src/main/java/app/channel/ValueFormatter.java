package app.channel;

import functional.Mapper;

import java.net.URLEncoder;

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

    @java.lang.Override
    public final Object apply(Object x) {
        try {
            switch (this.mode) {
                case 0: {
                    // Gives one form field. Key "a b" and value "x&y" become a+b=x%26y.
                    tuple.KeyValue pair = (tuple.KeyValue) x;
                    String key = (String) pair.key;
                    String value = (String) pair.value;
                    {
                        String keyCharset = strings.TextEncoding.UTF_8.name();
                        String encodedKey = URLEncoder.encode(key, keyCharset);
                        String valueCharset = strings.TextEncoding.UTF_8.name();
                        String encodedValue = URLEncoder.encode(value, valueCharset);
                        return encodedKey + "=" + encodedValue;
                    }
                }
                case 1: {
                    BandState state = (BandState) x;
                    String band = state.band;
                    // Only the low 24 bits are kept, so alpha is dropped. Band 20m, score 7 and
                    // color 0xFF3366CC give 20m:7:#3366CC.
                    String text = band + ":" + state.score + ":" + String.format("#%06X",
                            new java.lang.Object[]{state.color & 0xFFFFFF});
                    return text;
                }
                case 2: {
                    String text = (String) x;
                    // Cases 2, 4 and default all return the same conversion of the string.
                    String trimmed = strings.StringUtil.trim(text).toString();
                    return trimmed;
                }
                case 3: {
                    byte value = (Byte) x;
                    // Two lowercase hex digits per byte. A negative byte uses its unsigned value,
                    // so (byte)-1 gives ff.
                    String hex = String.format("%02x", new java.lang.Object[]{value});
                    return hex;
                }
                case 4: {
                    String text = (String) x;
                    String trimmed = strings.StringUtil.trim(text).toString();
                    return trimmed;
                }
                default: {
                    String text = (String) x;
                    String trimmed = strings.StringUtil.trim(text).toString();
                    return trimmed;
                }
            }
        } catch (Throwable t) {
            // Checked exceptions leave apply unwrapped and undeclared.
            throw rethrowUnchecked(t);
        }
    }

    @java.lang.SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T { throw (T) t; }
}
