package net.raltenix.supermidibox

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import net.raltenix.supermidibox.utils.AppRateUtils
import net.raltenix.supermidibox.utils.BridgeProjectActivity
import net.raltenix.supermidibox.utils.FilesUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils
import net.raltenix.supermidibox.utils.MainActivityUtils
import net.raltenix.supermidibox.utils.ThemeUtils

/**
 * The settings screen applies gain, theme and fullscreen changes to the host MainActivity as soon
 * as a preference is changed.
 */
class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    internal lateinit var mActivity: MainActivity
    internal lateinit var mMenu: Menu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity
    }

    /**
     * Override PreferenceFragment onCreateView to set its background color matching the theme
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // The background is set after super creates the view, because the preference list has no
        // background of its own and would otherwise show whatever is underneath it.
        setFragmentBackground(rootView)

        return rootView
    }

    override fun onCreatePreferences(bundle: Bundle?, rootKey: String?) {
        // This assignment repeats the one in onCreate; both casts throw ClassCastException if the
        // host is not a MainActivity.
        mActivity = activity as MainActivity
        val actionBar = mActivity.supportActionBar

        if (actionBar != null) {
            actionBar.setTitle(R.string.settings)
            actionBar.subtitle = ""
        }
        setHasOptionsMenu(true)
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.settings, rootKey)

        // Cast to Context only to pick the Context parameter type; the value is the activity
        // itself.
        val context = mActivity as Context

        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        // App version
        val appInstallVersion = preferences.getInt(getString(R.string.prefs_install_version), -1)

        // Summary of theme
        val selectedTheme = preferences.getString(getString(R.string.prefs_theme), "0")!!
        // parseInt throws if the stored value is not an integer string; the "0" default only
        // applies when the key is absent.
        val themeId = Integer.parseInt(selectedTheme)
        val themes = resources.getStringArray(R.array.settings_themes)
        var themeName = ""
        // The range check keeps an unknown theme id from throwing; in that case the summary is
        // left empty.
        if (themeId >= 0 && themeId < themes.size) {
            themeName = themes[themeId]
        }

        // Display the theme name (instead of the theme id)
        val themePreferenceScreen = findPreference<Preference>(getString(R.string.prefs_theme))!!
        themePreferenceScreen.setSummary(themeName)

        // Debug preference category visibility
        val debugPreferenceCategory = findPreference<PreferenceCategory>(resources.getString(R.string.prefs_category_debug))!!

        // The debug category and the debug entries below are always hidden here, so their click
        // listeners run only if something else makes them visible.
        debugPreferenceCategory.isVisible = false

        // Debug Application info (open Android System App settings)
        val appSettingsPref = findPreference<Preference>("app_settings_preference")!!
        appSettingsPref.isVisible = false
        appSettingsPref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val appDetailsIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri: Uri = Uri.parse("package:" + mActivity.packageName)
                appDetailsIntent.data = uri
                startActivity(appDetailsIntent)
                return true
            }
        }

        // Debug Clear App Folder
        val clearAppFolderPref = findPreference<Preference>("clear_app_folder_preference")!!
        clearAppFolderPref.isVisible = false
        clearAppFolderPref.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                // getExternalFilesDir returns null when shared storage is not available, so the
                // null check is needed before deleting anything.
                val fileDir = mActivity.getExternalFilesDir(null)
                if (fileDir != null && fileDir.exists()) {
                    val result = FilesUtils.deleteDirectoryFiles(fileDir.path)
                    // The toast only appears when the external files directory exists, but the app
                    // rate data is cleared either way.
                    Toast.makeText(mActivity as Context, if (result) "Directory cleared" else "Directory not cleared", Toast.LENGTH_LONG).show()
                }
                // Clear too app rate preferences
                AppRateUtils.clearAppRate(mActivity)
                return true
            }
        }

        // Debug App version info
        val appInfoPref = findPreference<Preference>("app_info_preference")!!
        appInfoPref.isVisible = false
        val appInstallVersionDebugText = getString(R.string.debug_app_install_version, appInstallVersion)
        val androidVersionDebugText = getString(R.string.debug_android_version, Build.VERSION.SDK_INT, Build.VERSION.RELEASE)
        appInfoPref.setSummary("App version name: 1.0.34\nApp version code: 40\n" +
                appInstallVersionDebugText + "\n" +
                androidVersionDebugText)

        // Hidden premium preference
        val premiumPreference = findPreference<Preference>(getString(R.string.prefs_iab_premium_enable))!!
        premiumPreference.isVisible = false
    }

    override fun onResume() {
        super.onResume()
        // Set up a listener for preference changes
        preferenceManager.sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        // Hide things that are unnecessary in this fragment view
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
        MainActivityLayoutUtils.showTransportControl(mActivity, false, false)
    }

    override fun onPause() {
        // Un-register the preference change listener
        preferenceManager.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        // Unregistering happens before super.onPause so that no change callback arrives during the
        // rest of the pause.
        super.onPause()
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Replace the menu with an empty one
        menu.clear()
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Set the menu to be used next for other methods
        mMenu = menu
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Check which preference key was changed
        if (key == getString(R.string.prefs_local_synth_gain_percentage)) {
            val defaultValue = resources.getInteger(R.integer.soundfont_default_gain_percent)
            // The preference holds a whole percentage, which is divided by 100 to get the gain
            // factor, so 80 becomes 0.8f.
            val fsGainValue = sharedPreferences.getInt(key, defaultValue).toFloat() / 100
            // Update the FluidSynth gain with the new value
            mActivity.getFluidSynthService().setGain(fsGainValue)
            return
        }
        if (key == getString(R.string.prefs_theme)) {
            // Get the theme ID selected by the user
            val context = mActivity as Context
            val selectedTheme = PreferenceManager.getDefaultSharedPreferences(context).getString(key, "0")!!
            // parseInt throws NumberFormatException if the stored theme value is not a decimal
            // integer; the "0" default covers only a missing key.
            val themeId = Integer.parseInt(selectedTheme)

            // Get the theme name list and assign the selected name to the theme preference UI
            val themes = resources.getStringArray(R.array.settings_themes)
            // Unlike onCreatePreferences, this lookup has no range check, so a stored theme id
            // outside the settings_themes array throws here instead of leaving an empty summary.
            val themeName = themes[themeId]
            val themePreferenceScreen = findPreference<Preference>(key)!!
            themePreferenceScreen.setSummary(themeName)

            // Auto save pattern project before going to change theme if needed
            BridgeProjectActivity.autoSaveCurrentProject(mActivity)
            // Change the theme base on the user selection
            ThemeUtils.changeToTheme(mActivity, themeId)
            return
        }
        if (key == getString(R.string.prefs_display_notification_bar)) {
            // Get whether the notification bar should be displayed
            val context = mActivity as Context
            val prefValue = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false)
            val window = mActivity.window
            val attributes = window.attributes
            with(attributes) {
                if (prefValue) {
                    // Showing the notification bar clears only FLAG_FULLSCREEN and keeps every
                    // other window flag; hiding it sets that flag back.
                    flags = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                } else {
                    flags = flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
                }
            }
            // Changing the flags on the attributes object is not enough on its own; the window
            // only applies them when setAttributes is called.
            mActivity.window.setAttributes(attributes)
            return
        }

        if (key == getString(R.string.prefs_iab_premium_enable)) {
            // Hide/show purchase button any time the preference for debug purpose is changed
            MainActivityUtils.showHidePurchaseButton(mActivity)
        }
    }

    /**
     * Gets the theme background style and sets the fragment view, getting the color from the background
     * theme style to obtain the same background color of the activity base theme, to give the effect
     * that the activity and the fragment are just on place.
     */
    private fun setFragmentBackground(rootView: View?) {
        if (rootView != null) {
            val theme = mActivity.theme
            val typedValue = TypedValue()
            // windowBackground may resolve to a drawable resource or to a plain color; resourceId
            // is 0 in the color case, so the raw data is used as the color.
            theme.resolveAttribute(android.R.attr.windowBackground, typedValue, true)
            val res = typedValue.resourceId
            // A non-zero resourceId means a drawable or color resource, which is set by id.
            if (res != 0)
                rootView.setBackgroundResource(typedValue.resourceId)
            else
                rootView.setBackgroundColor(typedValue.data)
        }
    }


    companion object {

        const val TAG = "settings_fragment"

        fun newInstance(): SettingsFragment {
            val settingsFragment = SettingsFragment()
            return settingsFragment
        }
    }
}
