package tuple;

/**
 * A pair: key in b, value in c.
 */
public final class KeyValue {
    public final Object b;
    public final Object c;

    public KeyValue(Object b, Object c) {
        this.b = b;
        this.c = c;
    }
}
