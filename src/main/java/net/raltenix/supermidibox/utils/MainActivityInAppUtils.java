/*
 * Wires Google Play Billing into the main activity. setupInApp builds a BillingClient whose
 * purchase listener records a premium unlock in the default shared preferences, then starts the
 * connection and, once setup succeeds, calls requestInAppProducts. That method re-reads owned
 * in-app purchases to restore the same flag and refreshes the purchase button. It then
 * asynchronously queries the "premium" product and hands the wrapped results, plus any error, to
 * the purchase dialog fragment if it is shown. showInAppBillingRequest only launches the purchase
 * flow; its outcome arrives later through the listener built in setupInApp, which writes the same
 * preference key as requestInAppProducts.
 */
package net.raltenix.supermidibox.utils;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import net.raltenix.supermidibox.MainActivity;
import net.raltenix.supermidibox.PurchaseDialogFragment;
import net.raltenix.supermidibox.R;

public class MainActivityInAppUtils
{
    //--------------------------------------------------------------------------------------------//
    // InAppBilling
    //--------------------------------------------------------------------------------------------//

    public static BillingClient setupInApp(MainActivity activity)
    {
        // FIXME: Se podra separar en UN Listener?
        final PurchasesUpdatedListener purchasesUpdatedListener
                = (responseCode, purchases) ->
        {
            // The billing library calls this listener with a response code and a purchase list
            // that may be null. Only OK with a non-null list changes any state; every other code
            // is only logged.
            if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED)
            {
                Log.d("Volcano","Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated SERVICE_DISCONNECTED");
            }
            else if (responseCode == BillingClient.BillingResponse.OK)
            {
                if (purchases != null)
                {
                    for (int i=0; i<purchases.size(); i++)
                    {
                        // Each purchase is checked on its own, so a list holding several
                        // purchases, or null entries, is handled item by item.
                        final Purchase purchase = purchases.get(i);

                        if (purchase != null)
                        {
                            Log.d("Volcano", "Volcano MainActivityInAppUtils::onPurchasesUpdated purchase: " + purchase.getSku());

                            // The premium id comes from resources. A matching purchase sets the
                            // premium flag to true, and nothing in this listener ever sets it back
                            // to false.
                            final String IAB_PREMIUM_ID = activity.getString(R.string.iab_premium_id);
                            if (purchase.getSku().equals(IAB_PREMIUM_ID))
                            {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                                preferences.edit().putBoolean(activity.getString(R.string.prefs_iab_premium_enable), true).apply();

                                // The toast is shown once for each matching purchase in the list,
                                // on top of the stored flag.
                                Toast.makeText(activity, IAB_PREMIUM_ID + " enable.", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                else
                    Log.d("Volcano","Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK but purchases is null");
            }
            else if (responseCode == BillingClient.BillingResponse.USER_CANCELED)
            {
                Log.d("Volcano","Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated USER_CANCELED");
            }
            else if (responseCode == BillingClient.BillingResponse.SERVICE_UNAVAILABLE)
            {
                Log.d("Volcano","Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated SERVICE_UNAVAILABLE");
            }
            else if (responseCode == BillingClient.BillingResponse.DEVELOPER_ERROR)
            {
                Log.d("Volcano","Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated DEVELOPER_ERROR");
            }
            else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED)
            {
                Log.d("Volcano","Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ITEM_ALREADY_OWNED");
            }
            else
            {
                Log.d("Volcano","Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ??? responseCode: " + responseCode);
            }
        };

        // The listener has to be attached when the client is built, because it is the only way
        // results of launchBillingFlow reach this code.
        final BillingClient billingClient
                = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).build();

        // startConnection is asynchronous, so the client is returned below before setup has
        // finished. Product loading happens only in the setup callback.
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(int billingResponseCode)
            {
                if (billingResponseCode == BillingClient.BillingResponse.OK)
                {
                    // Purchases and product details are requested only after a successful setup.
                    // Other codes are only logged, and a later disconnect is only logged as well,
                    // with no reconnect attempted here.
                    requestInAppProducts(activity, billingClient);
                }
                else
                    Log.d("Volcano","Volcano MainActivityInAppUtils::setupInApp onBillingSetupFinished billingResponseCode: " + billingResponseCode);
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                Log.d("Volcano","Volcano MainActivityInAppUtils::setupInApp onBillingServiceDisconnected");
            }
        });

        return billingClient;
    }

