package com.galrirex.musicals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric, for the tests and the start runner: runs the
 * main thread's queue and starts the services the app asks for, one instance per service class.
 */
final class AndroidHost
{
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    private int startId;
    /** The intent the app binds AudioCacheService with. */
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);

    /**
     * Sets up the process as Android does: java.io.tmpdir is the app's cache dir, and a bind to
     * AudioCacheService gets its binder.
     */
    AndroidHost() {
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        forgetLocalBroadcasts();
        AudioCacheService audioCache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), audioCache.onBind(bindIntent));
    }

    /** The service instance the host runs for this class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        return (T) services.computeIfAbsent(serviceClass,
                c -> Robolectric.buildService(serviceClass).create().get());
    }

    /** Hands an intent to its service as Android would: onStartCommand on the main thread. */
    void start(Intent intent) {
        if (intent.filterEquals(bindIntent)) {
            return; // Robolectric lists a bind among the started services; a bind starts nothing
        }
        try {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(serviceClass);
            lastStartIds.put(service, ++startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main thread and every service start asked for; true if any. */
    boolean pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean worked = false;
        while (true) {
            if (!main.isIdle()) {
                main.idle();
                worked = true;
            }
            worked |= destroyStopped();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null && main.isIdle()) {
                return worked;
            }
            if (next != null) {
                start(next);
                worked = true;
            }
        }
    }

    /**
     * Each test is a new app process on Android; here the support library's LocalBroadcastManager
     * singleton would outlive a test with the receivers of the one before, so it is dropped.
     */
    private static void forgetLocalBroadcasts() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys the services that stopped themselves after their last start, as Android does. */
    private boolean destroyStopped() {
        boolean destroyed = false;
        for (Service service : new ArrayList<>(services.values())) {
            ShadowService shadow = shadowOf(service);
            Integer last = lastStartIds.get(service);
            if (shadow.isStoppedBySelf() || (last != null && (shadow.getStopSelfId() == last
                    || shadow.getStopSelfResultId() == last))) {
                services.remove(service.getClass());
                lastStartIds.remove(service);
                service.onDestroy();
                destroyed = true;
            }
        }
        return destroyed;
    }

    /** Pumps until the condition holds; false if it still fails after the timeout. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        return waitFor(() -> {
            pump();
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /**
     * Waits for the condition while the main thread runs nothing, so a service's worker is not
     * raced by the app's own main-thread work; false if it still fails after the timeout.
     */
    boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            pause();
        }
        return true;
    }

    /** Pumps until nothing has happened for a while, as a screen waits for its work to end. */
    void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 10000;
        while (System.currentTimeMillis() - quietSince < 400 && System.currentTimeMillis() < deadline) {
            if (pump()) {
                quietSince = System.currentTimeMillis();
            }
            pause();
        }
    }

    /** Destroys the services the host started, as Android does when the app ends. */
    void stopAll() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        pump();
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
