/*
 * Sets up a Robolectric world in its constructor: a fresh local broadcast manager, AsyncTasks run
 * inline and one-second media. Tests then launch the launcher activity, drain started service
 * intents and advance the main looper. The running map ties the constructor to deliver:
 * AudioService is put there first, so the activity binds to the same instance that receives start
 * intents. Build the Host before launch, because the bind mapping and the media info provider must
 * exist when the activity binds and plays.
 */
package com.tordenor.hoteltransylvania33song;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the device around the app under Robolectric: it launches the launcher activity,
 * runs the services the app starts (an IntentService's intent is handled at once, other services
 * keep one running instance) and binds AudioService. Every track plays for a second.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /**
     * One instance per non-IntentService class, kept across deliveries so later intents reach the
     * same service.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();

    Host() {
        // LocalBroadcastManager keeps one instance for the process; a fresh one keeps the receivers
        // of an earlier test's services from hearing this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AsyncTasks run at once on the calling thread; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source reports a 1000 ms duration with no preparation delay; finishTrack's 1100 ms
        // relies on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Created here rather than by deliver, so the binder passed to bindService comes from the
        // instance tests read.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        running.put(AudioService.class, audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /**
     * Starts the app as a launcher does, through the manifest's MAIN/LAUNCHER activity.
     */
    ActivityController<Audio363011> launch(Intent extras) throws ClassNotFoundException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; if the manifest has no MAIN/LAUNCHER activity, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Intent intent = new Intent(launcher).setClassName(app, info.activityInfo.name);
        if (extras != null) {
            intent.putExtras(extras);
        }
        @SuppressWarnings("unchecked")
        Class<Audio363011> activity = (Class<Audio363011>) Class.forName(info.activityInfo.name);
        // setup() runs the lifecycle up to resumed and visible; idle() then runs what those steps
        // posted, such as the service connection.
        ActivityController<Audio363011> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every service intent the app has started until none is left, idling the main looper
     * between them so broadcasts arrive.
     */
    void runServices() {
        idle();
        // Reads the queue again after each delivery, so intents started while a service handles
        // one also run in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            deliver(intent);
        }
    }

    /**
     * Hands one intent to its service.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T deliver(Intent intent) {
        try {
            // The intent must be explicit, because the class comes from its component name.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each IntentService intent gets a new instance, handled synchronously and never
                // kept in running.
                return (T) Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().get();
            }
            T service = (T) running.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create().get();
                running.put(type, service);
            }
            // Passes flags 0 and startId 1 on every call.
            service.onStartCommand(intent, 0, 1);
            return service;
        } catch (ClassNotFoundException e) {
            // Fails the test on an unknown class without making callers declare a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Plays the running AudioService's current track to its end.
     */
    void finishTrack() {
        // 1100 ms passes the 1000 ms duration set in the constructor, so the completion runs; a
        // test that sets a longer duration must advance time itself.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
    }
}
