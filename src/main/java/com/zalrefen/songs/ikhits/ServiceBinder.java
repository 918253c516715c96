package com.zalrefen.songs.ikhits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return, giving bound clients the service itself.
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so a client holding the binder does not keep the service alive, and get() can return
     * null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
