package com.telsafen.harrdyshandu;

import android.os.Binder;

/**
 * Binder handed to the app on bind; it gives the bound app the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
