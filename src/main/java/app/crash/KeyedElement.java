/*
 * Subclasses pass their key up once; it stays fixed afterwards as a final field.
 */
package app.crash;

/**
 * Base of an element found under a key.
 */
public abstract class KeyedElement {
    public final ExceptionHandlerKey key;

    protected KeyedElement(ExceptionHandlerKey key) {
        this.key = key;
    }
}
