/*
 * A Binder that holds one service instance, so a client in the same process can call the service
 * directly after binding.
 */
package com.sellalio.com;

import android.os.Binder;

/**
 * Handed to bound clients by onBind. The client reaches the service itself through getService.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public final T getService() {
        return service;
    }
}
