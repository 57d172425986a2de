package com.lanmerix.pop.rock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android does for the app and Robolectric does not: it builds the app's
 * services, hands bound clients their binders, delivers each started intent to its service's
 * onStartCommand, gives every MediaPlayer source its media info (the device's part), and lets the
 * main looper and the workers run until the app settles. The launcher and the tests share it.
 */
public final class AppHost {
    /** The length of every track, as the device would report it. */
    public static final int DURATION = 180000;

    /**
     * One instance per service class, shared by binds and started intents until install clears the
     * map.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Never reset, so each onStartCommand gets a fresh id across the whole run.
     */
    private static int startId;
    /**
     * launch reinstalls when Robolectric's application has changed since the last install.
     */
    private static Application installedFor;

    private AppHost() {
    }

    /** Makes the bound services and their binders known, as the system would on bindService. */
    public static void install() {
        // Each test is a new process: a new LocalBroadcastManager, so the last test's services and
        // activities (which keep the old one) neither hear nor reach this test's receivers.
        try {
            // Depends on the private field mInstance; if the library renames it, install fails
            // with IllegalStateException.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        services.clear();
        installedFor = RuntimeEnvironment.getApplication();
        // Clears the current playlist, so a test does not start from the last test's playlist.
        Audio519660_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio519660_cache.dat", null);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric keeps a single default binder, so each bind intent of the app is registered.
        bindable(app, AudioService.class, "com.lanmerix.pop.rock.audio.action.START",
                "com.lanmerix.pop.rock.audio.action.PLAY");
        bindable(app, AudioCacheService.class, "com.lanmerix.pop.rock.AudioCache.action.START");
        // Every source reports 180000 ms (3:00) and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    private static void bindable(Application app, Class<? extends Service> type, String... actions) {
        // onBind runs once here, and every bind of that service gets this same binder.
        IBinder binder = service(type).onBind(new Intent(app, type));
        for (String action : actions) {
            // One registration per action, so a bind intent with any of these actions finds the
            // binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                    new ComponentName(app, type), binder);
        }
    }

    /** The running instance of a service of the app, built (onCreate) on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate. Caching the instance makes later binds and starts reach the
            // same object.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Launches the app from its launcher intent, as the home screen would, and lets it settle. */
    public static ActivityController<Activity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch(Intent intent) {
        // Each test brings a new application, so install runs again before anything is launched.
        if (installedFor != RuntimeEnvironment.getApplication()) {
            install();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            ActivityController<Activity> controller =
                    (ActivityController<Activity>) Robolectric.buildActivity(type, intent).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands each intent started so far to its service; true when there was any. */
    public static boolean deliver() {
        Application app = RuntimeEnvironment.getApplication();
        boolean any = false;
        Intent intent;
        // Taken intents are removed from the queue, and intents started during delivery are handed
        // on in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /** Runs the app until nothing has happened for half a second (at most 20 seconds). */
    public static void settle() {
        // 25 quiet steps, each sleeping about 20 ms, make the half second. Unlike until, reaching
        // the 20-second limit ends without failing.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 25 && System.currentTimeMillis() < end) {
            boolean busy = step();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Runs the app until the condition holds; fails after 20 seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // Checked before the first step, so a condition that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not reach the expected state");
            }
            step();
        }
    }

    private static boolean step() {
        // Delivered both before and after idling the main looper, so intents started by
        // main-thread tasks reach their services in the same step.
        boolean busy = deliver();
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        busy |= deliver();
        // Sleeps only when nothing happened, giving worker threads time to post their results.
        if (!busy) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return busy;
    }
}
