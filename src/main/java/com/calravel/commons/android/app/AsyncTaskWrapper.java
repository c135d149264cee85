package com.calravel.commons.android.app;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the calls of an interface in the background: {@code request(listener).method(args)} returns
 * null at once, runs method on the target off the main thread and
 * hands its return value, or what it threw, to the listener on the main thread.
 */
public class AsyncTaskWrapper<T> {

    /**
     * Shared by all wrappers. A cached pool starts a new thread when none is idle, so calls run in
     * parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Class<T> type;
    private final T target;

    public AsyncTaskWrapper(Class<T> type, T target) {
        this.type = type;
        this.target = target;
    }

    @SuppressWarnings("unchecked")
    public <R> T request(RequestListener<R> listener) {
        // Results are posted to the main looper, whichever thread calls the proxy.
        Handler main = new Handler(Looper.getMainLooper());
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            EXECUTOR.execute(() -> {
                try {
                    R result = (R) method.invoke(target, args);
                    main.post(() -> listener.onRequestSuccess(result));
                } catch (Exception e) {
                    // invoke wraps what the target throws, so it is unwrapped here for the
                    // listener to see the target's own exception.
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    main.post(() -> listener.onRequestFailure(new RequestException(cause)));
                }
            });
            // The proxy returns null at once; the real value reaches only the listener.
            return null;
        });
    }
}
