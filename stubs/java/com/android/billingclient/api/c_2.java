// Stand-in for the billing library's purchase flow parameters (and its product details entries), under the names the code uses.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    /** One product of the flow: its product details. */
    public static class b_2 {
        public static class a_2 {
            private e_2 productDetails;

            /** Product details. */
            public a_2 b(e_2 productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public b_2 a() {
                return new b_2(productDetails);
            }
        }

        final e_2 productDetails;

        b_2(e_2 productDetails) {
            this.productDetails = productDetails;
        }

        public static a_2 a() {
            return new a_2();
        }
    }

    public static class a_2 {
        private List<b_2> productDetailsParamsList = new ArrayList<>();
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        /** Obfuscated account id. */
        public a_2 b(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        /** Obfuscated profile id. */
        public a_2 c(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        /** Product details list. */
        public a_2 d(List<b_2> productDetailsParamsList) {
            this.productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        public c_2 a() {
            return new c_2(productDetailsParamsList, obfuscatedAccountId, obfuscatedProfileId);
        }
    }

    final List<b_2> productDetailsParamsList;
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;

    c_2(List<b_2> productDetailsParamsList, String obfuscatedAccountId, String obfuscatedProfileId) {
        this.productDetailsParamsList = productDetailsParamsList;
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public static a_2 a() {
        return new a_2();
    }
}
