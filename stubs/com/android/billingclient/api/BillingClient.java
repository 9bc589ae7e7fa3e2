// Stand-in for the app-store billing client (com.android.billingclient:billing), which is not
// served. It connects, reports no purchases, answers product queries with placeholder details and
// never grants a purchase. Only a test may add a purchase, through addPurchaseForTest on the app's client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    // Response codes as the billing library documents them.
    public static final class BillingResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static class Builder {

        public Builder setListener(PurchasesUpdatedListener listener) {
            // No purchase is ever updated by this stand-in, so the listener is never called.
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    private final List<Purchase> mTestPurchases = new ArrayList<>();

    // Test only: every later queryPurchases of this client reports a purchase of this SKU. The app
    // never calls it.
    public void addPurchaseForTest(String sku) {
        mTestPurchases.add(new Purchase(sku));
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // The listener runs with OK before startConnection returns, while the billing library
        // reports setup asynchronously once connected.
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(mTestPurchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (String sku : params.getSkusList())
            skuDetailsList.add(new SkuDetails(sku));
        listener.onSkuDetailsResponse(BillingResponse.OK, skuDetailsList);
    }

    // There is no store to buy from: the purchase flow fails at once.
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResponse.ERROR;
    }
}
