// Stand-in for the billing library's product details query parameters (and its product entries), under the names the code uses.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class f_2 {
    /** One product of the query: id and type. */
    public static class b_2 {
        public static class a_2 {
            private String productId;
            private String productType;

            /** Product id. */
            public a_2 b(String productId) {
                this.productId = productId;
                return this;
            }

            /** Product type. */
            public a_2 c(String productType) {
                this.productType = productType;
                return this;
            }

            public b_2 a() {
                return new b_2(productId, productType);
            }
        }

        final String productId;
        final String productType;

        b_2(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static a_2 a() {
            return new a_2();
        }
    }

    public static class a_2 {
        private List<b_2> productList = new ArrayList<>();

        /** Product list. */
        public a_2 b(List<b_2> productList) {
            this.productList = new ArrayList<>(productList);
            return this;
        }

        public f_2 a() {
            return new f_2(productList);
        }
    }

    final List<b_2> productList;

    f_2(List<b_2> productList) {
        this.productList = productList;
    }

    public static a_2 a() {
        return new a_2();
    }
}
