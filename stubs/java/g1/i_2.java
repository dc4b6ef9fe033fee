// Stand-in for the billing library's purchases query parameters (product type), under the name the code uses.
package g1;

public class i_2 {
    public static class a_2 {
        private String productType;

        /** Product type. */
        public a_2 b(String productType) {
            this.productType = productType;
            return this;
        }

        public i_2 a() {
            return new i_2(productType);
        }
    }

    /** Read by the billing client stand-in. */
    public final String productType;

    i_2(String productType) {
        this.productType = productType;
    }

    public static a_2 a() {
        return new a_2();
    }
}
