/*
 * A client in the same process casts the IBinder from onBind to LocalBinder and calls getService
 * to reach the service object.
 */
package com.taldenix.gurnambhullarnewsong;

import android.os.Binder;

/**
 * Hands in-process clients the service they bound to.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service)
    {
        this.service =service;
    }

    public T getService()
    {
        return service;
    }
}
