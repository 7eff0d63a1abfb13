/*
 * Exception handler registered under ExceptionHandlerKey.INSTANCE that forwards a throwable to the
 * current thread's uncaught-exception pre-handler. The pre-handler getter is found by reflection
 * on the first call and cached in a volatile field for later calls.
 */
package app.crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PreHandlerThreadGroup extends KeyedElement implements ExceptionHandler {
    // Holds this object until the reflective lookup has run, then the found method or null
    private volatile Object _preHandler = this;

    public PreHandlerThreadGroup() {
        super(ExceptionHandlerKey.INSTANCE);
    }

    // Passes the exception to the platform's uncaught exception pre-handler on API 26 and 27
    public final void handleException(Throwable t) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Thread.UncaughtExceptionHandler pre = null;
            Method f = null;
            {
                Object h = _preHandler;
                // A sentinel other than null is needed because null is itself a cached result
                // meaning no usable method; once any result is stored, getDeclaredMethod is not
                // called again.
                if (h != this) {
                    f = (Method) h;
                } else try {
                    f = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                    // invoke(null) below needs a static method, so a method that is not public or
                    // not static is discarded.
                    if (!Modifier.isPublic(f.getModifiers()) || !Modifier.isStatic(f.getModifiers())) f = null;
                } catch (Throwable e) {
                    f = null;
                }
                _preHandler = f;
            }
            Object h = null;
            // Failures from invoke leave as the declared exceptions; a null result or one that is
            // not an UncaughtExceptionHandler means nothing is called.
            if (f != null) h = f.invoke(null);
            if (h instanceof Thread.UncaughtExceptionHandler) pre = (Thread.UncaughtExceptionHandler) h;
            if (pre != null) pre.uncaughtException(Thread.currentThread(), t);
        }
    }
}
