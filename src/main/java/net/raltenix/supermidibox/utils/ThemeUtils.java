/*
 * Applies the app theme to an activity from the preference stored under prefs_theme, with "simple"
 * forcing the simple theme. changeToTheme restarts an activity so the theme is applied again when
 * it is created.
 */
package net.raltenix.supermidibox.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import net.raltenix.supermidibox.R;

public class ThemeUtils {

    private static final int BLUE = 1;
    private static final int GREEN = 2;
    private static final int PURPLE = 3;

    /**
     * Shared by all activities; onActivityCreateSetTheme reloads it from preferences each time it
     * runs.
     */
    private static int cTheme;

    public static void changeToTheme(Activity activity, int theme) {
        cTheme = theme;
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    public static void onActivityCreateSetTheme(Activity activity, String whichTheme) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        String themeString = preferences.getString(activity.getString(R.string.prefs_theme), "0");
        if (themeString != null) {
            // The preference holds the theme number as text, with "0" as the default; a
            // non-numeric value makes parseInt throw NumberFormatException.
            cTheme = Integer.parseInt(themeString);
        }
        if (whichTheme.equals("simple")) {
            activity.setTheme(R.style.AppTheme_Simple);
        } else {
            switch (cTheme) {
                // 0, and any number other than 1 to 3, falls through to the default AppTheme.
                default:
                    activity.setTheme(R.style.AppTheme);
                    break;
                case BLUE:
                    activity.setTheme(R.style.AppTheme_Blue);
                    break;
                case GREEN:
                    activity.setTheme(R.style.AppTheme_Green);
                    break;
                case PURPLE:
                    activity.setTheme(R.style.AppTheme_Purple);
                    break;
            }
        }
    }

}
