/*
 * Shows a static help and about screen whose buttons and logo each open a fixed web address in a
 * Custom Tab. The host activity is cast to MainActivity in onCreate and kept in mActivity.
 * onCreateView uses it to set the action bar title, and onStart uses it to adjust the shared
 * activity layout before wiring the click handlers. Handlers are bound in onStart, so they are set
 * again on every start; setOnClickListener replaces any earlier listener, so repeated starts do
 * not stack handlers.
 */
package net.raltenix.supermidibox

import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class HelpAboutFragment : Fragment() {
    companion object {
        const val TAG = "help_about_fragment"

        /**
         * Creates the fragment with an empty argument bundle; nothing in this class reads the
         * arguments.
         */
        fun newInstance(): HelpAboutFragment {
            val fragment = HelpAboutFragment()
            val args = Bundle()

            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Assigned in onCreate, so reading it before then throws because the property is lateinit.
     */
    internal lateinit var mActivity : MainActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the fragment is hosted by any activity other than MainActivity.
        mActivity = activity as MainActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The action bar may be null, in which case the safe calls skip both steps; the subtitle
        // is set empty so one set by another screen does not remain.
        val actionBar: ActionBar? = mActivity.supportActionBar
        actionBar?.setTitle(R.string.help_about)
        actionBar?.setSubtitle("")

        return inflater.inflate(R.layout.fragment_help_about, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Called with false on every start, before the views are wired.
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
        this.initInputViews()
    }

    private fun initInputViews(): Unit {
        // requireView succeeds here because onStart runs after onCreateView has returned the view;
        // each click builds a new default Custom Tabs intent and launches the address with the
        // activity as context.
        this.requireView().findViewById<Button>(R.id.userManualButton).setOnClickListener {
            val customTabsIntent = CustomTabsIntent.Builder()
            customTabsIntent.build().launchUrl(mActivity, Uri.parse("http://www.app-vendor.example/super-midi-box/user-manual.html"))
        }

        this.requireView().findViewById<Button>(R.id.faqButton).setOnClickListener {
            val customTabsIntent = CustomTabsIntent.Builder()
            customTabsIntent.build().launchUrl(mActivity, Uri.parse("http://www.app-vendor.example/super-midi-box/faq.html"))
        }

        this.requireView().findViewById<Button>(R.id.soundfontFluidR3Button).setOnClickListener {
            val customTabsIntent = CustomTabsIntent.Builder()
            customTabsIntent.build().launchUrl(mActivity, Uri.parse("http://ftp.de.debian.org/debian/pool/main/f/fluid-soundfont/fluid-soundfont_3.1.orig.tar.gz"))
        }

        this.requireView().findViewById<Button>(R.id.soundfontSCCButton).setOnClickListener {
            val customTabsIntent = CustomTabsIntent.Builder()
            customTabsIntent.build().launchUrl(mActivity, Uri.parse("https://www.dropbox.com/s/4x27l49kxcwamp5/GeneralUser_GS_1.471.zip?dl=1"))
        }

        // Lets links inside the about text respond to taps; without a movement method they render
        // but do nothing.
        this.requireView().findViewById<TextView>(R.id.aboutText).movementMethod = LinkMovementMethod.getInstance()

        this.requireView().findViewById<ImageView>(R.id.raltenixImageView).setOnClickListener {
            val customTabsIntent = CustomTabsIntent.Builder()
            customTabsIntent.build().launchUrl(mActivity, Uri.parse("http://www.app-vendor.example"))
        }
    }
}
