package com.fenvarix.afassi3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference lets the service go when it ends.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
