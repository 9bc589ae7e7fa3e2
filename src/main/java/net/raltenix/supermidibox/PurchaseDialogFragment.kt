/*
 * Shows a purchase dialog that can first display an info message and then lists the in-app
 * products fetched through the host's billing client. The message comes from the fragment
 * arguments in onCreate. onCreateDialog inflates the root view and keeps its info and products
 * panels. onStart wires the buttons and requests the products. Results arrive through
 * refreshProducts and refreshErrorMessage, which work on mRootView and so only take effect after
 * onCreateDialog has run.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager

import net.raltenix.supermidibox.utils.MainActivityInAppUtils

class PurchaseDialogFragment : DialogFragment() {

    private var mActivity: MainActivity? = null
    private var mDialog: Dialog? = null
    private var mRootView: View? = null
    private var mPurchaseInfoMainLayout: LinearLayout? = null
    private var mProductsMainLayout: LinearLayout? = null
    /**
     * A null message skips the info panel and opens the product list directly.
     */
    private var mMessage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?

        if (arguments != null) {
            mMessage = arguments?.getString(ARG_MESSAGE)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = activity as Context?

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(activity)
        // The view is inflated without a parent because the AlertDialog owns it. mRootView is kept
        // so that onStart and the refresh methods can find child views later.
        mRootView = View.inflate(activity, R.layout.dialog_fragment_purchase, null)
        builder.setView(mRootView)

        mDialog = builder.create()
        // The title starts as "info"; showProductsLayout switches it to "purchases" when the
        // product panel appears.
        mDialog?.setTitle(R.string.info)

        mPurchaseInfoMainLayout = mRootView?.findViewById(R.id.purchaseInfoMainLayout)
        mProductsMainLayout = mRootView?.findViewById(R.id.productsMainLayout)

        return mDialog as Dialog
    }

    override fun onStart() {
        super.onStart()

        mRootView?.findViewById<TextView>(R.id.purchaseInfoTextView)?.text = mMessage

        mRootView?.findViewById<Button>(R.id.purchaseInfoOkButton)?.setOnClickListener { showProductsLayout() }
        mRootView?.findViewById<Button>(R.id.purchaseInfoCloseButton)?.setOnClickListener { dismiss() }

        // Without a message there is nothing to confirm, so the products panel is shown at once.
        if (mMessage == null) {
            showProductsLayout()
        }

        mRootView?.findViewById<Button>(R.id.refreshButton)?.setOnClickListener {
            // Refresh sends the same product request that onStart sends.
            MainActivityInAppUtils.requestInAppProducts(mActivity, mActivity?.mBillingClient)
        }

        mRootView?.findViewById<Button>(R.id.cancelButton)?.setOnClickListener { dismiss() }

        // The request runs on every start, so returning to the dialog fetches the product list
        // again.
        MainActivityInAppUtils.requestInAppProducts(mActivity, mActivity?.mBillingClient)
    }

    private fun showProductsLayout() {
        mDialog?.setTitle(R.string.purchases)
        mPurchaseInfoMainLayout?.visibility = View.GONE
        mProductsMainLayout?.visibility = View.VISIBLE
    }

    /**
     * Hides the wait text, clears the list and inflates one row per product. If the host gives no
     * inflater, the list stays cleared and the refresh button is left unchanged.
     */
    fun refreshProducts(products: List<MainActivityInAppUtils.InAppBillingProduct>) {
        mRootView?.findViewById<TextView>(R.id.waitTextView)?.visibility = View.GONE

        val productsLayout = mRootView?.findViewById<ViewGroup>(R.id.productsLayout)

        productsLayout?.removeAllViews()

        val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        if (inflater != null) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity)
            // The premium flag is read from the default shared preferences and is false when
            // unset. When it is true, every row shows the purchased marker.
            val isPremiumMode = sharedPreferences.getBoolean(getString(R.string.prefs_iab_premium_enable), false)

            val noItemFoundTextView = if (mRootView != null) mRootView?.findViewById<TextView>(R.id.noItemFoundTextView) else null

            if (products.isNotEmpty()) {
                noItemFoundTextView?.visibility = View.GONE

                val productsCount = products.size
                for (i in 0 until productsCount) {
                    val product = products[i]

                    // The parent is passed only for layout params; the row is attached explicitly
                    // further down.
                    val layout = inflater.inflate(R.layout.dialog_fragment_purchase_product, productsLayout, false) as RelativeLayout

                    val titleTextView = layout.findViewById<TextView>(R.id.titleTextView)
                    titleTextView.text = product.Title

                    val descriptionTextView = layout.findViewById<TextView>(R.id.descriptionTextView)
                    descriptionTextView.text = product.Description

                    val priceTextView = layout.findViewById<TextView>(R.id.priceTextView)
                    priceTextView.text = product.Price

                    if (isPremiumMode) {
                        layout.findViewById<View>(R.id.purchasedButton).visibility = View.VISIBLE
                    }

                    productsLayout?.addView(layout)

                    // The details are captured per iteration, so each row's click starts billing
                    // for its own product.
                    val skuDetails = product.SkuDetails

                    layout.setOnClickListener {
                        MainActivityInAppUtils.showInAppBillingRequest(mActivity, mActivity?.mBillingClient, skuDetails)
                    }
                }
            } else {
                noItemFoundTextView?.visibility = View.VISIBLE
            }
            // The refresh button stays visible only when the list came back empty.
            refreshRefreshButton(products)
        }
    }

    /**
     * Shows the response code and text through the strings_colon_separator format when isFailure
     * is true. For example, a failure with response 3 becomes visible, while response 6 keeps the
     * view hidden even on failure. The text is written in every case, even when the view is
     * hidden.
     */
    fun refreshErrorMessage(isFailure: Boolean, response: Int, text: String?) {
        val errorTextView = mRootView?.findViewById<TextView>(R.id.errorTextView)
        var visibility = if (isFailure) View.VISIBLE else View.GONE

        if (response == 6) {
            visibility = View.GONE
        }

        errorTextView?.text = getString(R.string.strings_colon_separator, "" + response, text)
        errorTextView?.visibility = visibility
    }

    private fun refreshRefreshButton(products: List<MainActivityInAppUtils.InAppBillingProduct>?) {
        // A null list and an empty list are treated the same, and both show the button.
        val visibility = if (products == null || products.isEmpty()) View.VISIBLE else View.GONE
        mRootView?.findViewById<Button>(R.id.refreshButton)?.visibility = visibility
    }

    companion object {

        // FRAGMENT TAG
        const val TAG = "purchase_dialog_fragment"

        // The fragment argument holding the info message
        private const val ARG_MESSAGE = "message"

        /**
         * The message is stored in the arguments Bundle so that it survives fragment recreation
         * and is read back in onCreate.
         */
        fun newInstance(message: String?): PurchaseDialogFragment {
            val fragment = PurchaseDialogFragment()
            val args = Bundle()
            args.putString(ARG_MESSAGE, message)
            fragment.arguments = args
            return fragment
        }
    }
}
