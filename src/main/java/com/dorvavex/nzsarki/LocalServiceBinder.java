package com.dorvavex.nzsarki;

import android.os.Binder;

/**
 * Hands a caller bound in the same process the service itself.
 */
public class LocalServiceBinder<T> extends Binder {

    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Only a caller in this process can cast the binder and call this.
     */
    public T getService() {
        return service;
    }
}
