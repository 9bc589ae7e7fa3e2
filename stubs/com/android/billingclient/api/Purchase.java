// Stand-in for the billing library's purchase record (see BillingClient); only tests create one.
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds only a SKU, so getOriginalJson gives just productId, unlike the library's full purchase
 * JSON.
 */
public class Purchase {

    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            mResponseCode = responseCode;
            mPurchasesList = purchasesList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return "{\"productId\":\"" + mSku + "\"}";
    }
}