    public static void requestInAppProducts(MainActivity activity, BillingClient billingClient)
    {
        // With a null client, nothing is queried or refreshed and only an error is logged.
        if (billingClient != null)
        {
            // queryPurchases returns at once with the owned in-app purchases, unlike the
            // asynchronous detail query further down.
            final Purchase.PurchasesResult purchasesResult
                    = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

            if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK)
            {
                final List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                // A null or empty list leaves the preferences untouched, so an earlier true flag
                // is never cleared here.
                if (purchaseList != null && purchaseList.size() > 0)
                {
                    Log.d("Volcano", "Volcano MainActivityInAppUtils::requestInAppProducts queryPurchases **************************** ");

                    for (Purchase purchase : purchaseList)
                    {
                        if (purchase.getSku().equals(activity.getString(R.string.iab_premium_id)))
                        {
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                            preferences.edit().putBoolean(activity.getString(R.string.prefs_iab_premium_enable), true).apply();

                            Log.d("Volcano","Volcano MainActivityInAppUtils::requestInAppProducts queryPurchases enable: " + purchase.getOriginalJson());
                        }
                    }

                    Log.d("Volcano", "Volcano MainActivityInAppUtils::requestInAppProducts queryPurchases **************************** ");
                }
            }
            else
                Log.d("Volcano","Volcano MainActivityInAppUtils::requestInAppProducts purchasesResult.getResponseCode(): " + purchasesResult.getResponseCode());

            // apply() updates the in-memory preferences at once, so the button check sees a flag
            // just restored above even though the disk write is still pending.
            MainActivityUtils.showHidePurchaseButton(activity);

            List<String> SKU_ITEM_SKUS = new ArrayList<>();
            // The detail query uses the literal id "premium", while the purchase checks compare
            // against the iab_premium_id resource. The two match up only if that resource holds
            // the same id.
            SKU_ITEM_SKUS.add("premium");
            final SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            final SkuDetailsParams skuDetailsParams
                    = skuDetailsParamsBuilder.setSkusList(SKU_ITEM_SKUS).setType(BillingClient.SkuType.INAPP).build();

            // The callback always builds a fresh product list, which stays empty on any non-OK
            // code or a null detail list.
            billingClient.querySkuDetailsAsync(skuDetailsParams, (responseCode, skuDetailsList) ->
            {
                List<InAppBillingProduct> products = new ArrayList<>();
                String errorMessage = null;

                // OK with a null detail list gives an empty product list and no error message, and
                // the dialog is told there is no error.
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null)
                {
                    for (SkuDetails skuDetails : skuDetailsList)
                        products.add(new InAppBillingProduct(skuDetails));
                }
                else if (responseCode == BillingClient.BillingResponse.ERROR)
                {
                    Log.d("Volcano","Volcano MainActivityInAppUtils::onSkuDetailsResponse ERROR");

                    // Only the ERROR code gets a message. Other non-OK codes pass a null message
                    // but are still flagged as errors by the boolean below.
                    errorMessage = "ERROR";
                }
                else
                {
                    Log.d("Volcano","Volcano MainActivityInAppUtils::onSkuDetailsResponse ??? responseCode: " + responseCode);
                }

                // Results reach the user only if a fragment with this tag is currently attached;
                // otherwise they are dropped.
                final PurchaseDialogFragment dialogFragment
                        = (PurchaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("purchase_dialog_fragment");
                if (dialogFragment != null)
                {
                    dialogFragment.refreshProducts(products);
                    // The flag is true for every non-OK code. For example, SERVICE_UNAVAILABLE
                    // gives true, its code and a null message.
                    dialogFragment.refreshErrorMessage(responseCode != BillingClient.BillingResponse.OK, responseCode, errorMessage);
                }
            });
        }
        else
            Log.e("Volcano","Volcano MainActivityInAppUtils::requestInAppProducts BillingClient is null");
    }

    public static void showInAppBillingRequest(MainActivity activity, BillingClient billingClient, SkuDetails skuDetails)
    {
        // skuDetails must not be null, since its id is read here and in every branch below.
        Log.d("Volcano","Volcano MainActivityInAppUtils::showInAppBillingRequest skuDetails.getSku(): " + skuDetails.getSku());

        final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();

        // A null client is treated as ERROR without calling the library, so it is logged on the
        // ERROR path.
        final int responseCode = billingClient != null
                ? billingClient.launchBillingFlow(activity, billingFlowParams)
                : BillingClient.BillingResponse.ERROR;

        // OK only means the purchase screen was launched. Whether the user bought anything arrives
        // later through the listener set in setupInApp.
        if (responseCode == BillingClient.BillingResponse.OK)
        {
            Log.d("Volcano","Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.getSku() + "' OK");
        }
        else if (responseCode == BillingClient.BillingResponse.ERROR)
        {
            Log.d("Volcano","Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.getSku() + "' ERROR");
        }
        else if (responseCode == BillingClient.BillingResponse.SERVICE_DISCONNECTED)
        {
            Log.d("Volcano","Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.getSku() + "' SERVICE_DISCONNECTED");
        }
        else
        {
            Log.d("Volcano","Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.getSku() + "' responseCode: " + responseCode);
        }
    }

    //--------------------------------------------------------------------------------------------//
    // InAppBilling product
    //--------------------------------------------------------------------------------------------//
    public static class InAppBillingProduct
    {
        // Variables -------------------------------------------------------------------------------
        public SkuDetails SkuDetails;
        public String Title;
        public String Description;
        public String Price;

        // InAppBillingProduct ---------------------------------------------------------------------
        InAppBillingProduct(SkuDetails skuDetails)
        {
            // The title, description and price are read once when the wrapper is built, so the
            // dialog can show them without calling into SkuDetails again.
            SkuDetails = skuDetails;
            Title = skuDetails.getTitle();
            Description = skuDetails.getDescription();
            Price = skuDetails.getPrice();
        }
    }
}
