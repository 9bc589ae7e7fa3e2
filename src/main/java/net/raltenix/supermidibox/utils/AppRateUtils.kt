package net.raltenix.supermidibox.utils

import android.app.Activity
import android.util.Log

import hotchemi.android.rate.AppRate

/**
 * Utility class for the app rating request
 */
class AppRateUtils {

    /**
     * Companion object so callers reach these helpers without an instance.
     */
    companion object {
        /**
         * Set the app rating properties and show up
         * @param activity The activity
         * @param days The minimum number of days that must pass after the first app launch
         * before prompting an user to rate
         * @param launchTimes The minimum number of launches that must pass
         * before prompting an user to rate
         * @param remindInterval Once a user has been shown the “Remind Me Later” button,
         * this is the minimum number of days that must pass before they’ll be re-prompted
         * @param showLaterButton Set the visibility of "Remind me later" button
         * @return true if the rate dialog was shown
         */
        fun showAppRate(activity: Activity, days: Int, launchTimes: Int,
                        remindInterval: Int, showLaterButton: Boolean) : Boolean {

            // Every call rebuilds the configuration; monitor() records this launch, so the launch
            // count rises on each call, not only on each app start.
            AppRate
                .with(activity)
                .setInstallDays(days)
                .setLaunchTimes(launchTimes)
                .setRemindInterval(remindInterval)
                .setShowLaterButton(showLaterButton)
                .setDebug(false)
                .setOnClickButtonListener { which ->
                    Log.d("Volcano", "Volcano AppRateUtils::showAppRate() which: $which")
                }
                .monitor()

            // Show a dialog if conditions are met
            return AppRate.showRateDialogIfMeetsConditions(activity)
        }

        /**
         * Clear app rate agree status
         */
        fun clearAppRate(activity: Activity) {
            // Resets the agree status, so a user who already answered can be prompted again once
            // the conditions hold.
            AppRate.with(activity).clearAgreeShowDialog()
        }
    }
}
