// Stand-in for the billing library's product details (see BillingClient): placeholder texts.
package com.android.billingclient.api;

public class SkuDetails {

    private final String mSku;

    SkuDetails(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mSku;
    }

    public String getDescription() {
        return "";
    }

    public String getPrice() {
        return "-";
    }
}
