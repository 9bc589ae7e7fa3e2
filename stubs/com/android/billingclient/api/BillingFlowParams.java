// Stand-in for the billing library's purchase flow parameters (see BillingClient).
package com.android.billingclient.api;

public class BillingFlowParams {

    public static class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
