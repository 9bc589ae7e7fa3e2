package net.raltenix.supermidibox;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.raltenix.fluidsynth.FluidSynthService;
import net.raltenix.midiconnector.MidiConnectorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Does the host's part that Android does on a device: grants the storage permissions a user grants,
 * turns on the platform MIDI feature, hands the app's bindService calls the binders of the real
 * services of the manifest, and runs MainActivity through its lifecycle.
 */
public class AppHost {

    public static ActivityController<MainActivity> controller;
    public static FluidSynthService synth;
    public static MidiConnectorService connector;

    public static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        synth = bind(app, FluidSynthService.class);
        connector = bind(app, MidiConnectorService.class);
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        MainActivity activity = controller.get();
        waitFor(() -> activity.mFluidSynthServiceLoadingSoundFont == 0);
        return activity;
    }

    /** Pauses, stops and destroys the activity as Android does on leaving, then starts the app again. */
    public static MainActivity restart() {
        controller.pause().stop().destroy();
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
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void click(MainActivity activity, int viewId) {
        click(activity.findViewById(viewId));
    }

    /** Chooses an item of the drawer's menu, as a tap on it does. */
    public static void drawerItem(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.navigationView);
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Taps a button of the drawer's header. */
    public static void headerButton(MainActivity activity, int viewId) {
        NavigationView navigationView = activity.findViewById(R.id.navigationView);
        click(navigationView.getHeaderView(0).findViewById(viewId));
    }

    /** Taps an item of the popup menu shown last (the app's popups are AppCompat ones, drawn as a list). */
    public static void popupItem(MainActivity activity, int itemId) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView list = menuList(windows.get(w));
            if (list != null) {
                ListAdapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                        list.performItemClick(null, i, adapter.getItemId(i));
                        idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no popup menu item " + itemId);
    }

    private static ListView menuList(View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() != null && ((ListView) view).getAdapter().getCount() > 0
                && ((ListView) view).getAdapter().getItem(0) instanceof MenuItem) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = menuList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    public static Fragment onScreen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static Fragment byTag(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
