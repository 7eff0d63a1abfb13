/*
 * Only stores the handler and the flag given at construction; nothing here posts to the handler or
 * reads the flag.
 */
package app.crash;

import android.os.Handler;

/**
 * The main-thread dispatcher: the handler it posts to, and whether it runs work at once when
 * already on that thread.
 */
public final class MainDispatcher {
    public final Handler handler;
    public final boolean immediate;

    public MainDispatcher(Handler handler, boolean immediate) {
        this.handler = handler;
        this.immediate = immediate;
    }
}
