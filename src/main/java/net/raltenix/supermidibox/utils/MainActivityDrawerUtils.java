/*
 * Builds the activity's navigation drawer: the toggle in the action bar, the menu that switches
 * screens, and the header buttons. The public entry finds the DrawerLayout by id and passes it to
 * private steps. Those steps lock the drawer closed, attach the toggle and back-stack listener,
 * then wire the menu and the header. Every handler closes the drawer after acting, and the toggle
 * swaps between the drawer icon and an up arrow depending on whether fragments are on the back
 * stack.
 */
package net.raltenix.supermidibox.utils;

import android.graphics.PorterDuff;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.PurchaseDialogFragment;
import net.raltenix.supermidibox.R;

public class MainActivityDrawerUtils {

    /**
     * Returns the configured DrawerLayout, or null when there is no activity.
     */
    public static DrawerLayout setupDrawer(final MainActivity activity, int drawerId) {
        if (activity != null) {
            final DrawerLayout drawerLayout = activity.findViewById(drawerId);

            setupDrawer(activity, drawerLayout);

            return drawerLayout;
        }
        return null;
    }

    private static void setupDrawer(final MainActivity activity, final DrawerLayout drawerLayout) {
        if (activity != null) {
            // Locked closed, the drawer cannot be swiped open by the user, but the toggle and code
            // can still open it.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            setupDrawerToggle(activity, drawerLayout);
            setupDrawerNavigationView(activity, drawerLayout);
        }
    }

