package com.lanmerix.pop.rock;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands to its clients. It holds the service weakly, so a client
 * that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected, so clients must check before use.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
