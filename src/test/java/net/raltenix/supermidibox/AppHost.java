package net.raltenix.supermidibox;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import net.raltenix.fluidsynth.FluidSynthService;
import net.raltenix.midiconnector.MidiConnectorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part that Android does on a device: grants the storage permissions a user grants,
 * turns on the platform MIDI feature, hands the app's bindService calls the binders of the real
 * services of the manifest, and runs MainActivity through its lifecycle.
 */
public class AppHost {

    /**
     * Overwritten by each start, so after restart they hold the newly built activity and services.
     */
    public static ActivityController<MainActivity> controller;
    public static FluidSynthService synth;
    public static MidiConnectorService connector;

    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so its first permission checks already find them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        synth = bind(app, FluidSynthService.class);
        // Both services are registered before buildActivity, so the bindService calls made during
        // the activity's start-up find their binders.
        connector = bind(app, MidiConnectorService.class);
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        MainActivity activity = controller.get();
        // Sound fonts load off the main thread; tests begin only once none is still loading.
        waitFor(() -> activity.mFluidSynthServiceLoadingSoundFont == 0);
        return activity;
    }

    /** Pauses, stops and destroys the activity as Android does on leaving, then starts the app again. */
    public static MainActivity restart() {
        controller.pause().stop().destroy();
        // Runs the teardown work posted to the main looper before the next start.
        idle();
        return start();
    }

    private static <T extends Service> T bind(Application app, Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // Wall-clock deadline, since the awaited work runs on real threads, not on the paused
        // looper clock.
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                // Gives the background threads time between two looper idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }
}
