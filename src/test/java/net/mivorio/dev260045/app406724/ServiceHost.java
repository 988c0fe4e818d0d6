package net.mivorio.dev260045.app406724;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android system's part for the app's services under Robolectric, which only records
 * started services and bindings: it creates each service once, hands the binders of the bound
 * services to bindService, and delivers every started intent (PendingIntents included) to its service.
 */
final class ServiceHost {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private int startId;

    ServiceHost(Application app) {
        this.app = app;
        // a device's storage is mounted; LocalBroadcastManager's singleton would outlive each test's app
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        bindable(AudioCacheService.class, null);
        bindable(AudioService.class, null);
        bindable(AudioService.class, "net.mivorio.dev260045.app406724.audio.action.START");
    }

    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        bindIntents.add(intent);
        Service service = service(type.getName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    <S extends Service> S get(Class<S> type) {
        return type.cast(service(type.getName()).get());
    }

    /** Runs the main looper and delivers started intents until nothing more is pending. */
    void pump() {
        ShadowApplication shadow = shadowOf(app);
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            if (intent == null)
                return;
            if (intent.getExtras() == null && bindIntents.stream().anyMatch(intent::filterEquals))
                continue; // Robolectric records each bindService among the started services
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Pumps until the condition holds, letting background threads work and the main looper's clock run
     * along with real time; false after the timeout.
     */
    boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
