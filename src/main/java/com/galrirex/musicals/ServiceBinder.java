package com.galrirex.musicals;

import android.os.Binder;

/**
 * What a bound service hands its clients: the service itself.
 */
public final class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
