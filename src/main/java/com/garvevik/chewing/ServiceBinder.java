package com.garvevik.chewing;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance itself. The reference is weak because the system may
 * keep the binder after the service is destroyed, and that must not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check it before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
