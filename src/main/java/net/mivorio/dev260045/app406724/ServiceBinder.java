package net.mivorio.dev260045.app406724;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder of the app's local services: hands the bound client a reference to the service. */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
