/*
 * A generic Binder whose only state is a weak reference; its get returns null once the service has
 * been collected.
 */
package com.tordenor.hoteltransylvania33song;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. The service is held weakly, so a client that keeps
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
