/*
 * Helpers that act like a user on the activity AppHost started: clicks, drawer menu items, drawer
 * header buttons and AppCompat popup menu items, plus lookups of the shown fragment. Each gesture
 * ends with AppHost.idle() so fragment transactions and posted work finish before the caller
 * asserts. popupItem goes over the windows Robolectric tracks, newest first, and menuList walks
 * each view tree depth-first for a list whose items are menu items.
 */
package net.raltenix.supermidibox;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What a user does on the screen of the app that AppHost started: taps, drawer and menu choices. */
public class Ui {

    public static void click(View view) {
        view.performClick();
        AppHost.idle();
    }

    public static void click(MainActivity activity, int viewId) {
        click(activity.findViewById(viewId));
    }

    /** Chooses an item of the drawer's menu, as a tap on it does. */
    public static void drawerItem(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.navigationView);
        // performIdentifierAction runs the drawer's item-selected listener as a tap would; flag 0
        // asks for no extra menu behaviour.
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        AppHost.idle();
    }

    /** Taps a button of the drawer's header. */
    public static void headerButton(MainActivity activity, int viewId) {
        NavigationView navigationView = activity.findViewById(R.id.navigationView);
        click(navigationView.getHeaderView(0).findViewById(viewId));
    }

    /** Taps an item of the popup menu shown last (the app's popups are AppCompat ones, drawn as a list). */
    public static void popupItem(MainActivity activity, int itemId) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // Windows are searched from last to first so the popup opened most recently is found
        // before any older one.
        for (int w = windows.size() - 1; w >= 0; w--) {
            ListView list = menuList(windows.get(w));
            if (list != null) {
                ListAdapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                        // performItemClick with a null view still runs the list's item click
                        // listener with the position and the adapter's id.
                        list.performItemClick(null, i, adapter.getItemId(i));
                        AppHost.idle();
                        return;
                    }
                }
            }
        }
        // No window held a menu list with that id, so the test fails here.
        throw new AssertionError("no popup menu item " + itemId);
    }

    private static ListView menuList(View view) {
        // A ListView counts only when its adapter has items and the first is a MenuItem, which
        // skips other lists in the same window.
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
        // The fragment in fragment_container is the screen the user sees; null when none has been
        // added.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static Fragment byTag(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
