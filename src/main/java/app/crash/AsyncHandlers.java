/*
 * Supplies a static helper that builds a Handler whose messages are asynchronous where the
 * platform offers a way, and otherwise an ordinary Handler. Class initialization also wraps such a
 * main-looper handler in a MainDispatcher.
 */
package app.crash;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

/**
 * Utility functions for {@link Handler}
 */
public abstract class AsyncHandlers {
    // Builds the main-thread dispatcher; a failure is kept as a failure result and yields null
    static {
        Object h;
        try {
            // Catching Throwable means a failure in createHandler or MainDispatcher does not fail
            // the loading of this class.
            h = new MainDispatcher(AsyncHandlers.createHandler(Looper.getMainLooper()), false);
        } catch (Throwable t) {
            h = new Failure(t);
        }
        MainDispatcher main = (MainDispatcher) (h instanceof Failure ? null : h);
    }

    private static volatile Choreographer choreographer;

    @SuppressWarnings("unchecked")
    public static final Handler createHandler(Looper looper) {
        try {
            // From API 28 the public static Handler.createAsync is called through reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (Handler) Handler.class
                        .getDeclaredMethod("createAsync", new Class[]{Looper.class})
                        .invoke(null, new Object[]{looper});
            } else {
                try {
                    // Before API 28 the (Looper, Callback, boolean) constructor is tried with true
                    // for async; if it does not exist, a plain Handler with synchronous messages
                    // is returned.
                    Constructor<Handler> c = Handler.class.getDeclaredConstructor(new Class[]{Looper.class, Handler.Callback.class, Boolean.TYPE});
                    return c.newInstance(new Object[]{looper, null, true});
                } catch (NoSuchMethodException e) {
                    return new Handler(looper);
                }
            }
        } catch (Throwable t) {
            // Any other reflective failure is rethrown as it is, without wrapping.
            throw rethrowUnchecked(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T { throw (T) t; }
}
