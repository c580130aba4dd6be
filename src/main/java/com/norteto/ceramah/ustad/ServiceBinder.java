/*
 * A client holding this binder does not by itself keep the service reachable; read it through
 * serviceReference.get() each time.
 */
package com.norteto.ceramah.ustad;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its local service. The reference is weak, so it can be null
 * once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
