// Stand-in for Google Play Billing (SkuDetailsParams), which is not served.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkus;
        private String mType;

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            mSkus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            if (mSkus == null) throw new IllegalArgumentException("SKU list must be set");
            if (mType == null) throw new IllegalArgumentException("SKU type must be set");
            return new SkuDetailsParams(mSkus, mType);
        }
    }
}
