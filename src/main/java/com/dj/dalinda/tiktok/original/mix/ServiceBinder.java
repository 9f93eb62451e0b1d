package com.dj.dalinda.tiktok.original.mix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to the screens that bind to it. */
final class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
