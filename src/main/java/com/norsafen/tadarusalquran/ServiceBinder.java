package com.norsafen.tadarusalquran;

import android.os.Binder;

/** Binder handed to the screens by a bound service: gives them the service itself. */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