    private static void setupDrawerNavigationView(final MainActivity activity, final DrawerLayout drawerLayout) {
        if (activity != null) {
            // Setup navigation view
            NavigationView navigationView = activity.findViewById(R.id.navigationView);

            // Set initial selected menu item
            navigationView.setCheckedItem(R.id.nav_notes_pads);

            // The listener's return value decides whether the tapped item is shown as checked.
            // Main screens return true so they become the highlighted item.
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    boolean isFragmentChanged = true;

                    int menuItemId = menuItem.getItemId();

                    if (menuItemId == R.id.nav_home) {
                        FragmentUtils.showMainFragment(activity);
                    } else if (menuItemId == R.id.nav_notes_pads) {
                        FragmentUtils.showPadsFragment(activity);
                    } else if (menuItemId == R.id.nav_construtor_controllers) {
                        FragmentUtils.showConstructorFragment(activity);
                    } else if (menuItemId == R.id.nav_channels) {
                        FragmentUtils.showChannelsFragment(activity);
                    } else if (menuItemId == R.id.nav_soundfonts) {
                        FragmentUtils.showSoundFontsFragment(activity);
                    } else if (menuItemId == R.id.nav_patterns) {
                        FragmentUtils.showPatternsFragment(activity);
                    } else if (menuItemId == R.id.nav_sequences) {
                        FragmentUtils.showSequencesFragment(activity);
                    } else if (menuItemId == R.id.nav_sequencer) {
                        FragmentUtils.showSequencerFragment(activity);
                    } else if (menuItemId == R.id.nav_midi) {
                        // These entries return false, so the highlight stays on the screen that
                        // was checked before they were tapped.
                        FragmentUtils.showMidiConnectionsFragment(activity);
                        drawerLayout.closeDrawers();
                        return false;
                    } else if (menuItemId == R.id.nav_settings) {
                        FragmentUtils.showSettingsFragment(activity);
                        drawerLayout.closeDrawers();
                        return false;
                    } else if (menuItemId == R.id.nav_help_about) {
                        FragmentUtils.showHelpAboutFragment(activity);
                        drawerLayout.closeDrawers();
                        return false;
                    } else if (menuItemId == R.id.nav_privacy_policy) {
                        FragmentUtils.showPrivacyPolicyFragment(activity);
                        drawerLayout.closeDrawers();
                        return false;
                    }

                    // Also covers ids that match no branch; those fall through and return true.
                    drawerLayout.closeDrawers();

                    return isFragmentChanged;
                }
            });


            setupDrawerNavigationViewHeader(activity, drawerLayout, navigationView);
        }
    }

    private static void setupDrawerNavigationViewHeader(final MainActivity activity, final DrawerLayout drawerLayout, final NavigationView navigationView) {
        if (activity != null) {
            // The buttons below all live in the first header view of the navigation view.
            View headerView = navigationView.getHeaderView(0);
            headerView.findViewById(R.id.backgroundView).setBackgroundTintMode(PorterDuff.Mode.OVERLAY);


            // Panic button
            View panicImageButton = headerView.findViewById(R.id.panicImageButton);
            TooltipCompat.setTooltipText(panicImageButton, activity.getString(R.string.panic));
            panicImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivityMidiSendUtils.sendAllPanic(activity, true);
                }
            });


            // Purchase button
            View purchaseButton = headerView.findViewById(R.id.purchaseButton);
            TooltipCompat.setTooltipText(purchaseButton, activity.getString(R.string.purchases));

            // Called after the button is found and before its click handler is set.
            MainActivityUtils.showHidePurchaseButton(activity);

            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                    // The drawer is closed before the purchase dialog is shown on top of the
                    // activity.
                    PurchaseDialogFragment.Companion.newInstance(null).show(activity.getSupportFragmentManager(), "purchase_dialog_fragment");
                }
            });


            // Settings project button
            View settingsButton = headerView.findViewById(R.id.settingsImageView);
            TooltipCompat.setTooltipText(settingsButton, activity.getString(R.string.project_settings));

            // The settings and new-project buttons open the same project screen and differ only in
            // the boolean passed.
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentUtils.showProjectFragment(activity, false);

                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            });


            // New project button
            View newProjectImageButton = headerView.findViewById(R.id.projectNewImageButton);
            TooltipCompat.setTooltipText(newProjectImageButton, activity.getString(R.string.new_project));

            newProjectImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentUtils.showProjectFragment(activity, true);

                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            });


            // Save project button
            View saveProjectImageButton = headerView.findViewById(R.id.projectSaveImageButton);
            TooltipCompat.setTooltipText(saveProjectImageButton, activity.getString(R.string.save_project));

            saveProjectImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The save screen receives the activity's current project file path.
                    FragmentUtils.showSaveProjectFragment(activity, activity.getCurrentProjectFilePath());

                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            });


            // Open project button
            View openProjectImageButton = headerView.findViewById(R.id.projectOpenImageButton);
            TooltipCompat.setTooltipText(openProjectImageButton, activity.getString(R.string.open_project));

            openProjectImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentUtils.showProjectsFragment(activity);

                    drawerLayout.closeDrawer(GravityCompat.START);
                }
            });

        }
    }

    /**
     * The toggle's open and close overrides only call the superclass. The toggle is returned to
     * the caller, and the back-stack listener below keeps a reference to it.
     */
    private static ActionBarDrawerToggle setupDrawerToggle(final MainActivity activity, final DrawerLayout drawerLayout) {
        if (activity != null) {
            ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.open_drawer, R.string.close_drawer) {

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };

            // Registered as a drawer listener so the toggle's icon follows the drawer opening and
            // closing.
            drawerLayout.addDrawerListener(drawerToggle);

            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setHomeButtonEnabled(true);
            if (activity.getSupportActionBar() != null)
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            drawerToggle.setDrawerIndicatorEnabled(true);
            // syncState sets the icon to match the drawer's current state right after setup.
            drawerToggle.syncState();

            // When the back stack is empty the drawer icon is shown. Otherwise the indicator is
            // disabled, so the action bar's up arrow appears instead. Home-as-up is enabled in
            // both cases.
            activity.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    if (activity.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                        if (activity.getSupportActionBar() != null)
                            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                        drawerToggle.setDrawerIndicatorEnabled(true);
                    } else {
                        // Show the back button
                        drawerToggle.setDrawerIndicatorEnabled(false);
                        if (activity.getSupportActionBar() != null)
                            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    }
                }
            });

            return drawerToggle;
        }
        return null;
    }

}
