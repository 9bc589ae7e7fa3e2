/*
 * Drives the app under Robolectric, from a launch through AppHost, and checks settings, purchases,
 * help links, the privacy page, the rating prompt, quitting and the home screen. Each test starts
 * with AppHost.start(), acts through Ui and the private helpers at the end, and calls
 * AppHost.idle() after each step so posted work and fragment changes finish before the asserts.
 * Premium is only turned on through restorePremium, which adds a purchase to the activity's
 * billing client and then runs the app's product query. AppHost.restart() acts as a new launch, so
 * asserts after it read what was kept in shared preferences.
 */
package net.raltenix.supermidibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import hotchemi.android.rate.AppRate;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import net.raltenix.supermidibox.utils.MainActivityInAppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings, purchase, help, privacy policy, rate prompt, quit and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void settingsApplyGainStatusBarAndThemeAtOnce() {
        MainActivity activity = AppHost.start();
        SettingsFragment settings = openSettings(activity);

        // The gain preference is a percentage that reaches the synth as a fraction: 50 must read
        // back as 0.5, within 0.0001.
        SeekBarPreference gain = settings.findPreference(activity.getString(R.string.prefs_local_synth_gain_percentage));
        gain.setValue(50);
        AppHost.idle();
        assertEquals(0.5f, AppHost.synth.getGain(), 0.0001f);

        // The app starts fullscreen; one tap on the notification-bar switch must clear
        // FLAG_FULLSCREEN on the running window, with no restart.
        assertTrue(fullscreen(activity));
        tap(settings, R.string.prefs_display_notification_bar);
        assertFalse(fullscreen(activity));

        ListPreference theme = settings.findPreference(activity.getString(R.string.prefs_theme));
        // Choosing theme "2" finishes the activity and queues an intent for MainActivity;
        // Robolectric does not launch that intent by itself, so the test checks it and then
        // restarts through AppHost.
        theme.setValue("2");
        AppHost.idle();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        activity = AppHost.restart();
        TypedValue primary = new TypedValue();
        // The restarted activity's theme must resolve colorPrimary to the value expected for theme
        // "2".
        activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, primary, true);
        assertEquals(0xFF43A047, primary.data);
        // The notification-bar choice made before the restart is kept, so the new window is not
        // fullscreen either.
        assertFalse(fullscreen(activity));
    }

    /** The local-synth and quit-confirmation switches are read when the app starts and on back. */
    @Test
    public void localSynthAndQuitConfirmSwitchesTakeEffect() {
        MainActivity activity = AppHost.start();
        // With the local synth on, a tap on the first pad must reach the synth as a note-on.
        tapFirstPad(activity);
        assertTrue(synthGotNoteOn());

        SettingsFragment settings = openSettings(activity);
        // Both switches start on, so one tap each turns them off; the restart makes the new
        // activity read them.
        tap(settings, R.string.prefs_enable_local_synth);
        tap(settings, R.string.prefs_quit_confirm);
        activity = AppHost.restart();

        assertFalse(activity.getLocalSynthEnable());
        // With the local synth off, the same tap sends no note-on to the synth.
        tapFirstPad(activity);
        assertFalse(synthGotNoteOn());
        // With confirmation off, back must finish at once and open nothing, so the latest dialog
        // stays the same object as before the press.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        AppHost.idle();
        assertTrue(activity.isFinishing());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void purchaseFromDrawerHeaderAnswersUnpaidUntilPremiumIsRestored() {
        MainActivity activity = AppHost.start();
        // The purchase button in the drawer header shows while premium is off.
        View purchaseButton = header(activity, R.id.purchaseButton);
        assertEquals(View.VISIBLE, purchaseButton.getVisibility());

        Ui.headerButton(activity, R.id.purchaseButton);
        Dialog dialog = purchaseDialog(activity);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.productsMainLayout).getVisibility());
        ViewGroup products = dialog.findViewById(R.id.productsLayout);
        // Exactly one product is listed, titled with the premium id and not yet marked purchased.
        assertEquals(1, products.getChildCount());
        assertEquals(activity.getString(R.string.iab_premium_id), ((TextView) products.getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(View.GONE, products.getChildAt(0).findViewById(R.id.purchasedButton).getVisibility());

        // A tap on the product alone leaves premium off, the header button shown and the row not
        // marked purchased.
        Ui.click(products.getChildAt(0));
        assertFalse(premium(activity));
        assertEquals(View.VISIBLE, purchaseButton.getVisibility());
        assertEquals(View.GONE, products.getChildAt(0).findViewById(R.id.purchasedButton).getVisibility());

        // Restoring premium turns the preference on, hides the header button and marks the product
        // row purchased.
        restorePremium(activity);
        assertTrue(premium(activity));
        assertEquals(View.GONE, purchaseButton.getVisibility());
        assertEquals(View.VISIBLE, products.getChildAt(0).findViewById(R.id.purchasedButton).getVisibility());
    }

    /** A premium check (here the reverb button) upsells with its reason until premium is set. */
    @Test
    public void premiumCheckUpsellsWithItsReasonUntilPremium() {
        MainActivity activity = AppHost.start();
        // Without premium the reverb button opens the purchase dialog with the reverb reason shown
        // and the product list hidden.
        Ui.click(activity, R.id.fxImageButton);
        Dialog dialog = purchaseDialog(activity);
        assertEquals(activity.getString(R.string.purchases_infos_reverb), ((TextView) dialog.findViewById(R.id.purchaseInfoTextView)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.productsMainLayout).getVisibility());
        // OK swaps the reason panel for the product list; cancel then closes the dialog and reverb
        // stays closed.
        Ui.click(dialog.findViewById(R.id.purchaseInfoOkButton));
        assertEquals(View.GONE, dialog.findViewById(R.id.purchaseInfoMainLayout).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.productsMainLayout).getVisibility());
        Ui.click(dialog.findViewById(R.id.cancelButton));
        assertFalse(Ui.onScreen(activity) instanceof ReverbPagerFragment);

        restorePremium(activity);
        // Once premium is set, the same button opens the reverb pager instead of the upsell.
        Ui.click(activity, R.id.fxImageButton);
        assertTrue(Ui.onScreen(activity) instanceof ReverbPagerFragment);
    }

    @Test
    public void helpAboutLinksOpenInCustomTabs() {
        MainActivity activity = AppHost.start();
        Ui.drawerItem(activity, R.id.nav_help_about);
        assertTrue(Ui.onScreen(activity) instanceof HelpAboutFragment);

        // links and urls are parallel arrays: the view at index i must open the address at index
        // i.
        int[] links = {R.id.userManualButton, R.id.faqButton, R.id.soundfontFluidR3Button, R.id.soundfontSCCButton, R.id.raltenixImageView};
        String[] urls = {
                "http://www.app-vendor.example/super-midi-box/user-manual.html",
                "http://www.app-vendor.example/super-midi-box/faq.html",
                "http://ftp.de.debian.org/debian/pool/main/f/fluid-soundfont/fluid-soundfont_3.1.orig.tar.gz",
                "https://www.dropbox.com/s/4x27l49kxcwamp5/GeneralUser_GS_1.471.zip?dl=1",
                "http://www.app-vendor.example"};
        for (int i = 0; i < links.length; i++) {
            Ui.click(activity, links[i]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
            // EXTRA_SESSION is what marks the VIEW intent as a Custom Tabs launch rather than a
            // plain browser one.
            assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        }
    }

    @Test
    public void privacyPolicyLoadsTheRawPage() throws Exception {
        MainActivity activity = AppHost.start();
        Ui.drawerItem(activity, R.id.nav_privacy_policy);
        assertTrue(Ui.onScreen(activity) instanceof PrivacyPolicyFragment);

        WebView webView = activity.findViewById(R.id.webview);
        // The WebView loads the page from res/raw through the android_res file URL; the check
        // below makes sure that raw resource holds HTML.
        assertEquals("file:///android_res/raw/super_midi_box_privacy_policy.html", shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getResources().openRawResource(R.raw.super_midi_box_privacy_policy)) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
    }

    /** The app asks for a rating after 10 days and 10 launches; "later" waits 7 more days. */
    @Test
    public void ratePromptComesAfterTenDaysAndTenLaunches() throws Exception {
        // A new process starts without the rate library's singleton (it keeps the first context)
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        MainActivity activity = AppHost.start();
        SharedPreferences rate = activity.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        // The first start counts one launch and is too early for a prompt.
        assertEquals(1, rate.getInt("android_rate_launch_times", 0));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Installed 11 days ago, nine launches so far
        rate.edit().putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(11))
                .putInt("android_rate_launch_times", 9).commit();
        // The restart adds the tenth launch; with the install date 11 days back both thresholds of
        // 10 are met, so the prompt shows.
        activity = AppHost.restart();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
        // The neutral button is "later"; it restarts the wait, so the next launch adds no dialog
        // and the latest one is still this one.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle();

        AppHost.restart();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backOnTheRootScreenAsksBeforeQuitting() {
        MainActivity activity = AppHost.start();
        // Back from settings only returns to the pads screen; no quit dialog opens because it is
        // not the root screen.
        Ui.drawerItem(activity, R.id.nav_settings);
        activity.onBackPressed();
        AppHost.idle();
        assertTrue(Ui.onScreen(activity) instanceof PadsFragment);
        assertEquals(null, ShadowDialog.getLatestDialog());

        // On the root screen back opens the quit dialog; cancel closes it and the activity keeps
        // running.
        activity.onBackPressed();
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Ui.click(dialog.findViewById(R.id.cancelButton));
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        AppHost.idle();
        dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.rememberCheckBox)).setChecked(true);
        Ui.click(dialog.findViewById(R.id.okButton));
        assertTrue(activity.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.prefs_quit_confirm), true));
    }

    @Test
    public void homeScreenFromDrawerShowsTheDebugPage() {
        MainActivity activity = AppHost.start();
        Ui.drawerItem(activity, R.id.nav_home);
        assertTrue(Ui.onScreen(activity) instanceof MainFragment);

        // The stop-service button keeps the home screen shown and leaves the input-event text
        // empty.
        Ui.click(activity, R.id.stopServiceButton);
        assertTrue(Ui.onScreen(activity) instanceof MainFragment);
        assertEquals("", ((TextView) activity.findViewById(R.id.inputEventTextView)).getText().toString());
    }

    private static SettingsFragment openSettings(MainActivity activity) {
        Ui.drawerItem(activity, R.id.nav_settings);
        // The settings screen is whatever fragment the drawer choice put in the container; the
        // cast fails if another screen opened.
        return (SettingsFragment) Ui.onScreen(activity);
    }

    /** Taps a switch of the settings screen. */
    private static void tap(SettingsFragment settings, int keyId) {
        // The key comes from a string resource; performClick toggles a switch preference and runs
        // its change listener, and idle lets the app apply it.
        Preference preference = settings.findPreference(settings.getString(keyId));
        preference.performClick();
        AppHost.idle();
    }

    private static boolean fullscreen(MainActivity activity) {
        // Only the FLAG_FULLSCREEN bit of the window flags is tested; other flags are ignored.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static void tapFirstPad(MainActivity activity) {
        ViewGroup pads = activity.findViewById(R.id.drumPadsLayout);
        View pad = ((ViewGroup) pads.getChildAt(0)).getChildAt(0);
        // A DOWN then an UP at (1,1), both with time 0, make a full tap; idle lets the app's
        // posted work send the MIDI.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
    }

    private static boolean synthGotNoteOn() {
        for (byte[] message : AppHost.synth.getSentMessages()) {
            // In MIDI a status byte whose upper nibble is 0x90 is note-on on any channel; a
            // velocity byte of 0 means note-off, so only velocity above 0 counts.
            if ((message[0] & 0xF0) == 0x90 && message[2] > 0) {
                return true;
            }
        }
        return false;
    }

    private static View header(MainActivity activity, int viewId) {
        // The drawer's first header view holds the purchase button and other header controls.
        return ((com.google.android.material.navigation.NavigationView) activity.findViewById(R.id.navigationView)).getHeaderView(0).findViewById(viewId);
    }

    private static Dialog purchaseDialog(MainActivity activity) {
        // The purchase dialog is found by its fragment tag; its Dialog is read from the
        // DialogFragment for view lookups.
        return ((DialogFragment) Ui.byTag(activity, "purchase_dialog_fragment")).getDialog();
    }

    /** The only way a test sets premium: a purchase on the billing client, then the app's restore path. */
    private static void restorePremium(MainActivity activity) {
        // The purchase is added to the activity's billing client, then the same product query the
        // app runs reads it back and sets premium.
        activity.mBillingClient.addPurchaseForTest(activity.getString(R.string.iab_premium_id));
        MainActivityInAppUtils.requestInAppProducts(activity, activity.mBillingClient);
        AppHost.idle();
    }

    private static boolean premium(MainActivity activity) {
        // Premium is read from default preferences and counts as off when the key is missing.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(activity.getString(R.string.prefs_iab_premium_enable), false);
    }
}
