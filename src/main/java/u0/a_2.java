package u0;

import k1.q_2;

/**
 * Base of an element found under a key.
 */
public abstract class a_2 {
    public final q_2 key;

    protected a_2(q_2 key) {
        this.key = key;
    }
}
