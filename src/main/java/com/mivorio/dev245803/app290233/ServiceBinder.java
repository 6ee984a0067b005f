/*
 * Stores the service given at construction and returns it unchanged, so a client bound to it can
 * call the service's own methods directly.
 */
package com.mivorio.dev245803.app290233;

import android.app.Service;
import android.os.Binder;

/** Binder of a local service: hands the bound client the service itself. */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
