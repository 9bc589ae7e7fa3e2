/*
 * Shows a privacy policy page bundled in the app's raw resources inside a WebView. The host
 * activity is captured in onCreate and then used to retitle the action bar when the view is built.
 * Each start also hides the host's pattern-select layout.
 */
package net.raltenix.supermidibox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

class PrivacyPolicyFragment : Fragment() {

    private var mActivity: MainActivity? = null
    private var mWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A host that is not a MainActivity makes this cast throw; a null host leaves mActivity
        // null, so the later safe calls on it do nothing.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val actionBar = mActivity?.supportActionBar
        actionBar?.setTitle(R.string.privacy_policy)
        // Setting an empty subtitle clears any subtitle the previous screen left on the shared
        // action bar.
        actionBar?.subtitle = ""

        val view = inflater.inflate(R.layout.fragment_privacy_policy, container, false)

        mWebView = view.findViewById(R.id.webview)
        // Setting a WebViewClient keeps link clicks loading inside this WebView instead of passing
        // them to another app.
        mWebView?.webViewClient = WebViewClient()
        // The android_res path loads the HTML straight from the app's raw resources, so no network
        // access is needed.
        mWebView?.loadUrl("file:///android_res/raw/super_midi_box_privacy_policy.html")

        return view
    }

    override fun onStart() {
        super.onStart()

        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
    }

    companion object {

        // FRAGMENT TAG
        const val TAG = "privacy_policy_fragment"

        fun newInstance(): PrivacyPolicyFragment {
            return PrivacyPolicyFragment()
        }
    }
}
