/*
 * Shows or hides the purchase button in the navigation drawer header according to the stored
 * premium flag.
 */
package net.raltenix.supermidibox.utils;

import android.content.SharedPreferences;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.R;

public class MainActivityUtils
{
    public static void showHidePurchaseButton(MainActivity mainActivity)
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        // The flag defaults to false, so the button stays visible until a purchase is recorded in
        // the default shared preferences.
        boolean purchasePremium = sharedPref.getBoolean(mainActivity.getString(R.string.prefs_iab_premium_enable), false);

        NavigationView navigationView = mainActivity.findViewById(R.id.navigationView);
        // Requires the drawer to have a header at index 0 that contains the purchase button.
        View headerView = navigationView.getHeaderView(0);
        View purchaseButton = headerView.findViewById(R.id.purchaseButton);

        if(purchasePremium)
        {
            purchaseButton.setVisibility(View.GONE);
        }
        else
        {
            purchaseButton.setVisibility(View.VISIBLE);
        }
    }
}
